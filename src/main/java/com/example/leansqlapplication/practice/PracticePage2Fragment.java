/*
 * Runs one of two lesson-2 SQL exercises on a pager page: the student taps token buttons to build
 * a query in a text view, and the check button runs it against a small local SQLite students table
 * that is reseeded each time the view is created. The query's rows are read into QueryResult maps,
 * which renderTable draws and isCorrectResult compares against the expected seeded rows. Each
 * check posts the attempt to the server on a background thread. loadPracticeLastStatus then
 * refetches the outcome for each task into lastCorrect and lastWrong, which initTasksPanel reads
 * to colour the task cells.
 */
package com.example.leansqlapplication.practice;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;
import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.R;
import com.example.leansqlapplication.ServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * Meant to be created through newInstance so the task index arrives in the arguments; without
 * arguments onCreateView falls back to task 0.
 */
public class PracticePage2Fragment extends Fragment {

    private static final String ARG_TASK = "task";
    private TableLayout queryResultTable;

    /**
     * taskNumber is zero-based: 0 shows the first exercise and any other value takes the second
     * branch in onCreateView.
     */
    public static PracticePage2Fragment newInstance(int taskNumber) {
        PracticePage2Fragment f = new PracticePage2Fragment();
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, taskNumber);
        f.setArguments(b);
        return f;
    }

    /**
     * One client shared by the save and status requests, each sent from its own worker thread.
     */
    private final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Sent as lesson_number in both the save_attempt and user_practice_last_status requests.
     */
    private static final int LESSON_NUMBER = 2; // эта страница относится к уроку 2
    private LinearLayout panel;

    private int currentTask = 0; // 0..1 для 2 заданий
    /**
     * Indexed by zero-based task and filled from the server's one-based question_number on a
     * worker thread, then read by initTasksPanel on the UI thread; both flags false means the
     * reply held no outcome for that task.
     */
    private final boolean[] lastCorrect = {false, false}; // для 2 заданий
    private final boolean[] lastWrong   = {false, false};

    private TableLayout studentsTable;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_practice2_page, container, false);
        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;
        // Runs on every view creation, dropping and recreating the students table so each page
        // starts from the same three rows with ages 18, 19 and 17.
        setupDB();

        TextView taskText = v.findViewById(R.id.taskText);
        TextView builder  = v.findViewById(R.id.builder);
        TextView result   = v.findViewById(R.id.result);

        GridLayout grid = v.findViewById(R.id.sqlButtonsGrid);
        Button checkBtn = v.findViewById(R.id.checkButton);
        Button deleteBtn = v.findViewById(R.id.deleteButton);

        studentsTable = v.findViewById(R.id.studentsTable);
        queryResultTable = v.findViewById(R.id.queryResultTable);
        panel = v.findViewById(R.id.tasksPanel);

        // Панель заданий
        initTasksPanel(panel, currentTask);
        // The panel is first drawn from the current arrays, then redrawn when the asynchronous
        // status reply arrives.
        loadPracticeLastStatus(panel, currentTask);

        // На старте — показываем начальные данные перед выполнением
        showInitialDataPreview();
        clearTable(queryResultTable);

        if (currentTask == 0) {
            taskText.setText("Задание 1: Выбери поля имя и email из таблицы students, у которых возраст больше 18 лет");
            // Array order is the button order in the grid, not query order; SELECT name , email
            // FROM students WHERE age > 18 returns only the age-19 row, because the 18-year-old
            // fails the strict comparison.
            String[] tokensTask1 = {
                    "FROM","name","18","SELECT","WHERE","age",",", "students",">","email"
            };
            initButtons(grid, tokensTask1, builder);
        } else {
            taskText.setText("Задание 2: Выбери студентов, в имени которых есть буква 'j' из таблицы students");
            // SELECT * FROM students WHERE name LIKE '%j%' matches the two names containing J,
            // since SQLite LIKE ignores ASCII case, and skips the third row.
            String[] tokensTask2 = {
                    "*","FROM","WHERE","'%j%'","students","name","SELECT","LIKE"
            };
            initButtons(grid, tokensTask2, builder);
        }

        deleteBtn.setOnClickListener(v1 -> removeLastToken(builder));

        checkBtn.setOnClickListener(v1 -> {
            // Disabled so repeated taps cannot send a burst of attempts; a delayed handler turns
            // it back on after 5000 ms.
            checkBtn.setEnabled(false);
            // Every token is appended with a trailing space, so trim removes the last one; inner
            // spaces such as "name , email" are valid SQL.
            String sql = builder.getText().toString().trim();

            QueryResult r = execute(sql);
            // Redraws the students preview after every check; because execute admits only SELECT
            // statements, the preview normally shows the seeded rows again.
            showInitialDataPreview();
            // Rejected or failing SQL clears the result grid and is still saved to the server as
            // an incorrect attempt.
            if (!r.success) {
                result.setText("Ошибка SQL: " + r.errorMessage);
                clearTable(queryResultTable);

                saveAttemptToServer(currentTask, sql, false, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new android.os.Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });
                return;
            }

            renderTable(queryResultTable, r.rows);
            // Correctness is judged on the returned rows, not on the SQL text, so any query that
            // yields the expected rows passes.
            boolean ok = isCorrectResult(currentTask, r.rows);

            result.setText(ok ? "Правильно! ✔" : "Неправильно ✘");
            // The panel is refreshed only after the save finishes, so the status it fetches can
            // include this attempt.
            saveAttemptToServer(currentTask, sql, ok, () -> {
                loadPracticeLastStatus(panel, currentTask);
                new android.os.Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
            });

            new android.os.Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Пересобираем панель и подгружаем статусы, чтобы подсветка сразу была корректной
        if (panel != null) {
            initTasksPanel(panel, currentTask);
            loadPracticeLastStatus(panel, currentTask);
        }
        showInitialDataPreview();
    }

    /**
     * The JSON body is built on the calling thread; the blocking OkHttp execute runs on a new
     * thread. afterSaved runs on the UI thread whether the request succeeds, fails or throws, but
     * only while the fragment is still added. question_number is sent one-based, so task 0 goes
     * out as 1.
     */
    private void saveAttemptToServer(int task, String query, boolean ok, Runnable afterSaved) {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);
            json.put("question_number", task + 1); // нумерация с 1
            json.put("user_query", query);
            json.put("is_correct", ok);

            okhttp3.RequestBody body = okhttp3.RequestBody.create(json.toString(), JSON);
            okhttp3.Request req = new okhttp3.Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_attempt")
                    .post(body)
                    .build();

            new Thread(() -> {
                // try-with-resources closes the response; neither the status code nor the body is
                // read.
                try (okhttp3.Response resp = client.newCall(req).execute()) {
                } catch (Exception ignored) {}
                if (afterSaved != null && isAdded()) requireActivity().runOnUiThread(afterSaved);
            }).start();
        } catch (Exception e) {
            // Reached if building the JSON throws; the callback still runs so the panel refresh
            // happens.
            if (afterSaved != null && isAdded())
                requireActivity().runOnUiThread(afterSaved);
        }
    }

    /**
     * Fetches the latest outcome for each question of this lesson and rewrites lastCorrect and
     * lastWrong on a worker thread before redrawing the panel on the UI thread. A network or parse
     * error, a missing body, or a status other than "ok" leaves the arrays and the panel
     * unchanged.
     */
    private void loadPracticeLastStatus(LinearLayout panel, int currentTask) {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);
            okhttp3.RequestBody body = okhttp3.RequestBody.create(json.toString(), JSON);

            okhttp3.Request req = new okhttp3.Request.Builder()
                    .url(ServerConfig.BASE_URL + "user_practice_last_status")
                    .post(body)
                    .build();

            new Thread(() -> {
                try (okhttp3.Response resp = client.newCall(req).execute()) {
                    if (resp.body() == null) return;
                    String s = resp.body().string();
                    org.json.JSONObject obj = new org.json.JSONObject(s);
                    if (!"ok".equals(obj.optString("status"))) return;

                    // очищаем
                    for (int i = 0; i < lastCorrect.length; i++) {
                        lastCorrect[i] = false;
                        lastWrong[i] = false;
                    }

                    org.json.JSONArray arr = obj.optJSONArray("tasks");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            org.json.JSONObject row = arr.getJSONObject(i);
                            int qn = row.getInt("question_number"); // 1..N
                            boolean isCorrect = row.getBoolean("is_correct");
                            // Example: question_number 2 maps to idx 1; numbers outside 1..2 are
                            // ignored.
                            int idx = qn - 1;
                            if (idx >= 0 && idx < lastCorrect.length) {
                                lastCorrect[idx] = isCorrect;
                                // For each task present in the reply, exactly one of the two flags
                                // ends up true.
                                lastWrong[idx]   = !isCorrect;
                            }
                        }
                    }
                    // Views may be changed only on the UI thread, and requireActivity throws once
                    // the fragment is detached, which the isAdded check avoids.
                    if (isAdded()) requireActivity().runOnUiThread(() -> {
                        panel.removeAllViews();
                        initTasksPanel(panel, currentTask);
                    });

                } catch (Exception ignored) {}
            }).start();
        } catch (Exception ignored) {}
    }

    /**
     * Reads the signed-in email from the encrypted "user_prefs" store, whose master key comes from
     * the Android keystore. A missing entry or any failure while setting up the key or the prefs
     * returns the fixed fallback address, so requests are still sent.
     */
    private String getCurrentUserEmail() {
        try {
            String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            android.content.SharedPreferences p = EncryptedSharedPreferences.create(
                    "user_prefs", key, requireContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return p.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            return "unknown@example.com";
        }
    }

    /* --------------------- DB --------------------- */
    private void setupDB() {
        // execute and executeSelect open the same database name; this handle is closed here, and
        // each later query opens and closes its own.
        SQLiteDatabase db = requireActivity().openOrCreateDatabase("PracticeDB_v2", Context.MODE_PRIVATE, null);
        db.execSQL("DROP TABLE IF EXISTS students");
        db.execSQL("CREATE TABLE students (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT, age INTEGER)");
        db.execSQL("INSERT INTO students (name, email, age) VALUES ('John', 'john@example.com', 18)");
        db.execSQL("INSERT INTO students (name, email, age) VALUES ('Jane', 'jane@example.com', 19)");
        db.execSQL("INSERT INTO students (name, email, age) VALUES ('Alex', 'alex@example.com', 17)");
        db.close();
    }

    /* --------------------- Tokens --------------------- */
    private void initButtons(GridLayout grid, String[] tokens, TextView builder) {
        // Clears the grid first so rebuilding the view does not stack a second set of buttons.
        grid.removeAllViews();
        for (String token : tokens) {
            Button b = new Button(getContext());
            b.setText(token);
            // Each tap appends the token plus one space, so the builder holds space-separated
            // tokens, which removeLastToken relies on; tapping a token twice adds it twice.
            b.setOnClickListener(v -> builder.append(token + " "));
            grid.addView(b);
        }
    }

    /* --------------------- SQL exec --------------------- */
    static class QueryResult {
        boolean success = true;
        String errorMessage = "";
        List<Map<String, String>> rows = new ArrayList<>();
    }

    private QueryResult execute(String sql) {
        QueryResult qr = new QueryResult();

        // The guard checks trimmed, upper-cased text, so "select ..." passes and a null query
        // fails. Example: "DELETE FROM students" returns the error without opening the database.
        String sqlUpper = sql == null ? "" : sql.trim().toUpperCase();
        if (!sqlUpper.startsWith("SELECT")) {
            qr.success = false;
            qr.errorMessage = "Разрешены только SELECT-запросы";
            return qr;
        }

        // rawQuery compiles the SQL, so a syntax error or unknown column throws here and its
        // message becomes errorMessage.
        try (SQLiteDatabase db = requireActivity().openOrCreateDatabase("PracticeDB_v2", Context.MODE_PRIVATE, null)) {
            Cursor c = db.rawQuery(sql, null);
            int col = c.getColumnCount();
            while (c.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < col; i++) {
                    // Every value is read as a string, so age 19 arrives as "19", which is why
                    // isCorrectResult compares ages as text. LinkedHashMap keeps column order for
                    // the table headers; two result columns with the same name collapse into one
                    // entry holding the later value.
                    row.put(c.getColumnName(i), c.isNull(i) ? null : c.getString(i));
                }
                qr.rows.add(row);
            }
            c.close();
        } catch (Exception e) {
            qr.success = false;
            qr.errorMessage = e.getMessage();
        }
        return qr;
    }

    /**
     * Reads rows the same way as execute but without the SELECT-only guard; used for the fixed
     * preview query.
     */
    private QueryResult executeSelect(String sql) {
        QueryResult qr = new QueryResult();
        try (SQLiteDatabase db = requireActivity().openOrCreateDatabase("PracticeDB_v2", Context.MODE_PRIVATE, null)) {
            Cursor c = db.rawQuery(sql, null);
            int col = c.getColumnCount();
            while (c.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < col; i++) {
                    row.put(c.getColumnName(i), c.isNull(i) ? null : c.getString(i));
                }
                qr.rows.add(row);
            }
            c.close();
        } catch (Exception e) {
            qr.success = false;
            qr.errorMessage = e.getMessage();
        }
        return qr;
    }

    private void removeLastToken(TextView builder) {
        // Example: "SELECT name , " trims to "SELECT name ,", splits into three parts and becomes
        // "SELECT name ", keeping a trailing space so the next token stays separated.
        String text = builder.getText().toString().trim();
        if (text.isEmpty()) return;
        String[] parts = text.split(" ");
        if (parts.length == 0) { builder.setText(""); return; }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            sb.append(parts[i]).append(" ");
        }
        builder.setText(sb.toString());
    }

    /* --------------------- UI panel init --------------------- */
    private void initTasksPanel(LinearLayout panel, int current) {
        // Two cells, matching the two-element status arrays indexed below.
        final int total = 2;
        panel.removeAllViews();

        for (int i = 0; i < total; i++) {
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i + 1));
            cell.setTextSize(16);
            cell.setPadding(16, 16, 16, 16);
            cell.setBackgroundColor(0xFFCCCCCC);

            // Later calls overwrite earlier ones, so the wrong colour beats the correct colour,
            // which beats the current-task colour; a current task answered correctly shows only
            // the correct colour.
            if (i == current) cell.setBackgroundColor(0xFF87CEFA); // текущее
            if (lastCorrect[i]) cell.setBackgroundColor(0xFF4CAF50); // зелёный, если был успешным
            if (lastWrong[i])   cell.setBackgroundColor(0xFFF44336); // красный, если ошибка

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(8, 0, 8, 0);
            cell.setLayoutParams(lp);

            final int finalI = i;
            cell.setOnClickListener(v -> {
                // The pager is looked up in the host activity; if it is not found, the tap does
                // nothing.
                ViewPager2 vp = requireActivity().findViewById(R.id.practiceViewPager);
                if (vp != null) vp.setCurrentItem(finalI, true);
            });

            panel.addView(cell);
        }
    }

    /* --------------------- Tables --------------------- */
    private void showInitialDataPreview() {
        // studentsTable is null until onCreateView assigns it, and onResume can also call this
        // method.
        if (studentsTable == null) return;
        QueryResult all = executeSelect("SELECT id, name, email, age FROM students");
        renderTable(studentsTable, all.rows);
    }

    private void clearTable(TableLayout table) {
        if (table != null) table.removeAllViews();
    }

    private void renderTable(TableLayout table, List<Map<String, String>> rows) {
        if (table == null) return;
        table.removeAllViews();

        // A null or empty result draws a single header-styled placeholder cell; for example, WHERE
        // age > 30 matches none of the seeded rows and ends here.
        if (rows == null || rows.isEmpty()) {
            TableRow tr = new TableRow(getContext());
            tr.addView(makeCell("(пусто)", true));
            table.addView(tr);
            return;
        }

        // Headers come from the first row's keys; rows read from one cursor share the same column
        // names, so the first row is enough.
        List<String> cols = new ArrayList<>(rows.get(0).keySet());

        TableRow header = new TableRow(getContext());
        for (String col : cols) {
            header.addView(makeCell(col, true));
        }
        table.addView(header);

        for (Map<String, String> row : rows) {
            TableRow tr = new TableRow(getContext());
            for (String col : cols) {
                String val = row.get(col);
                // SQL NULL values are shown as the text "null".
                tr.addView(makeCell(val == null ? "null" : val, false));
            }
            table.addView(tr);
        }
    }

    private TextView makeCell(String text, boolean isHeader) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setPadding(16, 12, 16, 12);
        tv.setTextSize(14);
        if (isHeader) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(isHeader ? 0xFFE0E0E0 : 0xFFFFFFFF);
        bg.setStroke(2, 0xFFBDBDBD);
        tv.setBackground(bg);
        return tv;
    }

    /**
     * Compares the rows' values, not their count of columns, so extra columns do not fail a task.
     */
    private boolean isCorrectResult(int currentTask, List<Map<String, String>> rows) {
        if (rows == null) return false;

        // Task 0 expects exactly one row with the age-19 name and email; SELECT * ... WHERE age >
        // 18 also passes, because the name and email columns are present.
        if (currentTask == 0) {
            // Задание 1: ожидаем 1 строку — Jane
            if (rows.size() != 1) return false;
            Map<String, String> row = rows.get(0);
            String name  = getAny(row, "name");
            String email = getAny(row, "email");
            return "Jane".equals(name) && "jane@example.com".equals(email);
        } else {
            // Задание 2: ожидаем 2 строки — John и Jane
            if (rows.size() != 2) return false;
            boolean hasJohn = false;
            boolean hasJane = false;
            for (Map<String, String> row : rows) {
                String name  = getAny(row, "name");
                String email = getAny(row, "email");
                String age = getAny(row, "age");
                if ("John".equals(name) && "john@example.com".equals(email) && "18".equals(age)) {
                    hasJohn = true;
                }
                if ("Jane".equals(name) && "jane@example.com".equals(email) && "19".equals(age)) {
                    hasJane = true;
                }
            }
            return hasJohn && hasJane;
        }
    }

    /**
     * Tries the exact key first, then a case-insensitive match, so a column returned as NAME still
     * satisfies "name"; if no key matches it returns null, which makes the equals checks fail.
     */
    private String getAny(Map<String, String> row, String key) {
        if (row == null || key == null) return null;
        if (row.containsKey(key)) return row.get(key);
        for (String k : row.keySet()) {
            if (k != null && k.equalsIgnoreCase(key)) return row.get(k);
        }
        return null;
    }
}

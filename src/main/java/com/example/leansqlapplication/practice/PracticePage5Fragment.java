/*
 * Runs a lesson 5 practice screen where the learner types a DELETE statement against a small
 * Products table. Each check rebuilds a local SQLite table with six fixed rows, screens the typed
 * text, runs it, and compares row counts with the goal of the chosen task (0 to 2, read from the
 * fragment arguments). The tables before and after the statement are drawn as grids of styled
 * cells. Every attempt is posted to the server. The latest per-task results are then fetched into
 * two shared boolean arrays, which color a row of numbered task buttons that switch the ViewPager2
 * page.
 */
package com.example.leansqlapplication.practice;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PracticePage5Fragment extends Fragment {

    private static final String ARG_TASK = "task";
    /**
     * Sent as lesson_number in both server requests, so saved attempts and fetched statuses are
     * scoped to this lesson.
     */
    private static final int LESSON_NUMBER = 5;

    private TableLayout productsTableInitial;
    private TableLayout productsTableAfter;
    private LinearLayout panel;

    private final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Indexed by task (0..2). Filled from the server's last-status reply and read by
     * initTasksPanel to paint a cell green.
     */
    private final boolean[] lastCorrect = new boolean[]{false,false,false};
    /**
     * Same indexing as lastCorrect. For each task the two flags are set as opposites from one
     * reply, so a cell is green or red but not both.
     */
    private final boolean[] lastWrong = new boolean[]{false,false,false};

    private int currentTask = 0;

    /**
     * Stores the task number in the arguments Bundle, where onCreateView reads it back. It falls
     * back to 0 when no arguments are present.
     */
    public static PracticePage5Fragment newInstance(int taskNumber) {
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, taskNumber);
        PracticePage5Fragment f = new PracticePage5Fragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_practice5_page, container, false);

        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;

        TextView taskText        = v.findViewById(R.id.taskText5);
        TextView tableInfo       = v.findViewById(R.id.tableInfo5);
        EditText answer          = v.findViewById(R.id.answer5);
        Button checkBtn          = v.findViewById(R.id.checkButton5);
        TextView result          = v.findViewById(R.id.result5);

        productsTableInitial     = v.findViewById(R.id.productsTableInitial5);
        productsTableAfter       = v.findViewById(R.id.productsTableAfter5);

        panel = v.findViewById(R.id.tasksPanel5);

        // The panel is drawn first from the current flags, which start all false. The server
        // request then redraws it asynchronously once statuses arrive.
        initTasksPanel(panel, currentTask);
        loadPracticeLastStatus(panel, currentTask);

        // Информация о таблице (всегда одна и та же)
        tableInfo.setText(
                "Структура таблицы Products:\n" +
                        "• product_name — TEXT\n" +
                        "• price — INTEGER\n" +
                        "• category — TEXT"
        );

        // Текст задачи
        if (currentTask == 0) {
            taskText.setText("1. Удалите все товары у которых product_name = 'Мышка'");
        } else if (currentTask == 1) {
            taskText.setText("2. Удалите все товары категории 'Электроника' с ценой выше 10000");
        } else {
            taskText.setText("3. Удалите все товары из таблицы");
        }

        // Показываем исходную таблицу
        restoreInitialDataAndShowInitialTable();

        // Таблица результата пока пустая
        clearTable(productsTableAfter);

        checkBtn.setOnClickListener(clickView -> {

            // Disabled to block repeated taps while an attempt runs. Two delayed re-enables
            // follow: one after 1.5 s, and one 5 s after the save callback.
            checkBtn.setEnabled(false);
            String sql = answer.getText().toString().trim();

            // 1. Перед проверкой: каждый раз делаем строго исходное состояние
            restoreInitialDataAndShowInitialTable();

            // 2. Если запрос не DELETE-only — показываем ошибку, таблицу результата чистим
            if (!isDeleteSafe(sql)) {
                result.setText("Неверный SQL-запрос!");
                clearTable(productsTableAfter);

                // A rejected query is still recorded as an incorrect attempt. The panel is
                // refreshed from the server after the save completes.
                saveAttemptToServer(currentTask, sql, /*ok=*/false, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });

                new Handler().postDelayed(() -> checkBtn.setEnabled(true), 1500);
                return;
            }

            // 3. Выполняем DELETE на свежей базе и читаем результат
            CheckResult cr = executeDeleteAndCheck(currentTask, sql);

            if (!cr.success) {
                result.setText("Ошибка SQL: " + cr.errorMessage);
                clearTable(productsTableAfter);
            } else {
                // показываем, что относительно исходной таблицы реально осталось
                renderTable(productsTableAfter, cr.afterRows);

                // Only reached when the statement ran. A correct answer needs both a successful
                // run and the task goal met, which matches what is sent to the server below.
                if (cr.ok) {
                    result.setText("Правильно! ✔");
                } else {
                    result.setText("Неверно. Проверьте WHERE и что удаляются именно нужные строки.");
                }
            }

            saveAttemptToServer(
                    currentTask,
                    sql,
                    cr.success && cr.ok,
                    () -> {
                        loadPracticeLastStatus(panel, currentTask);
                        new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                    }
            );

            new Handler().postDelayed(() -> checkBtn.setEnabled(true), 1500);
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The panel refresh is skipped when no panel view has been bound. The database reset below
        // runs regardless.
        if (panel != null) {
            initTasksPanel(panel, currentTask);
            loadPracticeLastStatus(panel, currentTask);
        }
        // Всегда возвращаемся к исходному хранению данных
        restoreInitialDataAndShowInitialTable();
    }

    // ======================== СЕРВЕР ========================

    private void saveAttemptToServer(int task, String query, boolean ok, Runnable afterSaved) {
        // Building the JSON can throw. In that case the callback runs right away on the UI thread
        // and nothing is sent.
        try {
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);
            // Tasks are 0-based here but numbered from 1 on the server. For example, task 1 is
            // sent as question_number 2.
            json.put("question_number", task + 1);
            json.put("user_query", query);
            json.put("is_correct", ok);

            RequestBody body = RequestBody.create(json.toString(), JSON);

            Request request = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_attempt")
                    .post(body)
                    .build();

            new Thread(() -> {
                // The response is only logged, and a network failure is swallowed. Either way the
                // callback below still runs.
                try (Response resp = client.newCall(request).execute()) {
                    Log.d("SERVER_ATTEMPT", "Response: " + resp.code() + " " + resp.message());
                } catch (Exception e) {
                    // ignore
                }
                // Runs the callback on the UI thread after the request finishes or fails. It is
                // skipped if the fragment is no longer attached, since requireActivity would
                // throw.
                if (afterSaved != null && isAdded()) requireActivity().runOnUiThread(afterSaved);
            }).start();

        } catch (Exception e) {
            if (afterSaved != null && isAdded()) requireActivity().runOnUiThread(afterSaved);
        }
    }

    private void loadPracticeLastStatus(LinearLayout panel, int currentTask) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);

            RequestBody body = RequestBody.create(json.toString(), JSON);

            Request req = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "user_practice_last_status")
                    .post(body)
                    .build();

            new Thread(() -> {
                try (Response resp = client.newCall(req).execute()) {
                    // Any missing body, bad JSON or non-ok status leaves both flag arrays
                    // unchanged. Any exception is swallowed by the catch below.
                    if (resp.body() == null) return;

                    String s = resp.body().string();
                    JSONObject obj = new JSONObject(s);

                    if (!"ok".equals(obj.optString("status"))) return;

                    // Flags are cleared only after a valid ok reply. Tasks absent from the reply
                    // therefore show as neither correct nor wrong.
                    for (int i = 0; i < lastCorrect.length; i++) {
                        lastCorrect[i] = false;
                        lastWrong[i] = false;
                    }

                    JSONArray arr = obj.optJSONArray("tasks");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.getJSONObject(i);
                            int qn = row.getInt("question_number");
                            boolean isCorrect = row.getBoolean("is_correct");
                            int idx = qn - 1;
                            // question_number values outside 1..3 are ignored, so a reply listing
                            // question 4 cannot overflow the arrays.
                            if (idx >= 0 && idx < lastCorrect.length) {
                                lastCorrect[idx] = isCorrect;
                                lastWrong[idx] = !isCorrect;
                            }
                        }
                    }

                    if (isAdded()) {
                        requireActivity().runOnUiThread(() -> {
                            // UI changes must happen on the main thread, so the panel is rebuilt
                            // there from the freshly written flags.
                            panel.removeAllViews();
                            initTasksPanel(panel, currentTask);
                        });
                    }

                } catch (Exception ignored) {}
            }).start();

        } catch (Exception ignored) {}
    }

    /**
     * Reads the stored user email from EncryptedSharedPreferences. It returns a fixed fallback
     * address when the key is missing or the preferences cannot be opened or decrypted.
     */
    private String getCurrentUserEmail() {
        try {
            String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sp = EncryptedSharedPreferences.create(
                    "user_prefs",
                    key,
                    requireContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return sp.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            return "unknown@example.com";
        }
    }

    // ======================== ПРОВЕРКА SQL + ЛОГИКА ========================

    private boolean isDeleteSafe(String sql) {
        if (sql == null) return false;

        // Strips line comments up to the end of the line, then block comments, then turns control
        // characters such as newlines into spaces. For example, "DELETE FROM Products\nWHERE
        // price>0" becomes "delete from products where price>0", which passes the " where " check.
        String cleaned = sql
                .replaceAll("(?is)--.*?(\r?\n|$)", "")
                .replaceAll("(?is)/\\*.*?\\*/", "")
                .replaceAll("[\\x00-\\x1F\\x7F]", " ")
                .trim()
                .toLowerCase();

        // Any semicolon rejects the query, so only a single statement reaches execSQL.
        if (cleaned.contains(";")) return false;
        if (!cleaned.startsWith("delete")) return false;

        String[] forbidden = {
                "update","insert","drop","alter","create","replace","truncate",
                "rename","commit","rollback","savepoint","pragma","vacuum",
                "attach","detach","merge","union"," join "
        };

        // These are plain substring tests on the whole cleaned text. A value such as 'created'
        // inside a WHERE clause also matches "create".
        for (String f : forbidden) {
            if (cleaned.contains(f)) return false;
        }

        // Для задач 1 и 2 WHERE обязателен (в задаче 3 мы разрешаем DELETE без условия)
        if ((currentTask == 0 || currentTask == 1) && !cleaned.contains(" where ")) return false;

        return true;
    }

    /** Всегда пересоздаём БД и заливаем начальные данные, показываем их. */
    private void restoreInitialDataAndShowInitialTable() {

        // Opens the same PracticeDB file used by executeDeleteAndCheck. Because the table is
        // dropped and recreated, it always ends up with exactly the six seed rows.
        SQLiteDatabase db = requireActivity().openOrCreateDatabase("PracticeDB", Context.MODE_PRIVATE, null);
        db.execSQL("DROP TABLE IF EXISTS Products");
        db.execSQL("CREATE TABLE Products (product_name TEXT, price INTEGER, category TEXT)");
        restoreInitialData(db);
        QueryResult initial = selectAllProducts(db);
        // Closed before rendering, since the rows are already copied into Map objects.
        db.close();

        renderTable(productsTableInitial, initial.rows);
    }

    /**
     * Выполняет DELETE на свежей таблице и возвращает,
     * что стало в таблице и правильно ли это.
     * НИКОГДА не трогает состояние таблицы результата (только возвращает rows).
     */
    private CheckResult executeDeleteAndCheck(int task, String sql) {

        CheckResult cr = new CheckResult();
        SQLiteDatabase db = null;

        try {
            // Any exception from opening, recreating, the learner's SQL, or counting lands in the
            // catch block. The failure is reported through success and errorMessage.
            db = requireActivity().openOrCreateDatabase("PracticeDB", Context.MODE_PRIVATE, null);

            // свежая таблица для каждой проверки
            db.execSQL("DROP TABLE IF EXISTS Products");
            db.execSQL("CREATE TABLE Products (product_name TEXT, price INTEGER, category TEXT)");
            restoreInitialData(db);

            // выполняем DELETE
            db.execSQL(sql);

            // читаем, что осталось
            QueryResult after = selectAllProducts(db);
            // On a SQL error this point is never reached, so afterRows stays empty and the result
            // grid is cleared by the caller.
            cr.afterRows.addAll(after.rows);

            // проверяем цель задачи
            cr.ok = checkTaskResult(task, db);

        } catch (Exception e) {
            cr.success = false;
            cr.errorMessage = e.getMessage();
            cr.ok = false;
        } finally {
            if (db != null) db.close();
        }

        return cr;
    }

    // проверка по цели задания, без учёта формата строк
    private boolean checkTaskResult(int task, SQLiteDatabase db) {

        switch (task) {

            case 0:
                // ни одного 'Мышка'
                int mouse = count(db,
                        "SELECT COUNT(*) FROM Products WHERE product_name='Мышка'");
                int totalAfter0 = count(db, "SELECT COUNT(*) FROM Products");

                // The seed has one 'Мышка' row among six. Deleting exactly that row leaves 6 - 1 =
                // 5. A broader DELETE that also removes it fails the count.
                return mouse == 0 && totalAfter0 == 5;

            case 1:
                // товары категории 'Электроника' с ценой > 10000 должны удалиться
                int elecExpensive = count(db,
                        "SELECT COUNT(*) FROM Products " +
                                "WHERE category='Электроника' AND price > 10000");
                int totalAfter1 = count(db, "SELECT COUNT(*) FROM Products");

                // Two seed rows are 'Электроника' at 45000, which is above 10000. The 150 and 50
                // rows stay, so the goal is 6 - 2 = 4 rows left.
                return elecExpensive == 0 && totalAfter1 == 4;

            case 2:
                // по цели задания — таблица пустая
                int totalAfter2 = count(db, "SELECT COUNT(*) FROM Products");
                // Only an empty table passes. With the six seed rows, that means all 6 must be
                // removed.
                return totalAfter2 == 0;

            default:
                // Any task number other than 0, 1 or 2 is never judged correct.
                return false;
        }
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no rows.
     */
    private int count(SQLiteDatabase db, String q) {
        Cursor c = db.rawQuery(q, null);
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Builds one LinkedHashMap per row, so the column order follows the SELECT: product_name,
     * price, category. SQL NULLs are kept as Java null. Errors are recorded in the result instead
     * of being thrown, and callers here read only rows.
     */
    private QueryResult selectAllProducts(SQLiteDatabase db) {
        QueryResult qr = new QueryResult();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT product_name, price, category FROM Products", null);
            int col = c.getColumnCount();
            while (c.moveToNext()) {
                Map<String,String> row = new LinkedHashMap<>();
                for (int i = 0; i < col; i++) {
                    String name = c.getColumnName(i);
                    String val = c.isNull(i) ? null : c.getString(i);
                    row.put(name, val);
                }
                qr.rows.add(row);
            }
        } catch (Exception e) {
            qr.success = false;
            qr.errorMessage = e.getMessage();
        } finally {
            if (c != null) c.close();
        }
        return qr;
    }

    private void restoreInitialData(SQLiteDatabase db) {
        // Emptying the table first lets this be called on a table that already has data without
        // duplicating rows.
        db.execSQL("DELETE FROM Products");
        db.execSQL(
                "INSERT INTO Products (product_name, price, category) VALUES " +
                        "('ноутбук', 45000, 'Электроника')," +
                        "('ноутбук', 45000, 'Электроника')," +
                        "('ноутбук-мини', 150, 'Электроника')," +
                        "('Мышка', 50, 'Электроника')," +
                        "('Книга', 500, 'Литература')," +
                        "('Книга', 5000, 'Литература')"
        );
    }

    // ======================== UI: табличка ========================

    private void clearTable(TableLayout table) {
        if (table != null) table.removeAllViews();
    }

    private void renderTable(TableLayout table, List<Map<String,String>> rows) {

        if (table == null) return;
        table.removeAllViews();

        // An empty list renders as a single header-styled placeholder cell. This shows, for
        // example, the result of a correct task 2.
        if (rows == null || rows.isEmpty()) {
            TableRow tr = new TableRow(getContext());
            tr.addView(makeCell("(пусто)", true));
            table.addView(tr);
            return;
        }

        // The header comes from the first row's keys. Every row from selectAllProducts has the
        // same keys, so the columns line up.
        List<String> cols = new ArrayList<>(rows.get(0).keySet());

        // шапка
        TableRow header = new TableRow(getContext());
        for (String col : cols) header.addView(makeCell(col, true));
        table.addView(header);

        // строки
        for (Map<String,String> row : rows) {
            TableRow tr = new TableRow(getContext());
            for (String col : cols) {
                String val = row.get(col);
                // Null values are shown as the text "null" rather than an empty cell.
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

        if (isHeader) tv.setTypeface(Typeface.DEFAULT_BOLD);

        GradientDrawable bg = new GradientDrawable();
        // Header cells get a gray fill and body cells a white fill. Both share the same thin gray
        // border.
        bg.setColor(isHeader ? 0xFFE0E0E0 : 0xFFFFFFFF);
        bg.setStroke(2, 0xFFBDBDBD);
        tv.setBackground(bg);

        return tv;
    }

    /**
     * Rebuilds the task buttons from scratch each time, which is why both the initial draw and the
     * status refresh can call it.
     */
    private void initTasksPanel(LinearLayout panel, int current) {

        int totalTasks = 3;
        panel.removeAllViews();

        for (int i = 0; i < totalTasks; i++) {

            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i + 1));
            cell.setTextSize(16);
            cell.setPadding(16, 16, 16, 16);
            cell.setBackgroundColor(0xFFCCCCCC);

            // активное задание
            if (i == current) {
                // Later setters override earlier ones. A task's last result (green or red)
                // therefore hides the blue highlight of the current task.
                cell.setBackgroundColor(0xFF87CEFA);
            }

            if (lastCorrect[i]) cell.setBackgroundColor(0xFF4CAF50);
            if (lastWrong[i]) cell.setBackgroundColor(0xFFF44336);

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(8, 0, 8, 0);
            cell.setLayoutParams(lp);

            final int index = i;
            cell.setOnClickListener(v -> {
                // Tapping a number moves the host activity's pager to that task's page, if the
                // pager is found in the activity.
                ViewPager2 vp = requireActivity().findViewById(R.id.practiceViewPager);
                if (vp != null) vp.setCurrentItem(index, true);
            });

            panel.addView(cell);
        }
    }

    // ======================== helper-структуры ========================

    static class QueryResult {
        boolean success = true;
        String errorMessage = "";
        List<Map<String,String>> rows = new ArrayList<>();
    }

    /**
     * success means the SQL ran without an exception. ok means the task goal was met, and it stays
     * false until checked.
     */
    static class CheckResult {
        boolean success = true;
        String errorMessage = "";
        boolean ok = false;
        List<Map<String,String>> afterRows = new ArrayList<>();
    }
}

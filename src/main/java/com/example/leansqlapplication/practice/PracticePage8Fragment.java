/*
 * Runs one page of the lesson 8 practice, which shows one of two SQL table-creation tasks, checks
 * the learner's CREATE TABLE statement against a local SQLite database and reports each attempt to
 * the server. On a check click the text goes through isSafe and then through checkStudentsTable or
 * checkOrdersTable, which run it in PracticeDB and inspect the schema it produced. The verdict
 * goes to saveAttemptToServer, whose callback reloads the status. loadPracticeLastStatus fills the
 * shared lastCorrect and lastWrong arrays on a background thread, then redraws the task panel on
 * the UI thread through initTasksPanel. Both server requests identify the user by an email read
 * from encrypted shared preferences.
 */
package com.example.leansqlapplication.practice;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;
import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.R;
import com.example.leansqlapplication.ServerConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PracticePage8Fragment extends Fragment {

    /**
     * Argument key under which newInstance stores the zero-based task index that onCreateView
     * reads back.
     */
    private static final String ARG_TASK = "task";
    /**
     * One client instance serves both the attempt-saving and status-loading requests.
     */
    private final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    /**
     * Per-task flags indexed 0..1, written by the worker thread in loadPracticeLastStatus and read
     * by initTasksPanel to colour cells; their length of 2 must match the total used there.
     */
    private final boolean[] lastCorrect = {false, false};
    private final boolean[] lastWrong = {false, false};
    /**
     * Zero-based: 0 selects the Students task, and any other value selects the Orders task in the
     * click handler.
     */
    private int currentTask = 0;

    /**
     * Sent as lesson_number in both server requests so the server scopes attempts and status to
     * this lesson.
     */
    private static final int LESSON_NUMBER = 8;
    /**
     * Kept so onResume can redraw the panel; it stays null until onCreateView has run.
     */
    private LinearLayout panel;

    /**
     * Passes the task index through the arguments bundle rather than a constructor, so the value
     * is still there when the system recreates the fragment.
     */
    public static PracticePage8Fragment newInstance(int taskNumber) {
        Bundle args = new Bundle();
        args.putInt(ARG_TASK, taskNumber);
        PracticePage8Fragment fragment = new PracticePage8Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_practice8_page, container, false);

        // Without arguments the page falls back to task 0.
        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;

        TextView taskText = v.findViewById(R.id.taskText8);
        TextView result = v.findViewById(R.id.result8);
        EditText answer = v.findViewById(R.id.answer8);
        Button checkBtn = v.findViewById(R.id.checkButton8);
        TextView tableInfo = v.findViewById(R.id.tableInfo8);

        panel = v.findViewById(R.id.tasksPanel8);

        // Draws the panel at once from the flags currently held; the status request redraws it
        // again when the server answers.
        initTasksPanel(panel, currentTask);
        loadPracticeLastStatus(panel, currentTask);

        tableInfo.setText(
                "Структура таблицы Students:\n" +
                        "• id — INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                        "• name — TEXT NOT NULL\n" +
                        "• age — INTEGER CHECK(age >= 16)\n" +
                        "• email — TEXT UNIQUE\n" +
                        "• group_id — INTEGER REFERENCES Groups(id)"
        );

        // Only indexes 0 and 1 get a task text; other values leave taskText as inflated.
        switch (currentTask) {
            case 0:
                taskText.setText("1. Создайте таблицу Students с указанными ограничениями.");
                break;
            case 1:
                taskText.setText("2. Создайте таблицу Orders с ограничениями.");
                break;
        }

        checkBtn.setOnClickListener(vi -> {
            // The button stays disabled while a check is in progress and is re-enabled by delayed
            // handlers 5 seconds later.
            checkBtn.setEnabled(false);

            String sql = answer.getText().toString().trim();

            // A rejected statement is never executed against the database, but it is still saved
            // as an incorrect attempt.
            if (!isSafe(sql)) {
                result.setText("Ошибка SQL: некорректная конструкция запроса");

                saveAttemptToServer(currentTask, sql, false, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });

                // This delayed re-enable runs even if the save callback never does, for example
                // when the fragment is no longer added by the time the request finishes.
                new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                return;
            }

            // The checks run synchronously on the UI thread because they use only the local SQLite
            // file.
            try {
                boolean correct;

                // Any task index other than 0 is checked as the Orders task.
                if (currentTask == 0) {
                    correct = checkStudentsTable(sql);
                } else {
                    correct = checkOrdersTable(sql);
                }

                if (correct) {
                    result.setText("Правильно! ✔");
                } else {
                    result.setText("Ошибка SQL: проверьте структуру таблицы");
                }

                saveAttemptToServer(currentTask, sql, correct, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });

            } catch (Exception e) {
                result.setText("Ошибка SQL: " + e.getMessage());

                saveAttemptToServer(currentTask, sql, false, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });
            }

            // fallback разблокировка
            new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run before the view exists; once it does, the panel is redrawn and the
        // status fetched again so results saved from other pages show up.
        if (panel != null) {
            initTasksPanel(panel, currentTask);
            loadPracticeLastStatus(panel, currentTask);
        }
    }

    // =====================================================================
    // Отправка результата на сервер
    // =====================================================================
    private void saveAttemptToServer(int task, String query, boolean ok, Runnable afterSaved) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);
            // The server numbers questions from one, so task 0 is sent as question 1.
            json.put("question_number", task + 1);
            json.put("user_query", query);
            json.put("is_correct", ok);

            RequestBody body = RequestBody.create(json.toString(), JSON);

            Request request = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_attempt")
                    .post(body)
                    .build();

            // The blocking OkHttp call runs on a new thread. afterSaved is then posted to the UI
            // thread whether the call succeeded, returned an error code or threw; the isAdded
            // check keeps requireActivity from throwing after the fragment is detached.
            new Thread(() -> {
                try (Response resp = client.newCall(request).execute()) {
                    Log.d("SERVER_ATTEMPT", "Response: " + resp.code() + " " + resp.message());
                } catch (Exception e) {
                    Log.e("SERVER_ATTEMPT", "SERVER EXCEPTION", e);
                }

                if (afterSaved != null && isAdded()) {
                    requireActivity().runOnUiThread(afterSaved);
                }
            }).start();

        } catch (Exception e) {
            // If building the payload fails, the callback still runs so the button re-enable and
            // status reload go ahead.
            Log.e("SERVER_ATTEMPT", "JSON/REQUEST ERROR", e);
            if (afterSaved != null && isAdded()) {
                requireActivity().runOnUiThread(afterSaved);
            }
        }
    }

    // =====================================================================
    // Загрузка статуса выполнения задач
    // =====================================================================
    private void loadPracticeLastStatus(LinearLayout panel, int currentTask) {
        // Posts email and lesson number and expects a JSON object with status "ok" and a tasks
        // array of rows carrying question_number and is_correct.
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
                    if (resp.body() == null) return;

                    String responseText = resp.body().string();
                    JSONObject obj = new JSONObject(responseText);
                    // A missing body or a status other than "ok" leaves the flags untouched and
                    // skips the redraw.
                    if (!"ok".equals(obj.optString("status"))) return;

                    // Clearing first means a task absent from the response ends up neither correct
                    // nor wrong.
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

                            // Converts the one-based number to an index, e.g. question 2 becomes
                            // index 1; numbers outside 1..2 are ignored, and if several rows share
                            // a number the last one wins.
                            int idx = qn - 1;
                            if (idx >= 0 && idx < lastCorrect.length) {
                                lastCorrect[idx] = isCorrect;
                                lastWrong[idx] = !isCorrect;
                            }
                        }
                    }

                    // Views may be touched only on the UI thread; any exception in this block is
                    // swallowed and no redraw happens.
                    if (!isAdded()) return;
                    requireActivity().runOnUiThread(() -> {
                        panel.removeAllViews();
                        initTasksPanel(panel, currentTask);
                    });

                } catch (Exception ignored) {
                }
            }).start();

        } catch (Exception ignored) {
        }
    }

    // =====================================================================
    // Проверка безопасности SQL
    // =====================================================================
    private boolean isSafe(String sql) {
        if (sql == null) return false;

        sql = sql.replaceAll("(?is)--.*?(\r?\n|$)", "")
                .replaceAll("(?is)/\\*.*?\\*/", "")
                .replaceAll("[\\x00-\\x1F\\x7F]", "")
                .trim()
                .toLowerCase();

        // A semicolon anywhere is refused, so "CREATE TABLE t(a);" with a trailing semicolon is
        // rejected.
        if (sql.contains(";")) return false;
        if (sql.contains("(select")) return false;
        if (sql.contains(" join ") || sql.contains(" union ") ||
                sql.contains(" except ") || sql.contains(" intersect ")) return false;

        // Keywords are matched as substrings, so they also hit inside identifiers; a column named
        // updated_at contains "update" and is rejected.
        String[] forbidden = {
                "insert", "update", "delete",
                "alter", "drop", "truncate", "replace",
                "merge", "pragma",
                "vacuum", "reindex", "attach", "detach",
                "transaction", "commit", "rollback", "savepoint"
        };

        for (String f : forbidden)
            if (sql.contains(f)) return false;

        // After the keyword filter, the statement must begin with "create table".
        if (!sql.startsWith("create table")) return false;

        if (sql.contains(" create table students select ")) return false;
        if (sql.contains(" create table orders select ")) return false;

        return true;
    }

    // =====================================================================
    // Проверка задачи 1: таблица Students
    // =====================================================================
    private boolean checkStudentsTable(String sql) {
        try (SQLiteDatabase db = getDb()) {
            db.execSQL("DROP TABLE IF EXISTS Students");

            // Выполняем запрос пользователя
            db.execSQL(sql);

            // Получаем информацию о колонках
            Cursor info = db.rawQuery("PRAGMA table_info(Students)", null);

            // Map.equals compares contents, not insertion order, so column order does not matter,
            // but any extra or missing column fails.
            Map<String, String> expected = new LinkedHashMap<>();
            expected.put("id", "INTEGER");
            expected.put("name", "TEXT");
            expected.put("age", "INTEGER");
            expected.put("email", "TEXT");
            expected.put("group_id", "INTEGER");

            Map<String, String> actual = new LinkedHashMap<>();
            while (info.moveToNext()) {
                // Column 1 of table_info is the name and column 2 the declared type; the type is
                // upper-cased, so "integer" passes, but a declared "INT" does not equal "INTEGER".
                actual.put(
                        info.getString(1).toLowerCase(),
                        info.getString(2).toUpperCase()
                );
            }
            info.close();

            boolean hasAgeCheck = false;
            boolean emailUnique = false;
            boolean hasForeignKey = false;

            // Читаем SQL-определение таблицы
            Cursor tableSql = db.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name='Students' COLLATE NOCASE",
                    null
            );

            // sqlite_master keeps the CREATE text as written, so constraints are found by
            // substring in the lowercased text and spacing matters: "CHECK (age >= 16)" with a
            // space or "check(age>=16)" would not match.
            if (tableSql.moveToFirst()) {
                String createSql = tableSql.getString(0).toLowerCase();

                // проверка CHECK(age >= 16)
                hasAgeCheck = createSql.contains("check(age >= 16)");

                // проверка UNIQUE(email) или email TEXT UNIQUE
                emailUnique = createSql.contains("unique(email)") || createSql.contains("email text unique");

                // проверка FOREIGN KEY(group_id) REFERENCES Groups(id)
                // или group_id INTEGER REFERENCES Groups(id)
                hasForeignKey = createSql.contains("foreign key(group_id) references groups")
                        || createSql.contains("group_id integer references groups");
            }

            tableSql.close();

            // Итоговая проверка
            return actual.equals(expected)
                    && hasAgeCheck
                    && emailUnique
                    && hasForeignKey;

        } catch (Exception e) {
            // Any failure, including an error in the user's own statement, is reported only as
            // false, without the SQLite message.
            return false;
        }
    }


    // =====================================================================
    // Проверка задачи 2: таблица Orders
    // =====================================================================
    private boolean checkOrdersTable(String sql) {
        // Same pattern as the Students check: drop, run the user's statement, then inspect the
        // result.
        try (SQLiteDatabase db = getDb()) {
            db.execSQL("DROP TABLE IF EXISTS Orders");
            db.execSQL(sql);

            Cursor info = db.rawQuery("PRAGMA table_info(Orders)", null);

            Map<String, String> expected = new LinkedHashMap<>();
            expected.put("id", "INTEGER");
            expected.put("product_id", "INTEGER");
            expected.put("quantity", "INTEGER");
            expected.put("order_date", "TEXT");

            Map<String, String> actual = new LinkedHashMap<>();
            Map<String, String> defaults = new HashMap<>();
            Map<String, Boolean> notNull = new HashMap<>();

            while (info.moveToNext()) {
                String name = info.getString(1).toLowerCase();
                String type = info.getString(2).toUpperCase();
                actual.put(name, type);

                // dflt_value holds the default expression text, or null when there is none; it is
                // lowercased so CURRENT_DATE matches.
                String dflt = info.getString(info.getColumnIndexOrThrow("dflt_value"));
                if (dflt != null) defaults.put(name, dflt.toLowerCase());

                // notnull is 1 for a column declared NOT NULL; only product_id's flag is checked
                // later.
                notNull.put(name,
                        info.getInt(info.getColumnIndexOrThrow("notnull")) == 1);
            }
            info.close();

            boolean fkOk = false;
            // Each foreign_key_list row gives the child column in from, the parent table and the
            // parent column in to; a product_id link to products(id) is required, with names
            // compared ignoring case.
            Cursor fk = db.rawQuery("PRAGMA foreign_key_list(Orders)", null);
            while (fk.moveToNext()) {
                if ("product_id".equalsIgnoreCase(fk.getString(fk.getColumnIndexOrThrow("from"))) &&
                        "id".equalsIgnoreCase(fk.getString(fk.getColumnIndexOrThrow("to"))) &&
                        "products".equalsIgnoreCase(fk.getString(fk.getColumnIndexOrThrow("table")))) {
                    fkOk = true;
                }
            }
            fk.close();

            String qDef = defaults.get("quantity");
            String dDef = defaults.get("order_date");

            // The quantity default is checked only by substring, so DEFAULT 1 passes and so does
            // DEFAULT 10; order_date must default to an expression containing current_date.
            return actual.equals(expected)
                    && qDef != null && qDef.contains("1")
                    && dDef != null && dDef.contains("current_date")
                    && Boolean.TRUE.equals(notNull.get("product_id"))
                    && fkOk;

        } catch (Exception e) {
            return false;
        }
    }

    // =====================================================================
    // Получение базы данных
    // =====================================================================
    private SQLiteDatabase getDb() {
        // Opens the app-private PracticeDB file, creating it on first use; each checker closes the
        // handle it gets.
        return requireActivity()
                .openOrCreateDatabase("PracticeDB", Context.MODE_PRIVATE, null);
    }

    // =====================================================================
    // Простая панель задач (1 → 2)
    // =====================================================================
    private void initTasksPanel(LinearLayout panel, int current) {
        panel.removeAllViews();
        final int total = 2;

        for (int i = 0; i < total; i++) {
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i + 1));
            cell.setPadding(16, 16, 16, 16);
            cell.setBackgroundColor(Color.LTGRAY);

            // Each later setBackgroundColor overrides the earlier one, so wrong beats correct,
            // correct beats current and current beats grey; for example, a current task marked
            // correct shows green.
            if (i == current) cell.setBackgroundColor(0xFF87CEFA);
            if (lastCorrect[i]) cell.setBackgroundColor(0xFF4CAF50);
            if (lastWrong[i]) cell.setBackgroundColor(0xFFF44336);

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
            lp.setMargins(8, 0, 8, 0);
            cell.setLayoutParams(lp);

            final int finalI = i;
            // The cell position is used directly as the pager page index.
            cell.setOnClickListener(view -> {
                ViewPager2 vp = requireActivity()
                        .findViewById(R.id.practiceViewPager8);
                // If the activity has no view with this ID the lookup returns null and the click
                // does nothing.
                if (vp != null) vp.setCurrentItem(finalI, true);
            });

            panel.addView(cell);
        }
    }

    private String getCurrentUserEmail() {
        // Builds the encrypted preferences file user_prefs with a master key from the Android
        // Keystore. It returns the stored email, or a fixed default when the key is missing or any
        // keystore or crypto call throws.
        try {
            String key = MasterKeys.getOrCreate(
                    MasterKeys.AES256_GCM_SPEC
            );

            SharedPreferences prefs =
                    EncryptedSharedPreferences.create(
                            "user_prefs",
                            key,
                            requireContext(),
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );

            return prefs.getString("current_user_email", "unknown@example.com");

        } catch (Exception e) {
            return "unknown@example.com";
        }
    }
}

/*
 * Shows one of three SQL exercises on an Employees table, chosen by a zero-based task index from
 * the fragment arguments, and grades the learner's typed statement by running it against a local
 * SQLite database. Each click first screens the text with isSafe, then runs the checker for that
 * task, shows a verdict and posts the attempt to the server on a background thread. When the post
 * returns, loadPracticeLastStatus fetches the latest per-question results and fills the shared
 * lastCorrect and lastWrong arrays. It then rebuilds the numbered task panel on the UI thread, and
 * tapping a number moves the host activity's ViewPager2 to that task.
 */
package com.example.leansqlapplication.practice;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;
import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.R;
import com.example.leansqlapplication.ServerConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PracticePage6Fragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the task index that onCreateView reads back.
     */
    private static final String ARG_TASK = "task";
    /**
     * Sent as lesson_number in both server requests, so the attempts and status of this page are
     * tied to lesson 6.
     */
    private static final int LESSON_NUMBER = 6; // урок 6

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Zero-based: 0 is the CREATE task, 1 the ALTER task, and any other value is handled as the
     * DROP task by both switches.
     */
    private int currentTask;

    /**
     * One slot per task, indexed by question_number minus one. They are written on a background
     * thread in loadPracticeLastStatus and read on the UI thread by initTasksPanel; both false
     * means no recorded attempt.
     */
    private final boolean[] lastCorrect = {false, false, false};
    private final boolean[] lastWrong = {false, false, false};

    // панель задач
    private LinearLayout panel;

    /**
     * The index goes through the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static PracticePage6Fragment newInstance(int taskNumber) {
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, taskNumber);

        PracticePage6Fragment f = new PracticePage6Fragment();
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_practice6_page, container, false);

        // Without arguments the page falls back to task 0.
        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;

        TextView taskText = v.findViewById(R.id.taskText6);
        TextView resultText = v.findViewById(R.id.result6);
        EditText answerInput = v.findViewById(R.id.answer6);
        Button checkButton = v.findViewById(R.id.checkButton6);

        TextView tableInfo = v.findViewById(R.id.tableInfo6);
        tableInfo.setText(
                "Структура таблицы Employees:\n" +
                        "• id — INTEGER\n" +
                        "• name — TEXT\n" +
                        "• position — TEXT\n" +
                        "• salary — REAL\n" +
                        "• create_date — DATE"
        );

        // панель задач
        panel = v.findViewById(R.id.tasksPanel6);
        // Drawn at once from the current arrays, which start all false, and drawn again when the
        // server status arrives.
        initTasksPanel(panel, currentTask);

        loadPracticeLastStatus(panel, currentTask);

        // ================== ОПИСАНИЯ ЗАДАЧ ==================
        switch (currentTask) {

            case 0: // -------- ЗАДАЧА 1 --------
                taskText.setText(
                        "1. Создайте таблицу Employees с полями: " +
                                "id (первичный ключ), name (обязательное), position, salary, create_date"
                );
                break;

            case 1: // -------- ЗАДАЧА 2 --------
                taskText.setText(
                        "2. Добавьте новую колонку department типа TEXT"
                );
                break;

            // Matches the default branch of the checker switch, so every index above 1 shows and
            // grades the DROP task.
            default: // -------- ЗАДАЧА 3 --------
                taskText.setText(
                        "3. Удалите таблицу Employees"
                );
                break;
        }

        // ================== ЛОГИКА ПРОВЕРКИ ==================
        checkButton.setOnClickListener(view -> {

            // Disabled while an attempt is processed; delayed posts turn it back on 5 seconds
            // later.
            checkButton.setEnabled(false);

            String query = answerInput.getText().toString().trim();

            // Text rejected here never reaches the database but is still saved to the server as a
            // wrong attempt.
            if (!isSafe(query)) {
                resultText.setText("Ошибка SQL: некорректная конструкция запроса");

                saveAttemptToServer(currentTask, query, false, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new Handler().postDelayed(() -> checkButton.setEnabled(true), 5000);
                });

                new Handler().postDelayed(() -> checkButton.setEnabled(true), 5000);
                return;
            }

            try {
                boolean isCorrect;

                switch (currentTask) {
                    case 0:
                        isCorrect = checkCreateTable(query);
                        break;
                    case 1:
                        isCorrect = checkAlter(query);
                        break;
                    default:
                        isCorrect = checkDrop(query);
                        break;
                }

                if (isCorrect) {
                    resultText.setText("Правильно! ✔");
                } else {
                    resultText.setText("Ошибка SQL: проверьте правильность структуры / ALTER / DROP");
                }

                // The attempt is saved whatever the verdict; the callback then reloads the status
                // so the panel colour reflects the saved result.
                saveAttemptToServer(currentTask, query, isCorrect, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new Handler().postDelayed(() -> checkButton.setEnabled(true), 5000);
                });

            } catch (Exception ex) {
                // If the exception has no message, string concatenation prints it as the text
                // null.
                resultText.setText("Ошибка SQL: " + ex.getMessage());

                saveAttemptToServer(currentTask, query, false, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new Handler().postDelayed(() -> checkButton.setEnabled(true), 5000);
                });
            }

            // Handler() binds to the looper of the current thread, which is the main thread inside
            // a click listener.
            new Handler().postDelayed(() -> checkButton.setEnabled(true), 5000);
        });

        return v;
    }

    @Override
    public void onResume() {
        // Redraws the panel and refetches the status each time the page is shown again; panel is
        // still null if no view was created.
        super.onResume();
        if (panel != null) {
            initTasksPanel(panel, currentTask);
            loadPracticeLastStatus(panel, currentTask);
        }
    }

    // ====================================================================
    // SERVER — РЕЗУЛЬТАТ (в фоне, без блокировки UI)
    // ====================================================================
    private void saveAttemptToServer(int questionIndex, String sql, boolean isCorrect, Runnable afterSend) {
        // question_number is one-based, so task 0 is sent as 1. execute() blocks, so the call runs
        // on a new thread, because Android does not allow network calls on the main thread.
        try {
            JSONObject attempt = new JSONObject();
            attempt.put("email", getCurrentUserEmail());
            attempt.put("lesson_number", LESSON_NUMBER);
            attempt.put("question_number", questionIndex + 1);
            attempt.put("user_query", sql);
            attempt.put("is_correct", isCorrect);

            RequestBody body = RequestBody.create(attempt.toString(), JSON);

            Request request = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_attempt")
                    .post(body)
                    .build();

            new Thread(() -> {
                try (Response response = client.newCall(request).execute()) {
                    Log.d("SERVER_ATTEMPT", "Response: " + response.code() + " " + response.message());
                } catch (Exception ignored) {
                }

                // Reached after success or failure of the request, so the refresh and the button
                // do not depend on the network; isAdded guards requireActivity, which throws once
                // the fragment is detached.
                if (afterSend != null && isAdded()) {
                    requireActivity().runOnUiThread(afterSend);
                }
            }).start();

        } catch (Exception e) {
            // If building the JSON fails, afterSend still runs, so the panel refresh is not lost.
            if (afterSend != null && isAdded()) {
                requireActivity().runOnUiThread(afterSend);
            }
        }
    }

    /**
     * One client serves both requests; field initializers run during construction, before any view
     * or click exists.
     */
    private final OkHttpClient client = new OkHttpClient();

    private void loadPracticeLastStatus(LinearLayout panel, int currentTask) {
        try {
            JSONObject body = new JSONObject();
            body.put("email", getCurrentUserEmail());
            body.put("lesson_number", LESSON_NUMBER);

            RequestBody requestBody = RequestBody.create(body.toString(), JSON);

            Request request = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "user_practice_last_status")
                    .post(requestBody)
                    .build();

            new Thread(() -> {
                try (Response response = client.newCall(request).execute()) {
                    // A missing body or a status other than ok leaves the arrays and panel as they
                    // were.
                    if (response.body() == null) return;

                    String responseText = response.body().string();
                    JSONObject json = new JSONObject(responseText);

                    if (!"ok".equals(json.optString("status"))) return;

                    // Cleared before applying the response, so a task absent from it goes back to
                    // the plain colour.
                    for (int i = 0; i < lastCorrect.length; i++) {
                        lastCorrect[i] = false;
                        lastWrong[i] = false;
                    }

                    JSONArray tasks = json.optJSONArray("tasks");
                    if (tasks != null) {
                        for (int i = 0; i < tasks.length(); i++) {
                            JSONObject t = tasks.getJSONObject(i);

                            int qNum = t.getInt("question_number");
                            boolean isCorrect = t.getBoolean("is_correct");

                            // For example question_number 2 gives index 1, the second button;
                            // numbers outside 1 to 3 are ignored.
                            int index = qNum - 1;

                            if (index >= 0 && index < lastCorrect.length) {
                                lastCorrect[index] = isCorrect;
                                lastWrong[index] = !isCorrect;
                            }
                        }
                    }

                    // The thread can finish after the fragment has been detached, when
                    // requireActivity would throw.
                    if (isAdded()) {
                        requireActivity().runOnUiThread(() -> {
                            panel.removeAllViews();
                            initTasksPanel(panel, currentTask);
                        });
                    }

                } catch (Exception ignored) {
                }
            }).start();

        } catch (Exception ignored) {
        }
    }

    // ====================================================================
    // EMAIL
    // ====================================================================
    private String getCurrentUserEmail() {
        try {
            // Reads the email from the encrypted preferences file user_prefs; a missing key or any
            // error, such as no attached context, yields the fixed fallback address.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    requireContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            return prefs.getString("current_user_email", "unknown@example.com");

        } catch (Exception e) {
            return "unknown@example.com";
        }
    }

    // ====================================================================
    // ПРОВЕРКА ЗАДАЧ
    // ====================================================================

    // ЗАДАЧА 1 — CREATE TABLE
    private boolean checkCreateTable(String sql) {
        try (SQLiteDatabase db = getDb()) {

            db.execSQL("DROP TABLE IF EXISTS Employees");
            db.execSQL(sql);

            Cursor cur = db.rawQuery("PRAGMA table_info(Employees)", null);

            Map<String, String> expected = new LinkedHashMap<>();
            expected.put("id", "INTEGER");
            expected.put("name", "TEXT");
            expected.put("position", "TEXT");
            expected.put("salary", "REAL");
            expected.put("create_date", "DATE");

            Map<String, String> actual = new LinkedHashMap<>();
            while (cur.moveToNext()) {
                String col = cur.getString(cur.getColumnIndexOrThrow("name"));
                String type = cur.getString(cur.getColumnIndexOrThrow("type"));
                actual.put(col.toLowerCase(), type.toUpperCase());
            }
            cur.close();

            // Map.equals compares contents, not insertion order, so column order is free, but an
            // extra or missing column fails. Names are lower-cased and types upper-cased: salary
            // real becomes salary to REAL and matches, while salary NUMERIC or id INT fails.
            return actual.equals(expected);

        } catch (Exception e) {
            return false;
        }
    }

    // ЗАДАЧА 2 — ALTER TABLE ADD COLUMN
    private boolean checkAlter(String sql) {
        // Starts from a fixed two-column table so the ALTER has a known target. Only the presence
        // of a department column is tested, case-insensitively, not its type.
        try (SQLiteDatabase db = getDb()) {

            db.execSQL("DROP TABLE IF EXISTS Employees");
            db.execSQL("CREATE TABLE Employees (id INTEGER, name TEXT)");

            db.execSQL(sql);

            Cursor c = db.rawQuery("PRAGMA table_info(Employees)", null);
            boolean hasDepartment = false;

            while (c.moveToNext()) {
                String col = c.getString(c.getColumnIndexOrThrow("name"));
                if ("department".equalsIgnoreCase(col)) hasDepartment = true;
            }

            c.close();

            return hasDepartment;

        } catch (Exception e) {
            return false;
        }
    }

    // ЗАДАЧА 3 — DROP TABLE
    private boolean checkDrop(String sql) {
        try (SQLiteDatabase db = getDb()) {

            // Makes sure a table exists so the learner's DROP has something to remove; passing
            // means no Employees row is left in sqlite_master.
            db.execSQL("CREATE TABLE IF NOT EXISTS Employees (id INTEGER)");

            db.execSQL(sql);

            Cursor c = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name='Employees'",
                    null
            );

            boolean exists = c.getCount() > 0;
            c.close();

            return !exists;

        } catch (Exception e) {
            return false;
        }
    }

    // ====================================================================
    // БЕЗОПАСНОСТЬ
    // ====================================================================
    private boolean isSafe(String sql) {
        if (sql == null) return false;

        // Line comments and block comments are stripped, and control characters (including newlines
        // and tabs) become spaces, before matching. This stops keywords hidden behind them from
        // slipping past the text checks below.
        String clean = sql.replaceAll("(?is)--.*?(\r?\n|$)", "")
                .replaceAll("(?is)/\\*.*?\\*/", "")
                .replaceAll("[\\x00-\\x1F\\x7F]", " ")
                .trim()
                .toLowerCase();

        // A semicolon anywhere is rejected, which limits the input to one statement.
        if (clean.contains(";")) return false;
        // The spaces matter: a control character next to select has already been turned into a
        // space, so it still matches.
        if (clean.contains(" select ") || clean.contains("(select")) return false;
        if (clean.contains(" union ") || clean.contains(" join ")) return false;

        // create table employees (id integer primary key, ...) passes, while create table staff
        // (...) returns false.
        if (clean.startsWith("create table"))
            return clean.contains("create table employees");

        // Needs this exact prefix with single spaces, so alter table employees  add column with
        // two spaces is refused.
        if (clean.startsWith("alter table"))
            return clean.startsWith("alter table employees add column");

        // Only these two whole statements pass; outer whitespace was trimmed above.
        if (clean.startsWith("drop table"))
            return clean.equals("drop table employees")
                    || clean.equals("drop table if exists employees");

        // Anything else, such as INSERT or SELECT, is refused.
        return false;
    }

    // ====================================================================
    // ПАНЕЛЬ ЗАДАЧ
    // ====================================================================
    private void initTasksPanel(LinearLayout panel, int current) {
        // Must match the length of lastCorrect and lastWrong, which are indexed by i below.
        int total = 3; // всего 3 задачи

        panel.removeAllViews();

        for (int i = 0; i < total; i++) {
            TextView tv = new TextView(getContext());
            tv.setText(String.valueOf(i + 1));
            tv.setPadding(16, 16, 16, 16);
            tv.setBackgroundColor(0xFFCCCCCC);

            // Later calls overwrite earlier colours, so a recorded result, green or red, hides the
            // blue current-task mark.
            if (i == current)
                tv.setBackgroundColor(0xFF87CEFA); // голубой — текущая задача

            if (lastCorrect[i])
                tv.setBackgroundColor(0xFF4CAF50); // зелёный — правильно

            if (lastWrong[i])
                tv.setBackgroundColor(0xFFF44336); // красный — неправильно

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp.setMargins(8, 0, 8, 0);
            tv.setLayoutParams(lp);

            final int idx = i;
            // Looks up the pager in the host activity by id and scrolls smoothly to the tapped
            // task; nothing happens if it is missing.
            tv.setOnClickListener(v -> {
                ViewPager2 pager = requireActivity().findViewById(R.id.practiceViewPager);
                if (pager != null) pager.setCurrentItem(idx, true);
            });

            panel.addView(tv);
        }
    }

    // ====================================================================
    // ДОСТУП К БД
    // ====================================================================
    private SQLiteDatabase getDb() {
        // Opens the private PracticeDB database on each call; every checker closes it through
        // try-with-resources.
        return requireActivity().openOrCreateDatabase("PracticeDB", Context.MODE_PRIVATE, null);
    }
}

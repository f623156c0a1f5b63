/*
 * Runs one of two SQL INSERT exercises against a local SQLite table named Products, checks the
 * learner's statement, shows the table contents and reports every check to a server. onCreateView
 * reads the task index, resets Products to two seed rows and wires the check button. The button's
 * input must pass isInsertSafe, then runs through executeInsertAndSelect on an emptied table, and
 * its rows are compared with the rows the matching EXPECTED_INSERT statement produces. Attempts
 * are posted to save_attempt and the latest statuses are read from user_practice_last_status on
 * background threads. lastCorrect and lastWrong carry those statuses to initTasksPanel, which
 * colours the task numbers.
 */
package com.example.leansqlapplication.practice;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.annotation.Nullable;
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

/**
 * Фрагмент с практическим заданием №3.
 */
public class PracticePage3Fragment extends Fragment {
    
    // Номер урока
    private static final int LESSON_NUMBER = 3;

    // Ключ для передачи номера задачи
    private static final String ARG_TASK = "task";

    /**
     * One client is reused by both network methods and by every background thread they start.
     */
    private final OkHttpClient client = new OkHttpClient();  // клиент сети
    /**
     * Media type for both JSON request bodies, those of save_attempt and
     * user_practice_last_status.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8"); // формат репорта

    // таблицы результатов
    private TableLayout productsTable;
    /**
     * Holds the rows left by the learner's insert; it is emptied when the statement is rejected or
     * fails.
     */
    private TableLayout queryResultTable;

    /**
     * Index i is task i, which the server knows as question_number i + 1. loadPracticeLastStatus
     * writes both arrays on a background thread and initTasksPanel reads them on the UI thread.
     * After a load, at most one of lastCorrect[i] and lastWrong[i] is true, and both false means
     * no attempt is recorded.
     */
    private final boolean[] lastCorrect = {false, false}; // отслеживаем что правильно
    private final boolean[] lastWrong = {false, false}; // отслеживаем что неправильно

    /**
     * Must be 0 or 1, because it indexes EXPECTED_INSERT and the two-element status arrays.
     */
    private int currentTask = 0;
    /**
     * Kept as a field so onResume can rebuild it; it stays null until onCreateView has run.
     */
    private LinearLayout panel;

    // Запросы, добавляющие ровно товары заданий 1 и 2: их строки — образец для проверки ответа.
    private static final String[] EXPECTED_INSERT = {
            "INSERT INTO Products VALUES ('Ноутбук', 45000, 'Электроника')",
            "INSERT INTO Products VALUES ('Ноутбук', 45000, 'Электроника'), ('Книга', 500, 'Литература'), "
                    + "('Мышь', 1200, 'Электроника')"
    };

    /**
     * Создаёт фрагмент для заданного задания.
     *
     * @param task номер задания (0 или 1)
     * @return экземпляр {@link PracticePage3Fragment}
     */
    public static PracticePage3Fragment newInstance(int task) {
        // The task index travels in the arguments Bundle, which the framework restores when it
        // recreates the fragment, instead of in a constructor parameter.
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, task);
        PracticePage3Fragment f = new PracticePage3Fragment();
        f.setArguments(b);
        return f;
    }

    /**
     * Инициализация интерфейса фрагмента.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_practice3_page, container, false);

        // Without arguments the fragment falls back to task 0.
        currentTask = (getArguments() != null) ? getArguments().getInt(ARG_TASK) : 0;

        TextView taskText = root.findViewById(R.id.taskText3);
        TextView tableInfo = root.findViewById(R.id.tableInfo3);
        EditText answer = root.findViewById(R.id.answer3);
        Button checkBtn = root.findViewById(R.id.checkButton3);
        TextView result = root.findViewById(R.id.result3);

        panel = root.findViewById(R.id.tasksPanel3);
        productsTable = root.findViewById(R.id.productsTable3);
        queryResultTable = root.findViewById(R.id.queryResultTable3);

        // инициализация панели номеров
        initTasksPanel(panel, currentTask);

        // загрузка последнего статуса практики с сервера
        loadPracticeLastStatus(panel, currentTask);

        // Lists the same three columns that setupProductsTable creates.
        tableInfo.setText(
                "Структура таблицы Products:\n" +
                        "• product_name — TEXT\n" +
                        "• price — INTEGER\n" +
                        "• category — TEXT"
        );

        // The reset must come before the display, so the upper table shows exactly the two seed
        // rows. The result table starts empty until the first check.
        setupProductsTable();
        showInitialProductsData();
        clearTable(queryResultTable);

        // текст задания
        if (currentTask == 0) {
            taskText.setText(
                    "1. Напишите SQL-запрос для добавления одного товара в таблицу Products (поля: product_name, price, category). " +
                            "Товар: Ноутбук, цена 45000, категория 'Электроника'"
            );
        } else {
            taskText.setText(
                    "2. Напишите SQL-запрос для добавления нескольких товаров в таблицу Products одним запросом. " +
                            "Товары: 1) Ноутбук, цена 45000, категория 'Электроника'; " +
                            "2) Книга, цена 500, категория 'Литература'; " +
                            "3) Мышь, цена 1200, категория 'Электроника'"
            );
        }

        /**
         * Обработчик кнопки проверки SQL-запроса.
         */
        checkBtn.setOnClickListener(v -> {
            // Disabling the button throttles checks; the Handler posts below turn it back on after
            // 5000 ms.
            checkBtn.setEnabled(false);

            // Trimmed input; an empty answer fails the "insert into" prefix test in isInsertSafe.
            String sql = answer.getText().toString().trim();

            // показываем исходное состояние таблицы Products
            showInitialProductsData();

            // проверка запроса на безопасность
            if (!isInsertSafe(sql)) {
                // A rejected statement never reaches the database, but it is still saved as an
                // incorrect attempt.
                result.setText("Неверный SQL-запрос!");
                clearTable(queryResultTable);

                // неправильный запрос
                saveAttemptToServer(currentTask, sql, false, () -> {
                    // после сохранения — обновляем панель
                    loadPracticeLastStatus(panel, currentTask);
                    // The status panel refreshes only after the save request finishes, so it
                    // reflects the attempt just sent.
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });

                // блок кнопки
                new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000); 
                // Returning here skips execution and the comparison below.
                return;
            }

            // выполнение запроса
            QueryResult qr = executeInsertAndSelect(sql);
            // верно, если добавлены ровно товары задания (в любом порядке)
            List<Map<String, String>> expected = executeInsertAndSelect(EXPECTED_INSERT[currentTask]).rows;
            // Rows are maps compared with equals, so the price is compared as text such as
            // "45000". For task 2, expected has three rows. Inserting those three in any order
            // passes, because containsAll ignores order. Adding a fourth row gives a size of 4
            // against 3 and fails. A failed query yields no rows and ok is false.
            boolean ok = qr.success && qr.rows.size() == expected.size() && qr.rows.containsAll(expected);

            // A failed insert shows the SQLite message and leaves the result table empty.
            if (!qr.success) {
                result.setText("Ошибка SQL: " + qr.errorMessage);
                clearTable(queryResultTable);
            } else {
                // Shows whatever Products held after the learner's insert, even when it does not
                // match the task.
                renderTable(queryResultTable, qr.rows);
                result.setText(ok ? "Правильно! ✔" : "Неверно. Проверьте, что добавлены именно товары из задания.");
            }

            // отправка результата на сервер
            saveAttemptToServer(currentTask, sql, ok, () -> {
                loadPracticeLastStatus(panel, currentTask);
                new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
            });

            new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
        });

        return root;
    }

    /**
     * Обновляет данные при возвращении во фрагмент.
     */
    @Override
    public void onResume() {
        // Rebuilds the panel from the current arrays right away, then asks the server for fresh
        // statuses.
        super.onResume();

        // panel is null if the view was never created.
        if (panel != null) {
            // панель номеров обновляется
            initTasksPanel(panel, currentTask);

            // загрузка статусов
            loadPracticeLastStatus(panel, currentTask);
        }

        // Redraws the upper table from whatever Products holds now.
        showInitialProductsData();
    }

    /**
     * Создаёт таблицу Products в SQLite.
     */
    private void setupProductsTable() {
        // Opens the app-private database file and creates it on the first call.
        SQLiteDatabase db = requireActivity().openOrCreateDatabase("PracticeDB", Context.MODE_PRIVATE, null);

        // создание таблицы товаров
        db.execSQL("CREATE TABLE IF NOT EXISTS Products (" +
                "product_name TEXT, " +
                "price INTEGER, " +
                "category TEXT)");

        // очистка таблицы перед использованием
        db.execSQL("DELETE FROM Products");

        // исходные данные
        db.execSQL("INSERT INTO Products (product_name, price, category) VALUES ('Телефон', 30000, 'Электроника')");
        // After every reset, Products holds exactly two rows: Телефон for 30000 and Тетрадь for
        // 100.
        db.execSQL("INSERT INTO Products (product_name, price, category) VALUES ('Тетрадь', 100, 'Канцтовары')");

        db.close();
    }

    /**
     * Показывает текущее содержимое таблицы Products.
     */
    private void showInitialProductsData() {
        // productsTable is null before onCreateView assigns it.
        if (productsTable == null) return;

        // Explicit column names keep the header order product_name, price, category.
        QueryResult all = executeSelect("SELECT product_name, price, category FROM Products");
        renderTable(productsTable, all.rows);
    }

    /**
     * Выполняет SELECT-запрос и возвращает результат.
     */
    private QueryResult executeSelect(String sql) {
        QueryResult qr = new QueryResult();

        try {
            SQLiteDatabase db = requireActivity().openOrCreateDatabase("PracticeDB", Context.MODE_PRIVATE, null);
            Cursor c = db.rawQuery(sql, null);

            // The column count is read once, since it is the same for every row of the cursor.
            int col = c.getColumnCount();

            while (c.moveToNext()) {
                // LinkedHashMap keeps the column order, and renderTable builds its header from the
                // first row's key order.
                Map<String, String> row = new LinkedHashMap<>();

                for (int i = 0; i < col; i++) {
                    String colName = c.getColumnName(i);
                    // SQL NULL stays a Java null, which renderTable prints as "null". Other values
                    // come back as text, so price 500 becomes "500".
                    String val = c.isNull(i) ? null : c.getString(i);
                    row.put(colName, val);
                }

                qr.rows.add(row);
            }

            c.close();
            db.close();

        } catch (Exception e) {
            // On an exception, rows may already hold some of the rows read before the failure.
            qr.success = false;
            qr.errorMessage = e.getMessage();
        }

        return qr;
    }

    /**
     * Выполняет INSERT-запрос и затем возвращает таблицу Products.
     */
    private QueryResult executeInsertAndSelect(String sql) {
        QueryResult qr = new QueryResult();

        // try-with-resources closes the database even when the learner's SQL throws.
        try (SQLiteDatabase db = requireActivity().openOrCreateDatabase("PracticeDB", Context.MODE_PRIVATE, null)) {

            // таблица очищается перед выполнением запроса
            db.execSQL("DELETE FROM Products");

            // выполнение пользовательского INSERT
            db.execSQL(sql);

            // читаем все строки таблицы
            Cursor c = db.rawQuery("SELECT product_name, price, category FROM Products", null);
            // Reads the rows the same way as executeSelect: one ordered map per row, with column
            // name keys and string values.
            int col = c.getColumnCount();

            while (c.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();

                for (int i = 0; i < col; i++) {
                    String colName = c.getColumnName(i);
                    String val = c.isNull(i) ? null : c.getString(i);
                    row.put(colName, val);
                }

                qr.rows.add(row);
            }

            c.close();

        } catch (Exception e) {
            // The message from the SQLite exception is shown to the learner after "Ошибка SQL: ".
            qr.success = false;
            qr.errorMessage = e.getMessage();
        }

        // исходные строки возвращаются, чтобы таблица Products снова показывала их
        setupProductsTable();
        // The rows were copied into qr before the reset ran, so restoring the seed data does not
        // change the result. The reset runs whether or not the insert succeeded.
        return qr;
    }

    /**
     * Очищает таблицу.
     */
    private void clearTable(TableLayout table) {
        // Removes the header row as well, leaving the table with no views.
        if (table != null) table.removeAllViews();
    }

    /**
     * Отрисовывает таблицу с данными.
     */
    private void renderTable(TableLayout table, List<Map<String, String>> rows) {
        // A null table is skipped, which covers calls made before the view exists.
        if (table == null) return;

        table.removeAllViews();

        // если таблица пустая
        if (rows == null || rows.isEmpty()) {
            // An empty or null list renders one header-styled cell, "(пусто)", instead of an empty
            // table.
            TableRow tr = new TableRow(getContext());
            tr.addView(makeCell("(пусто)", true));
            table.addView(tr);
            return;
        }

        // строка заголовков
        List<String> cols = new ArrayList<>(rows.get(0).keySet());
        // Every row comes from the same query, so the first row's keys serve as the header for all
        // rows.
        TableRow header = new TableRow(getContext());

        for (String col : cols) {
            header.addView(makeCell(col, true));
        }

        table.addView(header);

        // строки данных
        for (Map<String, String> row : rows) {
            TableRow tr = new TableRow(getContext());

            for (String col : cols) {
                String val = row.get(col);
                // A missing or SQL NULL value is printed as the word null.
                tr.addView(makeCell(val == null ? "null" : val, false));
            }

            table.addView(tr);
        }
    }

    /**
     * Создаёт ячейку таблицы.
     */
    private TextView makeCell(String text, boolean isHeader) {
        // Cells are built in code, so their look is set here and not in a layout file.
        TextView tv = new TextView(getContext());

        tv.setText(text);
        // setPadding takes pixels, while setTextSize below uses scaled pixels.
        tv.setPadding(16, 12, 16, 12);
        tv.setTextSize(14);

        if (isHeader) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }

        // Each cell gets its own drawable with a stroke, and the borders of neighbouring cells
        // form the grid lines.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(isHeader ? 0xFFE0E0E0 : 0xFFFFFFFF);
        bg.setStroke(2, 0xFFBDBDBD);
        tv.setBackground(bg);

        return tv;
    }

    /**
     * Проверяет безопасность INSERT-запроса.
     */
    private boolean isInsertSafe(String sql) {
        // A null input is rejected before any regex runs.
        if (sql == null) return false;

        // удаляем комментарии и управляющие символы
        String cleaned = sql.replaceAll("(?is)--.*?(\r?\n|$)", "")
                .replaceAll("(?is)/\\*.*?\\*/", "")
                .replaceAll("[\\x00-\\x1F\\x7F]", "");

        // запрет на нескольких команд
        if (cleaned.contains(";")) return false;

        // Checks use a lower-cased copy, so "INSERT INTO" and "insert into" are treated alike.
        String lower = cleaned.toLowerCase().trim();

        // запрос с INSERT
        if (!lower.startsWith("insert into")) return false;

        // запрет вложенные SELECT
        if (lower.contains(" select ") || lower.contains("(select")) return false;
        // The surrounding spaces are required, so only union written as a separate word is matched
        // here.
        if (lower.contains(" union ")) return false;
        if (lower.contains(" join ")) return false;

        // все что нельзя
        String[] forbidden = {
                "update", "delete", "drop", "alter", "create", "replace",
                "truncate", "rename", "vacuum", "pragma", "attach", "detach",
                "merge"
        };

        // This is a plain substring match, so a value such as 'Dropdown' contains "drop" and is
        // rejected, the same as a real DROP.
        for (String f : forbidden) {
            if (lower.contains(f)) return false;
        }

        // требуется VALUES
        if (!lower.contains("values")) return false;

        // Reaching here means the statement starts with insert into, contains values, and has no
        // semicolon and none of the listed words.
        return true;
    }

    /**
     * Коннект с сервером для сохранения результата практики.
     */
    private void saveAttemptToServer(int task, String query, boolean ok, Runnable afterSaved) {
        // question_number is 1-based, so task 0 is sent as 1.
        try {
            JSONObject json = new JSONObject();

            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);
            json.put("question_number", task + 1);
            json.put("user_query", query);
            json.put("is_correct", ok);

            // The two-argument create(String, MediaType) encodes the body as UTF-8 JSON.
            RequestBody body = RequestBody.create(json.toString(), JSON);

            Request req = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_attempt")
                    .post(body)
                    .build();

            // The request runs off the main thread. Network errors are ignored, so the callback
            // still runs after a failure.
            new Thread(() -> {
                try {
                    Response resp = client.newCall(req).execute();
                    // Closing the response releases its connection; the body is never read.
                    if (resp != null) resp.close();
                } catch (Exception ignored) {}

                // The callback runs only while the fragment is attached, because requireActivity
                // would throw once it has been detached.
                if (afterSaved != null && isAdded()) {
                    requireActivity().runOnUiThread(afterSaved);
                }
            }).start();

        } catch (Exception e) {
            // If building the request throws, the callback still runs, so the button and panel are
            // not left waiting.
            if (afterSaved != null && isAdded()) {
                requireActivity().runOnUiThread(afterSaved);
            }
        }
    }

    /**
     * Загружает с сервера последние статусы выполнения практики пользователем.
     */
    private void loadPracticeLastStatus(LinearLayout panel, int currentTask) {
        // The request sends only the email and the lesson number; the server returns statuses for
        // all of the lesson's questions.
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
                // try-with-resources closes the response on every return path below.
                try (Response resp = client.newCall(req).execute()) {
                    if (resp.body() == null) return;
                    String s = resp.body().string();

                    JSONObject obj = new JSONObject(s);
                    // Any status other than "ok" returns before the reset, so the arrays keep
                    // their previous values.
                    if (!"ok".equals(obj.optString("status"))) return;

                    // сброс локальных состояний
                    for (int i = 0; i < lastCorrect.length; i++) {
                        // Clearing the arrays first means a task missing from the response shows
                        // neither correct nor wrong.
                        lastCorrect[i] = false;
                        lastWrong[i] = false;
                    }

                    // загрузка "правильно/неправильно"
                    JSONArray arr = obj.optJSONArray("tasks");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.getJSONObject(i);

                            int qn = row.getInt("question_number");
                            boolean isCorrect = row.getBoolean("is_correct");

                            // The server numbers questions from 1; for example, question_number 2
                            // becomes index 1. Numbers outside 1 to 2 are ignored.
                            int idx = qn - 1;

                            if (idx >= 0 && idx < lastCorrect.length) {
                                lastCorrect[idx] = isCorrect;
                                // If a question appears more than once, its last entry in the
                                // array decides the colour.
                                lastWrong[idx] = !isCorrect;
                            }
                        }
                    }

                    // обновление интерфейса
                    if (isAdded()) {
                        // Views may be changed only on the main thread, so the rebuild is posted
                        // there.
                        requireActivity().runOnUiThread(() -> {
                            panel.removeAllViews();
                            initTasksPanel(panel, currentTask);
                        });
                    }

                } catch (Exception ignored) {}
            }).start();

        } catch (Exception e) {}
    }

    /**
     * Создаёт панель с номерами заданий.
     */
    private void initTasksPanel(LinearLayout panel, int current) {
        // This count must equal the length of lastCorrect and lastWrong, which initTasksPanel
        // indexes with i.
        int totalTasks = 2;
        panel.removeAllViews();

        for (int i = 0; i < totalTasks; i++) {
            TextView cell = new TextView(getContext());

            cell.setText(String.valueOf(i + 1));
            cell.setTextSize(16);
            cell.setPadding(16, 16, 16, 16);
            // Each later colour call overrides the earlier ones. The order of priority is: wrong,
            // then correct, then the current task, then the default.
            cell.setBackgroundColor(0xFFCCCCCC);

            // текущая страница — голубой
            if (i == current) cell.setBackgroundColor(0xFF87CEFA);

            // правильное — зеленое
            if (lastCorrect[i]) cell.setBackgroundColor(0xFF4CAF50);

            // неправильное — красное
            if (lastWrong[i]) cell.setBackgroundColor(0xFFF44336);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            lp.setMargins(8, 0, 8, 0);
            cell.setLayoutParams(lp);

            // The lambda needs an effectively final copy of the loop index.
            int finalI = i;

            cell.setOnClickListener(v -> {
                // The pager belongs to the hosting activity; when it is not found, tapping a
                // number does nothing.
                ViewPager2 vp = requireActivity().findViewById(R.id.practiceViewPager);
                if (vp != null) vp.setCurrentItem(finalI, true);
            });

            panel.addView(cell);
        }
    }

    /**
     * Получение email пользователя.
     */
    private String getCurrentUserEmail() {
        try {
            // Gets the master key from the Android Keystore, creating it on first use.
            String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            // Reads the email stored under current_user_email in the encrypted user_prefs file, or
            // the fallback string when none is stored.
            return EncryptedSharedPreferences.create(
                    "user_prefs", key, requireContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ).getString("current_user_email", "unknown@example.com");

        } catch (Exception e) {
            // Any key or file error yields the same fallback string, so requests are still sent.
            return "unknown@example.com";
        }
    }

    /**
     * Класс для хранения результатов SQL-запроса.
     */
    static class QueryResult {
        /**
         * success starts as true, and only the exception handlers set it to false. errorMessage
         * stays empty unless a query fails.
         */
        boolean success = true;
        String errorMessage = "";
        /**
         * Each map is one table row, keyed by column name in query order.
         */
        List<Map<String, String>> rows = new ArrayList<>();
    }
}

/*
 * Runs one of three SQL UPDATE exercises on a local SQLite table and reports each answer to a
 * server. Each check resets the Products table to six fixed rows, screens the typed text, runs it,
 * and compares the resulting rows with those produced by the task's reference UPDATE on a fresh
 * copy of the same rows. The attempt is then posted, and its completion callback reloads the
 * lesson's last per-task results. Those results fill two shared boolean arrays that color the
 * three task buttons. Methods that open the database close it before returning, so no connection
 * is kept between calls.
 */
package com.example.leansqlapplication.practice;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
 * Each instance shows one task, chosen by the zero-based number passed through newInstance.
 */
public class PracticePage4Fragment extends Fragment {

    private static final String ARG_TASK = "task";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private TableLayout productsTableInitial;  // исходная
    private TableLayout productsTableAfter;    // результат вашего UPDATE

    private LinearLayout panel;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Both arrays are indexed by task, 0 to 2: lastCorrect marks tasks whose last recorded attempt
     * was right, and lastWrong marks those whose last attempt was wrong. Both false means no
     * attempt is recorded. They are rewritten on a background thread and read when the panel is
     * redrawn on the UI thread.
     */
    private final boolean[] lastCorrect = {false, false, false};
    private final boolean[] lastWrong   = {false, false, false};
    private int currentTask = 0;
    private static final int LESSON_NUMBER = 4;
    // UPDATE каждого задания: его результат — образец для проверки ответа
    private static final String[] EXPECTED_UPDATE = {
            "UPDATE Products SET price = 42000 WHERE product_name = 'ноутбук'",
            "UPDATE Products SET category = 'Офис' WHERE category = 'Электроника' AND price < 1500",
            "UPDATE Products SET price = price * 0.9 WHERE category = 'Литература'"
    };

    /**
     * taskNumber is zero-based. It is stored in the arguments bundle, so the choice survives the
     * system recreating the fragment.
     */
    public static PracticePage4Fragment newInstance(int taskNumber) {
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, taskNumber);
        PracticePage4Fragment f = new PracticePage4Fragment();
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_practice4_page, container, false);

        // Without arguments the fragment falls back to the first task.
        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;

        TextView taskText = v.findViewById(R.id.taskText4);
        EditText answer = v.findViewById(R.id.answer4);
        Button checkBtn = v.findViewById(R.id.checkButton4);
        TextView result = v.findViewById(R.id.result4);
        TextView tableInfo = v.findViewById(R.id.tableInfo4);
        tableInfo.setText("Структура таблицы Products:\n• product_name — TEXT\n• price — INTEGER\n• category — TEXT");

        productsTableInitial = v.findViewById(R.id.productsTableInitial4);
        productsTableAfter   = v.findViewById(R.id.productsTableAfter4);
        panel = v.findViewById(R.id.tasksPanel4);
        initTasksPanel(panel, currentTask);
        loadPracticeLastStatus(panel, currentTask);
        // Any number other than 0 or 1 shows the third task's text.
        if (currentTask == 0) {
            taskText.setText("1. Установите цену 42000 у всех товаров с product_name = 'ноутбук'");
        } else if (currentTask == 1) {
            taskText.setText("2. Измените категорию на 'Офис', если category = 'Электроника' и price < 1500");
        } else {
            taskText.setText("3. Уменьшите price на 10% для всех товаров категории 'Литература'");
        }

        restoreInitialDataAndShowInitialTable();  // исходная
        clearTable(productsTableAfter);           // пока пусто

        checkBtn.setOnClickListener(clickView -> {
            // The button stays disabled until a delayed re-enable runs 5 seconds later, which
            // limits how often attempts are run and sent.
            checkBtn.setEnabled(false);

            String sql = answer.getText().toString().trim();

            // Resets the data so the upper table shows the six starting rows, whatever earlier
            // checks changed.
            restoreInitialDataAndShowInitialTable(); // восстановили таблицу

            // Text that fails screening is never executed. It is still saved as a wrong attempt,
            // and the result table is emptied.
            if (!isUpdateSafe(sql)) {
                result.setText("Некорректный SQL-запрос");
                clearTable(productsTableAfter);
                saveAttemptToServer(currentTask,sql, false, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });
                new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                return;
            }

            // The rows after the learner's UPDATE must equal the rows after the task's own UPDATE.
            QueryResult qr = executeUpdateAndReturnRows(sql);
                // Both runs start from the same six rows because executeUpdateAndReturnRows
                // reloads them first. The lists match only if every row map is equal, in the order
                // the cursor returned them. For task 2 the reference moves 'ноутбук-мини' (150)
                // and 'Мышка' (50) to 'Офис' and leaves both 45000 laptops alone. An answer
                // without price < 1500 would also move the laptops and fail. When the learner's
                // statement throws, ok is false through qr.success.
                boolean ok = qr.success && qr.rows.equals(executeUpdateAndReturnRows(EXPECTED_UPDATE[currentTask]).rows);

            // Покажем результат
            if (!qr.success) {
                result.setText("Ошибка SQL: " + qr.errorMessage);
                clearTable(productsTableAfter);
            } else {
                result.setText(ok ? "Правильно! ✔" : "Неверно. Проверьте SET и WHERE.");
                // The lower table shows the learner's rows, not the reference rows.
                renderTable(productsTableAfter, qr.rows);
            }

            // The attempt is saved whether it was right, wrong or failed. Once the request
            // finishes, the callback repaints the panel from the server's data.
            saveAttemptToServer(currentTask, sql, ok, () -> {
                loadPracticeLastStatus(panel, currentTask);
                new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
            });
            new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // panel is null until onCreateView has run, so the redraw is skipped then. Otherwise the
        // status is reloaded each time the page becomes active again.
        if (panel != null) {
            initTasksPanel(panel, currentTask);
            loadPracticeLastStatus(panel, currentTask);
        }
        restoreInitialDataAndShowInitialTable();
    }

    /**
     * Builds the attempt record with a one-based question_number (task 0 is sent as 1) and sends
     * it on a new thread. Network errors and the response content are ignored. afterSaved runs on
     * the UI thread either way, but is dropped if the fragment is no longer attached. A failure
     * while building the JSON also hands afterSaved to the UI thread.
     */
    private void saveAttemptToServer(int task, String query, boolean ok, Runnable afterSaved) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);
            json.put("question_number", task + 1);
            json.put("user_query", query);
            json.put("is_correct", ok);

            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request req = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_attempt")
                    .post(body)
                    .build();

            new Thread(() -> {
                // The response body is not read; closing it releases the connection.
                try { Response resp = client.newCall(req).execute(); if (resp != null) resp.close(); }
                catch (Exception ignored) {}
                // дернём коллбек
                if (afterSaved != null && isAdded()) {
                    requireActivity().runOnUiThread(afterSaved);
                }
            }).start();
        } catch (Exception e) {
            if (afterSaved != null && isAdded()) {
                requireActivity().runOnUiThread(afterSaved);
            }
        }
    }

    /**
     * Fetches the last result of each question in this lesson and redraws the panel. Nothing
     * changes unless the reply's status is "ok". Any network or parse error is swallowed, leaving
     * the previous colors.
     */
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
                    if (resp.body() == null) return;
                    String s = resp.body().string();
                    JSONObject obj = new JSONObject(s);
                    if (!"ok".equals(obj.optString("status"))) return;

                    // обнуляем
                    for (int i = 0; i < lastCorrect.length; i++) {
                        lastCorrect[i] = false;
                        lastWrong[i]   = false;
                    }

                    // заполняем
                    JSONArray arr = obj.optJSONArray("tasks");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.getJSONObject(i);
                            int qn = row.getInt("question_number");
                            boolean isCorrect = row.getBoolean("is_correct");
                            int idx = qn - 1;
                            // question_number values outside 1 to 3 are skipped, so extra
                            // questions in the reply cannot index past the arrays.
                            if (idx >= 0 && idx < lastCorrect.length) {
                                lastCorrect[idx] = isCorrect;
                                lastWrong[idx]   = !isCorrect;
                            }
                        }
                    }

                    // The redraw must run on the UI thread. It runs only while the fragment is
                    // attached, because requireActivity throws otherwise.
                    if (isAdded()) {
                        requireActivity().runOnUiThread(() -> {
                            panel.removeAllViews();
                            initTasksPanel(panel, currentTask); // перерисуем с новыми цветами
                        });
                    }
                } catch (Exception ignored) {}
            }).start();
        } catch (Exception ignored) {}
    }

    /**
     * Screens the learner's text before it runs on the local practice database. The text is first
     * stripped of "--" line comments and block comments, and control characters (including \n, \r
     * and \t) become spaces. It is rejected if any ';' remains, even inside quotes, so only a
     * single statement can reach execSQL. Then it must start with "update", contain " set " and
     * " where ", and contain none of the listed keywords or " select ", "(select", " union " or
     * " join ". The keyword checks are plain substring matches, so a value such as 'created' in the
     * query is also refused.
     */
    private boolean isUpdateSafe(String sql){
        if (sql == null) return false;

        // убираем комментарии, переводы строк и управляющие символы
        String cleaned = sql
                .replaceAll("(?is)--.*?(\r?\n|$)", "")
                .replaceAll("(?is)/\\*.*?\\*/", "")
                .replaceAll("[\\x00-\\x1F\\x7F]", " "); // управляющие символы (вкл. \n \r \t) — в пробел

        // запрещаем любые ';' (в т.ч. внутри кавычек)
        if (cleaned.contains(";")) return false;

        String lower = cleaned.toLowerCase().trim();

        // только UPDATE
        if (!lower.startsWith("update")) return false;

        // запрещённые операции
        String[] forbidden = {"insert","delete","drop","alter","create","replace","truncate",
                "rename","commit","rollback","savepoint","pragma","vacuum","attach","detach","merge"};
        for (String f : forbidden) if (lower.contains(f)) return false;

        // быстрые проверки на SELECT/подзапросы/объединения
        if (lower.contains(" select ") || lower.contains("(select"))
            return false;
        if (lower.contains(" union ")) return false;

        // запрещаем соединения
        if (lower.contains(" join ")) return false;

        // требуем WHERE и хотя бы один SET
        if (!lower.contains(" set "))   return false;
        // The padded words need whitespace on both sides. A line break after WHERE passes because
        // it has already become a space, but "WHERE(price > 1)" has no space after WHERE and is
        // rejected.
        if (!lower.contains(" where ")) return false;

        return true;
    }

    /* ========= БД: восстановление/выполнение/выборка ========= */

    private void restoreInitialDataAndShowInitialTable() {
        // Creates the table on first use, reloads the fixed rows and reads them back before
        // closing, then draws them in the upper table.
        SQLiteDatabase db = requireActivity().openOrCreateDatabase("PracticeDB", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Products (product_name TEXT, price INTEGER, category TEXT)");
        restoreInitialData(db);
        QueryResult initial = selectAllProducts(db);
        db.close();
        renderTable(productsTableInitial, initial.rows);
    }

    /**
     * Each call starts from the six fixed rows, so the learner's UPDATE and the reference UPDATE
     * are judged against identical data. Any exception, such as a syntax error or unknown column
     * from execSQL, marks the result failed and carries its message; rows then stay empty.
     */
    private QueryResult executeUpdateAndReturnRows(String sql) {
        QueryResult qr = new QueryResult();
        SQLiteDatabase db = null;
        try {
            db = requireActivity().openOrCreateDatabase("PracticeDB", Context.MODE_PRIVATE, null);
            // восстановим исходник перед выполнением
            restoreInitialData(db);

            db.execSQL(sql);
            QueryResult after = selectAllProducts(db);
            qr.rows.addAll(after.rows);
        } catch (Exception e) {
            qr.success = false;
            qr.errorMessage = e.getMessage();
        } finally {
            if (db != null) db.close();
        }
        return qr;
    }

    /**
     * Each row becomes a map from column name to text. LinkedHashMap keeps the SELECT column
     * order, so the rendered header follows it. SQL NULL is stored as Java null, and numbers come
     * back through getString, for example 45000 as "45000".
     */
    private QueryResult selectAllProducts(SQLiteDatabase db) {
        QueryResult qr = new QueryResult();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT product_name, price, category FROM Products", null);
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
        } catch (Exception e) {
            qr.success = false;
            qr.errorMessage = e.getMessage();
        } finally {
            if (c != null) c.close();
        }
        return qr;
    }

    /**
     * Replaces all rows with the same six. Two identical 'ноутбук' rows at 45000, 'ноутбук-мини'
     * at 150 and 'Мышка' at 50 are in 'Электроника'; two 'Книга' rows at 500 and 5000 are in
     * 'Литература'. Task 1's reference therefore changes two rows to 42000, and the exact name
     * match leaves 'ноутбук-мини' at 150.
     */
    private void restoreInitialData(SQLiteDatabase db){
        db.execSQL("DELETE FROM Products;");
        db.execSQL("insert into Products (product_name, price, category) values ('ноутбук', 45000, 'Электроника')," +
                "('ноутбук', 45000, 'Электроника')," +
                "('ноутбук-мини', 150, 'Электроника')," +
                "('Мышка', 50, 'Электроника')," +
                "('Книга', 500, 'Литература')," +
                "('Книга', 5000, 'Литература');");
    }

    /* ========= Рендер таблиц ========= */

    private void clearTable(TableLayout table) {
        if (table != null) table.removeAllViews();
    }

    /**
     * A null or empty list draws a single "(пусто)" cell. Otherwise the header comes from the
     * first row's keys and every row is read by those keys. Null values are shown as the text
     * "null".
     */
    private void renderTable(TableLayout table, List<Map<String, String>> rows) {
        if (table == null) return;
        table.removeAllViews();
        if (rows == null || rows.isEmpty()) {
            TableRow tr = new TableRow(getContext());
            tr.addView(makeCell("(пусто)", true));
            table.addView(tr);
            return;
        }
        // заголовок — берём ключи первого ряда (порядок сохраняем)
        List<String> cols = new ArrayList<>(rows.get(0).keySet());
        TableRow header = new TableRow(getContext());
        for (String col : cols) {
            header.addView(makeCell(col, true));
        }
        table.addView(header);

        // данные
        for (Map<String, String> row : rows) {
            TableRow tr = new TableRow(getContext());
            for (String col : cols) {
                String val = row.get(col);
                tr.addView(makeCell(val == null ? "null" : val, false));
            }
            table.addView(tr);
        }
    }

    /**
     * Header cells are bold on light gray and data cells are on white, each with a gray 2-pixel
     * border. Padding is in pixels; text size is in scaled pixels.
     */
    private TextView makeCell(String text, boolean isHeader) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setPadding(16, 12, 16, 12);
        tv.setTextSize(14);
        if (isHeader) tv.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(isHeader ? 0xFFE0E0E0 : 0xFFFFFFFF);
        bg.setStroke(2, 0xFFBDBDBD);
        tv.setBackground(bg);
        return tv;
    }

    /**
     * Draws one numbered cell per task. The background is set in order: gray, then blue for the
     * current task, then green for correct, then red for wrong, so the last matching color wins. A
     * task with a recorded result shows its result color even when it is the current one.
     */
    private void initTasksPanel(LinearLayout panel, int current) {
        int totalTasks = 3;
        panel.removeAllViews();
        for (int i = 0; i < totalTasks; i++) {
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i + 1));
            cell.setTextSize(16);
            cell.setPadding(16, 16, 16, 16);
            cell.setBackgroundColor(Color.LTGRAY);
            if (i == current) cell.setBackgroundColor(0xFF87CEFA); // текущая
            if (lastCorrect[i]) cell.setBackgroundColor(0xFF4CAF50); // зелёный
            if (lastWrong[i])   cell.setBackgroundColor(0xFFF44336); // красный

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lp.setMargins(8, 0, 8, 0);
            cell.setLayoutParams(lp);

            final int finalI = i;
            // Clicking moves the activity's practice pager to page i; nothing happens if that
            // pager is absent from the activity's layout.
            cell.setOnClickListener(v -> {
                ViewPager2 vp = requireActivity().findViewById(R.id.practiceViewPager);
                if (vp != null) vp.setCurrentItem(finalI, true);
            });

            panel.addView(cell);
        }
    }

    @NonNull
    private String getCurrentUserEmail() {
        try {
            String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            android.content.SharedPreferences prefs = EncryptedSharedPreferences.create(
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

    /* ========= Ответ SQL ========= */
    static class QueryResult {
        /**
         * Starts true and is set false only in the catch blocks. A successful result with no rows
         * still means the statement ran.
         */
        boolean success = true;
        String  errorMessage = "";
        /**
         * Each map is one row, from column name to its text value or null.
         */
        List<Map<String, String>> rows = new ArrayList<>();
    }
}

package com.example.leansqlapplication.practice;

import android.content.Context;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Практика урока 9 «Соединение таблиц»: три задания на INNER JOIN, LEFT JOIN и CROSS JOIN
 * по собственным таблицам урока Customers9 и Orders9 (другие уроки их не используют).
 */
public class PracticePage9Fragment extends Fragment {

    private static final String ARG_TASK = "task";
    private static final int LESSON_NUMBER = 9;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient();

    /** Таблицы, которые разрешено упоминать в запросах этого урока (в нижнем регистре). */
    private static final String[] OWN_TABLES = { "customers9", "orders9" };

    /** Эталонные запросы: результат пользователя сравнивается с ними построчно. */
    private static final String[] REFERENCE = {
            "SELECT c.name, o.product FROM Customers9 c INNER JOIN Orders9 o ON c.customer_id = o.customer_id",
            "SELECT c.name, o.product FROM Customers9 c LEFT JOIN Orders9 o ON c.customer_id = o.customer_id",
            "SELECT c.name, o.product FROM Customers9 c CROSS JOIN Orders9 o"
    };

    /** Вид соединения, который должен быть в запросе каждого задания. */
    private static final Pattern[] REQUIRED_JOIN = {
            Pattern.compile("\\b(inner\\s+)?join\\b"),
            Pattern.compile("\\bleft\\s+(outer\\s+)?join\\b"),
            Pattern.compile("\\bcross\\s+join\\b")
    };
    private static final Pattern OTHER_THAN_INNER_JOIN =
            Pattern.compile("\\b(left|cross|natural)\\s+(outer\\s+)?join\\b");
    private static final String[] JOIN_NAMES = { "INNER JOIN", "LEFT JOIN", "CROSS JOIN" };

    private TableLayout customersTable, ordersTable, userTable;
    private TextView customersEmpty, ordersEmpty, userEmpty;

    private final boolean[] lastCorrect = new boolean[] { false, false, false };
    private final boolean[] lastWrong   = new boolean[] { false, false, false };

    private LinearLayout panel;

    private int currentTask = 0;

    public static PracticePage9Fragment newInstance(int task) {
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, task);
        PracticePage9Fragment f = new PracticePage9Fragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_practice9_page, container, false);

        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;

        TextView taskText = v.findViewById(R.id.taskText9);
        TextView tableInfo = v.findViewById(R.id.tableInfo9);
        TextView result = v.findViewById(R.id.result9);
        EditText answer = v.findViewById(R.id.answer9);
        Button checkBtn = v.findViewById(R.id.checkButton9);

        panel = v.findViewById(R.id.tasksPanel9);
        initTasksPanel(panel, currentTask);
        loadPracticeLastStatus(panel, currentTask);

        customersEmpty = v.findViewById(R.id.customersEmpty9);
        ordersEmpty    = v.findViewById(R.id.ordersEmpty9);
        userEmpty      = v.findViewById(R.id.userEmpty9);

        customersTable = v.findViewById(R.id.customersTable9);
        ordersTable    = v.findViewById(R.id.ordersTable9);
        userTable      = v.findViewById(R.id.userTable9);

        setupDB();

        tableInfo.setText(
                "Структура таблицы Customers9:\n" +
                        "• customer_id — INTEGER\n" +
                        "• name — TEXT\n" +
                        "• city — TEXT\n\n" +

                        "Структура таблицы Orders9:\n" +
                        "• order_id — INTEGER\n" +
                        "• customer_id — INTEGER\n" +
                        "• product — TEXT\n" +
                        "• amount — INTEGER\n"
        );

        // Заголовок задания
        switch (currentTask) {
            case 0: taskText.setText("1. Выведите имя клиента (name) и товар (product) для каждого заказа, соединив таблицы Customers9 и Orders9 через INNER JOIN по customer_id."); break;
            case 1: taskText.setText("2. Выведите всех клиентов (name) и товары их заказов (product) через LEFT JOIN по customer_id: клиенты без заказов тоже должны попасть в результат."); break;
            case 2: taskText.setText("3. Выведите все возможные пары «имя клиента (name) — товар (product)», соединив Customers9 и Orders9 через CROSS JOIN."); break;
        }

        renderBaseTables(); // только Customers9 и Orders9

        checkBtn.setOnClickListener(v1 -> {

            checkBtn.setEnabled(false);

            String sql = answer.getText().toString().trim();
            renderBaseTables();

            if (!isSafe(sql)) {
                result.setText("Ошибка SQL: некорректная конструкция запроса");
                clearUserTable("(пусто)");
                saveAttemptToServer(currentTask, sql, false, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });
                new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                return;
            }

            try {

                boolean rowsOk = checkRows(currentTask, sql);
                boolean joinOk = usesRequiredJoin(currentTask, sql);
                boolean ok = rowsOk && joinOk;

                if (ok) result.setText("Правильно! ✔");
                else if (rowsOk) result.setText("Результат верный, но в запросе нужно использовать " + JOIN_NAMES[currentTask]);
                else result.setText("Ошибка SQL: проверьте условие соединения и выбранные столбцы");

                showUserQueryTable(sql);

                saveAttemptToServer(currentTask, sql, ok, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });

            } catch (Exception e) {
                result.setText("Ошибка SQL: " + e.getMessage());
                clearUserTable("(пусто)");

                saveAttemptToServer(currentTask, sql, false, () -> {
                    loadPracticeLastStatus(panel, currentTask);
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });
            }

            new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (panel != null) {
            initTasksPanel(panel, currentTask);
            loadPracticeLastStatus(panel, currentTask);
        }
    }

    // ===========================================================
    // ======================== RENDER TABLES ====================
    // ===========================================================

    /** Показывает ТОЛЬКО Customers9 и Orders9 */
    private void renderBaseTables() {
        SQLiteDatabase db = getDb();

        Cursor c = db.rawQuery("SELECT customer_id, name, city FROM Customers9", null);
        renderCursorToTable(c, customersTable, customersEmpty);
        c.close();

        Cursor o = db.rawQuery("SELECT order_id, customer_id, product, amount FROM Orders9", null);
        renderCursorToTable(o, ordersTable, ordersEmpty);
        o.close();
    }

    /** После клика — показываем таблицу пользователя */
    private void showUserQueryTable(String sql) {
        Cursor c = getDb().rawQuery(sql, null);
        renderCursorToTable(c, userTable, userEmpty);
        c.close();
    }

    private void clearUserTable(String emptyText) {
        userTable.removeAllViews();
        userTable.setVisibility(View.GONE);
        userEmpty.setText(emptyText);
        userEmpty.setVisibility(View.VISIBLE);
    }

    private void renderCursorToTable(Cursor c, TableLayout table, TextView emptyView) {
        table.removeAllViews();

        if (c == null || c.getColumnCount() == 0 || c.getCount() == 0) {
            table.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        table.setVisibility(View.VISIBLE);

        // Заголовки
        TableRow header = new TableRow(getContext());
        for (int i = 0; i < c.getColumnCount(); i++) {
            header.addView(makeCell(c.getColumnName(i), true));
        }
        table.addView(header);

        // Данные
        while (c.moveToNext()) {
            TableRow row = new TableRow(getContext());
            for (int i = 0; i < c.getColumnCount(); i++) {
                String val = c.isNull(i) ? "NULL" : c.getString(i);
                row.addView(makeCell(val, false));
            }
            table.addView(row);
        }
    }

    private TextView makeCell(String text, boolean header) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setPadding(16, 12, 16, 12);
        tv.setTextSize(14);
        tv.setBackgroundColor(header ? 0xFFE6E6E6 : 0xFFFFFFFF);
        tv.setTextColor(0xFF222222);
        return tv;
    }

    // ===========================================================
    // ======================== CHECK SQL =========================
    // ===========================================================

    /** Нижний регистр, без комментариев и управляющих символов, пробелы схлопнуты. */
    private String normalize(String sql) {
        return sql.toLowerCase(Locale.ROOT)
                .replaceAll("(?s)/\\*.*?\\*/", " ")
                .replaceAll("--[^\\n]*", " ")
                .replaceAll("[\\u0000-\\u001F\\u007F]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private boolean isSafe(String sql) {
        if (sql == null) return false;
        String cleaned = normalize(sql);

        // 1) Любая ";" — запрещена
        if (cleaned.contains(";")) return false;

        // 2) Разрешаем только SELECT как начало запроса
        if (!cleaned.startsWith("select")) return false;

        // 3) Запрет на подзапросы и служебные таблицы (JOIN здесь разрешён)
        if (cleaned.matches(".*\\(\\s*select\\b.*")) return false;
        if (cleaned.contains("sqlite_")) return false;

        // 4) Запрет опасных ключевых слов
        String[] forbidden = new String[]{
                "drop ", "delete ", "update ", "insert ", "alter ", "pragma",
                "attach", "detach", "replace", "reindex", "vacuum", "transaction",
                "commit", "rollback", "savepoint", "grant", "revoke",
                "create table", "create index"
        };
        for (String f : forbidden) if (cleaned.contains(f)) return false;

        // 5) Запрет на UNION / INTERSECT / EXCEPT
        String[] mergeOps = new String[]{" union ", "intersect", " except "};
        for (String m : mergeOps) if (cleaned.contains(m)) return false;

        // 6) Запрет на закодированные управляющие символы (%0a, %0d, %09, %0c)
        if (cleaned.matches(".*(%0a|%0d|%09|%0c).*")) return false;

        // 7) Запрос должен читать из Customers9 или Orders9 ...
        if (!cleaned.matches(".*\\bfrom (customers9|orders9)\\b.*")) return false;

        // 8) ... и не упоминать никакие другие таблицы базы
        return usesOnlyOwnTables(cleaned);
    }

    private boolean usesOnlyOwnTables(String cleaned) {
        List<List<String>> tables = query("SELECT lower(name) FROM sqlite_master WHERE type IN ('table', 'view')");
        for (List<String> t : tables) {
            String name = t.get(0);
            boolean own = false;
            for (String o : OWN_TABLES) if (o.equals(name)) own = true;
            if (own) continue;
            if (Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(cleaned).find()) return false;
        }
        return true;
    }

    private boolean usesRequiredJoin(int task, String sql) {
        String cleaned = normalize(sql);
        if (!REQUIRED_JOIN[task].matcher(cleaned).find()) return false;
        return task != 0 || !OTHER_THAN_INNER_JOIN.matcher(cleaned).find();
    }

    // ===========================================================
    // ======================== TASK CHECKS ========================
    // ===========================================================

    /** Строки результата пользователя совпадают с эталоном (порядок строк не важен). */
    private boolean checkRows(int task, String sql) {
        List<List<String>> user = safeQuery(sql);
        if (user == null) return false;

        List<List<String>> correct = query(REFERENCE[task]);
        return compare(correct, user);
    }

    private List<List<String>> safeQuery(String sql) {
        try { return query(sql); }
        catch (Exception e) { return null; }
    }

    private List<List<String>> query(String q) {
        List<List<String>> rows = new ArrayList<>();
        Cursor c = getDb().rawQuery(q, null);

        while (c.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++)
                row.add(String.valueOf(c.getString(i)));
            rows.add(row);
        }
        c.close();
        return rows;
    }

    private boolean compare(List<List<String>> a, List<List<String>> b) {
        if (a.size() != b.size()) return false;
        Comparator<List<String>> byText = (r1, r2) -> r1.toString().compareTo(r2.toString());
        List<List<String>> x = new ArrayList<>(a);
        List<List<String>> y = new ArrayList<>(b);
        Collections.sort(x, byText);
        Collections.sort(y, byText);
        return x.equals(y);
    }

    // ===========================================================
    // ======================== DB SETUP ==========================
    // ===========================================================

    private void setupDB() {
        SQLiteDatabase db = getDb();

        db.execSQL("DROP TABLE IF EXISTS Customers9");
        db.execSQL("DROP TABLE IF EXISTS Orders9");

        db.execSQL("CREATE TABLE Customers9 (customer_id INTEGER, name TEXT, city TEXT)");
        db.execSQL("CREATE TABLE Orders9 (order_id INTEGER, customer_id INTEGER, product TEXT, amount INTEGER)");

        db.execSQL("INSERT INTO Customers9 VALUES (1,'Alice','Moscow')");
        db.execSQL("INSERT INTO Customers9 VALUES (2,'Bob','Kazan')");
        db.execSQL("INSERT INTO Customers9 VALUES (3,'Carol','Sochi')"); // без заказов

        db.execSQL("INSERT INTO Orders9 VALUES (1,1,'Laptop',1)");
        db.execSQL("INSERT INTO Orders9 VALUES (2,1,'Mouse',2)");
        db.execSQL("INSERT INTO Orders9 VALUES (3,2,'Phone',1)");
        db.execSQL("INSERT INTO Orders9 VALUES (4,4,'Desk',1)"); // клиента 4 нет
    }

    private SQLiteDatabase getDb() {
        return requireActivity().openOrCreateDatabase("PracticeDB", Context.MODE_PRIVATE, null);
    }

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
                try (Response resp = client.newCall(req).execute()) {
                    Log.d("SERVER_ATTEMPT", "Response: " + resp.code() + " " + resp.message());
                } catch (Exception ex) {
                    Log.e("SERVER_ATTEMPT", "SERVER EXCEPTION", ex);
                }

                if (afterSaved != null && isAdded()) {
                    requireActivity().runOnUiThread(afterSaved);
                }
            }).start();

        } catch (Exception e) {
            Log.e("SERVER_ATTEMPT", "JSON/REQUEST ERROR", e);
            if (afterSaved != null && isAdded()) {
                requireActivity().runOnUiThread(afterSaved);
            }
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

                    if (resp.body() == null) return;

                    String s = resp.body().string();
                    JSONObject obj = new JSONObject(s);

                    if (!"ok".equals(obj.optString("status"))) return;

                    // сброс
                    for (int i = 0; i < lastCorrect.length; i++) {
                        lastCorrect[i] = false;
                        lastWrong[i] = false;
                    }

                    JSONArray arr = obj.optJSONArray("tasks");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.getJSONObject(i);

                            int qn = row.getInt("question_number");   // 1..N
                            boolean isCorrect = row.getBoolean("is_correct");

                            int idx = qn - 1;
                            if (idx < 0 || idx >= lastCorrect.length) continue;

                            lastCorrect[idx] = isCorrect;
                            lastWrong[idx] = !isCorrect;
                        }
                    }

                    if (isAdded()) {
                        requireActivity().runOnUiThread(() -> {
                            panel.removeAllViews();
                            initTasksPanel(panel, currentTask);
                        });
                    }

                } catch (Exception ignored) {}
            }).start();

        } catch (Exception ignored) {}
    }

    private String getCurrentUserEmail() {
        try {
            String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            return EncryptedSharedPreferences
                    .create("user_prefs", key, requireContext(),
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                    .getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            return "unknown@example.com";
        }
    }

    private void initTasksPanel(LinearLayout panel, int current) {
        final int total = 3;
        panel.removeAllViews();
        for (int i = 0; i < total; i++) {
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i + 1));
            cell.setPadding(20, 20, 20, 20);
            cell.setBackgroundColor(Color.LTGRAY);

            if (i == current) {
                cell.setBackgroundColor(0xFF87CEFA);
            }

            if (lastCorrect[i]) {
                cell.setBackgroundColor(0xFF4CAF50); // зелёный
            }

            if (lastWrong[i]) {
                cell.setBackgroundColor(0xFFF44336); // красный
            }

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            lp.setMargins(12, 0, 12, 0);
            cell.setLayoutParams(lp);

            final int finalI = i;

            cell.setOnClickListener(v -> {
                ViewPager2 vp = requireActivity().findViewById(R.id.practiceViewPager9);
                if (vp != null) vp.setCurrentItem(finalI, true); // плавный переход
            });

            panel.addView(cell);
        }
    }
}

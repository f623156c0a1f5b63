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
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PracticePage10Fragment extends Fragment {

    private static final String ARG_TASK = "task";
    private static final int LESSON_NUMBER = 10;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient();

    private TableLayout ordersTable, productsTable, userTable;
    private TextView ordersEmpty, productsEmpty, userEmpty;

    private final boolean[] lastCorrect = new boolean[] { false, false, false };
    private final boolean[] lastWrong   = new boolean[] { false, false, false };

    private LinearLayout panel;

    private int currentTask = 0;

    public static PracticePage10Fragment newInstance(int task) {
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, task);
        PracticePage10Fragment f = new PracticePage10Fragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_practice10_page, container, false);



        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;

        TextView taskText = v.findViewById(R.id.taskText10);
        TextView tableInfo = v.findViewById(R.id.tableInfo10);
        TextView result = v.findViewById(R.id.result10);
        EditText answer = v.findViewById(R.id.answer10);
        Button checkBtn = v.findViewById(R.id.checkButton10);

        panel = v.findViewById(R.id.tasksPanel10);
        initTasksPanel(panel, currentTask);
        loadPracticeLastStatus(panel, currentTask);

        productsEmpty = v.findViewById(R.id.productsEmpty10);
        ordersEmpty   = v.findViewById(R.id.ordersEmpty10);
        userEmpty     = v.findViewById(R.id.userEmpty10);

        productsTable = v.findViewById(R.id.productsTable10);
        ordersTable   = v.findViewById(R.id.ordersTable10);
        userTable     = v.findViewById(R.id.userTable10);

        setupDB();

        tableInfo.setText(
                "Структура таблицы Products:\n" +
                        "• product_name — TEXT\n" +
                        "• price — INTEGER\n" +
                        "• category — TEXT\n\n" +

                        "Структура таблицы Orders:\n" +
                        "• order_id — INTEGER\n" +
                        "• customer_id — INTEGER\n" +
                        "• product_name — TEXT\n" +
                        "• amount — INTEGER\n"
        );


        // Заголовок задания
        switch (currentTask) {
            case 0: taskText.setText("1. Посчитайте количество записей в таблице Orders."); break;
            case 1: taskText.setText("2. Выведите customer_id и сумму amount, сгруппировав по клиенту."); break;
            case 2: taskText.setText("3. Выведите category и среднюю цену товаров (avg(price)), сгруппировав по category."); break;
        }

        renderBaseTables(); // только Products и Orders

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

                boolean ok;

                switch (currentTask) {
                    case 0: ok = checkCount(sql); break;
                    case 1: ok = checkSum(sql); break;
                    default: ok = checkAvg(sql); break;
                }

                if (ok) result.setText("Правильно! ✔");
                else result.setText("Ошибка SQL: проверьте синтаксис или логику выборки");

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

    /** Показывает ТОЛЬКО Products и Orders */
    private void renderBaseTables() {
        SQLiteDatabase db = getDb();

        Cursor p = db.rawQuery("SELECT product_name, price, category FROM Products", null);
        renderCursorToTable(p, productsTable, productsEmpty);
        p.close();

        Cursor o = db.rawQuery("SELECT order_id, customer_id, product_name, amount FROM Orders", null);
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
            TextView tv = makeCell(c.getColumnName(i), true);
            header.addView(tv);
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

    private boolean isSafe(String sql) {
        if (sql == null) return false;
        String cleaned = sql.trim().toLowerCase()
                .replaceAll("[\\u0000-\\u001F\\u007F]", "")
                .replaceAll("(?is)--.*?(\\r?\\n|$)", "")
                .replaceAll("(?is)/\\*.*?\\*/", "");

        // 1) Любая ";" — запрещена
        if (cleaned.contains(";")) return false;

        // 2) Разрешаем только SELECT как начало запроса
        if (!cleaned.startsWith("select")) return false;

        // 3) Запрет на подзапросы
        if (cleaned.contains("(select")) return false;
        if (cleaned.contains(" join ")) return false;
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

        // 7) Разрешены ТОЛЬКО таблицы Orders / Products
        if (!(cleaned.contains("from orders") || cleaned.contains("from products"))) {
            return false;
        }


        return true;
    }


    // ===========================================================
    // ======================== TASK CHECKS ========================
    // ===========================================================

    private boolean checkCount(String sql) {
        List<List<String>> user = safeQuery(sql);
        if (user == null) return false;

        List<List<String>> correct = query("select count(*) from Orders");
        return compare(correct, user);
    }

    private boolean checkSum(String sql) {
        List<List<String>> user = safeQuery(sql);
        if (user == null) return false;

        List<List<String>> correct = query("select customer_id, sum(amount) from Orders group by customer_id");
        return compare(correct, user);
    }

    private boolean checkAvg(String sql) {
        List<List<String>> user = safeQuery(sql);
        if (user == null) return false;

        List<List<String>> correct = query("select category, avg(price) from Products group by category");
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
        for (int i = 0; i < a.size(); i++)
            if (!a.get(i).equals(b.get(i))) return false;
        return true;
    }

    // ===========================================================
    // ======================== DB SETUP ==========================
    // ===========================================================


    private void setupDB() {
        SQLiteDatabase db = getDb();

        db.execSQL("DROP TABLE IF EXISTS Products");
        db.execSQL("DROP TABLE IF EXISTS Orders");

        db.execSQL("CREATE TABLE Products (product_name TEXT, price INTEGER, category TEXT)");
        db.execSQL("CREATE TABLE Orders (order_id INTEGER, customer_id INTEGER, product_name TEXT, amount INTEGER)");

        db.execSQL("INSERT INTO Products VALUES ('Laptop',1200,'Electronics')");
        db.execSQL("INSERT INTO Products VALUES ('Phone',800,'Electronics')");
        db.execSQL("INSERT INTO Products VALUES ('Desk',250,'Furniture')");
        db.execSQL("INSERT INTO Products VALUES ('Chair',120,'Furniture')");

        db.execSQL("INSERT INTO Orders VALUES (1,101,'Laptop',1)");
        db.execSQL("INSERT INTO Orders VALUES (2,102,'Phone',2)");
        db.execSQL("INSERT INTO Orders VALUES (3,101,'Desk',1)");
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
                ViewPager2 vp = requireActivity().findViewById(R.id.practiceViewPager);
                if (vp != null) vp.setCurrentItem(finalI, true); // плавный переход
            });

            panel.addView(cell);
        }
    }
}

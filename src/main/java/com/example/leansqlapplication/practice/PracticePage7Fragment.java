/*
 * Runs the seventh practice lesson, where the user types SQL for three tasks about a Products
 * table: create it, insert a laptop, then select from it. A click on the check button first
 * screens the text with isSafe, then runs it against a private on-device SQLite file and checks
 * the result with checkCreate, checkInsert or checkSelect. Each attempt is posted to the server
 * through saveAttemptToServer. The callback then reloads the per-task status, which fills
 * lastCorrect and lastWrong on a background thread. initTasksPanel then redraws the numbered cells
 * from those arrays on the UI thread. The tasks build on each other: task 2 needs the table from
 * task 1, and task 3 queries the rows from task 2.
 */
package com.example.leansqlapplication.practice;

import android.content.Context;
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

public class PracticePage7Fragment extends Fragment {

    /**
     * Bundle key for the zero-based task index that newInstance stores and onCreateView reads.
     */
    private static final String ARG_TASK = "task";
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");
    // ------------------- Константы -------------------
    private static final int LESSON_NUMBER = 7;
    /**
     * One client is shared by all requests from this fragment, so every call reuses its connection
     * pool.
     */
    private final OkHttpClient client = new OkHttpClient();

    // статусы задач: зелёный/красный фон ячеек
    private final boolean[] lastCorrect = {false, false, false};
    /**
     * Both arrays are indexed 0..2 by task. The loader sets at most one of the pair to true for
     * each task, and leaves both false for tasks the server does not report.
     */
    private final boolean[] lastWrong   = {false, false, false};

    /**
     * Kept in a field so that onResume and the network callbacks can redraw the cells after
     * onCreateView has returned.
     */
    private LinearLayout panel;
    private int currentTask = 0;
    /**
     * taskNumber is zero-based: 0 is the CREATE task, 1 the INSERT task and 2 the SELECT task.
     */
    public static PracticePage7Fragment newInstance(int taskNumber) {
        Bundle args = new Bundle();
        args.putInt(ARG_TASK, taskNumber);

        PracticePage7Fragment fragment = new PracticePage7Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    // ===================== View =====================
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_practice7_page, container, false);

        // Without arguments the fragment falls back to task 0, the CREATE task.
        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;

        TextView taskText       = v.findViewById(R.id.taskText7);
        TextView result         = v.findViewById(R.id.result7);
        EditText answer         = v.findViewById(R.id.answer7);
        Button checkBtn         = v.findViewById(R.id.checkButton7);
        TextView tableInfo = v.findViewById(R.id.tableInfo7);

        // ------------------- Описание таблицы -------------------

        tableInfo.setText(
                "Структура таблицы Products:\n" +
                        "• id — INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                        "• name — TEXT NOT NULL\n" +
                        "• price — REAL\n" +
                        "• quantity — INTEGER\n" +
                        "• in_stock — BOOLEAN"
        );
        // ------------------- панель заданий -------------------

        panel = (LinearLayout) v.findViewById(R.id.tasksPanel7);
        // Cells are drawn at once from the current arrays, gray apart from the current task,
        // before the server reply arrives and triggers a redraw.
        initTasksPanel(panel, currentTask);


        loadPracticeLastStatus(panel, currentTask);




        // ------------------- текст задания -------------------
        switch (currentTask) {
            // Any index outside 0..2 leaves the task text empty, but the check below still grades
            // it with checkSelect.
            case 0 -> taskText.setText("1. Создайте таблицу Products с указанной структурой");
            case 1 -> taskText.setText("2. Добавьте ноутбук (Laptop) с ценой 999.99, количеством 10, в наличии");
            case 2 -> taskText.setText("3. Выберите название и цену товаров, где количество > 5 и товар в наличии");
        }

        // ------------------- кнопка проверки -------------------
        checkBtn.setOnClickListener(view -> {
            // The button stays disabled while the attempt is graded and saved, and a delayed post
            // turns it back on after 5 seconds.
            checkBtn.setEnabled(false);
            String sql = answer.getText().toString().trim();


            // Rejected text is never executed. It is still saved as a wrong attempt, so the cell
            // turns red after the reload.
            if (!isSafe(sql)) {
                result.setText("Ошибка SQL: некорректная конструкция запроса");
                saveAttemptToServer(currentTask, sql, false, () -> {
                    loadPracticeLastStatus(panel,currentTask);
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });
                new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                return;
            }

            try {
                // Any index other than 0 or 1 is graded as the SELECT task.
                boolean correct = switch (currentTask) {
                    case 0 -> checkCreate(sql);
                    case 1 -> checkInsert(sql);
                    default -> checkSelect(sql);
                };
                if (correct) {
                    result.setText("Правильно! ✔");
                } else {
                    result.setText("Ошибка SQL: проверьте логику создания таблицы / вставки / выборки");
                }
                // The reload runs only after the save request finishes, so the fetched status
                // already includes this attempt.
                saveAttemptToServer(currentTask, sql, correct, () -> {
                    loadPracticeLastStatus(panel,currentTask);
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });
            } catch (Exception e) {
                // The message of the thrown exception is shown to the user as it is.
                result.setText("Ошибка SQL: " + e.getMessage());
                saveAttemptToServer(currentTask, sql, false, () -> {
                    loadPracticeLastStatus(panel,currentTask);
                    new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
                });
            }
            // This re-enable runs on every path that reaches it, in addition to the ones posted
            // from the save callbacks.
            new Handler().postDelayed(() -> checkBtn.setEnabled(true), 5000);
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // panel is null until onCreateView has run. The reload refreshes the colors when the user
        // comes back to this page.
        if (panel != null) {
            initTasksPanel(panel, currentTask);
            loadPracticeLastStatus(panel, currentTask);
        }
    }

    // ===================== SERVER =====================
    private void saveAttemptToServer(int task, String query, boolean ok, Runnable afterSaved){
        try{
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);
            // The server numbers questions from 1, so task index 0 is sent as question 1.
            json.put("question_number", task+1);
            json.put("user_query", query);
            json.put("is_correct", ok);

            RequestBody body = RequestBody.create(json.toString(), JSON);

            Request request = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_attempt")
                    .post(body)
                    .build();

            // The blocking execute() call runs off the main thread. Its HTTP status is only logged
            // and does not change what happens next.
            new Thread(() -> {
                try (Response resp = client.newCall(request).execute()){
                    Log.d("SERVER_ATTEMPT","Response: "+resp.code()+" "+resp.message());
                }catch(Exception ex){
                    Log.e("SERVER_ATTEMPT","SERVER EXCEPTION",ex);
                }
                // afterSaved runs whether the request succeeded or failed, but only while the
                // fragment is still attached, since requireActivity() would throw once it is
                // detached.
                if (afterSaved != null && isAdded()) {
                    // возвращаемся в UI-поток после завершения запроса
                    requireActivity().runOnUiThread(afterSaved);
                }
            }).start();
        }catch(Exception e){
            Log.e("SERVER_ATTEMPT","JSON/REQUEST ERROR",e);
            // даже если что-то пошло не так — всё равно разрешаем продолжить
            if (afterSaved != null && isAdded()) {
                requireActivity().runOnUiThread(afterSaved);
            }
        }
    }

    // ===================== ЗАГРУЗКА СТАТУСА ВСЕХ ЗАДАНИЙ =====================
    private void loadPracticeLastStatus(LinearLayout panel, int currentTask){
        try{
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
                    // On a missing body, a non-"ok" status or any parse error, the arrays and the
                    // panel are left as they were.
                    if (resp.body() == null) return;
                    String s = resp.body().string();
                    JSONObject obj = new JSONObject(s);
                    if (!"ok".equals(obj.optString("status"))) return;

                    // All flags are cleared before the reply is applied, so a task the reply does
                    // not list goes back to gray.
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
                            // question_number is one-based. For example, question 3 maps to index
                            // 2, and numbers outside 1..3 are skipped.
                            int idx = qn - 1;
                            if (idx >= 0 && idx < lastCorrect.length) {
                                lastCorrect[idx] = isCorrect;
                                lastWrong[idx] = !isCorrect;
                            }
                        }
                    }

                    // The arrays are written on this worker thread, and only the redraw is moved
                    // to the UI thread.
                    if (isAdded()) {
                        requireActivity().runOnUiThread(() -> {
                            panel.removeAllViews();
                            initTasksPanel(panel, currentTask);
                        });
                    }
                } catch (Exception ignore) {}
            }).start();
        }catch(Exception ignore){}
    }

    // ===================== Email текущего пользователя =====================
    private String getCurrentUserEmail(){
        try {
            String key = androidx.security.crypto.MasterKeys
                    .getOrCreate(androidx.security.crypto.MasterKeys.AES256_GCM_SPEC);
            // The email is read from the encrypted "user_prefs" store under the key
            // "current_user_email".
            return EncryptedSharedPreferences.create(
                            "user_prefs",
                            key,
                            requireContext(),
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    )
                    .getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            // When the store cannot be opened, the same placeholder is returned as when the key is
            // absent.
            return "unknown@example.com";
        }
    }

    // ===================== безопасность SQL =====================
    private boolean isSafe(String sql) {
        if (sql == null) return false;

        // Comments are stripped, control characters become spaces and the text is lowercased before
        // matching. For example, "--x\nSELECT" becomes "select", so every check below is
        // case-insensitive.
        String clean = sql.replaceAll("(?is)--.*?(\r?\n|$)", "")
                .replaceAll("(?is)/\\*.*?\\*/", "")
                .replaceAll("[\\x00-\\x1F\\x7F]", " ")
                .trim()
                .toLowerCase();

        // A semicolon anywhere rejects the text, which limits each attempt to one statement.
        if (clean.contains(";")) return false;
        // Nested queries are caught by "(select" or by " select " with spaces on both sides, after
        // control characters have become spaces.
        if (clean.contains("(select") || clean.contains(" select ")) return false;
        if (clean.contains(" union ") || clean.contains(" join ")) return false;

        // Matching is by plain substring, so any text that contains one of these words anywhere,
        // even inside a longer word or a string literal, is rejected.
        String[] forbidden = {
                "update","delete","replace","alter","drop",
                "create view","vacuum","attach","detach","pragma","reindex",
                "grant","revoke","transaction","commit","rollback",
                "savepoint","release"
        };

        for (String f : forbidden) if (clean.contains(f)) return false;

        // Each allowed statement must start with its keyword and name products. For example,
        // "select name from products where quantity > 5" passes, while "select 1" fails because
        // "from products" is absent.
        if (clean.startsWith("create table"))
            return clean.contains("create table products");

        if (clean.startsWith("insert into"))
            return clean.contains("insert into products");

        if (clean.startsWith("select"))
            return clean.contains("from products");

        // Text that starts with none of the three allowed forms is rejected.
        return false;
    }

    // ------------------- Задание 1 -------------------
    private boolean checkCreate(String sql) {
        try (SQLiteDatabase db = getDb()) {

            // The table is dropped first so that the task can be retried, and so that the
            // statement creates it from scratch.
            db.execSQL("DROP TABLE IF EXISTS Products");
            db.execSQL(sql);

            // table_info gives one row per column with its declared type as written, so "int" is
            // reported as INT and does not match INTEGER.
            Cursor info = db.rawQuery("PRAGMA table_info(Products)", null);

            Map<String, String> expected = new LinkedHashMap<>();
            expected.put("id", "INTEGER");
            expected.put("name", "TEXT");
            expected.put("price", "REAL");
            expected.put("quantity", "INTEGER");
            expected.put("in_stock", "BOOLEAN");

            Map<String, String> actual = new LinkedHashMap<>();

            while (info.moveToNext()) {
                // Names are lowercased and types uppercased, so case in the user's SQL does not
                // matter. Only names and declared types are compared, not constraints such as NOT
                // NULL.
                String col = info.getString(info.getColumnIndexOrThrow("name")).toLowerCase();
                String type = info.getString(info.getColumnIndexOrThrow("type")).toUpperCase();
                actual.put(col, type);
            }

            info.close();

            // Map equality ignores entry order, so the columns may be declared in any order, but
            // an extra or missing column fails.
            return actual.equals(expected);

        } catch (Exception e) {
            return false;
        }
    }

    // ------------------- Задание 2 -------------------
    private boolean checkInsert(String sql) {

        try (SQLiteDatabase db = getDb()) {

            // Clearing the rows leaves only what the user's statement inserts. If the table from
            // task 1 does not exist, this throws and the method returns false.
            db.execSQL("DELETE FROM Products");
            db.execSQL(sql);

            // Only the first row named exactly 'Laptop' is checked, and the name match is
            // case-sensitive.
            Cursor c = db.rawQuery("SELECT * FROM Products WHERE name='Laptop'", null);

            if (!c.moveToFirst()) { c.close(); return false; }

            double price = c.getDouble(c.getColumnIndexOrThrow("price"));
            int qty = c.getInt(c.getColumnIndexOrThrow("quantity"));
            // in_stock has to be stored as 1. A value of TRUE is accepted only because SQLite
            // stores it as 1.
            boolean stock = c.getInt(c.getColumnIndexOrThrow("in_stock")) == 1;

            c.close();

            // The price tolerance is strict. For example, 999.99 passes, but 1000 is off by 0.01,
            // which is not below 0.01, so it fails.
            return Math.abs(price - 999.99) < 0.01
                    && qty == 10
                    && stock;

        } catch (Exception e) {
            return false;
        }
    }

    // ------------------- Задание 3 -------------------
    private boolean checkSelect(String sql) {
        try (SQLiteDatabase db = getDb()) {

            // The user's query runs against whatever rows the table holds, normally the laptop
            // from task 2. Nothing is reset before it.
            Cursor user = db.rawQuery(sql, null);

            Cursor expected = db.rawQuery(
                    "SELECT name, price FROM Products WHERE quantity > 5 AND in_stock = 1",
                    null
            );

            // An error in either query, or in the comparison, makes the method return false.
            boolean match = compare(user, expected);

            user.close();
            expected.close();

            return match;

        } catch (Exception e) {
            return false;
        }
    }

    private boolean compare(Cursor c1, Cursor c2) {

        // Both results must have the same row and column counts, and the reference query has
        // exactly two columns.
        if (c1.getCount() != c2.getCount()) return false;
        if (c1.getColumnCount() != c2.getColumnCount()) return false;

        List<String> r1 = new ArrayList<>();
        List<String> r2 = new ArrayList<>();

        while (c1.moveToNext()) {
            // Each row is keyed by its first two columns as text. For example, Laptop with price
            // 999.99 becomes "Laptop|999.99".
            r1.add(c1.getString(0) + "|" + c1.getString(1));
        }

        while (c2.moveToNext()) {
            r2.add(c2.getString(0) + "|" + c2.getString(1));
        }

        // Checking containment both ways makes the result independent of row order, so an ORDER BY
        // in the user's query does not matter.
        return r1.containsAll(r2) && r2.containsAll(r1);
    }

    // ===================== общий доступ к БД =====================
    private SQLiteDatabase getDb() {

        // Every task uses the same PracticeDB_v7 file, so tasks 2 and 3 depend on the table created
        // in task 1. It is this lesson's own file: lessons 3, 4, 5 and 10 keep another Products.
        return requireActivity().openOrCreateDatabase(
                "PracticeDB_v7",
                Context.MODE_PRIVATE,
                null
        );
    }

    // ===================== панель заданий =====================
    private void initTasksPanel(LinearLayout panel, int current){

        // This count must match the length of lastCorrect and lastWrong, which the loop indexes
        // directly.
        int total = 3;
        panel.removeAllViews();

        for(int i=0;i<total;i++){
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i+1));
            cell.setPadding(16,16,16,16);

            cell.setBackgroundColor(0xFFCCCCCC); // серый (не решено)

            if(i == current){
                cell.setBackgroundColor(0xFF87CEFA); // голубой текущий
            }

            // Later colors override earlier ones, so a graded result replaces the blue of the
            // current task, and red wins over green.
            if(lastCorrect[i]){
                cell.setBackgroundColor(0xFF4CAF50); // зелёный
            }

            if(lastWrong[i]){
                cell.setBackgroundColor(0xFFF44336); // красный
            }

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            lp.setMargins(8,0,8,0);
            cell.setLayoutParams(lp);

            final int finalI = i;

            // A tap on a cell moves the activity's practice pager to that task's page. Nothing
            // happens if the pager is not found.
            cell.setOnClickListener(v -> {

                ViewPager2 vp =
                        requireActivity().findViewById(R.id.practiceViewPager);

                if(vp != null){
                    vp.setCurrentItem(finalI,true);
                }
            });

            panel.addView(cell);
        }
    }
}

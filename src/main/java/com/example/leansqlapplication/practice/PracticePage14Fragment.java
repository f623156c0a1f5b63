/*
 * Shows one of three stored-procedure templates with a blank keyword, chosen by the "task"
 * argument, and checks the typed keyword locally. Each attempt is posted to the server, and then
 * the per-question statuses are fetched again to recolor the numbered task panel. Background
 * threads in loadPracticeLastStatus write the lastCorrect/lastWrong arrays, and initTasksPanel
 * reads them on the UI thread to pick each cell's color. The panel is drawn immediately and
 * redrawn when the status response arrives. Tapping a cell moves the activity's ViewPager2 to that
 * page.
 */
package com.example.leansqlapplication.practice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/*
  Фрагмент-страница для урока 14
  Содержит: задание, шаблон запроса,
  поле ввода ответа, кнопку проверки, панель навигации заданий и
  загрузку/сохранение статусов на сервере.
**
 */
public class PracticePage14Fragment extends Fragment {

    /**
     * Shared by newInstance and onCreateView; a missing value reads as 0, the first task.
     */
    private static final String ARG_TASK = "task"; // ключ для передачи номера задания через Bundle

    /**
     * Content type for both JSON request bodies sent by this fragment.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * A single client reused for the save and status calls of this fragment instance.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Sent as lesson_number so the server stores and returns statuses for this lesson only.
     */
    private static final int LESSON_NUMBER = 14;

    /**
     * Index i refers to question i + 1; the length 3 must match total in initTasksPanel.
     */
    private final boolean[] lastCorrect = {false, false, false}; // последние статусы ответов (для подсветки)
    /**
     * Set to the opposite of lastCorrect for each reported question; both false means no recorded
     * attempt.
     */
    private final boolean[] lastWrong = {false, false, false};

    /**
     * Expected to be 0..2; it indexes lastCorrect through the panel and picks the switch case
     * below.
     */
    private int currentTask = 0; // индекс текущего задания

    private EditText answer;       // поле ввода ответа
    private TextView result;       // TextView для отображения результата проверки
    private LinearLayout panel;    // панель с номерами заданий

    // фабричный метод для создания нового фрагмента с задачей
    public static PracticePage14Fragment newInstance(int task) {
        // The index is stored in arguments so that a recreated fragment reads the same task.
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, task);
        PracticePage14Fragment f = new PracticePage14Fragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_practice14_page, container, false);

        // получаем номер задания из аргументов
        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;

        TextView taskText = view.findViewById(R.id.taskText14);
        TextView template = view.findViewById(R.id.template14);
        answer = view.findViewById(R.id.answer14);
        result = view.findViewById(R.id.result14);
        // Stored in a field because onResume and the status callback redraw it later.
        panel = view.findViewById(R.id.tasksPanel14);

        // инициализация панели с номерами заданий и загрузка статусов с сервера
        initTasksPanel(panel, currentTask);
        // The panel is drawn first with the current flags and redrawn asynchronously once the
        // server responds.
        loadPracticeLastStatus(panel, currentTask);



// устанавливаем текст задания и шаблон запроса в зависимости от текущего задания
        switch (currentTask) {
            // Task indices outside 0..2 match no case, so the template views are not set.
            case 0:
                taskText.setText("1. Заполните пропущенное ключевое слово:");
                template.setText(
                        "CREATE PROCEDURE get_employee_by_id(___ emp_id INT)\n" +
                                "BEGIN\n" +
                                "    SELECT * FROM employees WHERE id = emp_id;\n" +
                                "END;"
                );
                break;

            case 1:
                taskText.setText("2. Заполните пропущенное ключевое слово:");
                template.setText(
                        "CREATE PROCEDURE update_salary(___ emp_id INT, IN new_salary DECIMAL(10,2))\n" +
                                "BEGIN\n" +
                                "    UPDATE employees SET salary = new_salary WHERE id = emp_id;\n" +
                                "END;"
                );
                break;

            case 2:
                taskText.setText("3. Заполните пропущенное ключевое слово:");
                template.setText(
                        "CREATE PROCEDURE get_high_paid_employees(___ min_salary DECIMAL(10,2))\n" +
                                "BEGIN\n" +
                                "    SELECT name, salary FROM employees\n" +
                                "    WHERE salary > min_salary\n" +
                                "    ORDER BY salary DESC;\n" +
                                "END;"
                );
                break;
        }

        Button checkBtn = view.findViewById(R.id.checkButton14);
        checkBtn.setOnClickListener(btn -> {
            btn.setEnabled(false); // блокируем кнопку, пока идёт проверка

            // For example, " in " becomes "IN"; Locale.ROOT keeps the upper-casing independent of
            // the device language.
            String input = answer.getText().toString().trim().toUpperCase(Locale.ROOT); // нормализуем ввод
            if (input.isEmpty()) {
                result.setText("Заполните поле.");
                new Handler().postDelayed(() -> btn.setEnabled(true), 5000); // через 5 сек разблокируем кнопку
                return;
            }

            // All three tasks expect the same keyword, IN, so the check is effectively
            // input.equals("IN") for any task 0..2.
            boolean correct = false;

            // проверяем корректность ответа для текущего задания
            if (currentTask == 0 && input.equals("IN")) correct = true;
            else if (currentTask == 1 && input.equals("IN")) correct = true;
            else if (currentTask == 2 && input.equals("IN")) correct = true;

            if (correct) result.setText("Правильно! ✔");
            else result.setText("Неверно");

            // отправка ответа на сервер для сохранения
            saveAttemptToServer(currentTask, input, correct, () -> {
                loadPracticeLastStatus(panel, currentTask); // обновляем панель статусов
                new Handler().postDelayed(() -> btn.setEnabled(true), 5000); // блокировка кнопки на 5 секунд
            });

            // This timer re-enables the button 5 seconds after the click even when the callback
            // never runs, for example after detachment.
            new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until onCreateView has run.
        if (panel != null) {
            // обновляем панель и статусы при возврате к фрагменту
            initTasksPanel(panel, currentTask);
            loadPracticeLastStatus(panel, currentTask);
        }
    }

    // отправка ответа на сервер
    private void saveAttemptToServer(int task, String query, boolean ok, Runnable afterSaved) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);
            // Question numbers on the server are 1-based, so task 0 is sent as 1.
            json.put("question_number", task + 1);
            json.put("user_query", query);
            json.put("is_correct", ok);

            RequestBody body = RequestBody.create(json.toString(), JSON);

            Request req = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_attempt") // адрес сервера
                    .post(body)
                    .build();

            // execute() blocks, so it runs off the main thread. The response is closed to free the
            // connection, and errors are ignored.
            new Thread(() -> {
                try {
                    Response resp = client.newCall(req).execute();
                    if (resp != null) resp.close();
                } catch (Exception ignored) {}

                // обновляем UI после попытки сохранения
                if (afterSaved != null && isAdded()) {
                    requireActivity().runOnUiThread(afterSaved);
                }
            }).start();
        } catch (Exception e) {
            // Building the JSON failed, but the callback runs anyway so the reload and button
            // timer still happen.
            if (afterSaved != null && isAdded()) {
                requireActivity().runOnUiThread(afterSaved);
            }
        }
    }

    // загрузка последних статусов с сервера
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
                // try-with-resources closes the response, also on the early returns.
                try (Response resp = client.newCall(req).execute()) {
                    if (resp.body() == null) return;

                    String s = resp.body().string();
                    JSONObject obj = new JSONObject(s);

                    // Any status other than "ok" returns before the reset, keeping the previous
                    // colors.
                    if (!"ok".equals(obj.optString("status"))) return;

                    // сбрасываем локальные статусы
                    for (int i = 0; i < lastCorrect.length; i++) {
                        lastCorrect[i] = false;
                        lastWrong[i] = false;
                    }

                    JSONArray arr = obj.optJSONArray("tasks");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.getJSONObject(i);
                            // A row missing question_number or is_correct throws and aborts the
                            // loop; earlier rows stay applied and no redraw happens.
                            int qn = row.getInt("question_number");
                            boolean isCorrect = row.getBoolean("is_correct");
                            // For example, question_number 3 maps to idx 2; numbers outside 1..3
                            // are dropped by the check below.
                            int idx = qn - 1;

                            if (idx >= 0 && idx < lastCorrect.length) {
                                lastCorrect[idx] = isCorrect;
                                lastWrong[idx] = !isCorrect;
                            }
                        }
                    }

                    // Only redraw while attached, since requireActivity throws otherwise.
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

    // инициализация панели заданий с кнопками
    private void initTasksPanel(LinearLayout panel, int current) {
        // Must equal the arrays' length, 3, or indexing lastCorrect[i] goes out of bounds.
        int total = 3;
        panel.removeAllViews();

        for (int i = 0; i < total; i++) {
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i + 1));
            cell.setPadding(20, 20, 20, 20);

            // The checks below run in order, so the last true one wins: wrong, then correct, then
            // current, then grey. A current task answered wrong shows red.
            cell.setBackgroundColor(0xFFCCCCCC); // базовый цвет
            if (i == current) cell.setBackgroundColor(0xFF87CEFA); // текущая задача
            if (lastCorrect[i]) cell.setBackgroundColor(0xFF4CAF50); // правильный ответ
            if (lastWrong[i]) cell.setBackgroundColor(0xFFF44336); // неверный ответ

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(12, 0, 12, 0);
            cell.setLayoutParams(lp);

            // The lambda needs an effectively final copy of the loop index.
            final int finalI = i;
            cell.setOnClickListener(v -> {
                // The pager is found in the host activity's layout; a null result makes the tap a
                // no-op.
                ViewPager2 vp = requireActivity().findViewById(R.id.practiceViewPager14);
                if (vp != null) vp.setCurrentItem(finalI, true); // переходим к нужной странице
            });

            panel.addView(cell);
        }
    }

    // получение текущего email пользователя
    private String getCurrentUserEmail() {
        try {
            // Creates the Keystore master key on first use and reuses it afterwards.
            String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    key,
                    requireContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // The same placeholder is used when the key is unset or when opening the preferences
            // throws, so requests still carry an email.
            return prefs.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            return "unknown@example.com";
        }
    }
}

/*
 * Shows one of three database-normalization questions, chosen by the "task" argument, with a
 * spinner of answers. The answer is checked locally against a hard-coded choice and the attempt is
 * posted to the server. The per-question results are then fetched again to recolor the numbered
 * navigation panel. The lastCorrect/lastWrong arrays are shared state: background threads in
 * loadPracticeLastStatus write them, and initTasksPanel reads them on the UI thread. The panel is
 * drawn once at once with the current flags and drawn again when the status response arrives.
 * Tapping a cell switches the activity's ViewPager2 page.
 */
package com.example.leansqlapplication.practice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;
import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.R;
import com.example.leansqlapplication.ServerConfig;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/*
  Fragment, представляющий страницу практики урока 13.

  Содержит панель с заданиями,
  список вариантов ответа (Spinner), кнопку проверки и загрузку
  последних статусов ответов пользователя с сервера.
**/
public class PracticePage13Fragment extends Fragment {

    /**
     * Written by newInstance and read in onCreateView; if it is absent, getInt returns 0, so the
     * fragment falls back to the first task.
     */
    private static final String ARG_TASK = "task"; // ключ аргумента для передачи номера задания

    /**
     * Content type used for both request bodies, save_attempt and user_practice_last_status.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client per fragment instance, shared by the save and status requests.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Sent as lesson_number in both requests, so the server keys attempts and statuses by this
     * lesson.
     */
    private static final int LESSON_NUMBER = 13;

    /**
     * Index i holds question i + 1. The length 3 matches total in initTasksPanel and the bounds
     * check in loadPracticeLastStatus.
     */
    private final boolean[] lastCorrect = {false, false, false}; // последние статусы правильных ответов (для UI)
    /**
     * Always the opposite of lastCorrect for questions the server reported; both false means no
     * attempt is recorded for that question.
     */
    private final boolean[] lastWrong = {false, false, false};    // последние статусы неправильных ответов (для UI)

    /**
     * A 0-based index expected in 0..2, because it indexes options and lastCorrect; any other
     * value makes options[currentTask] throw in onCreateView.
     */
    private int currentTask = 0; // индекс текущей задачи
    private Spinner answer;      // Spinner для ответа
    private TextView result;     // TextView для результата проверки
    private LinearLayout panel;  // панель с номерами заданий

    // создаёт новый экземпляр фрагмента с заданным номером задания
    public static PracticePage13Fragment newInstance(int task) {
        // The task index travels in the arguments Bundle, so the fragment can be recreated with
        // it.
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, task);
        PracticePage13Fragment f = new PracticePage13Fragment();
        f.setArguments(b);
        return f;
    }

    // варианты ответов для каждого задания
    private final String[][] options = {
            {"разделить", "вынести", "удалить", "переименовать"},
            {"разделить", "вынести", "удалить", "переименовать"},
            {"разделить", "вынести", "удалить", "переименовать"}
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_practice13_page, container, false);
        // With no arguments the page behaves as task 0.
        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;

        answer = view.findViewById(R.id.answer13);
        result = view.findViewById(R.id.result13);
        TextView template = view.findViewById(R.id.template13);
        Button checkBtn = view.findViewById(R.id.checkButton13);
        // Kept in a field so that onResume can redraw the panel after the view exists.
        panel = view.findViewById(R.id.tasksPanel13);

        // инициализация номеров заданий и загрузка сохранённых ответов
        initTasksPanel(panel, currentTask);
        // The first draw above uses the current flags; this asynchronous request replaces them and
        // redraws when the server answers.
        loadPracticeLastStatus(panel, currentTask);

        // выбор текста задания
        switch (currentTask) {
            case 0:
                template.setText("1. У таблицы orders есть поле \"items\", в котором хранятся товары через запятую: 'Laptop,Mouse,Keyboard'. Что нужно сделать, чтобы привести таблицу к 1НФ?");
                break;
            case 1:
                template.setText("2. В таблице OrderItems есть составной ключ (order_id, product_id), но поле product_name повторяется. Что нужно сделать?");
                break;
            case 2:
                template.setText("3. В таблице Employees атрибут department_location зависит от department, а не от employee_id. Как нормализовать?");
                break;
        }

        // создаём адаптер для Spinner с вариантами ответа
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                options[currentTask]);
        // All three tasks show the same four choices, so only the expected answer in the click
        // handler tells them apart.
        answer.setAdapter(adapter);

        // обработчик нажатия кнопки проверки
        checkBtn.setOnClickListener(btn -> {
            boolean isCorrect = false;
            // Disabled at once so that repeat taps cannot post duplicate attempts; the delayed
            // handlers below enable it again.
            btn.setEnabled(false);

            // getSelectedItem returns null when the adapter has no items, which the next check
            // handles.
            String ans = (String) answer.getSelectedItem();

            if (ans == null || ans.trim().isEmpty()) {
                result.setText("Выберите вариант");
                new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
                return;
            }

            // проверка правильности ответа по заданию
            if (currentTask == 0 && ans.equals("разделить") || currentTask == 1 && ans.equals("вынести") || currentTask == 2 && ans.equals("вынести")) {
                // && binds tighter than ||, so each pair is a task and its expected answer: task 0
                // expects "разделить", and tasks 1 and 2 expect "вынести". For example, task 2
                // with "разделить" stays false.
                isCorrect = true;
            }

            // вывод результата
            if (isCorrect) {
                result.setText("Правильно! ✔");
            } else {
                result.setText("Неверно");
            }

            // сохраняем ответ на сервере
            saveAttemptToServer(currentTask, ans, isCorrect, () -> {
                // Runs after the POST finishes or fails, so the panel reflects the attempt just
                // sent whenever the server stored it.
                loadPracticeLastStatus(panel, currentTask);
                // A second enable timer, started 5 seconds after the save callback rather than
                // after the click.
                new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
            });

            // Enables the button 5 seconds after the click whatever the network does, even if the
            // callback is skipped because the fragment is detached.
            new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // panel is null until onCreateView runs, so there is nothing to redraw yet.
        if (panel != null) {
            // обновляем панель с заданиями
            initTasksPanel(panel, currentTask);
            loadPracticeLastStatus(panel, currentTask);
        }
    }

    /*
      Отправка ответа пользователя на сервер:
       - task: индекс задания
       - userAnswer: выбранный вариант
       - ok: правильный или нет
       - afterSaved: callback, выполняемый после отправки (например обновить UI)
    **/
    private void saveAttemptToServer(int task, String userAnswer, boolean ok, Runnable afterSaved) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);
            // The server numbers questions from 1, so index 0 is sent as 1.
            json.put("question_number", task + 1);
            json.put("user_query", userAnswer);
            json.put("is_correct", ok);

            RequestBody body = RequestBody.create(json.toString(), JSON);

            Request req = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_attempt")
                    .post(body)
                    .build();

            // execute() blocks, so the call runs on its own thread. Any network error is
            // swallowed, and the callback still runs afterwards.
            new Thread(() -> {
                try {
                    Response resp = client.newCall(req).execute();
                    if (resp != null) resp.close();
                } catch (Exception ignored) {
                }
                // isAdded guards requireActivity, which throws once the fragment is detached. The
                // callback is posted to the UI thread because it touches views.
                if (afterSaved != null && isAdded()) {
                    requireActivity().runOnUiThread(afterSaved);
                }
            }).start();
        } catch (Exception e) {
            // If building the request throws, the callback still runs, so the status reload and
            // button timer are not lost.
            if (afterSaved != null && isAdded()) {
                requireActivity().runOnUiThread(afterSaved);
            }
        }
    }

    /*
    Загружает последние статусы заданий с сервера и обновляет UI (цвета кнопок).
    Результаты интерпретируются как lastCorrect/lastWrong массивы.
     **/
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
                // try-with-resources closes the response, including on the early returns below.
                try (Response resp = client.newCall(req).execute()) {
                    if (resp.body() == null) return;
                    String s = resp.body().string();
                    JSONObject obj = new JSONObject(s);
                    // A non-"ok" status returns before the reset, so the previous colors stay.
                    if (!"ok".equals(obj.optString("status"))) return;

                    // сброс всех статусов перед загрузкой с сервера
                    for (int i = 0; i < lastCorrect.length; i++) {
                        lastCorrect[i] = false;
                        lastWrong[i] = false;
                    }

                    JSONArray arr = obj.optJSONArray("tasks");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.getJSONObject(i);
                            // A row missing either field throws and ends the loop into the ignored
                            // catch: rows before it stay applied, but the panel is not redrawn.
                            int qn = row.getInt("question_number");
                            boolean isCorrect = row.getBoolean("is_correct");
                            // For example, question_number 2 gives idx 1; values such as 0 or 4
                            // fall outside 0..2 and are skipped.
                            int idx = qn - 1;
                            if (idx >= 0 && idx < lastCorrect.length) {
                                lastCorrect[idx] = isCorrect;
                                lastWrong[idx] = !isCorrect;
                            }
                        }
                    }

                    if (isAdded()) {
                        requireActivity().runOnUiThread(() -> {
                            panel.removeAllViews();
                            // Uses the currentTask parameter captured by this method, which
                            // callers pass as the field's value.
                            initTasksPanel(panel, currentTask);
                        });
                    }

                } catch (Exception ignored) {
                }
            }).start();

        } catch (Exception ignored) {
        }
    }

    /*
    Инициализация панели с номерами заданий. Добавляет clickable TextViews,
    раскрашивает их в зависимости от статуса (правильно/неправильно/текущий).
     **/
    private void initTasksPanel(LinearLayout panel, int current) {
        // Fixed at 3 to match the length of lastCorrect and lastWrong; a larger value would
        // overrun them.
        int total = 3;
        panel.removeAllViews();

        for (int i = 0; i < total; i++) {
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i + 1));
            cell.setPadding(20, 20, 20, 20);

            // Each later setBackgroundColor overrides the earlier one, so wrong beats correct,
            // correct beats current, and current beats grey. A current task answered correctly
            // shows green, not blue.
            cell.setBackgroundColor(0xFFCCCCCC);
            if (i == current) cell.setBackgroundColor(0xFF87CEFA);
            if (lastCorrect[i]) cell.setBackgroundColor(0xFF4CAF50);
            if (lastWrong[i]) cell.setBackgroundColor(0xFFF44336);

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 0, 10, 0);
            cell.setLayoutParams(lp);

            // Copied into a final local so the click lambda captures this cell's index rather than
            // the loop variable.
            final int finalI = i;
            cell.setOnClickListener(v -> {
                // The pager is looked up in the host activity by id; if it is not found, vp is
                // null and the tap does nothing.
                ViewPager2 vp = requireActivity().findViewById(R.id.practiceViewPager13);
                if (vp != null) vp.setCurrentItem(finalI, true);
            });

            panel.addView(cell);
        }
    }

    // получение email текущего пользователя из зашифрованного SharedPreferences
    private String getCurrentUserEmail() {
        try {
            // Gets or creates the master key in the Android Keystore that protects the encrypted
            // preferences file.
            String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    key,
                    requireContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // The placeholder is returned when no email is stored and, through the catch, on any
            // failure, so the requests are still sent with it.
            return prefs.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            return "unknown@example.com";
        }
    }
}

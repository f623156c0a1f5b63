/*
 * Shows one of three fill-in-the-blank SQL tasks for lesson 11, checks the typed word on the
 * device, and records each attempt on a server. The task index comes from newInstance's argument
 * bundle and picks both the prompt text and the expected answer. A row of numbered cells shows
 * each task's status, held in lastCorrect and lastWrong. loadPracticeLastStatus fills those arrays
 * on a background thread from the server, then rebuilds the row on the UI thread through
 * initTasksPanel. After each check, saveAttemptToServer posts the attempt and, once the call ends,
 * reloads the status.
 */
package com.example.leansqlapplication.practice;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class PracticePage11Fragment extends Fragment {

    /**
     * Sent with every request so that the server scopes attempts and status to this lesson.
     */
    private static final int LESSON_NUMBER = 11;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final String ARG_TASK = "task";

    private int currentTask = 0;
    private EditText input;
    private TextView result;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Indexed by task 0..2. These arrays are written by loadPracticeLastStatus's worker thread and
     * read by initTasksPanel on the UI thread. Both false means no recorded attempt; after a load,
     * at most one of the pair is true for each index.
     */
    private final boolean[] lastCorrect = new boolean[3];
    private final boolean[] lastWrong = new boolean[3];
    private LinearLayout panel;

    /**
     * The task index travels in the arguments bundle, which Android keeps when it recreates the
     * fragment, so the page shows the same task afterwards.
     */
    public static PracticePage11Fragment newInstance(int task) {
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, task);
        PracticePage11Fragment f = new PracticePage11Fragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_practice11_page, container, false);
        // With no arguments, currentTask stays 0 and the first task is shown.
        if (getArguments() != null) currentTask = getArguments().getInt(ARG_TASK);

        input = v.findViewById(R.id.answer11);
        result = v.findViewById(R.id.result11);
        TextView taskText = v.findViewById(R.id.taskText11);
        TextView template = v.findViewById(R.id.template11);
        panel = v.findViewById(R.id.tasksPanel11);

        // The row is drawn at once from the arrays, which are all false on a new instance, and
        // redrawn when the server replies.
        initTasksPanel(panel, currentTask);
        loadPracticeLastStatus(panel, currentTask);

        // An index outside 0..2 leaves the prompt and template views as inflated, and no answer
        // can match below.
        switch (currentTask) {
            case 0:
                taskText.setText("1. Вставьте пропущенное слово:");
                template.setText("SELECT name FROM employees WHERE salary = (SELECT MAX(salary) FROM [___]);");
                break;
            case 1:
                taskText.setText("2. Вставьте пропущенное слово:");
                template.setText("SELECT department, avg(salary) FROM employees GROUP BY department HAVING avg(salary) > (SELECT avg([___]) FROM employees);");
                break;
            case 2:
                taskText.setText("3. Вставьте пропущенное слово:");
                template.setText("WITH high_earners AS (SELECT name, salary FROM employees WHERE salary > 70000) SELECT * FROM [___];");
                break;
        }

        v.findViewById(R.id.checkButton11).setOnClickListener(btn -> {
            // Disabled at once to block repeated taps; the delayed posts below turn it back on
            // 5000 ms later.
            btn.setEnabled(false);
            // Trimming and lower-casing with Locale.ROOT make " Employees " match "employees"
            // whatever the device locale. Inner spaces are kept, so "high earners" does not match.
            String ans = input.getText().toString().trim().toLowerCase(Locale.ROOT);

            // An empty answer returns before any request, so nothing is recorded on the server.
            if (ans.isEmpty()) {
                result.setText("Заполните поле.");
                new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
                return;
            }

            boolean correct = false;

            if (currentTask == 0) {
                correct = ans.equals("employees");
            }

            if (currentTask == 1) {
                correct = ans.equals("salary");
            }

            if (currentTask == 2) {
                correct = ans.equals("high_earners");
            }

            if (correct) {
                result.setText("Правильно! ✔");
            } else {
                result.setText("Неверно");
            }

            // The normalized answer is sent, not the raw text. The callback reloads the status, so
            // this task's cell shows the new result.
            saveAttemptToServer(currentTask, ans, correct, () -> {
                loadPracticeLastStatus(panel, currentTask);
                new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
            });

            new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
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

    private void saveAttemptToServer(int task, String query, boolean ok, Runnable afterSaved) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);
            // The server counts questions from 1, so task 0 is sent as question 1.
            json.put("question_number", task + 1);
            json.put("user_query", query);
            json.put("is_correct", ok);

            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request req = new Request.Builder().url(ServerConfig.BASE_URL + "save_attempt").post(body).build();

            // OkHttp's execute blocks, and Android forbids network calls on the main thread, so
            // the call runs on a new thread. Network errors are swallowed, and the callback still
            // runs.
            new Thread(() -> {
                try {
                    Response resp = client.newCall(req).execute();
                    if (resp != null) resp.close();
                } catch (Exception ignored) { }
                // isAdded guards requireActivity, which throws once the fragment is detached from
                // its activity.
                if (afterSaved != null && isAdded())
                    requireActivity().runOnUiThread(afterSaved);
            }).start();
        } catch (Exception ignored) {
            // A failure while building the request still runs the callback, so the status reload
            // and the re-enable happen.
            if (afterSaved != null && isAdded()) requireActivity().runOnUiThread(afterSaved);
        }
    }

    private void loadPracticeLastStatus(LinearLayout panel, int currentTask) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);

            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request req = new Request.Builder().url(ServerConfig.BASE_URL + "user_practice_last_status").post(body).build();

            new Thread(() -> {
                // Try-with-resources closes the response. A missing body, bad JSON or a status
                // other than "ok" returns early and leaves the arrays and the row unchanged.
                try (Response resp = client.newCall(req).execute()) {
                    if (resp.body() == null) return;
                    String s = resp.body().string();
                    JSONObject obj = new JSONObject(s);
                    if (!"ok".equals(obj.optString("status"))) return;

                    // Both arrays are cleared first, so tasks absent from the reply lose any
                    // status left from an earlier load.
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
                            // The server's question number is turned into an array index, e.g.
                            // question_number 2 becomes idx 1. Numbers outside 1..3 are skipped,
                            // and a later row for the same question overwrites an earlier one.
                            int idx = qn - 1;
                            if (idx >= 0 && idx < lastCorrect.length) {
                                lastCorrect[idx] = isCorrect;
                                lastWrong[idx] = !isCorrect;
                            }
                        }
                    }

                    // Views may only be touched on the UI thread, so the rebuild is posted there.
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

    /**
     * Rebuilds the status row from scratch: one cell per task, coloured from current and the two
     * arrays, with a tap that switches pages.
     */
    private void initTasksPanel(LinearLayout panel, int current) {
        int total = 3;
        panel.removeAllViews();

        for (int i = 0; i < total; i++) {
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i + 1));
            cell.setPadding(20, 20, 20, 20);
            cell.setBackgroundColor(0xFFCCCCCC);

            // Each later setBackgroundColor overrides the one before, so a recorded status beats
            // the current-task highlight. For example, if task 1 is current and answered
            // correctly, it shows the correct colour.
            if (i == current) cell.setBackgroundColor(0xFF87CEFA);
            if (lastCorrect[i]) cell.setBackgroundColor(0xFF4CAF50);
            if (lastWrong[i]) cell.setBackgroundColor(0xFFF44336);

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 0, 10, 0);
            cell.setLayoutParams(lp);

            final int finalI = i;
            // Looks up the pager in the host activity by id at tap time and scrolls smoothly to
            // page finalI. Nothing happens if no view has that id.
            cell.setOnClickListener(v -> {
                ViewPager2 vp = requireActivity().findViewById(R.id.practiceViewPager);
                if (vp != null) vp.setCurrentItem(finalI, true);
            });

            panel.addView(cell);
        }
    }

    /**
     * Opens the encrypted preferences with the shared master key on every call. A missing entry or
     * any exception yields the fixed default address.
     */
    private String getCurrentUserEmail() {
        try {
            String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            return EncryptedSharedPreferences.create(
                    "user_prefs", key,
                    requireContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ).getString("current_user_email", "unknown@example.com");
        } catch (Exception ignored) {
            return "unknown@example.com";
        }
    }
}

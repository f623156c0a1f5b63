/*
 * Shows one of two fill-in-the-blank SQL transaction exercises, checks the typed keyword on the
 * device, posts the attempt to a server, and colours a row of task cells from the server's
 * last-status reply. onCreateView reads the task from the fragment arguments, draws the panel and
 * wires the check button. saveAttemptToServer and loadPracticeLastStatus each run their HTTP call
 * on a new thread and hand results back to the UI thread. The lastCorrect and lastWrong arrays are
 * shared state: the status load rewrites them and initTasksPanel reads them. onResume repeats the
 * panel build and status load.
 */
package com.example.leansqlapplication.practice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PracticePage17Fragment extends Fragment {

    private static final String ARG_TASK = "task";
    private static final int LESSON_NUMBER = 17;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private EditText input;
    private TextView result;
    private final OkHttpClient client = new OkHttpClient();
    private LinearLayout panel;
    // Last known result per task, as reported by the server
    private final boolean[] lastCorrect = {false, false};
    /**
     * Kept separate from lastCorrect so a task with no server row has both flags false and keeps
     * its neutral colour. Both arrays have one slot per task and are indexed by question_number
     * minus 1.
     */
    private final boolean[] lastWrong = {false, false};
    /**
     * Zero-based task index, sent to the server as task + 1.
     */
    private int currentTask = 0;

    public static PracticePage17Fragment newInstance(int task) {
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, task);
        PracticePage17Fragment f = new PracticePage17Fragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_practice17_page, container, false);

        // Missing arguments fall back to task 0, the COMMIT exercise.
        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;

        input = v.findViewById(R.id.answer17);
        result = v.findViewById(R.id.result17);
        TextView taskText = v.findViewById(R.id.taskText17);
        TextView template = v.findViewById(R.id.template17);
        panel = v.findViewById(R.id.tasksPanel17);

        // The panel is drawn at once from whatever the arrays hold, then redrawn when the status
        // reply arrives.
        initTasksPanel(panel, currentTask);
        loadPracticeLastStatus(panel, currentTask);

        // Any task other than 0 or 1 leaves both texts as the layout set them, and the check below
        // can then never mark an answer correct.
        switch (currentTask) {
            case 0:
                taskText.setText("1. Вставьте пропущенное слово в скрипт транзакции, так чтобы перевелось 100 у.е. с аккаунта №1 на аккаунт №2 в одной транзакции.");
                template.setText("BEGIN TRANSACTION;\n" +
                        "UPDATE Accounts SET balance = balance - 100 WHERE id = 1;\n"+
                        "UPDATE Accounts SET balance = balance + 100 WHERE id = 2;\n"+
                        "[___];");
                break;
            case 1:
                taskText.setText("2. Вставьте пропущенное слово в скрипт транзакции, так чтобы был удалён заказ с ID 123, но потом откачены изменения.");
                template.setText("BEGIN TRANSACTION;\n" +
                        "DELETE FROM Orders WHERE order_id = 123;\n"+
                        "[___];");
                break;
        }

        v.findViewById(R.id.checkButton17).setOnClickListener(btn -> {
            // Disabling the button blocks repeated taps while a check is in flight. Timers
            // re-enable it after 5 seconds.
            btn.setEnabled(false);
            // Uppercasing with Locale.ROOT avoids locale-specific case rules, so " commit "
            // becomes "COMMIT" on any device.
            String ans = input.getText().toString().trim().toUpperCase(Locale.ROOT);
            // Empty input is reported locally and is never sent to the server.
            if (ans.isEmpty()) {
                result.setText("Введите слово");
                new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
                return;
            }

            boolean correct = false;

            // For example, task 0 with "commit" gives "COMMIT" and is correct. Task 1 with the
            // same word stays false.
            if (currentTask == 0) {
                correct = ans.equals("COMMIT");
            }

            if (currentTask == 1) {
                correct = ans.equals("ROLLBACK");
            }

            result.setText(correct ? "Правильно! ✔" : "Неверно");

            // Sends the normalised answer with the local verdict. The callback reloads the status
            // after the request ends, whether it succeeded or failed.
            saveAttemptToServer(
                    currentTask,
                    ans,
                    correct,
                    () -> {
                        loadPracticeLastStatus(panel, currentTask);
                        new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
                    }
            );

            // This timer runs even if the callback never fires, for example when the fragment is
            // detached before the request finishes.
            new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // panel is assigned only in onCreateView, so the refresh is skipped if no view has been
        // built.
        if (panel != null) {
            initTasksPanel(panel, currentTask);
            loadPracticeLastStatus(panel, currentTask);
        }
    }

    private void saveAttemptToServer(
            int task,
            String query,
            boolean ok,
            @Nullable Runnable afterSaved
    ) {
        // The outer catch covers building the JSON and request. It still runs the callback, so the
        // status reload happens anyway.
        try {
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", LESSON_NUMBER);
            // The server numbers questions from 1.
            json.put("question_number", task + 1);
            json.put("user_query", query);
            json.put("is_correct", ok);

            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request req = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_attempt")
                    .post(body)
                    .build();

            new Thread(() -> {
                try {
                    // The response is only closed, never read. Network errors are swallowed, so
                    // the callback below runs either way.
                    try (Response ignored = client.newCall(req).execute()) {
                    }
                } catch (Exception ignored) {
                }

                // Checking isAdded keeps requireActivity from throwing if the fragment was
                // detached while the thread ran.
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
                try (Response r = client.newCall(req).execute()) {
                    // An empty body or a status other than "ok" leaves the arrays and the panel
                    // unchanged.
                    if (r.body() == null) return;

                    String s = r.body().string();
                    JSONObject obj = new JSONObject(s);
                    if (!"ok".equals(obj.optString("status"))) return;

                    // Clearing first returns tasks missing from the reply to their neutral colour.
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
                            // For example, question_number 2 maps to index 1. Rows outside 1..2
                            // are ignored, and a repeated question number lets the later row win.
                            int idx = qn - 1;
                            if (idx >= 0 && idx < lastCorrect.length) {
                                lastCorrect[idx] = isCorrect;
                                lastWrong[idx] = !isCorrect;
                            }
                        }
                    }

                    // The arrays are written on this background thread, but the panel is rebuilt
                    // on the UI thread.
                    if (isAdded()) {
                        requireActivity().runOnUiThread(() -> {
                            panel.removeAllViews();
                            initTasksPanel(panel, currentTask);
                        });
                    }
                } catch (Exception e) {
                }
            }).start();
        } catch (Exception e) {
        }
    }

    private void initTasksPanel(LinearLayout panel, int current) {
        final int total = 2;
        // Clearing first stops repeated calls from appending a second set of cells.
        panel.removeAllViews();

        for (int i = 0; i < total; i++) {
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i + 1));
            cell.setPadding(25, 25, 25, 25);

            // Grey by default, blue for the current task, green/red for the last result
            cell.setBackgroundColor(0xFFCCCCCC);
            // The later setter wins, so wrong beats correct, which beats current. The current task
            // with a correct last result shows green.
            if (i == current) cell.setBackgroundColor(0xFF87CEFA);
            if (lastCorrect[i]) cell.setBackgroundColor(0xFF4CAF50);
            if (lastWrong[i]) cell.setBackgroundColor(0xFFF44336);

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
            lp.setMargins(12, 0, 12, 0);
            cell.setLayoutParams(lp);

            // A final copy of the loop index is needed for the click lambda.
            final int finalI = i;
            cell.setOnClickListener(v -> {
                // The pager is looked up by id in the host activity. If it is absent, clicks do
                // nothing.
                ViewPager2 vp = requireActivity().findViewById(R.id.practiceViewPager17);
                if (vp != null) vp.setCurrentItem(finalI, true);
            });

            panel.addView(cell);
        }
    }

    private String getCurrentUserEmail() {
        try {
            // Gets or creates the AES-256-GCM master key in the Android Keystore that encrypts the
            // preferences file.
            String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    key,
                    requireContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // The placeholder address is returned when no email is stored. It is also returned by
            // the catch below when the key or the file cannot be opened.
            return prefs.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            return "unknown@example.com";
        }
    }
}

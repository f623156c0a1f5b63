/*
 * Shows one of three fill-in-the-blank PL/pgSQL function exercises for lesson 15, chosen by the
 * task index passed in the arguments, and grades the typed keyword on the device against a fixed
 * answer. Each check posts the attempt to the server's save_attempt endpoint on a background
 * thread, then asks user_practice_last_status for the latest result per question. That reply fills
 * the shared lastCorrect and lastWrong arrays, which initTasksPanel reads to colour a row of three
 * numbered cells; tapping a cell moves the activity's ViewPager2 to that task. The email sent with
 * both requests comes from encrypted shared preferences.
 */
package com.example.leansqlapplication.practice;

import android.content.SharedPreferences;
import android.graphics.Color;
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

public class PracticePage15Fragment extends Fragment {

    private static final String ARG_TASK = "task";
    /**
     * Identifies this page's lesson as lesson_number in both the save and the status request
     * bodies.
     */
    private static final int LESSON_NUMBER = 15;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client instance serves the worker threads started by every save and status call.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Indexed by task, i.e. question_number minus 1; the status loader writes both arrays on a
     * worker thread and initTasksPanel reads them on the UI thread. After a load at most one of
     * the pair is true per index, and both false means the last reply had no row for that
     * question.
     */
    private final boolean[] lastCorrect = {false, false, false};
    private final boolean[] lastWrong = {false, false, false};

    private EditText answer;
    private TextView result;
    private LinearLayout panel;

    /**
     * Zero-based task index, which is also the ViewPager2 page index the panel cells jump to.
     */
    private int currentTask = 0;

    /**
     * Keeps the task index in the arguments bundle so onCreateView can read it back, including
     * after the fragment is recreated.
     */
    public static PracticePage15Fragment newInstance(int task) {
        Bundle b = new Bundle();
        b.putInt(ARG_TASK, task);
        PracticePage15Fragment f = new PracticePage15Fragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_practice15_page, container, false);
        // Missing arguments fall back to task 0; the index must be known before the panel is built
        // so the current cell gets its highlight.
        currentTask = getArguments() != null ? getArguments().getInt(ARG_TASK) : 0;

        TextView taskText = v.findViewById(R.id.taskText15);
        TextView template = v.findViewById(R.id.template15);
        answer = v.findViewById(R.id.answer15);
        result = v.findViewById(R.id.result15);

        panel = v.findViewById(R.id.tasksPanel15);
        // The panel is first drawn from the arrays as they stand (all false on a fresh fragment)
        // and drawn again when the server status arrives.
        initTasksPanel(panel, currentTask);
        loadPracticeLastStatus(panel, currentTask);

        // An index other than 0, 1 or 2 leaves both text views as inflated, and since no answer
        // can match, every check is graded wrong.
        switch (currentTask) {
            case 0:
                taskText.setText("1. Вставьте пропущенное ключевое слово:");
                template.setText(
                        "CREATE OR REPLACE FUNCTION add_numbers_default(a INTEGER DEFAULT 0, b INTEGER DEFAULT 0)\n" +
                                "RETURNS ___ AS $$\n" +
                                "BEGIN\n" +
                                "  RETURN a + b;\n" +
                                "END;\n" +
                                "$$ LANGUAGE plpgsql;"
                );
                break;

            case 1:
                taskText.setText("2. Вставьте пропущенное ключевое слово:");
                template.setText(
                        "CREATE OR REPLACE FUNCTION getDate() RETURNS text AS $$\n" +
                                "___\n" +
                                "RETURN CURRENT_TIMESTAMP;\n" +
                                "END\n" +
                                "$$ LANGUAGE 'plpgsql' ;"
                );
                break;

            case 2:
                taskText.setText("3. Вставьте пропущенное ключевое слово:");
                template.setText(
                        "CREATE OR REPLACE FUNCTION filter_by_price(max_price integer)\n" +
                                "RETURNS ___(id INT, model TEXT, price REAL) AS $$\n" +
                                "BEGIN\n" +
                                " RETURN QUERY\n" +
                                " SELECT * FROM mobile WHERE price <= max_price;\n" +
                                "END;\n" +
                                "$$ LANGUAGE plpgsql;"
                );
                break;
        }

        v.findViewById(R.id.checkButton15).setOnClickListener(btn -> {

            // Disabled at once to block repeated submissions; every path below schedules a
            // re-enable 5 seconds later.
            btn.setEnabled(false);

            // Trimming and upper-casing with Locale.ROOT make the match ignore outer spaces and
            // letter case, e.g. " integer " becomes "INTEGER"; this normalized text is also what
            // is sent as user_query.
            String input = answer.getText().toString().trim().toUpperCase(Locale.ROOT);

            // An empty answer is neither graded nor saved.
            if (input.isEmpty()) {
                result.setText("Заполните поле.");
                new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
                return;
            }

            boolean correct = false;

            // Grading is an exact string match against one keyword per task; the server receives
            // the resulting verdict as is_correct.
            switch (currentTask) {
                case 0: correct = input.equals("INTEGER"); break;
                case 1: correct = input.equals("BEGIN"); break;
                case 2: correct = input.equals("TABLE"); break;
            }

            if (correct) {
                result.setText("Правильно! ✔");
            } else {
                result.setText("Неверно");
            }

            // Runs on the UI thread after the request finishes or fails, refreshing the panel
            // colours from the server and scheduling another re-enable.
            saveAttemptToServer(currentTask, input, correct, () -> {
                loadPracticeLastStatus(panel, currentTask);
                new Handler().postDelayed(() -> btn.setEnabled(true), 5000);
            });

            // Scheduled regardless of the save callback, so the button comes back even when the
            // fragment is detached before the request ends and the callback is skipped.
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

    /**
     * Builds the JSON body on the calling thread and sends it on a new thread. question_number is
     * one-based, so task 2 is sent as 3. The response is closed unread and network errors are
     * swallowed; afterSaved still runs on the UI thread either way, provided the fragment is still
     * added.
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
                try (Response r = client.newCall(req).execute()) {
                    // игнорим
                } catch (Exception ignored) {}

                if (afterSaved != null && isAdded()) {
                    requireActivity().runOnUiThread(afterSaved);
                }
            }).start();

        } catch (Exception ignored) {
            // If building the body or request throws, the callback still runs so the refresh and
            // re-enable happen.
            if (afterSaved != null && isAdded()) {
                requireActivity().runOnUiThread(afterSaved);
            }
        }
    }

    /**
     * Fetches the last result per question for this lesson and, when the reply's status is "ok",
     * rebuilds the state arrays and redraws the panel on the UI thread. An empty body, another
     * status or a failure before the reset leaves the arrays untouched; every exception is
     * dropped.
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

                    // Cleared first so a question absent from the reply shows as not attempted
                    // instead of keeping an older colour.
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

                            // Server numbers are one-based: question_number 3 maps to index 2,
                            // while 0 or 4 fall outside the three slots and are skipped.
                            int idx = qn - 1;
                            if (idx >= 0 && idx < lastCorrect.length) {
                                lastCorrect[idx] = isCorrect;
                                lastWrong[idx] = !isCorrect;
                            }
                        }
                    }

                    // isAdded guards requireActivity, which throws once the fragment is no longer
                    // attached.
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
     * Rebuilds the three numbered cells from scratch. Backgrounds are set in sequence so the last
     * applicable one wins: grey, then the current-task colour, then the correct colour, then the
     * wrong colour; e.g. the current task whose last attempt was wrong shows the wrong colour.
     */
    private void initTasksPanel(LinearLayout panel, int current) {
        // Must not exceed the length of lastCorrect and lastWrong, which the loop indexes with i.
        int total = 3;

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
                cell.setBackgroundColor(0xFF4CAF50);
            }
            if (lastWrong[i]) {
                cell.setBackgroundColor(0xFFF44336);
            }

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            lp.setMargins(10, 0, 10, 0);
            cell.setLayoutParams(lp);

            int finalI = i;
            // Switches the activity's ViewPager2 to this cell's page with a smooth scroll; if the
            // activity has no view with that id, the tap does nothing.
            cell.setOnClickListener(v -> {
                ViewPager2 vp = requireActivity().findViewById(R.id.practiceViewPager15);
                if (vp != null) vp.setCurrentItem(finalI, true);
            });

            panel.addView(cell);
        }
    }

    /**
     * Opens the encrypted preferences file with a keystore master key, created on first use, and
     * reads the stored email. A missing entry or any failure opening the store yields the same
     * fixed fallback string, so requests are still sent.
     */
    private String getCurrentUserEmail() {
        try {
            String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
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
}

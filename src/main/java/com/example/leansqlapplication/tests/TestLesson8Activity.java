/*
 * Runs the lesson 8 multiple-choice quiz. onCreate fills the list from a string-array resource,
 * and each press of the check button scores the selections, shows the count in a toast and reports
 * the attempt. The attempt is posted as JSON to the server's save_test_attempt endpoint together
 * with the email from encrypted preferences. When no email is found, the report is skipped.
 * Sending happens on a separate thread, and its outcome is only logged.
 */
package com.example.leansqlapplication.tests;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.example.leansqlapplication.BaseActivity;
import com.example.leansqlapplication.MultipleChoiceAdapter;
import com.example.leansqlapplication.MultipleChoiceQuestion;
import com.example.leansqlapplication.R;
import com.example.leansqlapplication.ServerConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TestLesson8Activity extends BaseActivity {
    private MultipleChoiceAdapter multipleChoiceAdapter;
    private Button btnCheckAnswers;
    /**
     * Holds the last re-enable task posted by the click listener, or null before the first press.
     */
    private Runnable enableCheckRunnable;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_lesson_without_open_questions);
        recyclerView = findViewById(R.id.testRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnCheckAnswers = findViewById(R.id.btnCheckAnswers);

        // The button is disabled on each press and re-enabled by a delayed post, which limits
        // scoring and sending to once per five seconds.
        btnCheckAnswers.setOnClickListener(v -> {
            btnCheckAnswers.setEnabled(false);

            // Если таймер уже запущен — сбрасываем его
            if (enableCheckRunnable != null) {
                new Handler().removeCallbacks(enableCheckRunnable);
            }

            // Новый Runnable
            enableCheckRunnable = () -> btnCheckAnswers.setEnabled(true);

            // The delay is in milliseconds, so 5000 keeps the button disabled for five seconds.
            new Handler().postDelayed(enableCheckRunnable, 5000); // 5 секунд

            // делаем основное действие проверки ответов
            checkAnswers();
        });

        loadMultipleChoice();
    }

    private void loadMultipleChoice() {
        String[] rawArray = getResources().getStringArray(R.array.lesson8_tests_multiple_choice);
        List<MultipleChoiceQuestion> questions = new ArrayList<>();
        // The resource holds six entries per question: text, four options, then the correct
        // option's index. With 12 entries, questions are read at i = 0 and i = 6. Any length that
        // is not a multiple of six makes i + 5 overrun the array and throw.
        for (int i = 0; i < rawArray.length; i += 6) {
            String question = rawArray[i];
            List<String> options = Arrays.asList(rawArray[i + 1], rawArray[i + 2], rawArray[i + 3], rawArray[i + 4]);
            // The sixth entry must be an integer string, or parseInt throws and onCreate fails.
            int correctIndex = Integer.parseInt(rawArray[i + 5]);
            questions.add(new MultipleChoiceQuestion(question, options, correctIndex));
        }
        multipleChoiceAdapter = new MultipleChoiceAdapter(questions);
        recyclerView.setAdapter(multipleChoiceAdapter);
    }

    private void checkAnswers() {
        // This is also false when no adapter is set, since instanceof on null yields false.
        if (!(recyclerView.getAdapter() instanceof MultipleChoiceAdapter)) {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
            return;
        }
        MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
        int[] selectedAnswers = adapter.getSelectedAnswers();
        List<MultipleChoiceQuestion> questions = adapter.questions;
        int correctCount = 0;
        // Each selected answer is compared with the correctIndex at the same position. For 6
        // questions with 5 matches, the toast reads 5 из 6.
        for (int i = 0; i < selectedAnswers.length; i++) {
            if (selectedAnswers[i] == questions.get(i).correctIndex) correctCount++;
        }
        String result = "Правильных ответов: " + correctCount + " из " + questions.size();
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();

        int totalQuestions = questions.size();
        // The test is passed only when every answer is correct: 6 of 6 passes, 5 of 6 does not.
        boolean isPassed = correctCount == totalQuestions;  // условие сдачи
        sendTestAttemptToServer(8, correctCount, totalQuestions, isPassed);
    }

    /**
     * Returns null when no email is saved or the encrypted preferences cannot be opened.
     */
    private String getCurrentUserEmail() {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return prefs.getString("current_user_email", null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds the JSON on the calling thread and runs the POST on a new thread. The result is only
     * logged.
     */
    private void sendTestAttemptToServer(int lessonNumber, int correctCount, int totalQuestions, boolean isPassed) {
        String email = getCurrentUserEmail();
        if (email == null) {
            Log.e("TestLesson8Activity", "Неизвестен email пользователя, не отправляю тест на сервер");
            return;
        }
        OkHttpClient client = new OkHttpClient();

        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("lesson_number", lessonNumber);
            json.put("total_questions", totalQuestions);
            json.put("correct_answers", correctCount);
            json.put("is_passed", isPassed);

            okhttp3.RequestBody body = okhttp3.RequestBody.create(json.toString(), okhttp3.MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_test_attempt")
                    .post(body)
                    .build();

            // Android disallows network calls on the main thread, so the blocking execute call
            // happens here.
            new Thread(() -> {
                try (Response response = client.newCall(request).execute()) {
                    Log.d("TEST_ATTEMPT", "Response: " + response.code() + " " + response.message());
                } catch (Exception ex) {
                    Log.e("TEST_ATTEMPT", "SERVER EXCEPTION", ex);
                }
            }).start();
        } catch (Exception e) {
            // Handles JSONException from put and errors while building the request. No request is
            // sent in that case.
            Log.e("TEST_ATTEMPT", "JSON/REQUEST ERROR", e);
        }
    }
}

/*
 * Shows the lesson 14 multiple-choice test and grades it locally. The check button's listener
 * calls checkAnswers on the adapter that loadMultipleChoice built from the lesson14 string array.
 * The score appears in a toast and goes to sendTestAttemptToServer, which needs an email from
 * encrypted preferences. It then posts the attempt as JSON from a new thread, so the UI never
 * waits on the network.
 */
package com.example.leansqlapplication.tests;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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

public class TestLesson14Activity extends BaseActivity {
    private RecyclerView recyclerView;
    private MultipleChoiceAdapter multipleChoiceAdapter;
    private Button btnCheckAnswers;
    /**
     * The pending re-enable task; it is replaced on every click.
     */
    private Runnable enableCheckRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_lesson_without_open_questions);

        recyclerView = findViewById(R.id.testRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnCheckAnswers = findViewById(R.id.btnCheckAnswers);
        // The button stays disabled for 5000 ms after each press, which limits scoring and server
        // posts from it to one per five seconds.
        btnCheckAnswers.setOnClickListener(v -> {
            btnCheckAnswers.setEnabled(false);
            if (enableCheckRunnable != null) {
                new Handler().removeCallbacks(enableCheckRunnable);
            }
            enableCheckRunnable = () -> btnCheckAnswers.setEnabled(true);
            new Handler().postDelayed(enableCheckRunnable, 5000);
            checkAnswers();
        });

        loadMultipleChoice();
    }

    private void loadMultipleChoice() {
        String[] mcArray = getResources().getStringArray(R.array.lesson14_tests_multiple_choice);
        List<MultipleChoiceQuestion> questions = new ArrayList<>();
        // Every six strings form one question: its text, four options and the index of the right
        // option as a number. For example, 18 strings give three questions, starting at 0, 6 and
        // 12. A non-numeric sixth string throws NumberFormatException.
        for (int i = 0; i < mcArray.length; i += 6) {
            questions.add(new MultipleChoiceQuestion(
                    mcArray[i],
                    Arrays.asList(mcArray[i+1], mcArray[i+2], mcArray[i+3], mcArray[i+4]),
                    Integer.parseInt(mcArray[i+5])
            ));
        }
        multipleChoiceAdapter = new MultipleChoiceAdapter(questions);
        recyclerView.setAdapter(multipleChoiceAdapter);
    }



    private void checkAnswers() {
        // The instanceof test is also false when no adapter is set, so that case shows the message
        // instead of crashing.
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] answers = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;
            int correctCount = 0;
            // Answers are matched by position with the questions, so the answers array must not be
            // longer than the list.
            for (int i = 0; i < answers.length; i++) {
                if (answers[i] == questions.get(i).correctIndex) {
                    correctCount++;
                }
            }
            String resultMessage = "Правильных ответов: " + correctCount + " из " + questions.size();
            Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();

            // Only a perfect score counts as passed; for example, 9 of 10 gives false.
            boolean isPassed = (correctCount == questions.size());
            sendTestAttemptToServer(14, correctCount, questions.size(), isPassed);
        } else {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
        }
    }

    private String getCurrentUserEmail() {
        try {
            // The master key is created in the Android Keystore the first time and reused by its
            // alias afterwards. Keys and values of user_prefs are encrypted under it.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return encryptedPrefs.getString("current_user_email", null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            // A keystore or file error is handled like a missing email: the caller gets null.
            return null;
        }
    }

    private void sendTestAttemptToServer(int lessonNumber, int correctAnswers, int totalQuestions, boolean isPassed) {
        String email = getCurrentUserEmail();
        // With no email the attempt is logged and discarded; nothing is queued for later.
        if (email == null) {
            android.util.Log.e("TestLesson14Activity", "Неизвестен email пользователя, не отправляю тест на сервер");
            return;
        }

        OkHttpClient client = new OkHttpClient();

        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("email", email);
            json.put("lesson_number", lessonNumber);
            json.put("total_questions", totalQuestions);
            json.put("correct_answers", correctAnswers);
            json.put("is_passed", isPassed);

            okhttp3.RequestBody body = okhttp3.RequestBody.create(
                    json.toString(),
                    okhttp3.MediaType.get("application/json; charset=utf-8")
            );

            Request request = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_test_attempt")
                    .post(body)
                    .build();

            // The blocking call runs off the main thread, where Android forbids network I/O. Only
            // the HTTP status is logged, and the user sees no outcome.
            new Thread(() -> {
                try (okhttp3.Response response = client.newCall(request).execute()) {
                    android.util.Log.d("TEST_ATTEMPT", "Response: " + response.code() + " " + response.message());
                } catch (Exception e) {
                    android.util.Log.e("TEST_ATTEMPT", "SERVER EXCEPTION", e);
                }
            }).start();

        } catch (Exception e) {
            // Catches errors while building the JSON or the request; the attempt is logged and not
            // sent.
            android.util.Log.e("TEST_ATTEMPT", "JSON/REQUEST ERROR", e);
        }
    }
}

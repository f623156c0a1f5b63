/*
 * Shows the lesson 9 multiple-choice quiz from a string-array resource, scores the user's picks
 * when the check button is pressed, and reports the attempt to a server. onCreate wires the button
 * and loads the questions into the adapter. A click runs checkAnswers, which compares the
 * adapter's selections with each question's correct index, shows a toast, and hands the counts to
 * sendTestAttemptToServer. That method reads the stored email from encrypted preferences and posts
 * JSON on a background thread, sending nothing when no email is found.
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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class TestLesson9Activity extends BaseActivity {



    private RecyclerView recyclerView;
    private Button btnCheckAnswers;
    private MultipleChoiceAdapter multipleChoiceAdapter;
    private Runnable enableCheckRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_lesson_without_open_questions);

        recyclerView = findViewById(R.id.testRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnCheckAnswers = findViewById(R.id.btnCheckAnswers);
        // Disables the button and schedules re-enabling it after 5000 ms, so a second check and
        // upload can't start within five seconds of the first.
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
        String[] data = getResources().getStringArray(R.array.lesson9_tests_multiple_choice);
        List<MultipleChoiceQuestion> list = new ArrayList<>();
        // Each question uses six consecutive entries: the text, four options, then the correct
        // index as a string. For example, entries 0–5 make question one and entries 6–11 make
        // question two. A length that is not a multiple of six throws
        // ArrayIndexOutOfBoundsException, and a non-numeric sixth entry throws
        // NumberFormatException.
        for (int i = 0; i < data.length; i += 6) {
            list.add(new MultipleChoiceQuestion(
                    data[i],
                    Arrays.asList(data[i+1], data[i+2], data[i+3], data[i+4]),
                    Integer.parseInt(data[i+5])
            ));
        }
        multipleChoiceAdapter = new MultipleChoiceAdapter(list);
        recyclerView.setAdapter(multipleChoiceAdapter);
    }

    private void checkAnswers() {
        // loadMultipleChoice always installs a MultipleChoiceAdapter, so the else branch only
        // matters if the adapter is replaced.
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] selectedAnswers = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;
            int correctCount = 0;
            // Walks the selections and indexes questions at the same position, so both lists must
            // be the same length.
            for (int i = 0; i < selectedAnswers.length; i++) {
                if (selectedAnswers[i] == questions.get(i).correctIndex) {
                    correctCount++;
                }
            }
            String result = "Правильных ответов: " + correctCount + " из " + questions.size();
            Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            // A pass needs every answer right; for example, 9 of 10 is sent as not passed.
            boolean passed = (correctCount == questions.size());
            sendTestAttemptToServer(9, correctCount, questions.size(), passed);
        } else {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
        }
    }

    private String getCurrentUserEmail() {
        try {
            // Opens the "user_prefs" store with a master key created on first use, and returns
            // null if the key or file can't be opened or no email is stored.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return sharedPreferences.getString("current_user_email", null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void sendTestAttemptToServer(int lessonNumber, int correctAnswers, int totalQuestions, boolean isPassed) {
        String email = getCurrentUserEmail();
        if (email == null) {
            Log.e("TestLesson9Activity", "Неизвестен email пользователя, не отправляю тест на сервер");
            return;
        }
        OkHttpClient client = new OkHttpClient();
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("lesson_number", lessonNumber);
            json.put("total_questions", totalQuestions);
            json.put("correct_answers", correctAnswers);
            json.put("is_passed", isPassed);

            RequestBody body = RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));

            Request request = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "save_test_attempt")
                    .post(body)
                    .build();

            // The blocking execute call runs off the main thread, because Android rejects network
            // calls on the UI thread. The response is only logged and never reaches the screen,
            // and try-with-resources closes it.
            new Thread(() -> {
                try (Response resp = client.newCall(request).execute()) {
                    Log.d("TEST_ATTEMPT", "Response: " + resp.code() + " " + resp.message());
                } catch (Exception ex) {

                    Log.e("TEST_ATTEMPT", "SERVER EXCEPTION", ex);
                }
            }).start();
        } catch (Exception e) {
            // Catches failures while building the JSON or request, before any thread starts.
            // Errors during the call itself are logged inside the thread.
            Log.e("TEST_ATTEMPT", "JSON/REQUEST ERROR", e);
        }
    }



}

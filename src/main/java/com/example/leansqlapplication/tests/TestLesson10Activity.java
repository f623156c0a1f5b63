/*
 * Runs the lesson 10 multiple-choice test: onCreate builds questions from a string-array resource
 * into a MultipleChoiceAdapter, and the check button scores the adapter's selected answers against
 * each question's correct index. The score is shown in a toast. If a user email can be read from
 * encrypted preferences, the score is also posted as JSON to the server on a background thread.
 * Each press disables the button until a delayed task re-enables it.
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

public class TestLesson10Activity extends BaseActivity {
	private Button btnCheckAnswers;
	/**
	 * Most recently posted task that re-enables the check button; it is replaced on each press.
	 */
	private Runnable enableCheckRunnable;
	private RecyclerView recyclerView;
	private MultipleChoiceAdapter multipleChoiceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_lesson_without_open_questions);
		recyclerView = findViewById(R.id.testRecyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		btnCheckAnswers = findViewById(R.id.btnCheckAnswers);
		btnCheckAnswers.setOnClickListener(v -> {
			// Disabling first blocks further taps until the re-enable task runs 5000 ms later on
			// the main thread.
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
		// Entries come in groups of six: question text, four options, then the correct index as a
		// decimal string. So i = 0 reads entries 0 to 5 and i = 6 reads 6 to 11. A length not
		// divisible by six throws ArrayIndexOutOfBoundsException.
		String[] lines = getResources().getStringArray(R.array.lesson10_tests_multiple_choice);
		List<MultipleChoiceQuestion> questions = new ArrayList<>();
		for (int i = 0; i < lines.length; i += 6) {
			List<String> options = Arrays.asList(lines[i+1], lines[i+2], lines[i+3], lines[i+4]);
			int correctIndex = Integer.parseInt(lines[i+5]);
			questions.add(new MultipleChoiceQuestion(lines[i], options, correctIndex));
		}
		multipleChoiceAdapter = new MultipleChoiceAdapter(questions);
		recyclerView.setAdapter(multipleChoiceAdapter);
	}

	private void checkAnswers() {
		// A null adapter also fails instanceof, so the else toast covers a missing adapter too.
		if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
			MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
			int[] selectedAnswers = adapter.getSelectedAnswers();
			List<MultipleChoiceQuestion> questions = adapter.questions;
			int correctAnswers = 0;
			for (int i = 0; i < selectedAnswers.length; i++) {
				// With 10 questions and 7 matching indices, the message reports 7 out of 10.
				if (selectedAnswers[i] == questions.get(i).correctIndex) {
					correctAnswers++;
				}
			}
			String message = "Правильных ответов: " + correctAnswers + " из " + questions.size();
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			// Only a perfect score passes: 9 of 10 gives false, while an empty list gives 0 == 0,
			// which is true.
			boolean isPassed = (correctAnswers == questions.size());
			int lessonNumber = 10;
			sendTestAttemptToServer(lessonNumber, correctAnswers, questions.size(), isPassed);
		} else {
			Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
		}
	}

	private String getCurrentUserEmail() {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            // Keys use deterministic AES256-SIV so a name can be looked up, and values use
            // AES256-GCM under the Keystore master key. The file name and schemes must match those
            // the email was stored with.
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            return sharedPreferences.getString("current_user_email", null);

       } catch (GeneralSecurityException | IOException e){
           e.printStackTrace();
       }
       return null;
    }

	private void sendTestAttemptToServer(int lessonNumber, int correctAnswers, int totalQuestions, boolean isPassed) {
		String email = getCurrentUserEmail();
		// Without an email, the attempt is logged and not sent.
		if (email == null) {
			Log.e("TestLesson10Activity", "Неизвестен email пользователя, не отправляю тест на сервер");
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

			// The blocking execute runs on a new thread because Android rejects network calls on
			// the main thread. Try-with-resources closes the response, whose status is only
			// logged.
			new Thread(() -> {
				try (Response response = client.newCall(request).execute()) {
					Log.d("TEST_ATTEMPT", "Response: " + response.code() + " " + response.message());
				} catch (Exception e) {
					Log.e("TEST_ATTEMPT", "SERVER EXCEPTION", e);
				}
			}).start();
		} catch (Exception e) {
			Log.e("TEST_ATTEMPT", "JSON/REQUEST ERROR", e);
		}
	}
}

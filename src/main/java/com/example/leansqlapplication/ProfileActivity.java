/*
 * Shows the user's profile screen. It reads the current email from encrypted shared preferences
 * and switches the buttons between a signed-out and a signed-in layout, revealing admin buttons
 * only for the admin role. For a signed-in user it starts two background loaders, which share one
 * OkHttpClient. Each loader posts {"email": ...} to its own endpoint, builds a text summary off
 * the main thread and hands it back through runOnUiThread. Logout removes the stored email and
 * replaces the whole task with the login screen.
 */
package com.example.leansqlapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    /**
     * Content type sent with both POST bodies; the charset makes OkHttp encode the JSON string as
     * UTF-8.
     */
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    /**
     * One client is reused by both loader threads; OkHttpClient is designed to be shared across
     * concurrent calls.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Kept as fields rather than locals because the background runnables write into these views
     * after onCreate has returned.
     */
    private TextView tvCompletedTests;
    private TextView tvAttemptsStats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        TextView tvUserEmail = findViewById(R.id.tvUserEmail);
        Button btnLogout = findViewById(R.id.btnLogout);
        Button btnLogin = findViewById(R.id.btnLogin);
        Button btnRegister = findViewById(R.id.btnRegister);
        Button btnAdminAttempts = findViewById(R.id.btnAdminAttempts);
        Button btnAdminTests = findViewById(R.id.btnAdminTests);

        // Hidden before anything else so that the signed-out path and the error path both leave
        // them hidden; only the admin branch below shows them.
        btnAdminAttempts.setVisibility(View.GONE);
        btnAdminTests.setVisibility(View.GONE);

        tvCompletedTests = findViewById(R.id.tvCompletedTests);
        tvAttemptsStats = findViewById(R.id.tvAttemptsStats);

        try {
            // Returns the same Keystore alias on every launch, so values stored earlier under this
            // key can still be decrypted.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            // Reads values back only if the file name and both encryption schemes match those used
            // when the values were written.
            SharedPreferences sp =
                    EncryptedSharedPreferences.create(
                            "user_prefs",
                            masterKeyAlias,
                            this,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );

            String userEmail = sp.getString("current_user_email", null);

            // A missing email or one made only of spaces counts as signed out. The early return
            // also keeps either stats request from being sent without an email.
            if (userEmail == null || userEmail.trim().isEmpty()) {
                tvUserEmail.setText("Вы не вошли в аккаунт");
                btnLogout.setVisibility(View.GONE);
                btnLogin.setVisibility(View.VISIBLE);
                btnRegister.setVisibility(View.VISIBLE);
                btnLogin.setOnClickListener(v ->
                        startActivity(new Intent(this, LoginActivity.class))
                );
                btnRegister.setOnClickListener(v ->
                        startActivity(new Intent(this, RegisterActivity.class))
                );
                tvCompletedTests.setText("");
                tvAttemptsStats.setText("");
                return;
            }

            tvUserEmail.setText(userEmail);
            btnLogin.setVisibility(View.GONE);
            btnRegister.setVisibility(View.GONE);
            btnLogout.setVisibility(View.VISIBLE);

            btnLogout.setOnClickListener(v ->
                    new AlertDialog.Builder(this)
                            .setTitle("Выход из аккаунта")
                            .setMessage("Вы уверены, что хотите выйти?")
                            .setPositiveButton("Да", (dialog, which) -> {
                                // Only the email key is removed; apply persists the change
                                // asynchronously without blocking the dialog callback.
                                SharedPreferences.Editor ed = sp.edit();
                                ed.remove("current_user_email");
                                ed.apply();
                                startActivity(new Intent(this, LoginActivity.class));
                                // Closes this activity and all activities below it in the task, so
                                // Back cannot return to a profile that is no longer signed in.
                                finishAffinity();
                            })
                            .setNegativeButton("Нет", (dialog, which) -> dialog.dismiss())
                            .setCancelable(true)
                            .show()
            );

            // Role is checked only after a signed-in email is confirmed; any role other than
            // ROLE_ADMIN leaves both admin buttons hidden.
            boolean isAdmin = AuthUtils.getCurrentRole(this) == Role.ROLE_ADMIN;

            if (isAdmin) {
                btnAdminAttempts.setVisibility(View.VISIBLE);
                btnAdminTests.setVisibility(View.VISIBLE);
                btnAdminAttempts.setOnClickListener(v ->
                        startActivity(new Intent(this, AdminAttemptsActivity.class))
                );
                btnAdminTests.setOnClickListener(v ->
                        startActivity(new Intent(this, AdminTestsStatsActivity.class))
                );
            }

            // The two loaders run on separate threads and may finish in either order. Each one
            // writes only its own text view, so they never overwrite each other.
            loadTestStatsFromServer(userEmail);
            loadPracticeStatsFromServer(userEmail);

        } catch (GeneralSecurityException | IOException e) {
            // Reached when the Keystore key or the encrypted file cannot be created or opened; no
            // stats are loaded in that case.
            Log.e("ProfileActivity", "Ошибка работы с EncryptedSharedPreferences", e);
            tvUserEmail.setText("Ошибка загрузки профиля");
            btnAdminAttempts.setVisibility(View.GONE);
            btnAdminTests.setVisibility(View.GONE);
        }
    }

    /**
     * Expects a reply like {"status":"ok","tests":[...]} and lists only rows with passed equal to
     * 1 and a lesson_number. For example, [{lesson_number:3,passed:1},{lesson_number:4,passed:0}]
     * produces the header plus a single line for lesson 3.
     */
    private void loadTestStatsFromServer(String email) {
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("email", email);
                RequestBody body = RequestBody.create(json.toString(), JSON);
                Request req = new Request.Builder()
                        .url(ServerConfig.BASE_URL + "user_test_stats")
                        .post(body)
                        .build();
                // try-with-resources closes the response and releases its connection on every
                // return path, including the early ones.
                try (Response resp = client.newCall(req).execute()) {
                    ResponseBody respBody = resp.body();
                    if (respBody == null) {
                        runOnUiThread(() -> tvCompletedTests.setText("Пустой ответ от сервера"));
                        return;
                    }
                    // Reads the whole body into memory; a body can be consumed only once.
                    String txt = respBody.string();
                    Log.d("PROFILE_TESTS", "Raw response: " + txt);
                    JSONObject obj = new JSONObject(txt);
                    // optString yields an empty string when status is absent, so a reply without
                    // it is treated as a failure.
                    if (!"ok".equals(obj.optString("status"))) {
                        runOnUiThread(() -> tvCompletedTests.setText("Не удалось загрузить данные о тестах"));
                        return;
                    }
                    JSONArray arr = obj.optJSONArray("tests");
                    StringBuilder sb = new StringBuilder("Пройденные тесты:\n");
                    if (arr == null || arr.length() == 0) {
                        sb.append("Нет данных");
                    } else {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.getJSONObject(i);
                            int lessonNumber = row.optInt("lesson_number", -1);
                            if (row.optInt("passed", 0) == 1 && lessonNumber != -1) {
                                sb.append("✔ Урок ").append(lessonNumber).append("\n");
                            }
                        }
                        // If no row qualified, the builder still holds only the header, so the
                        // placeholder is appended just as for an empty array.
                        if (sb.toString().equals("Пройденные тесты:\n")) {
                            sb.append("Нет данных");
                        }
                    }
                    runOnUiThread(() -> tvCompletedTests.setText(sb.toString()));
                }
            } catch (Exception e) {
                // This catch covers network errors, malformed JSON and JSONException from building
                // the request; each one ends in the same error text.
                e.printStackTrace();
                runOnUiThread(() -> tvCompletedTests.setText("Ошибка загрузки тестов"));
            }
        }).start();
    }

    /**
     * Posts to user_practice_stats and prints one line per lesson with its correct and incorrect
     * counts. Rows without a lesson_number are skipped; if every row is skipped, only the header
     * is shown. For example, {lesson_number:2, correct_count:"5", incorrect_count:"x"} becomes
     * "Урок 2: ✅ 5 / ❌ 0".
     */
    private void loadPracticeStatsFromServer(String email) {
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("email", email);
                RequestBody body = RequestBody.create(json.toString(), JSON);
                Request req = new Request.Builder()
                        .url(ServerConfig.BASE_URL + "user_practice_stats")
                        .post(body)
                        .build();
                try (Response resp = client.newCall(req).execute()) {
                    ResponseBody respBody = resp.body();
                    if (respBody == null) {
                        runOnUiThread(() -> tvAttemptsStats.setText("Пустой ответ от сервера (практика)"));
                        return;
                    }
                    String txt = respBody.string();
                    Log.d("PROFILE_PRACTICE", "Raw response: " + txt);
                    JSONObject obj = new JSONObject(txt);
                    if (!"ok".equals(obj.optString("status"))) {
                        runOnUiThread(() -> tvAttemptsStats.setText("Не удалось загрузить практику"));
                        return;
                    }
                    JSONArray arr = obj.optJSONArray("lessons");
                    StringBuilder sb = new StringBuilder("Статистика по практическим урокам:\n");
                    if (arr == null || arr.length() == 0) {
                        sb.append("Нет попыток.");
                    } else {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.getJSONObject(i);
                            int lessonNumber = row.optInt("lesson_number", -1);
                            // optString turns a numeric JSON value into its text, so both 5 and
                            // "5" parse. A missing key falls back to "0".
                            int correct = safeParseInt(row.optString("correct_count", "0"));
                            int incorrect = safeParseInt(row.optString("incorrect_count", "0"));
                            if (lessonNumber != -1) {
                                sb.append("Урок ").append(lessonNumber)
                                        .append(": ✅ ").append(correct)
                                        .append(" / ❌ ").append(incorrect).append("\n");
                            }
                        }
                    }
                    runOnUiThread(() -> tvAttemptsStats.setText(sb.toString()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> tvAttemptsStats.setText("Ошибка загрузки практики"));
            }
        }).start();
    }

    /**
     * Returns 0 for any text Integer.parseInt rejects, such as "abc", "5.0" or a value past the
     * int range, so one bad count does not abort the whole list.
     */
    private int safeParseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }
}

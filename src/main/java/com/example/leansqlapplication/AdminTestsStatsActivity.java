/*
 * Fetches pass/fail statistics for all users' lesson tests and shows them as plain text lines in a
 * single TextView. One background thread does all the work. It reads the admin email from
 * encrypted preferences and stops early if the email is missing. It posts the email to the server,
 * rejects a reply that is not a JSON object or not status "ok", and then formats one line per test
 * row. Every outcome, success or failure, ends in a runOnUiThread text update.
 */
package com.example.leansqlapplication;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminTestsStatsActivity extends BaseActivity {

    private TextView tvAdminTests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_tests_stats);

        tvAdminTests = findViewById(R.id.tvAdminTests);

        loadAllTestStatsFromServer();
    }

    /**
     * Same encrypted "user_prefs" read as the attempts screen. It returns null on a missing key or
     * on a keystore or file error, and prints the stack trace on error.
     */
    private String getCurrentUserEmail() {
        try {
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



    private void loadAllTestStatsFromServer() {
        // The preferences read also runs here, so keystore work stays off the main thread along
        // with the blocking HTTP call.
        new Thread(() -> {
            try {
                String adminEmail = getCurrentUserEmail();



                // With no email stored, no request is sent; the user is asked to log out and back
                // in.
                if (adminEmail == null || adminEmail.isEmpty()) {
                    runOnUiThread(() ->
                            tvAdminTests.setText("Не найден email (выйди/войди заново)")
                    );
                    return;
                }

                OkHttpClient client = new OkHttpClient();

                JSONObject json = new JSONObject();
                json.put("email", adminEmail);

                RequestBody body = RequestBody.create(
                        json.toString(),
                        MediaType.get("application/json; charset=utf-8")
                );

                Request req = new Request.Builder()
                        .url(ServerConfig.BASE_URL + "admin_test_stats")
                        .post(body)
                        .build();

                Response resp = client.newCall(req).execute();
                // A null body becomes an empty string, which then fails the '{' check below and is
                // shown as a non-JSON reply.
                String txt = resp.body() != null ? resp.body().string() : "";

                Log.d("ADMIN_TESTS", "HTTP=" + resp.code() + " body=" + txt);

                // Error pages or plain-text replies are shown raw instead of being parsed, so the
                // admin sees what the server actually sent.
                if (!txt.trim().startsWith("{")) {
                    runOnUiThread(() ->
                            tvAdminTests.setText("Сервер вернул не JSON:\n" + txt)
                    );
                    return;
                }

                JSONObject obj = new JSONObject(txt);
                // optString gives an empty string when status is absent, so a reply without it
                // shows "Ошибка: " with nothing after it.
                if (!"ok".equals(obj.optString("status"))) {
                    runOnUiThread(() ->
                            tvAdminTests.setText("Ошибка: " + obj.optString("status"))
                    );
                    return;
                }

                // A missing or non-array "tests" value throws here and ends in the generic
                // load-error text.
                JSONArray arr = obj.getJSONArray("tests");

                StringBuilder sb = new StringBuilder("Статистика тестов:\n");

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject row = arr.getJSONObject(i);

                    // Example: lesson_number 3, passed 1, best_correct_answers 4 and
                    // total_questions 5 give "<email> | Урок 3 | ✅ | 4/5". Any passed value other
                    // than 1 shows ❌, and missing counts default to 0, giving "0/0".
                    sb.append(row.getString("email"))
                            .append(" | Урок ")
                            .append(row.getInt("lesson_number"))
                            .append(" | ")
                            .append(row.getInt("passed") == 1 ? "✅" : "❌")
                            .append(" | ")
                            .append(row.optInt("best_correct_answers"))
                            .append("/")
                            .append(row.optInt("total_questions"))
                            .append("\n");
                }

                runOnUiThread(() -> tvAdminTests.setText(sb.toString()));

            } catch (Exception e) {
                Log.e("ADMIN_TESTS", "Ошибка загрузки", e);
                runOnUiThread(() ->
                        tvAdminTests.setText("Ошибка загрузки статистики")
                );
            }
        }).start();
    }

}

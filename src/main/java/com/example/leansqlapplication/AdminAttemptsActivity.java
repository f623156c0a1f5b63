/*
 * Loads every answer attempt for the admin screen from the server and shows them in a RecyclerView
 * that can be sorted. onCreate wires three sort buttons and then starts the load. The admin email
 * is read from encrypted preferences and posted as JSON, and the blocking HTTP call runs on a new
 * thread. The parsed Attempt objects go into the attempts list. Only then, on the UI thread, is an
 * AttemptsAdapter created around that same list, which enables the sort buttons.
 */
package com.example.leansqlapplication;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AdminAttemptsActivity extends BaseActivity {

    RecyclerView recycler;
    AttemptsAdapter adapter;

    /**
     * Filled on the background thread and then handed by reference to the adapter, which sorts
     * this same list in place.
     */
    ArrayList<Attempt> attempts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_attempts);

        recycler = findViewById(R.id.recyclerAttempts);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        Button btnLesson = findViewById(R.id.btnSortLesson);
        Button btnTime = findViewById(R.id.btnSortTime);
        Button btnEmail = findViewById(R.id.btnSortEmail);

        // adapter stays null until the server reply is parsed, so taps before then, or after a
        // failed load, do nothing.
        btnLesson.setOnClickListener(v -> { if (adapter != null) adapter.sortByLesson(); });
        btnTime.setOnClickListener(v -> { if (adapter != null) adapter.sortByTime(); });
        btnEmail.setOnClickListener(v -> { if (adapter != null) adapter.sortByEmail(); });

        loadAttempts();
    }

    private void loadAttempts() {
        Log.d("ADMIN_ATTEMPTS", "Loading attempts...");

        OkHttpClient client = new OkHttpClient();

        try {
            JSONObject json = new JSONObject();
            String adminEmail = getCurrentUserEmail();
            json.put("email", adminEmail);

            RequestBody body = RequestBody.create(
                    json.toString(),
                    MediaType.get("application/json; charset=utf-8")
            );

            Request request = new Request.Builder()
                    .url(ServerConfig.BASE_URL + "admin_get_attempts")
                    .post(body)
                    .build();

            // execute() blocks, and Android rejects network calls on the main thread, so the
            // request runs on its own thread.
            new Thread(() -> {
                try {
                    Response response = client.newCall(request).execute();
                    String res = response.body().string();
                    Log.d("ADMIN_ATTEMPTS", "Server response: " + res);

                    JSONObject obj = new JSONObject(res);
                    // A missing status key makes getString throw, which lands in the catch below
                    // and shows the error toast instead of "Нет доступа".
                    if (!obj.getString("status").equals("ok")) {
                        runOnUiThread(() -> Toast.makeText(this, "Нет доступа", Toast.LENGTH_SHORT).show());
                        return;
                    }

                    for (int i = 0; i < obj.getJSONArray("attempts").length(); i++) {
                        JSONObject row = obj.getJSONArray("attempts").getJSONObject(i);

                        Attempt a = new Attempt();
                        a.email = row.getString("email");
                        // Any missing or mistyped field throws JSONException and ends the whole
                        // loop in the catch, so no adapter is set even if earlier rows were added.
                        a.lesson = row.getInt("lesson_number");
                        a.question = row.getInt("question_number");
                        a.query = row.getString("user_query");
                        a.correct = row.getBoolean("is_correct");
                        a.time = row.getString("ts");

                        attempts.add(a);
                    }

                    // The adapter is created and attached on the UI thread because RecyclerView
                    // may only be touched from the main thread.
                    runOnUiThread(() -> {
                        adapter = new AttemptsAdapter(attempts);
                        recycler.setAdapter(adapter);
                    });

                } catch (Exception ex) {
                    Log.e("ADMIN_ATTEMPTS", "ERROR", ex);
                    runOnUiThread(() ->
                            Toast.makeText(this, "Ошибка: " + ex.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }).start();

        } catch (Exception e) {
            // Reached only when building the JSON body throws; network and parse errors are caught
            // inside the thread.
            Log.e("ADMIN_ATTEMPTS", "ERROR", e);
        }
    }

    /**
     * Opens the encrypted "user_prefs" file with a keystore-backed AES-256-GCM master key and
     * returns the stored email. It returns null when the key is absent or when the file or key
     * cannot be opened.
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
            return null;
        }
    }


}

package com.example.leansqlapplication;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Registration screen: creates an account on the server and, on success, logs the new user in
 * the same way as LoginActivity (email and the role from the server's reply).
 */
public class RegisterActivity extends BaseActivity {
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();
    private EditText etEmail;
    private EditText etPassword;
    private Button btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnRegister = findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(v -> attemptRegister());
    }

    private void attemptRegister() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Заполните все поля", Toast.LENGTH_SHORT).show();
            return;
        }

        btnRegister.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("email", email);
                json.put("password", password);
                RequestBody body = RequestBody.create(json.toString(), JSON);
                Request req = new Request.Builder()
                        .url(ServerConfig.BASE_URL + "register")
                        .post(body)
                        .build();
                try (Response resp = client.newCall(req).execute()) {
                    ResponseBody respBody = resp.body();
                    String txt = respBody == null ? "" : respBody.string();
                    Log.d("REGISTER", "Raw response: " + txt);
                    JSONObject obj = new JSONObject(txt);
                    if (!"ok".equals(obj.optString("status"))) {
                        runOnUiThread(() -> {
                            btnRegister.setEnabled(true);
                            Toast.makeText(this, "Пользователь с таким email уже существует", Toast.LENGTH_SHORT).show();
                        });
                        return;
                    }
                    String role = obj.optString("role", Role.ROLE_USER.name());
                    if (!saveCurrentUser(email, role)) {
                        runOnUiThread(() -> {
                            btnRegister.setEnabled(true);
                            Toast.makeText(this, "Ошибка сохранения данных пользователя", Toast.LENGTH_SHORT).show();
                        });
                        return;
                    }
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Регистрация прошла успешно", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    });
                }
            } catch (Exception e) {
                Log.e("REGISTER", "Ошибка регистрации", e);
                runOnUiThread(() -> {
                    btnRegister.setEnabled(true);
                    Toast.makeText(this, "Ошибка соединения с сервером", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Stores the email under "current_user_email" and the role through AuthUtils; returns false
     * when the encrypted prefs cannot be opened or the role is unknown.
     */
    private boolean saveCurrentUser(String email, String role) {
        try {
            Role userRole = Role.valueOf(role);
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sp = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            sp.edit().putString("current_user_email", email).apply();
            AuthUtils.setCurrentRole(this, userRole);
            return true;
        } catch (Exception e) {
            Log.e("REGISTER", "Ошибка работы с EncryptedSharedPreferences", e);
            return false;
        }
    }
}

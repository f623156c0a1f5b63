package com.example.leansqlapplication;

import android.content.Intent;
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
 * Login screen: sends email and password to the server and, on success, stores the email and the
 * role returned by the server as the current user.
 */
public class LoginActivity extends BaseActivity {
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");
    private static final int REQUEST_REGISTER = 1;

    private final OkHttpClient client = new OkHttpClient();
    private EditText etEmail;
    private EditText etPassword;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        Button btnGoToRegister = findViewById(R.id.btnGoToRegister);

        btnLogin.setOnClickListener(v -> attemptLogin());
        btnGoToRegister.setOnClickListener(v ->
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER)
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // После успешной регистрации пользователь уже вошёл, экран входа больше не нужен
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void attemptLogin() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Заполните все поля", Toast.LENGTH_SHORT).show();
            return;
        }

        btnLogin.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("email", email);
                json.put("password", password);
                RequestBody body = RequestBody.create(json.toString(), JSON);
                Request req = new Request.Builder()
                        .url(ServerConfig.BASE_URL + "login")
                        .post(body)
                        .build();
                try (Response resp = client.newCall(req).execute()) {
                    ResponseBody respBody = resp.body();
                    String txt = respBody == null ? "" : respBody.string();
                    Log.d("LOGIN", "Raw response: " + txt);
                    JSONObject obj = new JSONObject(txt);
                    if (!"ok".equals(obj.optString("status"))) {
                        runOnUiThread(() -> {
                            btnLogin.setEnabled(true);
                            Toast.makeText(this, "Неверный email или пароль", Toast.LENGTH_SHORT).show();
                        });
                        return;
                    }
                    String role = obj.optString("role", Role.ROLE_USER.name());
                    if (!saveCurrentUser(email, role)) {
                        runOnUiThread(() -> {
                            btnLogin.setEnabled(true);
                            Toast.makeText(this, "Ошибка сохранения данных пользователя", Toast.LENGTH_SHORT).show();
                        });
                        return;
                    }
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Вход выполнен", Toast.LENGTH_SHORT).show();
                        finish();
                    });
                }
            } catch (Exception e) {
                Log.e("LOGIN", "Ошибка входа", e);
                runOnUiThread(() -> {
                    btnLogin.setEnabled(true);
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
            Log.e("LOGIN", "Ошибка работы с EncryptedSharedPreferences", e);
            return false;
        }
    }
}

/*
 * Logs a user in against the server and records on the device who is logged in. A tap calls
 * attemptLogin, which hands the form to submitCredentials. That method validates the fields,
 * disables the button and posts JSON on a background thread; on an "ok" status it calls
 * saveCurrentUser and then runs the success callback on the UI thread. Registration is opened for
 * a result, and a RESULT_OK from it closes this screen too.
 */
package com.example.leansqlapplication;

import android.content.Context;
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
    /**
     * One client shared by every call from this class, so connections and threads are pooled
     * instead of being created per request.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final String TAG = "AUTH";
    private static final int REQUEST_REGISTER = 1;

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
        submitCredentials(this, etEmail, etPassword, btnLogin, "login",
                "Неверный email или пароль", () -> {
                    Toast.makeText(this, "Вход выполнен", Toast.LENGTH_SHORT).show();
                    finish();
                });
    }

    /**
     * Sends the form's email and password to the server's path ("login" or "register"). On "ok"
     * the user is stored and onSuccess runs on the UI thread; otherwise a toast tells why and the
     * button works again. LoginActivity and RegisterActivity both submit through here.
     */
    static void submitCredentials(BaseActivity screen, EditText etEmail, EditText etPassword,
                                  Button button, String path, String refusedMessage,
                                  Runnable onSuccess) {
        // The email is trimmed so stray spaces neither pass the empty check nor reach the server;
        // the password is sent exactly as typed.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(screen, "Заполните все поля", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled before the request to block repeated submissions. Every failure path below
        // re-enables it, while success leaves it off because both callers' onSuccess finishes the
        // screen.
        button.setEnabled(false);

        // Network I/O must not run on the main thread, so the blocking execute call runs here and
        // results come back through runOnUiThread.
        new Thread(() -> {
            String error;
            try {
                JSONObject json = new JSONObject();
                json.put("email", email);
                json.put("password", password);
                RequestBody body = RequestBody.create(json.toString(), JSON);
                Request req = new Request.Builder()
                        .url(ServerConfig.BASE_URL + path)
                        .post(body)
                        .build();
                try (Response resp = CLIENT.newCall(req).execute()) {
                    ResponseBody respBody = resp.body();
                    // A missing body becomes an empty string, which new JSONObject rejects, so
                    // that case ends in the connection-error branch.
                    String txt = respBody == null ? "" : respBody.string();
                    Log.d(TAG, path + " raw response: " + txt);
                    JSONObject obj = new JSONObject(txt);
                    // Any status other than the exact string "ok", including a missing one
                    // (optString returns ""), counts as a refusal and shows the caller's message.
                    if (!"ok".equals(obj.optString("status"))) {
                        error = refusedMessage;
                    } else if (!saveCurrentUser(screen, email,
                            obj.optString("role", Role.ROLE_USER.name()))) {
                        error = "Ошибка сохранения данных пользователя";
                    } else {
                        // A reply without "role" is stored as ROLE_USER. onSuccess runs only after
                        // both values are saved, and return skips the error toast.
                        screen.runOnUiThread(onSuccess);
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Ошибка запроса " + path, e);
                error = "Ошибка соединения с сервером";
            }
            // Copied into an effectively final variable because the lambda below cannot capture
            // error, which is assigned in several branches.
            String message = error;
            screen.runOnUiThread(() -> {
                button.setEnabled(true);
                Toast.makeText(screen, message, Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    /**
     * Stores the email under "current_user_email" and the role through AuthUtils; returns false
     * when the encrypted prefs cannot be opened or the role is unknown.
     */
    private static boolean saveCurrentUser(Context context, String email, String role) {
        try {
            // valueOf throws for any name outside Role, e.g. "ROLE_ADMIN " with a trailing space.
            // That lands in the catch and returns false before anything is written.
            Role userRole = Role.valueOf(role);
            // Gets or creates the Android Keystore key that encrypts user_prefs; the same alias
            // and schemes must be used wherever these prefs are read.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sp = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            sp.edit().putString("current_user_email", email).apply();
            AuthUtils.setCurrentRole(context, userRole);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Ошибка работы с EncryptedSharedPreferences", e);
            return false;
        }
    }
}

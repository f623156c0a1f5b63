package com.example.leansqlapplication;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Registration screen: creates an account on the server and, on success, logs the new user in
 * through LoginActivity.submitCredentials (email and the role from the server's reply).
 */
public class RegisterActivity extends BaseActivity {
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
        LoginActivity.submitCredentials(this, etEmail, etPassword, btnRegister, "register",
                "Пользователь с таким email уже существует", () -> {
                    Toast.makeText(this, "Регистрация прошла успешно", Toast.LENGTH_SHORT).show();
                    // RESULT_OK makes LoginActivity finish too, since the new user is already
                    // stored as logged in.
                    setResult(RESULT_OK);
                    finish();
                });
    }
}

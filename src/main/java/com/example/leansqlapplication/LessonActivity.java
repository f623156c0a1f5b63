/*
 * Shows one lesson's screen from the id and title passed in the launching intent, and routes to
 * its theory, practice or test section. Each section button first checks encrypted preferences for
 * a stored current-user email. Without one, it shows a notice and opens login. Otherwise, it
 * starts LessonSectionActivity with the lesson id and the section name.
 */
package com.example.leansqlapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

public class LessonActivity extends BaseActivity {
    /**
     * Read from the intent in onCreate, where -1 means the extra was missing; openSection forwards
     * the value as is.
     */
    private int lessonId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);

        TextView lessonTitle = findViewById(R.id.lesson_title);
        Button theoryButton = findViewById(R.id.theory_button);
        Button practiceButton = findViewById(R.id.practice_button);
        Button testButton = findViewById(R.id.test_button);

        // Получаем ID урока и заголовок из интента
        lessonId = getIntent().getIntExtra("lesson_id", -1);
        String lessonTitleFromMenu = getIntent().getStringExtra("lesson_title");
        // Drops the number before the first space of the menu title, so "10. Select" becomes
        // "Select"; a null title throws here.
        lessonTitleFromMenu = lessonTitleFromMenu.substring(lessonTitleFromMenu.indexOf(' ') + 1);

        // With a missing id, only an error title is shown, but the buttons stay wired and would
        // open sections with id -1.
        if (lessonId != -1) {
            lessonTitle.setText("Урок " + lessonId + ": " + lessonTitleFromMenu);
            // Lesson 1 offers theory only, so its practice and test buttons are removed from the
            // layout.
            if (lessonId == 1) {
                practiceButton.setVisibility(View.GONE);
                testButton.setVisibility(View.GONE);
            }
        } else {
            lessonTitle.setText("Ошибка загрузки урока.");
        }

        theoryButton.setOnClickListener(v -> {
            // Login is checked at click time rather than in onCreate, so signing in on
            // LoginActivity and coming back enables the sections without recreating this screen.
            if (!isUserLoggedIn()) {
                Toast.makeText(this, "Для просмотра теории необходимо войти или зарегистрироваться", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
                return;
            }
            openSection("theory");
        });

        practiceButton.setOnClickListener(v -> {
            if (!isUserLoggedIn()) {
                Toast.makeText(this, "Для выполнения практики необходимо войти или зарегистрироваться", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
                return;
            }
            openSection("practice");
        });

        testButton.setOnClickListener(v -> {
            if (!isUserLoggedIn()) {
                Toast.makeText(this, "Для прохождения теста необходимо войти или зарегистрироваться", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
                return;
            }
            openSection("test");
        });
    }

    /**
     * Any stored current_user_email counts as logged in. If building the master key or opening the
     * encrypted file throws, the user is reported as logged out instead of the app crashing.
     */
    private boolean isUserLoggedIn() {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            String currentUserEmail = sharedPreferences.getString("current_user_email", null);
            return currentUserEmail != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Passes the lesson id and one of "theory", "practice" or "test" under the extras lesson_id
     * and section.
     */
    private void openSection(String section) {
        Intent intent = new Intent(this, LessonSectionActivity.class);
        intent.putExtra("lesson_id", lessonId);
        intent.putExtra("section", section);
        startActivity(intent);
    }
}

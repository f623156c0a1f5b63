package com.example.leansqlapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applySavedTheme(); // Применяем тему перед вызовом super.onCreate()
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkThemeChanges(); // Проверяем изменение темы при возврате в Activity
    }

    // Метод для загрузки и применения сохраненной темы
    private void applySavedTheme() {
        // setDefaultNightMode applies to the whole app. Because it runs before super.onCreate,
        // this activity is created with the saved theme.
        SharedPreferences sp = getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        boolean isDarkTheme = sp.getBoolean("Theme", false);

        AppCompatDelegate.setDefaultNightMode(
                isDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO
        );
    }

    // Метод для проверки изменения темы
    private void checkThemeChanges() {
        // The mask keeps only the night bits of uiMode, giving NIGHT_YES, NIGHT_NO or
        // NIGHT_UNDEFINED.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isCurrentlyDarkTheme = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);

        SharedPreferences sp = getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        boolean shouldBeDarkTheme = sp.getBoolean("Theme", false);

        // Если выбранная тема отличается от текущей, пересоздаем активити
        if (isCurrentlyDarkTheme != shouldBeDarkTheme) {
            // Handles a theme that was switched on another screen while this one was paused.
            recreate();
        }
    }


}

package com.example.leansqlapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

/**
 * Settings screen with the dark theme switch; the choice is stored in "AppSettings" under "Theme"
 * and applied at once.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SwitchCompat switchTheme = findViewById(R.id.switchTheme);
        // Without a stored value, the switch starts unchecked.
        SharedPreferences sp = getSharedPreferences("AppSettings", Context.MODE_PRIVATE);

        // Сначала показываем сохранённое значение, потом вешаем слушатель
        switchTheme.setChecked(sp.getBoolean("Theme", false));

        switchTheme.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Saved before the mode changes, because setDefaultNightMode can recreate this
            // activity.
            sp.edit().putBoolean("Theme", isChecked).apply();
            AppCompatDelegate.setDefaultNightMode(
                    isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO
            );
        });
    }
}

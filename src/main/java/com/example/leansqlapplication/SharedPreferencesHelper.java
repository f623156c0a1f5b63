/*
 * Wraps the app_prefs file with typed accessors for two boolean flags. Each setter stores with
 * apply, so the value is readable at once while the disk write finishes in the background.
 */
package com.example.leansqlapplication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Хранит флаги первого запуска и показа инструкции в обычных SharedPreferences.
 */
public class SharedPreferencesHelper {
    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_INSTRUCTION_SHOWN = "instruction_shown";

    private final SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Пока флаг ни разу не записан, запуск считается первым.
    public boolean isFirstRun() {
        return sharedPreferences.getBoolean(KEY_FIRST_RUN, true);
    }

    /**
     * Storing false ends the first-run state, since isFirstRun falls back to true only while no
     * value is stored.
     */
    public void setFirstRun(boolean firstRun) {
        sharedPreferences.edit().putBoolean(KEY_FIRST_RUN, firstRun).apply();
    }

    public void setInstructionShown(boolean shown) {
        sharedPreferences.edit().putBoolean(KEY_INSTRUCTION_SHOWN, shown).apply();
    }
}

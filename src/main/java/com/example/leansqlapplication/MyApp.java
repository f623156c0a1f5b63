package com.example.leansqlapplication;

import android.app.Application;

/**
 * Кастомный класс Application, создающий глобальный
 * AccessControlManager для приложения.
 */
public class MyApp extends Application {
    private static AccessControlManager acm;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a static field so it lives for the whole process.
        acm = new AccessControlManager();
    }
}

/*
 * Creates the SQLite database PracticeDB at version 1 with two tables. The students table holds
 * names, emails and ages. The query_attempts table records submitted queries with the user's
 * email, lesson and question numbers, and a correctness flag.
 */
package com.example.leansqlapplication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PracticeDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "PracticeDB";
    private static final int DB_VERSION = 1;

    public PracticeDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS students (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT, age INTEGER);");
        // SQLite has no boolean type, so is_correct is stored as an INTEGER, and timestamp
        // defaults to the current UTC time when an insert leaves it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS query_attempts (id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT, lesson_number INTEGER, question_number INTEGER, user_query TEXT, is_correct INTEGER, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}

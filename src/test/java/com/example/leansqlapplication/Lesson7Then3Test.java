/*
 * Runs lesson 7's CREATE TABLE Products task, then checks that lessons 3 and 4, which also use a
 * Products table, still show their starting tables and that lesson 3 still accepts a correct
 * INSERT afterwards.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;

import androidx.fragment.app.FragmentActivity;

import com.example.leansqlapplication.practice.PracticePager3Activity;
import com.example.leansqlapplication.practice.PracticePager4Activity;
import com.example.leansqlapplication.practice.PracticePager7Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Lesson7Then3Test extends AppTestBase {

    private static View firstTask(Class<? extends FragmentActivity> pager) {
        FragmentActivity activity = Robolectric.buildActivity(pager).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentStateAdapter tags each page fragment "f" plus its item id, so "f0" is the first
        // task once the looper has attached it.
        return activity.getSupportFragmentManager().findFragmentByTag("f0").requireView();
    }

    @Test
    public void lesson7TableDoesNotBreakLessons3And4() {
        View lesson7 = firstTask(PracticePager7Activity.class);
        assertEquals("Правильно! ✔", check(lesson7, R.id.answer7, R.id.checkButton7, R.id.result7,
                "CREATE TABLE Products (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                        + "price REAL, quantity INTEGER, in_stock BOOLEAN)"));

        View lesson3 = firstTask(PracticePager3Activity.class);
        // Lesson 3's table view must still have three child rows after lesson 7 created its own
        // Products table.
        assertEquals(3, ((TableLayout) lesson3.findViewById(R.id.productsTable3)).getChildCount());
        assertEquals("Правильно! ✔", check(lesson3, R.id.answer3, R.id.checkButton3, R.id.result3,
                "INSERT INTO Products (product_name, price, category) VALUES ('Ноутбук', 45000, 'Электроника')"));

        View lesson4 = firstTask(PracticePager4Activity.class);
        // Lesson 4's initial table must still show seven rows.
        assertEquals(7, ((TableLayout) lesson4.findViewById(R.id.productsTableInitial4)).getChildCount());
    }
}

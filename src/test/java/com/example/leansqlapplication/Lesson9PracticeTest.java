/*
 * Checks lesson 9's first task, an INNER JOIN of Customers9 and Orders9: the correct join is
 * accepted and shows the user's result table, a join on the wrong column gets the condition error,
 * and a LEFT JOIN filtered to the same rows is told the result is right but INNER JOIN is
 * required.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.example.leansqlapplication.practice.PracticePager9Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Lesson9PracticeTest extends AppTestBase {

    /**
     * Fixes the lesson 9 answer, button and result ids, so each call passes only the SQL.
     */
    private static String check(View page, String sql) {
        return check(page, R.id.answer9, R.id.checkButton9, R.id.result9, sql);
    }

    @Test
    public void innerJoinTaskAcceptsTheJoinAndRejectsOtherResults() {
        PracticePager9Activity activity = Robolectric.buildActivity(PracticePager9Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View task1 = activity.getSupportFragmentManager().findFragmentByTag("f0").requireView();

        assertEquals("Правильно! ✔", check(task1,
                "SELECT c.name, o.product FROM Customers9 c INNER JOIN Orders9 o ON c.customer_id = o.customer_id"));
        assertEquals(View.VISIBLE, task1.findViewById(R.id.userTable9).getVisibility());

        assertEquals("Ошибка SQL: проверьте условие соединения и выбранные столбцы", check(task1,
                "SELECT c.name, o.product FROM Customers9 c INNER JOIN Orders9 o ON c.customer_id = o.order_id"));

        // Dropping NULL products makes the LEFT JOIN return the same rows, so this answer is
        // refused on the query text rather than the result.
        assertEquals("Результат верный, но в запросе нужно использовать INNER JOIN", check(task1,
                "SELECT c.name, o.product FROM Customers9 c LEFT JOIN Orders9 o ON c.customer_id = o.customer_id "
                        + "WHERE o.product IS NOT NULL"));
    }
}

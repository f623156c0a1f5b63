/*
 * Robolectric tests for the lesson 3 practice pager. openLesson3 builds the activity and drains
 * the main looper, page finds a page's fragment by the adapter's tag, and check types SQL, presses
 * the button, waits for the first panel cell to take the expected colour and then lets the button
 * lock expire. The first test runs four queries in order on page 0 against one signed-in account
 * and reads the message and both tables after each. The second test taps a panel cell and reads
 * the pager's current item.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.practice.PracticePager3Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class PracticeTest extends AppTestBase {

    private static PracticePager3Activity openLesson3() {
        PracticePager3Activity activity = Robolectric.buildActivity(PracticePager3Activity.class).setup().get();
        // Drains queued main-looper tasks, so work posted during setup, such as the pager creating
        // its first pages, has run before page() looks fragments up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The view of the pager's page n (FragmentStateAdapter tags its fragments "f" + position). */
    private static View page(FragmentActivity activity, int n) {
        // A page that has not been created yet has no fragment under its tag, so this gives a
        // NullPointerException rather than a null view.
        return activity.getSupportFragmentManager().findFragmentByTag("f" + n).requireView();
    }

    private static int colour(View page, int cell) {
        LinearLayout panel = page.findViewById(R.id.tasksPanel3);
        // The cell is the child at that index in tasksPanel3; a background that is not a
        // ColorDrawable fails here with ClassCastException.
        return ((ColorDrawable) panel.getChildAt(cell).getBackground()).getColor();
    }

    /** Types the answer, presses the check button, then lets the 5-second lock run out after the panel has the colour. */
    private static String check(View page, String sql, int expectedColour) {
        ((EditText) page.findViewById(R.id.answer3)).setText(sql);
        page.findViewById(R.id.checkButton3).performClick();
        waitFor(() -> colour(page, 0) == expectedColour);
        // The main looper's clock is simulated, so this runs the tasks due within the next 5
        // seconds, including re-enabling the button, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The next check on the same page needs the button enabled again, so each call ends by
        // checking that the lock has ended.
        assertTrue(page.findViewById(R.id.checkButton3).isEnabled());
        return ((TextView) page.findViewById(R.id.result3)).getText().toString();
    }

    @Test
    public void checkShowsTheResultAndColoursThePanelFromTheSavedAttempt() {
        signIn(newEmail());
        View task1 = page(openLesson3(), 0);
        TableLayout products = task1.findViewById(R.id.productsTable3);
        TableLayout result = task1.findViewById(R.id.queryResultTable3);

        String unsafe = "INSERT INTO Products (product_name, price, category) VALUES ('Мышь', 1200, 'Электроника'); "
                + "DELETE FROM Products";
        assertEquals("Неверный SQL-запрос!", check(task1, unsafe, RED));
        assertEquals(3, products.getChildCount()); // header and the two seed rows: nothing ran
        // The refused query fills no result table either.
        assertEquals(0, result.getChildCount());

        String right = "INSERT INTO Products (product_name, price, category) VALUES ('Ноутбук', 45000, 'Электроника')";
        assertEquals("Правильно! ✔", check(task1, right, GREEN));
        // Two rows: a header at index 0 and the inserted product at index 1, whose first cell
        // holds its name.
        assertEquals(2, result.getChildCount());
        assertEquals("Ноутбук", ((TextView) ((TableRow) result.getChildAt(1)).getChildAt(0)).getText().toString());

        String otherPrice = "INSERT INTO Products (product_name, price, category) VALUES ('Ноутбук', 40000, 'Электроника')";
        // The same product with another price still runs, but the result is judged wrong.
        assertTrue(check(task1, otherPrice, RED).startsWith("Неверно"));

        String wrong = "INSERT INTO Products (name, price) VALUES ('Ноутбук', 45000)";
        assertTrue(check(task1, wrong, RED).startsWith("Ошибка SQL: "));
        // An SQL error empties the result table that the right answer had filled.
        assertEquals(0, result.getChildCount());
    }

    @Test
    public void panelCellOpensItsTask() {
        PracticePager3Activity activity = openLesson3();
        ViewPager2 pager = activity.findViewById(R.id.practiceViewPager);
        LinearLayout panel = page(activity, 0).findViewById(R.id.tasksPanel3);

        // Cell index 1 stands for task 2, so the pager should move to item 1.
        panel.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pager.getCurrentItem());
    }
}

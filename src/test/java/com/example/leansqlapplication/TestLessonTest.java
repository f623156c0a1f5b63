/*
 * Tests the lesson 3 multiple-choice screen: answers are chosen by clicking radio buttons in the
 * RecyclerView rows, the check button reports the number right in a toast and then stays disabled
 * until 5 simulated seconds pass, and tapping a chosen option again clears it. option() lays the
 * whole list out at a large height before each lookup, so every question's row has a holder.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.example.leansqlapplication.tests.TestLesson3Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class TestLessonTest extends AppTestBase {
    /** The right option of each lesson 3 question, from res/values/arrays_tests.xml. */
    private static final int[] RIGHT = {2, 0, 3, 0};
    /**
     * Maps an option index 0–3 to that radio button's id inside a question row.
     */
    private static final int[] OPTIONS = {R.id.option1, R.id.option2, R.id.option3, R.id.option4};

    private static RadioButton option(RecyclerView list, int question, int option) {
        // Runs pending main-looper work, such as rebinding after an earlier tap, before the list
        // is laid out again.
        shadowOf(Looper.getMainLooper()).idle();
        // Lays every row out at once, as on a tall screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        // findViewHolderForAdapterPosition returns null for rows not laid out; 20000 px leaves
        // room for all four.
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(question);
        return row.itemView.findViewById(OPTIONS[option]);
    }

    @Test
    public void countsRightAnswersAndSecondTapClearsTheChoice() {
        TestLesson3Activity screen = Robolectric.buildActivity(TestLesson3Activity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.testRecyclerView);
        Button check = screen.findViewById(R.id.btnCheckAnswers);
        // One row per question, four in all.
        assertEquals(RIGHT.length, list.getAdapter().getItemCount());

        for (int q = 0; q < RIGHT.length; q++) option(list, q, RIGHT[q]).performClick();
        // The row is looked up again after a fresh layout, so this checks that the choice survives
        // rebinding.
        assertTrue(option(list, 0, RIGHT[0]).isChecked());
        check.performClick();
        assertEquals("Правильных ответов: 4 из 4", ShadowToast.getTextOfLatestToast());
        // Checking disables the button.
        assertFalse(check.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 simulated seconds the button is enabled again.
        assertTrue(check.isEnabled());
        // Question 2 now takes option 1 instead of the right option 0, so 3 of 4 are right.
        option(list, 1, 1).performClick();
        check.performClick();
        assertEquals("Правильных ответов: 3 из 4", ShadowToast.getTextOfLatestToast());

        option(list, 0, RIGHT[0]).performClick(); // a second tap clears the choice
        assertFalse(option(list, 0, RIGHT[0]).isChecked());
        // Lets the 5-second lock from the previous check run out before checking again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        check.performClick();
        // Question 1 now has no choice and question 2 a wrong one, so 2 of 4 are right.
        assertEquals("Правильных ответов: 2 из 4", ShadowToast.getTextOfLatestToast());
    }
}

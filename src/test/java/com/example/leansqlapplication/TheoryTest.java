/*
 * Tests LessonSectionActivity, which is opened by an intent naming a lesson and a section. For a
 * theory section it shows text in section_content: the built-in HTML resource when nothing is
 * stored, or an admin's saved edit. The edit button and the RichEditor are shown only to the admin
 * account. A practice or test section with no stored text starts the lesson's practice or test
 * screen and finishes. Accounts are switched with signIn, and one test does so mid-edit, so the
 * save runs under another account.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.leansqlapplication.practice.PracticePager4Activity;
import com.example.leansqlapplication.tests.TestLesson4Activity;

import jp.wasabeef.richeditor.RichEditor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TheoryTest extends AppTestBase {

    private static LessonSectionActivity open(int id, String section) {
        // The component is set by package and class name, and the extras "lesson_id" and "section"
        // choose what the screen loads.
        Intent intent = new Intent()
                .setClassName("com.example.leansqlapplication", LessonSectionActivity.class.getName())
                .putExtra("lesson_id", id)
                .putExtra("section", section);
        return Robolectric.buildActivity(LessonSectionActivity.class, intent).setup().get();
    }

    private static String shown(Activity screen) {
        // getText().toString() drops the spans, so comparisons are on the rendered text, not on
        // the HTML.
        return ((TextView) screen.findViewById(R.id.section_content)).getText().toString();
    }

    @Test
    public void withoutStoredTextShowsBuiltInTheoryAndUserCannotEdit() {
        signIn(newEmail());
        LessonSectionActivity screen = open(3, "theory");
        // The expected text goes through the same fromHtml as the screen, so markup in the
        // resource does not affect the comparison.
        String builtIn = LessonSectionActivity.fromHtml(screen.getString(R.string.lesson3_theory)).toString();

        // The content is not there right after setup, so the comparison waits until it is
        // non-empty.
        waitFor(() -> !shown(screen).isEmpty());
        assertEquals(builtIn, shown(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.edit_button).getVisibility());
    }

    @Test
    public void adminEditIsShownOnNextOpening() {
        signIn(ADMIN);
        LessonSectionActivity screen = open(16, "theory");
        waitFor(() -> !shown(screen).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_button).getVisibility());

        screen.findViewById(R.id.edit_button).performClick();
        // nanoTime makes the text unique, so the reopened screen cannot match text saved by an
        // earlier run.
        String html = "<h1>Триггеры</h1><p>Новый текст " + System.nanoTime() + "</p>";
        ((RichEditor) screen.findViewById(R.id.html_editor)).setHtml(html);
        screen.findViewById(R.id.save_button).performClick();
        // Waiting for the confirmation toast makes sure the save has finished before the section
        // is opened again.
        waitFor(() -> "Изменения сохранены".equals(ShadowToast.getTextOfLatestToast()));

        LessonSectionActivity again = open(16, "theory");
        String expected = LessonSectionActivity.fromHtml(html).toString();
        waitFor(() -> expected.equals(shown(again)));
        // The reopened screen also reports the update in a toast.
        assertEquals("Раздел теории был обновлён", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editRefusedByTheServerIsNotReportedAsSaved() {
        signIn(ADMIN);
        LessonSectionActivity screen = open(15, "theory");
        waitFor(() -> !shown(screen).isEmpty());
        screen.findViewById(R.id.edit_button).performClick();
        ((RichEditor) screen.findViewById(R.id.html_editor)).setHtml("<p>Черновик</p>");

        signIn(newEmail()); // the stored account is no longer an admin when the edit is saved
        screen.findViewById(R.id.save_button).performClick();
        // The failed save gets its own toast instead of the confirmation.
        waitFor(() -> "Изменения не сохранены".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void practiceAndTestWithoutStoredTextOpenTheLessonScreens() {
        signIn(newEmail());
        LessonSectionActivity practice = open(4, "practice");
        // The screen finishes itself after starting the lesson screen, so the started intent is
        // read only once isFinishing is true.
        waitFor(practice::isFinishing);
        assertEquals(PracticePager4Activity.class.getName(),
                shadowOf(practice).getNextStartedActivity().getComponent().getClassName());

        LessonSectionActivity test = open(4, "test");
        waitFor(test::isFinishing);
        assertEquals(TestLesson4Activity.class.getName(),
                shadowOf(test).getNextStartedActivity().getComponent().getClassName());
    }
}

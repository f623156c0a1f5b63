/*
 * Opens LessonActivity the way a lesson row does, with lesson_id and lesson_title extras, and
 * checks its menu. The heading is built from the id and the title, and lesson 1 offers only
 * theory. Without a login, each section button shows its own toast and sends the user to
 * LoginActivity. After sign-in, each button starts LessonSectionActivity with the lesson id and
 * the section name.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LessonMenuTest extends AppTestBase {

    private static LessonActivity open(int id, String menuTitle) {
        // The component names the app package and LessonActivity explicitly, so the built activity
        // receives these extras.
        Intent intent = new Intent()
                .setClassName("com.example.leansqlapplication", LessonActivity.class.getName())
                .putExtra("lesson_id", id)
                .putExtra("lesson_title", menuTitle);
        return Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
    }

    @Test
    public void showsTitleAndLessonOneOffersTheoryOnly() {
        LessonActivity lesson = open(1, "1. Введение в SQL");

        // The "1. " number prefix of the menu title is replaced by a heading built from the lesson
        // id.
        assertEquals("Урок 1: Введение в SQL", ((TextView) lesson.findViewById(R.id.lesson_title)).getText().toString());
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.theory_button).getVisibility());
        assertEquals(View.GONE, lesson.findViewById(R.id.practice_button).getVisibility());
        assertEquals(View.GONE, lesson.findViewById(R.id.test_button).getVisibility());
        // Lesson 2, unlike lesson 1, shows the test button.
        assertEquals(View.VISIBLE, open(2, "2. Выборка данных").findViewById(R.id.test_button).getVisibility());
    }

    @Test
    public void sectionsNeedLogin() {
        LessonActivity lesson = open(2, "2. Выборка данных");
        int[] buttons = {R.id.theory_button, R.id.practice_button, R.id.test_button};
        String[] toasts = {
                "Для просмотра теории необходимо войти или зарегистрироваться",
                "Для выполнения практики необходимо войти или зарегистрироваться",
                "Для прохождения теста необходимо войти или зарегистрироваться"};

        for (int i = 0; i < buttons.length; i++) {
            lesson.findViewById(buttons[i]).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // getNextStartedActivity consumes each started intent, so every pass sees only the
            // start caused by its own click.
            Intent next = shadowOf(lesson).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void loggedInUserOpensEachSectionOfTheLesson() {
        signIn(newEmail());
        LessonActivity lesson = open(5, "5. Удаление данных");
        int[] buttons = {R.id.theory_button, R.id.practice_button, R.id.test_button};
        String[] sections = {"theory", "practice", "test"};

        for (int i = 0; i < buttons.length; i++) {
            lesson.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(lesson).getNextStartedActivity();
            assertEquals(LessonSectionActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(5, next.getIntExtra("lesson_id", -1));
            assertEquals(sections[i], next.getStringExtra("section"));
        }
        // Each click started exactly one activity, so no further start is left.
        assertNull(shadowOf(lesson).getNextStartedActivity());
    }
}

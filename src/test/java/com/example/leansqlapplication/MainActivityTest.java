/*
 * Checks the main screen: it lists 17 lessons, writes lessons.json into its files directory, and
 * shows the user guide dialog only on the first launch. Tapping a row opens LessonActivity with
 * that row's id and title. The bottom bar starts the dictionary, settings and profile screens and
 * reselects home on resume.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class MainActivityTest extends AppTestBase {

    @Test
    public void listsLessonsAndShowsTheGuideOnlyOnFirstRun() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertEquals(17, list.getAdapter().getItemCount());
        assertTrue(new File(main.getFilesDir(), "lessons.json").exists());

        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Руководство пользователя", shadowOf(guide).getTitle().toString());
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(guide.isShowing());

        // Clearing the recorded dialogs means the second launch passes only if it shows no alert
        // dialog at all.
        ShadowAlertDialog.reset();
        // A second launch within the same test must find the first run already recorded, so the
        // guide stays hidden.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lessonRowOpensItsMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);

        // Row index 1 is the second lesson, so the expected extras are lesson 2's.
        list.getChildAt(1).performClick();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("lesson_id", -1));
        assertEquals("2. Выборка данных", opened.getStringExtra("lesson_title"));
    }

    @Test
    public void bottomBarOpensEachScreenAndHomeIsSelectedOnReturn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);

        bar.setSelectedItemId(R.id.menu_dictionary);
        assertEquals(DictionaryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        bar.setSelectedItemId(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        bar.setSelectedItemId(R.id.menu_profile);
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Pausing and resuming must bring the selection back to home even though other items were
        // chosen.
        controller.pause().resume();
        assertEquals(R.id.menu_main, bar.getSelectedItemId());
    }
}

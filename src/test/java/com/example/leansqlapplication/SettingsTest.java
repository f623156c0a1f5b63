/*
 * Tests the theme switch from tap to effect. SettingsActivity's switch writes the boolean "Theme"
 * into the "AppSettings" preferences, and each freshly built MainActivity is checked for the night
 * mode it gets. Screens are destroyed after use, and a @Before step clears AppCompat's static set
 * of activity delegates by reflection, so a mode change recreates only this test's screens. The
 * single test toggles on, toggles off, then checks the switch shows off.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collection;

public class SettingsTest extends AppTestBase {

    /**
     * Earlier tests' activities are never destroyed, and AppCompat keeps their delegates in a static set: a
     * night-mode change would recreate them inside this test. Forget them.
     */
    @Before
    public void forgetEarlierActivities() throws ReflectiveOperationException {
        // A private AppCompat field read by reflection: if it is absent, getDeclaredField throws
        // NoSuchFieldException and the test fails before it runs.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    private static int nightOfNewScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Masking uiMode keeps only the night bits, so the result compares directly with
        // UI_MODE_NIGHT_YES or UI_MODE_NIGHT_NO.
        int night = main.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The screen is destroyed so it is not among the activities that a later mode change
        // recreates.
        main.pause().stop().destroy();
        return night;
    }

    /** Opens Settings, checks what the switch shows, taps it when asked, and leaves. */
    private static void settings(boolean shown, boolean tap) {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SwitchCompat theme = settings.get().findViewById(R.id.switchTheme);
        // The switch must show the stored setting before any tap.
        assertEquals(shown, theme.isChecked());
        if (tap) theme.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the screen is recreated in the new mode
        settings.pause().stop().destroy();
    }

    @Test
    public void themeSwitchIsStoredAndAppliedToScreens() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightOfNewScreen());

        settings(false, true);
        // The default passed is false, so reading true proves the tap stored true; the second
        // toggle reads with default true for the same reason.
        assertTrue(prefs.getBoolean("Theme", false));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightOfNewScreen());

        settings(true, true);
        assertFalse(prefs.getBoolean("Theme", true));
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightOfNewScreen());
        // After both toggles, a new Settings screen must show the switch off again; nothing is
        // tapped.
        settings(false, false);
    }
}

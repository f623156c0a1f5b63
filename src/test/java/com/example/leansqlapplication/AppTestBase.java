package com.example.leansqlapplication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.stubs.FakeAndroidKeyStore;
import com.example.stubs.StubServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The host's part for the tests: the keystore stand-in, the stand-in server, and waiting on the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ADMIN = "admin@example.com";
    static final String PASSWORD = "secret123";
    static final int GREEN = 0xFF4CAF50;
    static final int RED = 0xFFF44336;
    /**
     * Counter used by newEmail, so two emails made in the same nanosecond still differ.
     */
    private static final AtomicInteger USERS = new AtomicInteger();

    @BeforeClass
    public static void startHost() {
        // The keystore has to be installed before the app or the tests open encrypted prefs
        // through MasterKeys.
        FakeAndroidKeyStore.install();
        try {
            // Only ADMIN is given the admin role by this server, which is what AccountTest expects
            // at login.
            StubServer.start(8765, Set.of(ADMIN));
        } catch (IOException alreadyRunning) {
            // Started by an earlier test class; it keeps serving until the JVM ends.
        }
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the server. */
    static void waitFor(BooleanSupplier condition) {
        // Ten-second limit. Each pass idles the looper, tests the condition and sleeps 20 ms, so
        // there are at most about 500 passes.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Types the answer on a practice page, presses its check button, and lets the 5-second lock run out. */
    static String check(View page, int answerId, int buttonId, int resultId, String sql) {
        ((EditText) page.findViewById(answerId)).setText(sql);
        page.findViewById(buttonId).performClick();
        // The result text is read straight after the click, so it belongs to this check.
        String shown = ((TextView) page.findViewById(resultId)).getText().toString();
        // Moving the clock 5 seconds ends the lock, and the wait below then makes sure the next
        // check can press the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> page.findViewById(buttonId).isEnabled());
        return shown;
    }

    static String newEmail() {
        return "user" + System.nanoTime() + "_" + USERS.incrementAndGet() + "@example.com";
    }

    /** Fills the email and password of the Login or Register screen and presses its button. */
    static void submit(Activity screen, String email, String password, int buttonId) {
        ((EditText) screen.findViewById(R.id.etEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
        screen.findViewById(buttonId).performClick();
    }

    /** Registers the email through the Register screen, or logs in with it when it is taken. */
    static void signIn(String email) {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(register, email, PASSWORD, R.id.btnRegister);
        // A new email finishes the register screen; a taken one re-enables its button. Either ends
        // the wait.
        waitFor(() -> register.isFinishing() || register.findViewById(R.id.btnRegister).isEnabled());
        if (register.isFinishing()) return;
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, email, PASSWORD, R.id.btnLogin);
        waitFor(login::isFinishing);
    }
}

/*
 * Drives the Register, Login and Profile screens against the server the tests share and checks
 * what ends up stored: the logged-in email in encrypted preferences and the role AuthUtils
 * reports. Accepted forms finish their screen and store that account. Refused or incomplete forms
 * keep the screen open and leave the earlier login in place. Confirmed logout clears the email and
 * moves to the login screen. Each server call finishes off the main thread, so every check waits
 * through waitFor, which keeps idling the main looper until the screen reacts.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    /** The logged-in email, read from the encrypted prefs the way ProfileActivity reads it. */
    static String storedEmail() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Returns null when no email is stored, which the logout test relies on after confirming.
        return EncryptedSharedPreferences.create("user_prefs", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), ctx,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                .getString("current_user_email", null);
    }

    /**
     * Asks the app's own AuthUtils for the role rather than reading the preferences directly.
     */
    static Role storedRole() {
        return AuthUtils.getCurrentRole(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registerAndLoginStoreTheEmailAndTheServersRole() throws Exception {
        signIn(ADMIN); // makes sure the admin account exists on the shared server
        String email = newEmail();

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(register, email, PASSWORD, R.id.btnRegister);
        // Registration finishes asynchronously; the screen finishing marks the server call as
        // done, and only then are the toast and stored values checked.
        waitFor(register::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("Регистрация прошла успешно", ShadowToast.getTextOfLatestToast());
        assertEquals(email, storedEmail());
        // A freshly registered account gets ROLE_USER, while the admin login below must report
        // ROLE_ADMIN because ADMIN is the address the shared server was started with as admin.
        assertEquals(Role.ROLE_USER, storedRole());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Logging in as another account replaces both the stored email and the role of the account
        // just registered.
        submit(login, ADMIN, PASSWORD, R.id.btnLogin);
        waitFor(login::isFinishing);
        assertEquals("Вход выполнен", ShadowToast.getTextOfLatestToast());
        assertEquals(ADMIN, storedEmail());
        assertEquals(Role.ROLE_ADMIN, storedRole());
    }

    @Test
    public void refusedAndIncompleteFormsStoreNothing() throws Exception {
        String other = newEmail();
        signIn(other);
        String email = newEmail();
        // Signed in last, so email is the stored login that the refused attempts below must leave
        // untouched.
        signIn(email);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, other, "wrong-password", R.id.btnLogin);
        // A refused login keeps the screen open, so the button being enabled again, not finishing,
        // is the sign that the call has returned.
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("Неверный email или пароль", ShadowToast.getTextOfLatestToast());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The address in other is already registered, so the server refuses it with the
        // duplicate-email toast.
        submit(register, other, PASSWORD, R.id.btnRegister);
        waitFor(() -> register.findViewById(R.id.btnRegister).isEnabled());
        assertEquals("Пользователь с таким email уже существует", ShadowToast.getTextOfLatestToast());

        assertFalse(login.isFinishing() || register.isFinishing());
        assertEquals(email, storedEmail());

        // An empty field is caught before any call: the toast shows and the button is never disabled.
        ShadowToast.reset();
        submit(login, other, "", R.id.btnLogin);
        assertEquals("Заполните все поля", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        // Resetting before each submit makes the toast check fail if validation shows nothing,
        // instead of passing on a leftover toast.
        ShadowToast.reset();
        // A single space counts as an empty email, so the field is trimmed before the emptiness
        // check.
        submit(register, " ", PASSWORD, R.id.btnRegister);
        assertEquals("Заполните все поля", ShadowToast.getTextOfLatestToast());
        assertTrue(register.findViewById(R.id.btnRegister).isEnabled());
        assertFalse(login.isFinishing() || register.isFinishing());
        assertEquals(email, storedEmail());
    }

    @Test
    public void logoutFromProfileAfterConfirmation() throws Exception {
        signIn(newEmail());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        profile.findViewById(R.id.btnLogout).performClick();
        // The logout button asks for confirmation first; nothing is cleared until the positive
        // button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work before the stored email and the next activity are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(storedEmail());
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }
}

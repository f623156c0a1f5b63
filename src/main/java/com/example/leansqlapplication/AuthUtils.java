/*
 * Saves and reads the current user's role name in the encrypted "user_prefs" file, the same file
 * the admin screens read the email from. Both methods open it with a keystore-backed master key
 * and catch every exception. Saving fails silently. Reading returns null when no role is stored,
 * when the file cannot be opened, or when the stored name matches no Role constant, because
 * valueOf then throws.
 */
package com.example.leansqlapplication;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

public class AuthUtils {
    private static final String PREF = "user_prefs";
    private static final String KEY_ROLE = "current_user_role";

    public static void setCurrentRole(Context ctx, Role role) {
        try {
            String masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sp = EncryptedSharedPreferences.create(
                    PREF,
                    masterKey,
                    ctx,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // apply() writes in the background. A null role throws at name(); the exception is
            // swallowed and nothing is written.
            sp.edit().putString(KEY_ROLE, role.name()).apply();
        } catch (Exception ignored) {}
    }

    public static Role getCurrentRole(Context ctx) {
        try {
            String masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sp = EncryptedSharedPreferences.create(
                    PREF,
                    masterKey,
                    ctx,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            String r = sp.getString(KEY_ROLE, null);
            // Roles are stored by constant name, so renaming a Role constant makes existing saved
            // values unreadable, and those reads return null.
            return (r == null) ? null : Role.valueOf(r);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

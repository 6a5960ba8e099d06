/*
 * Checks two things: SecurePreferences keeps values unreadable in its backing file yet readable
 * through a new instance, and Utils moves three settings out of the default preferences into the
 * secure store on first read. The second test reads each setting when neither store has it, again
 * after it is put in plain preferences, and once more after plain has lost it.
 */
package com.valrotia.cryptomessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valrotia.crypto.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Named "secure_test", so the raw values can be read back as an ordinary private preferences
     * file of that name.
     */
    private final SharedPreferences secure = new SecurePreferences(context, "password", "secure_test");

    @Test
    public void valuesAreStoredEncryptedAndReadBack() {
        secure.edit().putString("name", "secret value").putBoolean("flag", true).apply();

        String stored = context.getSharedPreferences("secure_test", Context.MODE_PRIVATE).getString("name", null);
        assertFalse(stored.contains("secret value"));
        // A new instance with the same password and name must decode what the first one wrote.
        SharedPreferences reopened = new SecurePreferences(context, "password", "secure_test");
        assertEquals("secret value", reopened.getString("name", null));
        assertTrue(reopened.getBoolean("flag", false));

        secure.edit().remove("name").apply();
        assertNull(secure.getString("name", null));
    }

    @Test
    public void utilsMovePlainValuesIntoTheSecureStoreOnce() {
        Utils utils = new Utils();
        // With both stores empty the getters give null or false.
        assertNull(utils.getSecuredSQLAesKeyPreference(context, plain, secure));
        assertFalse(utils.getPinCodeEnabledPreference(context, plain, secure));
        assertNull(utils.getSecuredPinCodePreference(context, plain, secure));

        plain.edit().putString(Constants.SP_SQL_AES_KEY, "sqlKey").putBoolean(Constants.SP_PIN_CODE_ENABLED, true)
                .putString(Constants.SP_PIN_CODE, "1234").commit();
        assertEquals("sqlKey", utils.getSecuredSQLAesKeyPreference(context, plain, secure));
        assertTrue(utils.getPinCodeEnabledPreference(context, plain, secure));
        assertEquals("1234", utils.getSecuredPinCodePreference(context, plain, secure));

        // The first read through Utils removed all three keys from plain, so the same answers
        // below can only come from the secure store.
        assertFalse(plain.contains(Constants.SP_SQL_AES_KEY));
        assertFalse(plain.contains(Constants.SP_PIN_CODE_ENABLED));
        assertFalse(plain.contains(Constants.SP_PIN_CODE));
        assertEquals("sqlKey", utils.getSecuredSQLAesKeyPreference(context, plain, secure));
        assertTrue(utils.getPinCodeEnabledPreference(context, plain, secure));
        assertEquals("1234", utils.getSecuredPinCodePreference(context, plain, secure));
    }
}

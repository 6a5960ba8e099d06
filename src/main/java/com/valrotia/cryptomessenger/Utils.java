package com.valrotia.cryptomessenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*
	Utils.java
	-----------------------------------------------------------------------------------------------------
	Simple and convenient reusable functions in the application
 */

class Utils {
	/**
	 * Get sql aes key
	 */
	String getSecuredSQLAesKeyPreference(Context appContext, SharedPreferences sp, SharedPreferences spSecured) {
		// Get value from plain preferences
		String spAesKey = sp.getString(Constants.SP_SQL_AES_KEY, null);
		// If flag exist under plain conditions then put to secured preferences
		if (spAesKey != null) {
			// Put data to secured preferences
			SharedPreferences.Editor dataEditor = spSecured.edit();
			// Copies the plain value into the secured store. The plain copy is then removed from
			// the default shared preferences, so the move happens once.
			dataEditor.putString(Constants.SP_SQL_AES_KEY_SECURED, spAesKey);
			// Apply changes
			dataEditor.apply();
			// Remove data from previous sp
			// Removal targets the default shared preferences, not the sp argument.
			SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
			spEditor.remove(Constants.SP_SQL_AES_KEY);
			// Apply changes
			spEditor.apply();
		}

		// Read from secured preference
		return spSecured.getString(Constants.SP_SQL_AES_KEY_SECURED, null);
	}

	/**
	 * Get secured sp value
	 */
	Boolean getPinCodeEnabledPreference(Context appContext, SharedPreferences sp, SharedPreferences spSecured) {
		// Get value from plain preferences
		boolean isPinCodeEnabled = sp.getBoolean(Constants.SP_PIN_CODE_ENABLED, false);
		// If flag exist under plain conditions then put to secured preferences
		if (isPinCodeEnabled) {
			// Put data to secured preferences
			SharedPreferences.Editor dataEditor = spSecured.edit();
			// Only an enabled flag is moved. A plain false is never copied or removed, and the
			// secured value stays as it was.
			dataEditor.putBoolean(Constants.SP_PIN_CODE_ENABLED_SECURED, true);
			// Apply changes
			dataEditor.apply();
			// Remove data from previous sp
			SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
			spEditor.remove(Constants.SP_PIN_CODE_ENABLED);
			// Apply changes
			spEditor.apply();
		}
		// Read from secured preference
		return spSecured.getBoolean(Constants.SP_PIN_CODE_ENABLED_SECURED, false);
	}

	/**
	 * Get secured sp value
	 */
	String getSecuredPinCodePreference(Context appContext, SharedPreferences sp, SharedPreferences spSecured) {
		// Get value from plain preferences
		String pinCode = sp.getString(Constants.SP_PIN_CODE, null);
		// If flag exist under plain conditions then put to secured preferences
		if (pinCode != null) {
			// Put data to secured preferences
			SharedPreferences.Editor dataEditor = spSecured.edit();
			// apply() updates the in-memory preferences at once, so the read below already sees
			// this value while the disk write may still be pending.
			dataEditor.putString(Constants.SP_PIN_CODE_SECURED, pinCode);
			// Apply changes
			dataEditor.apply();
			// Remove data from previous sp
			SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
			spEditor.remove(Constants.SP_PIN_CODE);
			// Apply changes
			spEditor.apply();
		}
		// Read from secured preference
		return spSecured.getString(Constants.SP_PIN_CODE_SECURED, null);
	}
}

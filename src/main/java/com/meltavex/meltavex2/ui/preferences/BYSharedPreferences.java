/*
 * Stores the cookie under the key cookie in the private preferences file by_preferences. getCookie
 * returns an empty string when none was saved.
 */
package com.meltavex.meltavex2.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the server's session cookie.
 */
public class BYSharedPreferences {
	private final SharedPreferences preferences;

	public BYSharedPreferences(Context context) {
		preferences = context.getSharedPreferences("by_preferences", Context.MODE_PRIVATE);
	}

	public String getCookie() {
		return preferences.getString("cookie", "");
	}

	public void setCookie(String cookie) {
		// apply updates the in-memory values at once and writes to disk in the background, so an
		// immediate getCookie sees the new value.
		preferences.edit().putString("cookie", cookie).apply();
	}
}

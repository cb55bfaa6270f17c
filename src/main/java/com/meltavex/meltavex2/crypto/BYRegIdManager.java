/*
 * Gives this device's id. A random UUID is created on the first call and stored in the
 * package-named preferences, so later calls and later runs return the same value.
 */
package com.meltavex.meltavex2.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltavex.meltavex2.MeltaVex2;

import java.util.UUID;

/**
 * This device's id, made once and kept in the preferences.
 */
public class BYRegIdManager {
	private static final BYRegIdManager instance = new BYRegIdManager();

	public static BYRegIdManager getInstance() {
		return instance;
	}

	/**
	 * synchronized stops two threads from each creating a different id on the first call.
	 */
	public synchronized String getRegId() {
		SharedPreferences preferences = MeltaVex2.applicationContext.getSharedPreferences(MeltaVex2.packageName, Context.MODE_PRIVATE);
		String regId = preferences.getString("regId", null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			preferences.edit().putString("regId", regId).apply();
		}
		return regId;
	}
}

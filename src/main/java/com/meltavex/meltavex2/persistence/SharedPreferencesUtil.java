/*
 * Reads and writes a few typed values in the preferences file named after the package.
 * BYRegIdManager and DailyRequirementsService use the same file through MeltaVex2.packageName.
 * Every setter writes through apply.
 */
package com.meltavex.meltavex2.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences, kept in the file named after the package.
 */
public class SharedPreferencesUtil {
	private final SharedPreferences preferences;

	public SharedPreferencesUtil(Context context) {
		preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public boolean hasInitialSyncSucceeded() {
		return preferences.getBoolean("initialSyncSucceeded", false);
	}

	public void setInitialSyncSucceeded(boolean succeeded) {
		// apply writes to disk in the background, and a read in the same process sees the new
		// value at once.
		preferences.edit().putBoolean("initialSyncSucceeded", succeeded).apply();
	}

	public int getOverallProgress() {
		// Both progress values and the max read 0 when never set.
		return preferences.getInt("overallProgress", 0);
	}

	public void setOverallProgress(int progress) {
		preferences.edit().putInt("overallProgress", progress).apply();
	}

	public int getOverallProgressMax() {
		return preferences.getInt("overallProgressMax", 0);
	}

	public void setOverallProgressMax(int max) {
		preferences.edit().putInt("overallProgressMax", max).apply();
	}

	public int getDetailProgress() {
		return preferences.getInt("detailProgress", 0);
	}

	public boolean isAutosyncWlanOnly() {
		return preferences.getBoolean("autosyncWlanOnly", false);
	}

	/**
	 * Stored under the learn coach's uuid; on unless switched off.
	 */
	public boolean getIsNotificationActiveForLearnCoach(String learnCoachUuid) {
		// The uuid is itself the key, so it shares one namespace with the fixed keys of this
		// class.
		return preferences.getBoolean(learnCoachUuid, true);
	}

	/**
	 * Tells an unset key from one stored with the default value; the getters cannot, since they
	 * return the default in both cases.
	 */
	public boolean isKeyPresent(String key) {
		return preferences.contains(key);
	}
}

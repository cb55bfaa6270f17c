/*
 * Keeps a background sync to at most one request per calendar day. It compares today's date with
 * the one stored in the package-named preferences, then schedules a delayed one-time sync if the
 * user may sync.
 */
package com.meltavex.meltavex2.authorization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.meltavex.meltavex2.MeltaVex2;
import com.meltavex.meltavex2.cloud.BYSynchronizerService;
import com.meltavex.meltavex2.cloud.BYSynchronizingWorker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Once a calendar day: a background sync for a user who may sync.
 */
public class DailyRequirementsService {
	private static final String LAST_DAY = "dailyRequirementsDay";

	public static void doDailyRequirements(Activity activity) {
		SharedPreferences preferences = MeltaVex2.applicationContext.getSharedPreferences(MeltaVex2.packageName, Context.MODE_PRIVATE);
		// A fixed pattern and Locale.US make today's string comparable with the stored one
		// whatever the device locale is.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		if (today.equals(preferences.getString(LAST_DAY, null))) {
			return;
		}
		// The day is stored before the permission check, so a user who may not sync is not checked
		// again until the next day.
		preferences.edit().putString(LAST_DAY, today).apply();
		if (BYSynchronizerService.Service.isUserAllowedToSync()) {
			BYSynchronizingWorker.Scheduler.enqueueDelayedOneTimeSyncRequest(activity);
		}
	}
}

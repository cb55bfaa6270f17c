/*
 * Fills MeltaVex2's static context, package name and data manager when the process starts, so
 * later code can read them from anywhere. It also locks an activity's orientation on request and
 * gives WorkManager a default configuration.
 */
package com.meltavex.meltavex2;

import android.app.Application;
import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Configuration;

import com.meltavex.meltavex2.persistence.db.BYDataManager;

/**
 * WorkManager is set up on demand through Configuration.Provider.
 */
public class BYApplication extends Application implements Configuration.Provider {

	@Override
	public void onCreate() {
		super.onCreate();
		MeltaVex2.applicationContext = getApplicationContext();
		MeltaVex2.packageName = getPackageName();
		MeltaVex2.dataManager = new BYDataManager(this);
	}

	public static void restrictOrientationChange(AppCompatActivity activity) {
		// Locks the screen to the orientation it has at this moment.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}
}

package com.meltavex.meltavex2.log;

import android.util.Log;

/**
 * Crash reporting is absent here, so crashlyticsLog writes to the log as well.
 */
public class BYLogger {
	public static void log(String tag, BYLogSettings.Module module, BYLogSettings.Level level, String message) {
		Log.println(level.priority, tag, module + ": " + message);
	}

	public static void crashlyticsLog(Throwable throwable) {
		Log.e("BYLogger", "crash report", throwable);
	}
}

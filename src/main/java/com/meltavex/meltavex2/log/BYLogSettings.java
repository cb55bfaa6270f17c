/*
 * Log modules and levels; each level carries the android.util.Log priority that BYLogger prints
 * with.
 */
package com.meltavex.meltavex2.log;

import android.util.Log;

public class BYLogSettings {
	public enum Module { CLOUD }

	public enum Level {
		i(Log.INFO), w(Log.WARN), e(Log.ERROR);

		final int priority;

		Level(int priority) {
			this.priority = priority;
		}
	}
}

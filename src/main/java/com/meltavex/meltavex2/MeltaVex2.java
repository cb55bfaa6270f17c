package com.meltavex.meltavex2;

import android.content.Context;

import com.meltavex.meltavex2.persistence.db.BYDataManager;

/**
 * Static holder of the application's context and its one data manager, filled by BYApplication.
 */
public class MeltaVex2 {
	public static final boolean NAV_MENU_IS_ENABLED = true;
	public static Context applicationContext;
	public static String packageName;
	static BYDataManager dataManager;

	public static BYDataManager dataManager() {
		return dataManager;
	}
}

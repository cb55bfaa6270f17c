/*
 * Stores integer settings by key in the settings table, one row per key.
 */
package com.meltavex.meltavex2.persistence.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BYSettingsDAO {
	private final BYDataManager dataManager;

	BYSettingsDAO(BYDataManager dataManager) {
		this.dataManager = dataManager;
	}

	public void saveValue(int value, String key) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// Because key is the primary key, CONFLICT_REPLACE overwrites an existing key. For
		// example, saving 3 and then 5 under one key leaves 5.
		dataManager.getDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Null when the key was never saved.
	 */
	public Integer loadIntegerValue(String key) {
		// try-with-resources closes the cursor on both return paths.
		try (Cursor c = dataManager.getDatabase().rawQuery("SELECT value FROM settings WHERE key = ?", new String[] {key})) {
			return c.moveToFirst() ? c.getInt(0) : null;
		}
	}
}

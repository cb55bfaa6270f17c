/*
 * Keeps downloaded objects for one sync table, one row per cloud_id, holding a parent_ref, a
 * last_modified time, the object's data and the changed and deleted flags. getLastModified gives
 * the newest time stored, or 0 for an empty table. save writes objects that arrive and delete
 * drops them. Local edits go out through loadChanged and loadDeletedIds. markClean and
 * removeDeleted then clear those flags and rows, so they must run after the loads or the edits are
 * lost.
 */
package com.meltavex.meltavex2.persistence.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of synchronized objects (see BYDataManager).
 */
public class BYSyncTableDAO {
	private final BYDataManager dataManager;
	/**
	 * Table name, concatenated into the SQL text of every query here; cloud ids, by contrast, go
	 * in as bound arguments.
	 */
	private final String table;

	BYSyncTableDAO(BYDataManager dataManager, String table) {
		this.dataManager = dataManager;
		this.table = table;
	}

	public boolean isTableEmpty() {
		return DatabaseUtils.queryNumEntries(dataManager.getDatabase(), table) == 0;
	}

	/**
	 * Stores a downloaded object, replacing the row of the same cloud id.
	 */
	public void save(long cloudId, Long parentRef, long lastModified, String data) {
		ContentValues values = new ContentValues();
		values.put("cloud_id", cloudId);
		values.put("parent_ref", parentRef);
		values.put("last_modified", lastModified);
		values.put("data", data);
		// CONFLICT_REPLACE deletes the clashing row and inserts a new one, so the row is replaced
		// whole. Columns not put here, such as changed and deleted, take the table's defaults
		// instead of keeping their old values.
		dataManager.getDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void delete(long cloudId) {
		dataManager.getDatabase().delete(table, "cloud_id = ?", new String[] {String.valueOf(cloudId)});
	}

	public long getLastModified() {
		// MAX gives NULL on an empty table; IFNULL turns that into 0, so a first sync starts from
		// 0.
		return DatabaseUtils.longForQuery(dataManager.getDatabase(), "SELECT IFNULL(MAX(last_modified), 0) FROM " + table, null);
	}

	public List<String> loadChanged() {
		List<String> data = new ArrayList<>();
		// Rows flagged deleted are left out even when changed; loadDeletedIds reports them
		// instead.
		try (Cursor c = dataManager.getDatabase().rawQuery("SELECT data FROM " + table + " WHERE changed = 1 AND deleted = 0", null)) {
			while (c.moveToNext()) {
				data.add(c.getString(0));
			}
		}
		return data;
	}

	public List<Long> loadDeletedIds() {
		List<Long> ids = new ArrayList<>();
		try (Cursor c = dataManager.getDatabase().rawQuery("SELECT cloud_id FROM " + table + " WHERE deleted = 1", null)) {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		}
		return ids;
	}

	public void markClean() {
		ContentValues values = new ContentValues();
		values.put("changed", 0);
		// Clears every changed flag in one statement, including rows changed after loadChanged
		// ran.
		dataManager.getDatabase().update(table, values, "changed = 1", null);
	}

	public void removeDeleted() {
		// Removes the flagged rows for good, so loadDeletedIds returns an empty list afterwards.
		dataManager.getDatabase().delete(table, "deleted = 1", null);
	}
}

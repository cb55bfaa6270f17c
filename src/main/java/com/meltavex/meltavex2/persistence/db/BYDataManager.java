/*
 * SQLite helper that owns the app's database file. On first creation it makes a user table, a
 * settings table, a statistics overview table and one table for each name in SYNC_TABLES. It also
 * hands out DAOs, and each getter builds a new DAO around this helper.
 */
package com.meltavex.meltavex2.persistence.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database. Every synchronized type has a table of the same layout, named after its
 * cloud resource: the cloud id, the parent's cloud id, the server's last change, the object's
 * JSON and the local changed and deleted flags.
 */
public class BYDataManager extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "bydatabase.db";
	/**
	 * Sent to the server at login as dbVersion; raising it makes SQLiteOpenHelper call onUpgrade
	 * on existing files.
	 */
	public static final int DATABASE_VERSION = 1;
	/**
	 * These names serve as table names and as /Sync/<name> paths. BYDeleteUploader sends deletions
	 * in this order.
	 */
	public static final String[] SYNC_TABLES = {"Category", "Lesson", "Filecard", "Media", "LearnSelection",
			"FilecardLearnMethod", "LearnHistory", "FilecardStatistic", "FilecardUserData", "Setting", "Glossary",
			"PredictionFeature", "PredictionLesson", "PredictionNormalize", "PredictionOffset", "PredictionWeight",
			"AnswerStatistic", "LearnSessionStatistic", "AnswerStatisticDetail"};

	public BYDataManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
		db.execSQL("CREATE TABLE user (username TEXT, password TEXT, anonymous INTEGER, rights TEXT)");
		db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value INTEGER)");
		db.execSQL("CREATE TABLE statistics_overview (lessons INTEGER, filecards INTEGER, learned INTEGER)");
		for (String table : SYNC_TABLES) {
			// cloud_id as primary key allows one row per cloud id. The changed and deleted flags
			// start at 0 for a new row.
			db.execSQL("CREATE TABLE " + table + " (cloud_id INTEGER PRIMARY KEY, parent_ref INTEGER, "
					+ "last_modified INTEGER, data TEXT, changed INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDatabase() {
		// getWritableDatabase opens the database on the first call and returns the same open
		// instance afterwards.
		return getWritableDatabase();
	}

	public BYUserDAO getUserDAO() {
		return new BYUserDAO(this);
	}

	public BYSettingsDAO getSettingsDAO() {
		return new BYSettingsDAO(this);
	}

	public BYSyncTableDAO getFilecardDAO() {
		// The same as getSyncTableDAO("Filecard").
		return new BYSyncTableDAO(this, "Filecard");
	}

	public BYSyncTableDAO getMediaDAO() {
		return new BYSyncTableDAO(this, "Media");
	}

	public BYSyncTableDAO getSyncTableDAO(String table) {
		return new BYSyncTableDAO(this, table);
	}

	public BYSelfRepairDAO getSelfRepairDAO() {
		return new BYSelfRepairDAO(this);
	}

	public BYStatisticsOverviewDAO getStatisticsOverviewDAO() {
		return new BYStatisticsOverviewDAO(this);
	}
}

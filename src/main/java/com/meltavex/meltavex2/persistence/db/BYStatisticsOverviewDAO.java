package com.meltavex.meltavex2.persistence.db;

import android.database.Cursor;

/**
 * The home screen's overview: lessons, cards and cards with learn statistics.
 */
public class BYStatisticsOverviewDAO {
	private final BYDataManager dataManager;

	BYStatisticsOverviewDAO(BYDataManager dataManager) {
		this.dataManager = dataManager;
	}

	public void updateStatisticsOverviewTable() {
		dataManager.getDatabase().execSQL("DELETE FROM statistics_overview");
		dataManager.getDatabase().execSQL("INSERT INTO statistics_overview SELECT (SELECT COUNT(*) FROM Lesson WHERE deleted = 0), "
				+ "(SELECT COUNT(*) FROM Filecard WHERE deleted = 0), (SELECT COUNT(DISTINCT parent_ref) FROM FilecardStatistic WHERE deleted = 0)");
	}

	/**
	 * Lessons, cards and learned cards; all 0 before the first update.
	 */
	public int[] loadOverview() {
		try (Cursor c = dataManager.getDatabase().rawQuery("SELECT lessons, filecards, learned FROM statistics_overview", null)) {
			return c.moveToFirst() ? new int[] {c.getInt(0), c.getInt(1), c.getInt(2)} : new int[3];
		}
	}
}

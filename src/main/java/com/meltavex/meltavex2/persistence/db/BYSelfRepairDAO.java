package com.meltavex.meltavex2.persistence.db;

/**
 * Removes rows whose parent row is gone: cards without their lesson, media without their card.
 */
public class BYSelfRepairDAO {
	private final BYDataManager dataManager;

	BYSelfRepairDAO(BYDataManager dataManager) {
		this.dataManager = dataManager;
	}

	public void repair() {
		dataManager.getDatabase().execSQL("DELETE FROM Filecard WHERE parent_ref IS NOT NULL AND parent_ref NOT IN (SELECT cloud_id FROM Lesson)");
		dataManager.getDatabase().execSQL("DELETE FROM Media WHERE parent_ref IS NOT NULL AND parent_ref NOT IN (SELECT cloud_id FROM Filecard)");
	}
}

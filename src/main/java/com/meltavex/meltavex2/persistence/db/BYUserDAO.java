/*
 * Keeps a single user row holding username, password, anonymous flag and rights. saveUser deletes
 * all rows before inserting, so loadUser's first row is the last user saved. saveRights and
 * deletePassword update that row in place.
 */
package com.meltavex.meltavex2.persistence.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.meltavex.meltavex2.model.BYUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The one stored user; rights are kept comma-separated.
 */
public class BYUserDAO {
	private final BYDataManager dataManager;

	BYUserDAO(BYDataManager dataManager) {
		this.dataManager = dataManager;
	}

	/**
	 * Null when no user is stored.
	 */
	public BYUser loadUser() {
		try (Cursor c = dataManager.getDatabase().rawQuery("SELECT username, password, anonymous, rights FROM user", null)) {
			if (!c.moveToFirst()) {
				return null;
			}
			List<String> rights = new ArrayList<>();
			// An empty or null column gives an empty list; splitting "" would otherwise give a
			// list with one empty string.
			if (!TextUtils.isEmpty(c.getString(3))) {
				rights.addAll(Arrays.asList(c.getString(3).split(",")));
			}
			return new BYUser(c.getString(0), c.getString(1), c.getInt(2) == 1, rights);
		}
	}

	public void saveUser(BYUser user) {
		ContentValues values = new ContentValues();
		values.put("username", user.getUsername());
		values.put("password", user.getPassword());
		values.put("anonymous", user.isAnonymous());
		values.put("rights", TextUtils.join(",", user.getRights()));
		// Deleting every row first keeps at most one user stored.
		dataManager.getDatabase().delete("user", null, null);
		dataManager.getDatabase().insert("user", null, values);
	}

	public void saveRights(List<String> rights) {
		ContentValues values = new ContentValues();
		values.put("rights", TextUtils.join(",", rights));
		// With no where clause this updates every row; when no user is stored, nothing changes.
		dataManager.getDatabase().update("user", values, null, null);
	}

	public void deletePassword() {
		ContentValues values = new ContentValues();
		values.putNull("password");
		// The row stays, with its password set to NULL.
		dataManager.getDatabase().update("user", values, null, null);
	}
}

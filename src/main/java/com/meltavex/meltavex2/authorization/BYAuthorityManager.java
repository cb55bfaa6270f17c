/*
 * Checks a feature right against the stored user. It loads the user through the user DAO of the
 * shared data manager on every call.
 */
package com.meltavex.meltavex2.authorization;

import com.meltavex.meltavex2.MeltaVex2;
import com.meltavex.meltavex2.model.BYFeatureType;
import com.meltavex.meltavex2.model.BYUser;

/**
 * Answers from the rights of the stored user.
 */
public class BYAuthorityManager {
	private static final BYAuthorityManager instance = new BYAuthorityManager();

	public static BYAuthorityManager getInstance() {
		return instance;
	}

	public boolean hasUserRightOf(BYFeatureType feature) {
		BYUser user = MeltaVex2.dataManager().getUserDAO().loadUser();
		// With no stored user, every right is denied.
		return user != null && user.getRights().contains(feature.getValue());
	}
}

/*
 * Immutable holder that the login service builds from the server's answer and saves through the
 * user DAO.
 */
package com.meltavex.meltavex2.model;

import java.util.List;

/**
 * The logged-in user. rights holds feature codes (BYFeatureType.getValue()).
 */
public class BYUser {
	private final String username;
	/**
	 * Sent by the REST connector as basic authorization once this user becomes its default.
	 */
	private final String password;
	private final boolean anonymous;
	/**
	 * Kept as passed in: the constructor stores the caller's list itself.
	 */
	private final List<String> rights;

	public BYUser(String username, String password, boolean anonymous, List<String> rights) {
		this.username = username;
		this.password = password;
		this.anonymous = anonymous;
		this.rights = rights;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public List<String> getRights() {
		return rights;
	}
}

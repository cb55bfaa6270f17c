/*
 * Thrown by the REST connector when a failing answer's body names this class.
 */
package com.meltavex.meltavex2.exceptions;

public class BYAuthorNeedsSafeSyncException extends Exception {
	public BYAuthorNeedsSafeSyncException(String message) {
		super(message);
	}
}

/*
 * Thrown by the REST connector for status 403, unless the body names another exception.
 */
package com.meltavex.meltavex2.exceptions;

public class BYAccessDeniedException extends Exception {
	public BYAccessDeniedException(String message) {
		super(message);
	}
}

/*
 * Thrown for status 503, unless the answer's body names another exception.
 */
package com.meltavex.meltavex2.exceptions;

public class BYMaintenanceModeException extends Exception {
	public BYMaintenanceModeException(String message) {
		super(message);
	}
}

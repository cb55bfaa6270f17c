/*
 * Thrown for status 401, unless the answer's body names another exception.
 */
package com.meltavex.meltavex2.exceptions;

public class BYUnauthorizedException extends Exception {
	public BYUnauthorizedException(String message) {
		super(message);
	}
}

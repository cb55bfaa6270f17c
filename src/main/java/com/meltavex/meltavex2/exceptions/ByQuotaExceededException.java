/*
 * Matched only when the error body is exactly this name, case included.
 */
package com.meltavex.meltavex2.exceptions;

public class ByQuotaExceededException extends Exception {
	public ByQuotaExceededException(String message) {
		super(message);
	}
}

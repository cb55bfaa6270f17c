/*
 * The REST connector throws this when an error answer's body names it.
 */
package com.meltavex.meltavex2.exceptions;

public class BYDbVersionIncompatibleException extends Exception {
	public BYDbVersionIncompatibleException(String message) {
		super(message);
	}
}

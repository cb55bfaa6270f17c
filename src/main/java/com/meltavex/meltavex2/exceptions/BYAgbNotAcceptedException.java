/*
 * The REST connector throws this when an error answer's body is exactly this class name.
 */
package com.meltavex.meltavex2.exceptions;

public class BYAgbNotAcceptedException extends Exception {
	public BYAgbNotAcceptedException(String message) {
		super(message);
	}
}

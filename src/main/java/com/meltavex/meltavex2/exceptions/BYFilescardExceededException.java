/*
 * Thrown by the REST connector when an error answer's body equals this name.
 */
package com.meltavex.meltavex2.exceptions;

public class BYFilescardExceededException extends Exception {
	public BYFilescardExceededException(String message) {
		super(message);
	}
}

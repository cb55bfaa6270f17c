/*
 * The REST connector throws this when an error answer's body is its name.
 */
package com.meltavex.meltavex2.exceptions;

public class BYAccountNotActivatedException extends Exception {
	public BYAccountNotActivatedException(String message) {
		super(message);
	}
}

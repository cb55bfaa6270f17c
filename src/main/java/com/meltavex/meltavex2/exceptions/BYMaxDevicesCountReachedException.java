/*
 * The REST connector throws this when an error answer's body names it.
 */
package com.meltavex.meltavex2.exceptions;

public class BYMaxDevicesCountReachedException extends Exception {
	public BYMaxDevicesCountReachedException(String message) {
		super(message);
	}
}

/*
 * Thrown for any other server error; purchase verification logs it and goes on.
 */
package com.meltavex.meltavex2.exceptions;

public class BYCloudServiceException extends Exception {
	public BYCloudServiceException(String message) {
		super(message);
	}
}

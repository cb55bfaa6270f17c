package com.meltavex.meltavex2.logical.learnmethod;

/**
 * A message to the learn controller: its kind and its code.
 */
public class BYMessage {
	public final int what;
	public final int code;

	public BYMessage(int what, int code) {
		this.what = what;
		this.code = code;
	}
}

/*
 * A BYFilecard subclass that adds no fields or behaviour of its own.
 */
package com.meltavex.meltavex2.model;

public class BYFilecardMultipleChoice extends BYFilecard {
	private static final long serialVersionUID = 1L;
}

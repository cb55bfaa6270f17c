/*
 * Another BYFilecard subclass that adds no fields of its own.
 */
package com.meltavex.meltavex2.model;

public class BYFilecardText extends BYFilecard {
	private static final long serialVersionUID = 1L;
}

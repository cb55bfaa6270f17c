/*
 * A serializable shop item that holds only a name, which may be null.
 */
package com.meltavex.meltavex2.model;

import java.io.Serializable;

public class BYShopEntity implements Serializable {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

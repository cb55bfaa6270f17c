/*
 * Common fields of the synchronized model classes. Jackson and Gson read and write them under the
 * same JSON names.
 */
package com.meltavex.meltavex2.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A synchronized object: its cloud id, last change on the server and local state. The JSON
 * property "objectType" names the subtype.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "objectType")
public abstract class BYContentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A Long, so unlike lastModified it can be null.
	 */
	@JsonProperty("id")
	@SerializedName("id")
	@Expose
	private Long cloudId;
	@JsonProperty("lastModified")
	@SerializedName("lastModified")
	@Expose
	private long lastModified;
	@JsonIgnore
	private boolean changed;
	/**
	 * Protected, so subclasses can set it. It is the same field name the synchronizer checks
	 * before removing a row.
	 */
	@JsonProperty("deleted")
	@SerializedName("deleted")
	@Expose
	protected boolean deleted;

	public Long getCloudId() {
		return cloudId;
	}

	public long getLastModified() {
		return lastModified;
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isDeleted() {
		return deleted;
	}
}

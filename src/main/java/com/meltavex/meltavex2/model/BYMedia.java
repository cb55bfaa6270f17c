/*
 * Holds a media attachment's metadata: its stored file name, type, original name and byte length,
 * with links to a card and a lesson by local and cloud id, plus a local lobby id. Only the cloud
 * references and the descriptive fields carry explicit JSON names; the local ids are plain fields.
 * equals treats two records as the same media when their file name, cloud id, modification time
 * and type match.
 */
package com.meltavex.meltavex2.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("media")
public class BYMedia extends BYContentObject implements BYITransferable, Serializable
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Type key constants; nothing in this class compares type against them.
	 */
	public static final String MEDIA_TYPE_KEY_STREAMINGVIDEO = "STREAMINGVIDEO";
	public static final String MEDIA_TYPE_KEY_ATTACHMENT = "ATTACHMENT";
	public static final String MEDIA_TYPE_KEY_EPUB = "EPUB";
	
	
	private long mediaId;
    @JsonProperty("mediaName")
    @SerializedName("mediaName")
    @Expose
	private String filename;
	/**
	 * The local ids are boxed Longs and start as null.
	 */
	private Long filecardId;
    @JsonProperty("card_ref")
    @SerializedName("card_ref")
    @Expose
	private Long filecardCloudId;
	private Long lessonId;
    @JsonProperty("lesson_ref")
    @SerializedName("lesson_ref")
    @Expose
	private Long lessonCloudId;
	private Long lobbyId;
    @JsonProperty("type")
    @SerializedName("type")
    @Expose
	private String type;
    @JsonProperty("originalName")
    @SerializedName("originalName")
    @Expose
	private String originalName;
    @JsonProperty("length")
    @SerializedName("length")
    @Expose
	private long dataLength;
	
	public long getMediaId()
	{
		return mediaId;
	}
	public void setMediaId(long mediaId)
	{
		this.mediaId = mediaId;
	}
	public Long getFilecardId() {
		return filecardId;
	}
	public void setFilecardId(Long filecardId) {
		this.filecardId = filecardId;
	}
	public Long getFilecardCloudId() {
		return filecardCloudId;
	}
	public void setFilecardCloudId(Long filecardCloudId) {
		this.filecardCloudId = filecardCloudId;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getOriginalName()
	{
		return originalName;
	}
	public void setOriginalName(String originalFilename)
	{
		this.originalName = originalFilename;
	}


	public long getDataLength() {
		return dataLength;
	}


	public void setDataLength(long dataLength) {
		this.dataLength = dataLength;
	}


	/**
	 * @return the lessonId
	 */
	public Long getLessonId() {
		return lessonId;
	}


	/**
	 * @param lessonId the lessonId to set
	 */
	public void setLessonId(Long lessonId) {
		this.lessonId = lessonId;
	}


	/**
	 * @return the lessonCloudId
	 */
	public Long getLessonCloudId() {
		return lessonCloudId;
	}


	/**
	 * @param lessonCloudId the lessonCloudId to set
	 */
	public void setLessonCloudId(Long lessonCloudId) {
		this.lessonCloudId = lessonCloudId;
	}


	public Long getLobbyId() {
		return lobbyId;
	}


	/**
	 * Takes a primitive, so a lobby id, once set, cannot be reset to null through this method.
	 */
	public void setLobbyId(long lobbyId) {
		this.lobbyId = lobbyId;
	}


	@Override
	public String toString()
	{
		// Includes the cloud id and flags from the superclass getters, but leaves out lessonId,
		// lessonCloudId and lobbyId.
		return "BYMedia [mediaId=" + mediaId + ", "
				+ "filename=" + filename
				+ ", filecardId=" + filecardId + ", "
				+ "filecardCloudId=" + filecardCloudId
				+ ", type=" + type + ", "
				+ "originalName=" + originalName
				+ ", dataLength=" + dataLength + ", "
				+ "getCloudId()=" + getCloudId() + ", "
				+ "isDeleted()=" + isDeleted()
				+ ", isChanged()=" + isChanged()
				+ "]";
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain BYMedia, even
		// with matching fields.
		if (getClass() != obj.getClass())
			return false;
		BYMedia other = (BYMedia) obj;
		// Local ids, card links and dataLength are not compared. Two records with the same file
		// name, cloud id, last-modified time and type are equal even if their mediaId values
		// differ, e.g. 3 and 7.
		if (filename.equals(other.filename) == false)
			return false;
		if (getCloudId().equals(other.getCloudId()) == false)
			return false;
		if (getLastModified()  != other.getLastModified())
			return false;
		if (type.equals(other.type) == false)
			return false;
		return true;
	}
}

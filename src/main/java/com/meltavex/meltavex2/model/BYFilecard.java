/*
 * Abstract flashcard model shared by text and multiple-choice cards, carrying the question, crib,
 * ordering and sharing flags, and serializable through Jackson, Gson and Java serialization. Local
 * database ids are kept out of Jackson JSON, while the lesson link travels as the cloud id
 * lesson_ref. hasCrib decides whether a crib has real content by checking for media tags first,
 * and otherwise by stripping HTML and whitespace.
 */
package com.meltavex.meltavex2.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
	// Maps the subtype names textCard and choiceCard to the two concrete classes for polymorphic
	// Jackson reading.
	@JsonSubTypes.Type(value = BYFilecardText.class, name = "textCard"),
	@JsonSubTypes.Type(value = BYFilecardMultipleChoice.class, name = "choiceCard")
	})
public abstract class BYFilecard extends BYContentObject implements BYITransferable, Serializable
{

	private static final long serialVersionUID = 1L;
	
	// Local row ids that Jackson ignores, so a card read from JSON has 0 here until they are
	// assigned.
	@JsonIgnore
	private long filecardId;
	@JsonIgnore
    private long lessonId;
    @JsonProperty("lesson_ref")
    @SerializedName("lesson_ref")
    @Expose
	private Long lessonCloudId;
    @JsonProperty("orderID")
    @SerializedName("orderID")
    @Expose
	private Long orderId;
    @JsonProperty("question")
    @SerializedName("question")
    @Expose
	private String question = "";
    @JsonProperty("crib")
    @SerializedName("crib")
    @Expose
	private String crib;
    @JsonProperty("shared")
    @SerializedName("shared")
    @Expose
	private boolean shared;
	@JsonProperty("shareable")
	@SerializedName("shareable")
	@Expose
	private boolean shareable = true;

	@JsonProperty("vocabCard")
    @SerializedName("vocabCard")
    @Expose
    private boolean vocabCard;

	private long expirationDate;
	
	private String displayType;
	
	private boolean casesensitive;
	
	private boolean pretendPossibleAnswers;
	
	// Local-only flag that Jackson neither reads nor writes.
	@JsonIgnore
	private boolean favourite;
	
	public long getFilecardId() {
		return filecardId;
	}


	public void setFilecardId(long filecardId) {
		this.filecardId = filecardId;
	}


	public long getLessonId() {
		return lessonId;
	}


	public void setLessonId(long lessonId) {
		this.lessonId = lessonId;
	}


	public Long getLessonCloudId() {
		return lessonCloudId;
	}


	public void setLessonCloudId(Long lessonCloudId) {
		this.lessonCloudId = lessonCloudId;
	}


	// Null until set. The setter takes a primitive, so once set this cannot be cleared back to
	// null.
	public Long getOrderId() {
		return orderId;
	}


	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}


	public String getQuestion() {
		return question;
	}


	public void setQuestion(String question) {
		this.question = question;
	}


	// True when the crib holds a media tag or any visible text. For example, "<p>&nbsp;</p>" gives
	// false and "<img src='a.png'>" gives true. A null crib gives false.
	public boolean hasCrib()
	{
		if(crib == null)
			return false;

		String cribContent = crib.trim();
		if(cribContent.contains("<audio") || cribContent.contains("<video") || cribContent.contains("<img"))
			return true;

		// Parsing as HTML drops every tag and decodes entities, leaving only visible text, e.g.
		// "<b> x </b>" gives "x".
		cribContent = Jsoup.parse(cribContent).text();
		// Java's \s does not match U+00A0 by default. Jsoup decodes &nbsp; to that character, so
		// it is listed explicitly.
		cribContent = cribContent.replaceAll("[\\s\u00A0]", "");

		// If nothing is left after all whitespace is removed, the crib shows nothing.
		return !StringUtils.isEmpty(cribContent);
	}

	public String getCrib() {
		return crib;
	}


	public void setCrib(String crib) {
		this.crib = crib;
	}


	public long getExpirationDate() {
		return expirationDate;
	}


	public void setExpirationDate(long expirationDate)
	{
			this.expirationDate = expirationDate;
	}


	public String getDisplayType() {
		return displayType;
	}


	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}


	public boolean isCasesensitive() {
		return casesensitive;
	}


	public void setCasesensitive(boolean casesensitive) {
		this.casesensitive = casesensitive;
	}


	public boolean isPretendPossibleAnswers() {
		return pretendPossibleAnswers;
	}


	public void setPretendPossibleAnswers(boolean pretendPossibleAnswers) {
		this.pretendPossibleAnswers = pretendPossibleAnswers;
	}


	public boolean isFavourite() {
		return favourite;
	}


	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}


	@Override
	public String toString() {
		// Includes deleted from the superclass, but leaves out several fields such as displayType,
		// expirationDate and favourite.
		return super.toString() +
				  "\nBYFilecard:\n" + "filecardId=" + filecardId + ", lessonId=" + lessonId + ", lessonCloudId=" + lessonCloudId
				+ ", orderId=" + orderId + ",\nquestion=" + question + ",\ncrib=" + crib
				+ ", \nvocab=" + vocabCard + ", \nshared=" + shared
				+ ", \ndeleted=" + deleted + "]";
	}

	public boolean isShareable() {
		return shareable;
	}

	public void setShareable(boolean shareable) {
		this.shareable = shareable;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isVocabCard() {
		return vocabCard;
	}

	public void setVocabCard(boolean vocabCard) {
		this.vocabCard = vocabCard;
	}
}

/*
 * Lists feature codes as enum constants, each holding a fixed string that getValue returns.
 */
package com.meltavex.meltavex2.model;

public enum BYFeatureType
{
	EXTENDEDSTATISTIC ("ExtendedStatistic"),
	MOBILEFORMATTING ("MobileFormatting"),
	CREATE_VOCAB_CARDS ("CreateVocabCards"),
	FEATURE_AD_FREE("AdvertisementFree"),
	FEATURE_AD_FREE_MOBILE("AdvertisementFreeMobile"),
	SCAN_TRANSLATE ("UseOcrService"),
	SAFE_SYNC ("SafeSync"),
	VOC_LIST ("OcrVocList"),
	DICTIONARY("OcrDictionary"),
	LEARNCOACH("LearnCoach"),
	ANALYTICS_DISABLED("AnalyticsDisabled"),
	CRASHLYTICS_DISABLED("CrashlyticsDisabled"),
	PERSONALIZED_AD_DISALED("PersonalizedAdDisabled"),
	NO_IN_APP_PURCHASES("NoInAppPurchases"),
	OWN_CONTENT_IN_COMMERCIAL("OwnContentInCommercial");

	private final String featureCode;

	private BYFeatureType(String featureCode)
	{
		this.featureCode = featureCode;
	}

	/**
	 * The string often differs from the constant name, e.g. SCAN_TRANSLATE gives "UseOcrService",
	 * so string lookups must compare against getValue, not name().
	 */
	public String getValue()
	{
		return featureCode;
	}
}

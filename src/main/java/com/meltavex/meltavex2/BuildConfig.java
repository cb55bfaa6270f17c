package com.meltavex.meltavex2;

/**
 * The build's feature flags.
 */
public final class BuildConfig {
	public static final boolean ENABLE_IN_APP_PURCHASE = true;
	public static final boolean ENABLE_SUBSERVER_SSO_LOGIN = true;
	public static final boolean ENABLE_FIREBASE = true;
	public static final boolean ENABLE_POWER_PREDICTION = true;
	public static final boolean ENABLE_LONG_TERM_PREDICTION = true;
	public static final boolean SHOW_HELP = true;
	public static final boolean PIE_CHART_HOME_SCREEN = true;
	public static final boolean SHOW_LEARNMODE_SELECTION = true;
	public static final boolean ENABLE_LEGACY_GAMIFICATION = false;
	public static final boolean ENABLE_GAMIFICATION = true;
	public static final boolean ENABLE_RN = true;
	public static final boolean ENABLE_TWIST_CARDS = false;
	public static final boolean ENABLE_OCR = true;
	public static final boolean ENABLE_OCR_VOC_LIST = true;
	public static final boolean ENABLE_OCR_DICTIONARY = true;
	public static final boolean ENABLE_LEARNCOACH = true;
	public static final boolean SHOW_REGISTER_BUTTON = true;
}

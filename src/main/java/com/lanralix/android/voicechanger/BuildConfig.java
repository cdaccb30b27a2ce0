package com.lanralix.android.voicechanger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

  /**
   * Is the application in debug mode?
   */
   public static final boolean DEBUG = false;

  /**
   * Application ID for distribution
   */
  public static final String APPLICATION_ID = "com.lanralix.android.voicechanger";

  /**
   * Application name
   */
  public static final String APP_NAME = "sample-voicechanger";

  /**
   * Name of the current Build Type
   */
  public static final String BUILD_TYPE = "release";

  /**
   * Version code
   */
  public static final int VERSION_CODE = 13;

  /**
   * Version name
   */
  public static final String VERSION_NAME = "1.1.1";

  /**
   * Open广告id
   */
  public static final String VOICE_CHANGER_OPEN_ADS = "YOUR_OPEN_AD_UNIT_ID";

  /**
   * Main页面插屏广告id
   */
  public static final String VOICE_CHANGER_MAIN_INTERSTITIAL_ADS = "YOUR_MAIN_INTERSTITIAL_AD_UNIT_ID";

  /**
   * 历史页面banner广告id
   */
  public static final String VOICE_CHANGER_HISTORY_BANNER_ADS = "YOUR_HISTORY_BANNER_AD_UNIT_ID";

  /**
   * 设置页面banner广告id
   */
  public static final String VOICE_CHANGER_SETTING_BANNER_ADS = "YOUR_SETTING_BANNER_AD_UNIT_ID";

  /**
   * 播放界面 banner 广告
   */
  public static final String VOICE_CHANGER_PLAY_BANNER_ADS = "YOUR_PLAY_BANNER_AD_UNIT_ID";

  /**
   * 播放详情页面插屏广告
   */
  public static final String VOICE_CHANGER_DETAIL_INTERSTITIAL_ADS = "YOUR_DETAIL_INTERSTITIAL_AD_UNIT_ID";

  /**
   * 播放详情页面banner广告id
   */
  public static final String VOICE_CHANGER_DETAIL_BANNER_ADS = "YOUR_DETAIL_BANNER_AD_UNIT_ID";
}

/*
 * Build-time switches for the game client: media and BGM, SNS menu, opening movie, volume check
 * and kakao features, plus the strings and file names those features read.
 */
package com.norratro.game;

public class Constants {
	// メディア
	public static final boolean IS_MEDIA = false;
	public static final String WEB_BGM_START_URL = "";
	
	public static final String WEB_FILTER_CHECK_PREFIX1 = "index.php";
	public static final String WEB_FILTER_CHECK_PREFIX2 = "view=";
	
	public static final String WEB_FILTER_BGM_SETTING_FILE = "GameBgmSetting.json";
	
	// SNSメニュー
	public static final boolean IS_SNS_MENU = true;
	
	// オープニングムービーを使用する
	public static final boolean IS_OPENING_MOVIE = false;
	public static final String OPENING_MOVIE_JSON = "{\"src\":\"op.mp4\"}";
	
	// 音量計測を行う
	public static final boolean IS_VOLUME_CONFIRM = false;
	
	// kakao
	public static final boolean IS_KAKAO = false;
	
}

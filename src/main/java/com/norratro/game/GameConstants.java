/*
 * Holds game feature flags and strings in one shared instance. Nothing is read until the first
 * getter call: each getter runs validate, which on first use sets defaults in init and then
 * overrides them from the raw resource ggee_game_constants, a JSON object whose keys are all
 * optional. Later calls return the stored values, which are never reloaded.
 */
package com.norratro.game;

import com.norratro.GgeeSdk;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;

import org.json.JSONObject;

public class GameConstants {

	private static GameConstants instance = new GameConstants();
	
	/**
	 * Set after the first init and load, after which validate does nothing and getters return the
	 * stored values.
	 */
	private boolean mIsValid = false;
	
	private boolean mIsVolumeConfirm;
	private boolean mIsOpeningMovie;
	private boolean mIsOpeningMovieFirstCancel;
	private boolean mIsMedia;
	private boolean mIsSnsMenu;
	private boolean mIsMenuGgeeUser;
	private boolean mIsKakao;
	private boolean mIsIFrame;
	private boolean mIsGameTopFinish;
	private String mOpeningMovieJson;
	private String mWebFilterBgmSettingFile;
	private String mWebFilterBgmCheckPrefix1;
	private String mWebFilterBgmCheckPrefix2;
	private String mWebFilterBgmStartUrl;
	private String mPurchaseCurrencyName;
	private boolean mIsMenuPublishMigrationToken;
	private boolean mIsMenuAcceptMigrationToken;
	private boolean mIsMenuNotification;
	
	private GameConstants() {
	}
	
	public static GameConstants getInstance() {
		return instance;
	}
	
	private void init() {
		mIsVolumeConfirm = false;
		mIsOpeningMovie = false;
		mIsOpeningMovieFirstCancel = true;
		mIsMedia = false;
		mIsSnsMenu = true;
		mIsMenuGgeeUser = false;
		mIsKakao = false;
		mIsIFrame = false;
		// mIsIFrame defaults to true for these two service ids, and an IS_IFRAME key in the
		// resource still overrides it.
		if (GgeeSdk.getInstance().getServiceId() == 16
				|| GgeeSdk.getInstance().getServiceId() == 12) {
			mIsIFrame = true;
		}
		mIsGameTopFinish = false;
		mOpeningMovieJson = "{\"src\":\"op.mp4\"}";
		
		mWebFilterBgmSettingFile = "GameBgmSetting.json";
		mWebFilterBgmCheckPrefix1 = "index.php";
		mWebFilterBgmCheckPrefix2 = "view=";
		mWebFilterBgmStartUrl = "";
		
		mPurchaseCurrencyName = "";
		
		mIsMenuPublishMigrationToken = false;
		mIsMenuAcceptMigrationToken = false;
		mIsMenuNotification = false;
	}
	
	private void loadSettings() {
		try {
			String json = GameUtils.readResourceFile("raw","ggee_game_constants");
			// A missing or empty resource resets some of the values init already set and returns,
			// so mIsOpeningMovieFirstCancel, mIsMenuGgeeUser, mIsIFrame, mIsGameTopFinish, the
			// currency name and the migration and notification flags keep their init values.
			if(null == json || 0 == json.length()) {
				mIsVolumeConfirm = false;
				mIsOpeningMovie = false;
				mIsMedia = false;
				mIsSnsMenu = true;
				mIsKakao = false;
				mOpeningMovieJson = "{\"src\":\"op.mp4\"}";

				mWebFilterBgmSettingFile = "GameBgmSetting.json";
				mWebFilterBgmCheckPrefix1 = "index.php";
				mWebFilterBgmCheckPrefix2 = "view=";
				mWebFilterBgmStartUrl = "";
				return;
			}
			
			// Each key is applied only when present, in this order. A value getBoolean can't
			// convert throws, and the catch stops there: with IS_MEDIA set to "yes", the volume
			// and the two opening-movie keys are applied, while IS_MEDIA and every key after it
			// keep their defaults.
			JSONObject constants = new JSONObject(json);
			if(constants.has("IS_VOLUME_CONFIRM")) {
				mIsVolumeConfirm = constants.getBoolean("IS_VOLUME_CONFIRM");
			}
			if(constants.has("IS_OPENING_MOVIE")) {
				mIsOpeningMovie = constants.getBoolean("IS_OPENING_MOVIE");
			}
			if(constants.has("IS_OPENING_MOVIE_FIRST_CANCEL")) {
				mIsOpeningMovieFirstCancel = constants.getBoolean("IS_OPENING_MOVIE_FIRST_CANCEL");
			}
			if(constants.has("IS_MEDIA")) {
				mIsMedia = constants.getBoolean("IS_MEDIA");
			}
			if(constants.has("IS_SNS_MENU")) {
				mIsSnsMenu = constants.getBoolean("IS_SNS_MENU");
			}
			if(constants.has("IS_MENU_GGEE_USER")) {

				mIsMenuGgeeUser = constants.getBoolean("IS_MENU_GGEE_USER");
			}
			if(constants.has("IS_KAKAO")) {
				mIsKakao = constants.getBoolean("IS_KAKAO");
			}
			if(constants.has("IS_IFRAME")) {
				mIsIFrame = constants.getBoolean("IS_IFRAME");
			}
			if(constants.has("IS_GAME_TOP_FINISH")) {
				mIsGameTopFinish = constants.getBoolean("IS_GAME_TOP_FINISH");
			}
			if(constants.has("OPENING_MOVIE_JSON")) {
				// Stored as the raw string, and it is not parsed here.
				mOpeningMovieJson = constants.getString("OPENING_MOVIE_JSON");
			}
			if(constants.has("WEB_FILTER_BGM_SETTING_FILE")) {
				mWebFilterBgmSettingFile = constants.getString("WEB_FILTER_BGM_SETTING_FILE");
			}
			if(constants.has("WEB_FILTER_CHECK_PREFIX1")) {
				// The prefix and start-URL keys are WEB_FILTER_CHECK_PREFIX1,
				// WEB_FILTER_CHECK_PREFIX2 and WEB_BGM_START_URL, which differ from the field
				// names.
				mWebFilterBgmCheckPrefix1 = constants.getString("WEB_FILTER_CHECK_PREFIX1");
			}
			if(constants.has("WEB_FILTER_CHECK_PREFIX2")) {
				mWebFilterBgmCheckPrefix2 = constants.getString("WEB_FILTER_CHECK_PREFIX2");
			}
			if(constants.has("WEB_BGM_START_URL")) {
				mWebFilterBgmStartUrl = constants.getString("WEB_BGM_START_URL");
			}
			if(constants.has("PURCHASE_CURRENCY_NAME")) {
				mPurchaseCurrencyName = constants.getString("PURCHASE_CURRENCY_NAME");
			}
			if(constants.has("IS_MENU_PUBLISH_MIGRATION_TOKEN")) {
				mIsMenuPublishMigrationToken = constants.getBoolean("IS_MENU_PUBLISH_MIGRATION_TOKEN");
			}
			if(constants.has("IS_MENU_ACCEPT_MIGRATION_TOKEN")) {
				mIsMenuAcceptMigrationToken = constants.getBoolean("IS_MENU_ACCEPT_MIGRATION_TOKEN");
			}
			if(constants.has("IS_MENU_NOTIFICATION")) {
				mIsMenuNotification = constants.getBoolean("IS_MENU_NOTIFICATION");
			}
		} catch(Exception e) {
			GameLog.e("loadSettings", e);
		}
	}
	
	private void validate() {
		if(!mIsValid) {
			// 初期化
			init();

			// 設定ファイル読み込み
			loadSettings();
			
			// Set even after a load failure, so a bad resource is not read again; the getters then
			// return the defaults plus any keys applied before the failure.
			mIsValid = true;
		}
	}
	
	public boolean isVolumeConfirm() {
		// Every getter calls validate first, so whichever getter runs first triggers the load.
		validate();
		return mIsVolumeConfirm;
	}
	
	public boolean isOpeningMovie() {
		validate();
		return mIsOpeningMovie;
	}
	
	public boolean isOpeningMovieFirstCancel() {
		validate();
		return mIsOpeningMovieFirstCancel;
	}

	public boolean isMedia() {
		validate();
		return mIsMedia;
	}
	
	public boolean isSnsMenu() {
		validate();
		return mIsSnsMenu;
	}
	
	public boolean isMenuGgeeUser() {
		validate();
		return mIsMenuGgeeUser;
	}
	
	public boolean isKakao() {
		validate();
		return mIsKakao;
	}
	
	public boolean isIFrame() {
		validate();
		return mIsIFrame;
	}
	
	public boolean isIsGameTopFinish() {
		validate();
		return mIsGameTopFinish;
	}
	
	
	public String getOpeningMovieJson() {
		validate();
		return mOpeningMovieJson;
	}
	
	public String getWebFilterBgmSettingFile() {
		validate();
		return mWebFilterBgmSettingFile;
	}
	
	public String getWebFilterBgmCheckPrefix1() {
		validate();
		return mWebFilterBgmCheckPrefix1;
	}
	

	public String getWebFilterBgmCheckPrefix2() {
		validate();
		return mWebFilterBgmCheckPrefix2;
	}
	
	public String getWebFilterBgmStartUrl() {
		validate();
		return mWebFilterBgmStartUrl;
	}
	
	public String getPurchaseCurrencyName() {
		validate();
		return mPurchaseCurrencyName;
	}
	
	public boolean isMenuPublishMigrationToken() {
		validate();
		return mIsMenuPublishMigrationToken;
	}

	public boolean isMenuAcceptMigrationToken() {
		validate();
		return mIsMenuAcceptMigrationToken;
	}
	
	public boolean isMenuNotification() {
		validate();
		return mIsMenuNotification;
	}
}

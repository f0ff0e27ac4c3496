/*
 * Runs a web-based game inside an activity meant to be subclassed: onCreate resolves resource ids
 * by name, builds the main layout and embeds a GameWebView wired to a chrome client, a web view
 * client and the SDK, Twitter and Facebook singletons. Lifecycle, key, new-intent and
 * activity-result callbacks are forwarded to the web view, the chrome client and the SDK. The menu
 * key or the settings button opens a settings dialog whose commands lead to confirmation dialogs,
 * SDK screens or empty protected hooks for subclasses. When a ripple settings JSON is in the
 * assets, a gesture detector fed from dispatchTouchEvent draws animated ripples at touch points,
 * repeating while a long press or scroll lasts. The resource id fields are filled by
 * initResourceID and must be set before initViews and initWebView read them.
 */
package com.norratro.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.GgeeGameWebViewOnListener;
import com.norratro.GgeeSdk;
import com.norratro.facebook.FacebookManager;
import com.norratro.game.share.TwitterImplementation;
import com.norratro.game.utils.GameFinishTimerActivity;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;
import com.norratro.game.utils.ImageProgressLayout;
import com.norratro.game.utils.RandomImageProgressLayout;
import com.norratro.game.utils.RippleEffect;
import com.norratro.game.web.GameWebChromeClient;
import com.norratro.game.web.GameWebView;
import com.norratro.game.web.GameWebViewClient;
import com.norratro.game.web.WebCustomViewInterface;
import com.norratro.ticket.facebook.FacebookImpl;
import com.norratro.utils.android.DispUtil;
import com.norratro.utils.android.LicensesDialog;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.utils.service.TwitterUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

/**
 * テンプレートのActivity
 * 利用の際は、このActivityを継承してください。
 */
public class GameActivity extends GameFinishTimerActivity implements
		View.OnClickListener {

	/** アプリ名 */
	private String mTitle;
	/** Mainレイアウト Logoの変更に使用 */
	private RelativeLayout mMainFrame;
	/** WebViewのチャンネル */
	private GameWebChromeClient mChromeClient;
	/** WebViewのクライアント */
	private GameWebViewClient mWebViewClient;
	/** GameView */
	private GameWebView mGameWebView;
	/** プログレスバー */
	private View mProgressBar;
	/** CustomViewを一度でも表示した場合true */
	private boolean mIsCustomView = false;
	/** CustomViewを表示中の場合true */
	private boolean mVisibleCustomView = false;
	/** 設定ダイアログ */
	private SettingsDialog mSettingDialog;

	/** メインのレイアウト */
	private int RESOURCE_LAYOUT_MAIN;
	/** ゲーム終了のタイトル */
	private int RESOURCE_STRING_GAME_FINISH_TITLE;
	/** webviewのキャッシュクリアのタイトル */
	private int RESOURCE_STRING_GAME_WEBVIEW_CLEAN_MESSAGE;
	/** ゲーム終了でYESの場合 */
	private int RESOURCE_STRING_GAME_YES;
	/** ゲーム終了でNOの場合 */
	private int RESOURCE_STRING_GAME_NO;

	/** 画面のスケーリングのタイトル */
	private int RESOURCE_STRING_SCALE_MSG;
	/** 画面のスケーリング変更でOKの場合 */
	private int RESOURCE_STRING_SCALE_OK;
	/** 画面のスケーリング変更でキャンセルの場合 */
	private int RESOURCE_STRING_SCALE_CANCEL;

	/** ヘッダーロゴのID */
	private int RESOURCE_ID_HEADER_LOGO;
	/** Header Logo */
	private int RESOURCE_DRAWABLE_HEADER_LOGO;
	/** Circle ボタン */
	private int RESOURCE_ID_BUTTON_CIRCLE;
	/** Settings ボタン */
	private int RESOURCE_ID_BUTTON_SETTINGS;

	/** メインレイアウトID */
	private int RESOURCE_ID_LAYOUT_MAIN_FRAME;
	/** 一番上の親のレイアウトID Transition時に背景色を変更するときに利用*/
	private int RESOURCE_ID_GAME_BG_LAYOUT;
	/** Transition時に変更する背景色のリソースID*/
	private int RESOURCE_COLOR_TRANSITION_BG;
	/** GameViewレイアウトID */
	private int RESOURCE_ID_GAMEVIEW_LAYOUT;
	/** WebViewの背景色のリソースID*/
	private int RESOURCE_COLOR_GAME_VIEW_BG;
	/** プログレスバーのレイアウトID*/
	private int RESOURCE_ID_PROGRESSBAR;
	/** リップルエフェクトレイアウト*/
	private int RESOURCE_ID_RIPPLE_LAYOUT;
	/** リップルエフェクト最初期設定*/
	private int RESOURCE_ID_RIPPLE_1;
	
	/**
	 * Delay in milliseconds between repeated ripples posted by repeatRunnable; 100 gives at most
	 * about ten ripples a second while the finger stays down.
	 */
	private static final int REPEAT_INTERVAL = 100;
	/**
	 * Size of the ripple ring buffer: at most 20 ripple views sit in the ripple layout at once,
	 * and the 21st ripple reuses slot 0 after removing the view held there.
	 */
	static final int ripple_max = 20;
	/**
	 * Next slot of ripple_layout_array to fill, kept within 0..ripple_max-1; being static, it is
	 * shared by all instances in the process and keeps its value when the activity is recreated.
	 */
	static int ripple_count=0;
	/**
	 * Created during field initialisation without an explicit looper, so it posts to the thread
	 * that builds the activity; repeatRunnable runs through it.
	 */
	private Handler handler = new Handler();
	/**
	 * True while the repeat chain is running; it keeps onLongPress and onScroll from posting
	 * repeatRunnable twice, and clearing it on UP, CANCEL or fling ends the chain at its next run.
	 */
	private boolean keyRepeatIsContinue = false;
	/**
	 * Last touch position, written by dispatchTouchEvent and the gesture callbacks and read by
	 * repeatRunnable, so repeated ripples follow the finger.
	 */
	private int touchX,touchY;

	/**
	 * Ring buffer of inflated ripple views; it stays null unless initRippleEffect finds the
	 * settings file.
	 */
	RelativeLayout [] ripple_layout_array;
	
	/**
	 * The order in onCreate matters: ids are resolved before setContentView, because
	 * RESOURCE_LAYOUT_MAIN is 0 until then, and the view setup must follow setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getIdentifier returns 0 when no string named app_name exists, and getString(0) then
		// throws Resources.NotFoundException.
		int app_name = getResources().getIdentifier("app_name", "string",
				getPackageName());
		mTitle = getString(app_name);

		// A failure only logs, and startup continues without the flag.
		try {
			// ハードウェアアクセラレーション
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		} catch (Exception e) {
			GameLog.e("init error", e);
		}

		// Orientation is read once, at creation; fullscreen is applied only if the activity is
		// landscape at that moment.
		try {
			Configuration conf = getResources().getConfiguration();
			// 横画面の場合は全画面表示
			if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE){
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} catch (Exception e) {
			GameLog.e("landscape error", e);
		}

		// リソース定数の設定。R.javaが無い場合の対応
		initResourceID();

		// Registers this activity with the SDK singleton, whose startSocial* methods and result
		// handlers this class calls later.
		GgeeSdk.getInstance().setCurrentActivity(this);

		// Main Layoutの設定
		setContentView(RESOURCE_LAYOUT_MAIN);
		// initViews and initWebView both use findViewById, so they only work after the layout is
		// set.
		initViews();
		// WebView関連の設定
		initWebView();
		
		// Returns early, with no gesture detector, when the ripple views or the settings file are
		// missing.
		initRippleEffect();

		// Installs the Twitter and Facebook implementations in their singletons; onActivityResult
		// later reads the Facebook one back.
		TwitterUtil.getInstance().setInterface(new TwitterImplementation(this));
		FacebookManager.getInstance().setInterface(new FacebookImpl());
		TrackingUtil.launchGame();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			TrackingUtil.trackGameView(null);
			// WebView.onResume is called by reflection, and only once a custom view such as a
			// video has been shown; reflection failures are caught below and only printed.
			if (mIsCustomView) {
				Method method = WebView.class.getMethod("onResume",
						(Class[]) null);
				method.invoke(mGameWebView, (Object[]) null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			TrackingUtil.pauseGameView();
			// A custom view still on screen is asked to hide before the web view is paused.
			if (this.mVisibleCustomView) {
				this.mChromeClient.onHideCustomView();
			}
			if (mIsCustomView) {
				Method method = WebView.class.getMethod("onPause",
						(Class[]) null);
				method.invoke(mGameWebView, (Object[]) null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy; setting the field to null makes later calls on mGameWebView
		// throw NullPointerException, which onActivityResult and onNewIntent catch.
		try {
			mGameWebView.stopLoading();
			mGameWebView.destroy();
			mGameWebView = null;
		} catch (Exception e) {
			GameLog.e("onDestroy error", e);
		}
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// BACK and MENU events are always reported as handled, whatever their action; only other
		// keys go through the default dispatch.
		boolean handled = true;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// While a custom view is visible, BACK goes to the chrome client, otherwise straight
			// to the web view; the activity's own back handling is never reached.
			if (this.mVisibleCustomView) {
				this.mChromeClient.dispatchKeyEvent(event);
			} else {
				mGameWebView.dispatchKeyEvent(event);
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			// Only ACTION_UP opens the dialog, so one press, down then up, shows it once.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				GameLog.d("key draw return");
				// 設定画面の呼び出し
				showSettingDialog();
			}
			break;
		default:
			handled = super.dispatchKeyEvent(event);
			break;
		}
		return handled;
	}

	/**
	 * 設定画面を出す
	 */
	protected void showSettingDialog() {
		// The dialog is built once and then reused; the first list is shown with false, and
		// SETTING_MORE shows it again with true.
		if (mSettingDialog == null) {
			mSettingDialog = new SettingsDialog(this);
		}
		mSettingDialog.show(this, this.mSettingDialogListener, false);
	}

	DialogInterface.OnClickListener mSettingDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			try {
				// which is the position of the clicked item; getCommandId maps it to a command
				// constant, so list order need not match the constants. An id with no case does
				// nothing, and any exception is only logged.
				int commandId = mSettingDialog.getCommandId(which);
				switch (commandId) {
				case SettingsDialog.SETTING_MORE:
					// 設定画面を再表示
					mSettingDialog.show(GameActivity.this,
							mSettingDialogListener, true);
					break;
				case SettingsDialog.SETTING_FINISH:
					gamefinishDialog();
					break;
				case SettingsDialog.SETTING_RELOAD:
					getGameWebView().reload();
					break;
				case SettingsDialog.SETTING_MYPAGE:
					GgeeSdk.getInstance().startSocialActivity();
					break;
				case SettingsDialog.SETTING_NOTIFICATION:
					loadNotifySetting();
					break;
				case SettingsDialog.SETTING_CACHE_CLEAR:
					cleanCacheDialog();
					break;
				case SettingsDialog.SETTING_LICENSE:
					showLicenses();
					break;
				case SettingsDialog.SETTING_OPENING:
					settingOpening();
					break;
				case SettingsDialog.SETTING_SCALE_OFF:
					// 縮小画面表示
					showScaleSettingChangeDialog(false);
					break;
				case SettingsDialog.SETTING_SCALE_ON:
					// フル画面表示
					showScaleSettingChangeDialog(true);
					break;
				case SettingsDialog.SETTING_VOLUME:
					settingVolume();
					break;
				// The test and migration-token entries call protected hooks that are empty here
				// and do nothing unless a subclass overrides them.
				case SettingsDialog.SETTING_KAKAO_USER:
					// カカオテスト用
					showKakaoUserId();
					break;
				case SettingsDialog.SETTING_GGEE_USER:
					// GGEE テスト用
					showGgeeUserId();
					break;
				case SettingsDialog.SETTING_PUBLISH_MIGRATION_TOKEN:
					showPublishMigrationToken();
					break;
				case SettingsDialog.SETTING_ACCEPT_MIGRATION_TOKEN:
					showAcceptMigrationToken();
					break;
				}
			} catch (Exception e) {
				GameLog.e("error", e);
			}
		}
	};

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go in turn to purchase, social, web view and Facebook handlers; the two SDK
		// calls are outside the try.
		GgeeSdk.getInstance().onPurchaseActivityResult(requestCode, resultCode,
				data);
		GgeeSdk.getInstance().onSocialActivityResult(requestCode, resultCode,
				data);

		// Only NullPointerException is caught, which covers mGameWebView after onDestroy has
		// cleared it; other exceptions propagate.
		try {
			mGameWebView.onActivityResult(requestCode, resultCode, data);
			FacebookManager.getInstance().getInterface()
					.onActivityResult(requestCode, resultCode, data);
		} catch (NullPointerException e) {
			GameLog.e("onActivityResult error", e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(final Intent it) {
		try {
			// super.onNewIntent is not called here; the intent goes only to the web view.
			mGameWebView.onNewIntent(it);
		} catch (NullPointerException e) {
			GameLog.e("onNewIntent error", e);
		}
	}

	@Override
	public void onClick(final View view) {
		// 設定画面の呼び出し
		final View settings = findViewById(RESOURCE_ID_BUTTON_SETTINGS);
		if (view == settings) {
			showSettingDialog(); // ボタンを押した場合
		} else if (view == findViewById(RESOURCE_ID_BUTTON_CIRCLE)) {
			GgeeSdk.getInstance().startSocialCircleActivity();
		}
	}

	/**
	 * ゲーム終了ダイアログ　表示
	 */
	protected void gamefinishDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 検索ボタンは無視
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true for SEARCH consumes that key; every other key returns false and
				// keeps its default handling, so BACK still cancels the dialog.
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		builder.setTitle(mTitle);
		// A null listener makes NO just dismiss the dialog.
		builder.setNegativeButton(getString(RESOURCE_STRING_GAME_NO), null);
		builder.setMessage(getString(RESOURCE_STRING_GAME_FINISH_TITLE));
		builder.setPositiveButton(getString(RESOURCE_STRING_GAME_YES),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						gamefinish();
					}
				});
		builder.show();
	}

	/**
	 * キャッシュを破棄するダイアログを表示
	 */
	protected void cleanCacheDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 検索ボタンは無視
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		builder.setTitle(mTitle);
		builder.setMessage(getString(RESOURCE_STRING_GAME_WEBVIEW_CLEAN_MESSAGE));
		builder.setPositiveButton(getString(RESOURCE_STRING_GAME_YES),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						cleanCache();
					}
				});
		builder.show();
	}

	/**
	 * ライセンスダイアログを表示
	 */
	protected void showLicenses() {
		LicensesDialog d = new LicensesDialog(this);
		d.showLicensesDialog();
	}

	/**
	 * ゲーム終了
	 */
	private void gamefinish() {
		// Only finishes the activity; the web view is stopped and destroyed in onDestroy.
		finish();
	}

	/*
	 * webviewのキャッシュ破棄
	 */
	public void cleanCache() {
		try {
			// Passing true also removes the cached files on disk, not only the in-memory cache.
			mGameWebView.clearCache(true);
		} catch (Exception e) {
			GameLog.e("cleanCache error", e);
		}
	}

	/**
	 * 通知設定画面を開く
	 */
	protected void loadNotifySetting() {
		try {
			GgeeSdk.getInstance().startSocialNotifySettingsActivity();
		} catch (Exception e) {
			GameLog.e("loadNotifySetting error", e);
		}
	}

	/**
	 * アプリ個別サウンド設定のテンプレートメソッド
	 */
	protected void settingVolume() {
	}

	/**
	 * オープニング設定のテンプレートメソッド
	 */
	protected void settingOpening() {
	}

	/**
	 * kakaoチェック用のテンプレートメソッド
	 */
	protected void showKakaoUserId() {
	}

	/**
	 * ggeeチェック用のテンプレートメソッド
	 */
	protected void showGgeeUserId() {
	}

	/**
	 * トークン発行チェック用のテンプレートメソッド
	 */
	protected void showPublishMigrationToken() {
	}

	/**
	 * トークン決済チェック用のテンプレートメソッド
	 */
	protected void showAcceptMigrationToken() {
	}

	/**
	 * スケーリング変更用の問い合わせダイアログを出す
	 */
	public void showScaleSettingChangeDialog(final boolean isforce) {
		// Captures the activity for the listener below, where this would mean the listener.
		final GameActivity activity = this;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(RESOURCE_STRING_SCALE_MSG));
		builder.setPositiveButton(getString(RESOURCE_STRING_SCALE_OK),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {

						// Saves the choice (SETTING_SCALE_ON passes true, SETTING_SCALE_OFF passes
						// false), then finishes and relaunches the app so the new scaling applies
						// from a fresh start.
						DispUtil.setUserSetting(activity, isforce);
						gamefinish();
						restatActivity();
					}
				});
		builder.setNegativeButton(getString(RESOURCE_STRING_SCALE_CANCEL), null);
		builder.show();
	}

	/**
	 * アプリ再起動
	 */
	protected void restatActivity() {
		// Replaces the transition animation with a fade.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

		// Stays empty if no launcher activity of this package is found.
		String launchClassName = "";
		final Intent it = new Intent(Intent.ACTION_MAIN, null);
		it.addCategory(Intent.CATEGORY_LAUNCHER);
		final PackageManager packageManager = getPackageManager();
		// Lists every launcher activity on the device; the first one whose package matches this
		// app is chosen.
		final List<ResolveInfo> appsInfo = packageManager.queryIntentActivities(
				it, 0);
		for (ResolveInfo info : appsInfo) {
			if (info.activityInfo.packageName.equals(this.getPackageName())) {
				launchClassName = info.activityInfo.name;
				break;
			}
		}

		it.setClassName(this, launchClassName);
		// Starts the launcher activity in a new task and clears any activities above it.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The process is killed right after the start request has been handed to the system, which
		// then launches the activity in a new process; static state such as ripple_count therefore
		// starts over.
		startActivity(it);
		// 既存のアプリを終了する
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * リソースIDの設定。R.javaが無い場合の対応
	 */
	private void initResourceID() {
		// Every id is looked up by name; getIdentifier gives 0 for a missing name. Later code
		// checks 0 only for the optional ones: circle, settings, header, the two colours and the
		// ripple views.
		RESOURCE_LAYOUT_MAIN = getResources().getIdentifier("frame", "layout",
				getPackageName());
		RESOURCE_STRING_GAME_FINISH_TITLE = getResources().getIdentifier(
				"ggee_MainFinish_Title", "string", getPackageName());
		RESOURCE_STRING_GAME_WEBVIEW_CLEAN_MESSAGE = getResources()
				.getIdentifier("ggee_jacket_webview_clean_message", "string",
						getPackageName());
		RESOURCE_STRING_GAME_YES = getResources().getIdentifier(
				"ggee_Main_Yes", "string", getPackageName());
		RESOURCE_STRING_GAME_NO = getResources().getIdentifier("ggee_Main_No",
				"string", getPackageName());

		RESOURCE_STRING_SCALE_MSG = getResources().getIdentifier(
				"ggee_jacket_webview_game_scale_msg", "string",
				getPackageName());
		RESOURCE_STRING_SCALE_OK = getResources().getIdentifier(
				"ggee_jacket_webview_game_scale_ok", "string", getPackageName());
		RESOURCE_STRING_SCALE_CANCEL = getResources().getIdentifier(
				"ggee_cancel", "string", getPackageName());

		// ディスプレイのサイズを取得する
		int width = getResources().getDisplayMetrics().widthPixels;
		if (720 <= width) {
			RESOURCE_DRAWABLE_HEADER_LOGO = getResources().getIdentifier(
					"ggee_header_logo_w720", "drawable", getPackageName());
		} else if (540 <= width) {
			RESOURCE_DRAWABLE_HEADER_LOGO = getResources().getIdentifier(
					"ggee_header_logo_w540", "drawable", getPackageName());
		} else {
			RESOURCE_DRAWABLE_HEADER_LOGO = getResources().getIdentifier(
					"ggee_header_logo", "drawable", getPackageName());
		}

		RESOURCE_ID_LAYOUT_MAIN_FRAME = getResources().getIdentifier(
				"ggee_game_main_frame", "id", getPackageName());

		RESOURCE_ID_HEADER_LOGO = getResources().getIdentifier(
				"ggee_header_logo", "id", getPackageName());
		RESOURCE_ID_BUTTON_SETTINGS = getResources().getIdentifier(
				"ggee_game_setting_button", "id", getPackageName());
		RESOURCE_ID_BUTTON_CIRCLE = getResources().getIdentifier(
				"ggee_circle_button", "id", getPackageName());
		RESOURCE_ID_GAMEVIEW_LAYOUT = getResources().getIdentifier(
				"ggee_game_game_web_view_layout", "id", getPackageName());
		RESOURCE_ID_PROGRESSBAR = getResources().getIdentifier(
				"ggee_game_progress_bar", "id", getPackageName());
		RESOURCE_ID_GAME_BG_LAYOUT = getResources().getIdentifier(
				"ggee_game_game_bg_view_layout", "id", getPackageName());
		RESOURCE_COLOR_TRANSITION_BG = getResources().getIdentifier(
				"game_transition_bgcolor", "color", getPackageName());
		RESOURCE_COLOR_GAME_VIEW_BG = getResources().getIdentifier(
				"game_view_bgcolor", "color", getPackageName());
		RESOURCE_ID_RIPPLE_LAYOUT = getResources().getIdentifier(
				"ggee_game_ripple_effect", "id", getPackageName());
		RESOURCE_ID_RIPPLE_1 = getResources().getIdentifier(
				"ripple_1", "id", getPackageName());
	}

	/**
	 * 各ボタンの設定
	 */
	protected void initViews() {
		// The circle button is wired up only when the SNS menu is enabled and its id resolved; the
		// view found is used without a null check.
		if (GameConstants.getInstance().isSnsMenu()
				&& RESOURCE_ID_BUTTON_CIRCLE != 0) {
			final View circle = findViewById(RESOURCE_ID_BUTTON_CIRCLE);
			circle.setOnClickListener(this);
			// The layout keeps the circle button hidden; it shows only with the SNS menu.
			circle.setVisibility(View.VISIBLE);
		}

		if (RESOURCE_ID_BUTTON_SETTINGS != 0) {
			final View settings = findViewById(RESOURCE_ID_BUTTON_SETTINGS);
			settings.setOnClickListener(this);
		}

		// Both the id and the view are checked; the drawable was chosen by screen width in
		// initResourceID.
		if (RESOURCE_ID_HEADER_LOGO != 0) {
			final View header = findViewById(RESOURCE_ID_HEADER_LOGO);
			if (header != null) {
				header.setBackgroundResource(RESOURCE_DRAWABLE_HEADER_LOGO);
			}
		}
	}

	/*
	 * プログレス画像を作成
	 */
	protected View makeProgress() {
		View v = null;
		// Order of preference: an XML resource named anim_progress_config gives a random-image
		// progress view, otherwise an anime_loading.xml asset gives an image progress view,
		// otherwise the platform ProgressBar is used; every choice starts GONE.
		int res = GameUtils.getResourcesXml(this, "anim_progress_config");
		if (res != 0) {
			RandomImageProgressLayout layout = new RandomImageProgressLayout(
					this);
			v = layout;
			v.setVisibility(View.GONE);
			layout.setAnimationInAsset(res);
		} else {
			try {
				// The stream is opened only to test that the asset exists, and is closed at once.
				InputStream in = getResources().getAssets().open(
						"anime_loading.xml");
				in.close();
			} catch (final Exception e) {
				/*
				 * anime_loading.xmlがなければデフォルトのプログレスバーを利用する
				 */
				final android.widget.ProgressBar progress = new ProgressBar(
						this, null, android.R.attr.progressBarStyle);
				progress.setVisibility(View.GONE);
				return progress;
			}

			ImageProgressLayout layout = new ImageProgressLayout(this);
			v = layout;
			v.setVisibility(View.GONE);
			// Passes the asset name without the .xml extension checked above.
			layout.setAnimationInAsset("anime_loading");
		}
		return v;
	}

	/**
	 * WebView関連の設定
	 */
	private void initWebView() {
		// These three containers are used without null checks, so the main layout must contain all
		// of them.
		final RelativeLayout l = (RelativeLayout) findViewById(RESOURCE_ID_GAMEVIEW_LAYOUT);
		final RelativeLayout bg = (RelativeLayout) findViewById(RESOURCE_ID_GAME_BG_LAYOUT);
		final RelativeLayout pLayout = (RelativeLayout) findViewById(RESOURCE_ID_PROGRESSBAR);
		final Resources res = this.getResources();
		// ビデオを表示したときに利用
		mMainFrame = (RelativeLayout) findViewById(RESOURCE_ID_LAYOUT_MAIN_FRAME);

		// The progress view is added to its container here and handed to the chrome client below.
		mProgressBar = makeProgress();
		pLayout.addView(mProgressBar);

		mGameWebView = new GameWebView(this);
		// On purchase success the returned URL loads in this same web view; the finish callbacks
		// reuse the activity's finish paths; onMessage does nothing. The launch intent is passed
		// in as well.
		mGameWebView.init(new GgeeGameWebViewOnListener() {

			@Override
			public void onPurchaseSuccess(final String url) {
				mGameWebView.loadUrl(url);
			}

			@Override
			public void onMessage(final Message msg) {
			}

			@Override
			public void onGameFinish() {
				gamefinish();
			}

			@Override
			public void onGameFinishDialog() {
				gamefinishDialog();
			}
		}, getIntent());
		mGameWebView.setOption(this);
		mGameWebView.setActivity(this);

		mChromeClient = new GameWebChromeClient();
		mChromeClient.setProgressBar(mProgressBar);
		try {
			// The transition background is set only when the colour resolved; if getColor fails,
			// the error is logged and the chrome client gets no background view.
			if (RESOURCE_COLOR_TRANSITION_BG != 0) {
				bg.setBackgroundColor(res
						.getColor(RESOURCE_COLOR_TRANSITION_BG));
				mChromeClient.setTransmissionBgView(bg);
			}
		} catch (Exception e) {
			GameLog.e("setBackgroundColor error", e);
		}

		mChromeClient.setVisibleThreshold(100);

		// The chrome client gets a separate platform spinner for movies, apart from the game
		// progress view.
		mChromeClient.setMovieProgressBar(new ProgressBar(GameActivity.this));

		mChromeClient.setInterface(new WebCustomViewInterface() {
			@Override
			public View show(final View v) {
				// mIsCustomView never goes back to false, so from now on the reflective pause and
				// resume calls run; mVisibleCustomView follows whether one is on screen now.
				mIsCustomView = true;
				mVisibleCustomView = true;

				final RelativeLayout l = new RelativeLayout(GameActivity.this);
				l.setBackgroundColor(Color.BLACK);

				final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				// Any non-zero value (RelativeLayout.TRUE is -1) enables centring for the video
				// inside the black wrapper.
				param.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				l.addView(v, param);

				// Added last, the black wrapper draws over the other children of mMainFrame; the
				// wrapper, not the video view, is returned.
				mMainFrame.addView(l);
				return l;
			}

			@Override
			public void hide(final View v) {
				mVisibleCustomView = false;

				// Clears the visible flag and removes the given view from mMainFrame.
				mMainFrame.removeView(v);
			}
		});

		mGameWebView.setWebChromeClient(mChromeClient);

		// The client is built with the application context, set on the web view, and then its
		// tracker is started.
		mWebViewClient = new GameWebViewClient(getApplicationContext());
		mGameWebView.setWebViewClient(mWebViewClient);
		mWebViewClient.startTracker();

		// ビューにwebviewをセット
		try {
			if (RESOURCE_COLOR_GAME_VIEW_BG != 0) {
				mGameWebView.setBackgroundColor(res
						.getColor(RESOURCE_COLOR_GAME_VIEW_BG));
			}
		} catch (Exception e) {
			GameLog.e("setBackgroundColor error", e);
		}

		// The web view fills its container and takes focus so that key events reach it.
		l.addView(mGameWebView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mGameWebView.requestFocus();
	}

	/**
	 * Returned typed as WebView; the settings reload command uses it.
	 */
	protected WebView getGameWebView() {
		return mGameWebView;
	}

	protected View getProgressBar() {
		return mProgressBar;
	}

	protected GameWebChromeClient getGameChromeClient() {
		return mChromeClient;
	}

	protected GameWebViewClient getGameWebViewClient() {
		return mWebViewClient;
	}

	/**
	 * Asset name that initRippleEffect checks for and that every RippleEffect loads.
	 */
	String settings_file_name = "RippleEffectSetting.json";

	/**
	 * リップルエフェクト最初期設定
	 */
	private void initRippleEffect() {
		final RelativeLayout pLayout = (RelativeLayout) findViewById(RESOURCE_ID_RIPPLE_LAYOUT);
        final RelativeLayout pRipple1 = (RelativeLayout) findViewById(RESOURCE_ID_RIPPLE_1);
		// Ripples are optional: missing views only log, and a missing settings file leaves the
		// ripple layout INVISIBLE, in both cases with no gesture detector.
		if (pLayout == null || pRipple1 == null) {
			GameLog.d("can not find a ripple layout.");
			return;
		}
		pLayout.setVisibility(View.INVISIBLE);
		try {
			final AssetManager as = getResources().getAssets();
			InputStream in = as.open(settings_file_name);
			in.close();
		} catch (Exception e) {
			/* json設定ファイルがない場合はリップル表示させない */
			GameLog.d("Ripple No Setting file");
			return;
		}
		pLayout.setVisibility(View.VISIBLE);
		pRipple1.setVisibility(View.VISIBLE);
		// The array is allocated only on this path and the detector is set after it, so
		// setRippleEffect never sees a null array.
		this.ripple_layout_array = new RelativeLayout[ripple_max];

		// This instance is used only to run initAnimation and is never added to a view.
		final RippleEffect ripple = new RippleEffect(this);
	    ripple.initAnimation(this.settings_file_name);
		setGestureDetector();
	}

	/**
	 * リップルエフェクトを作成
	 */
	protected View makeRippleEffect() {
		final RippleEffect ripple = new RippleEffect(this);
	    ripple.setAnimation(this.settings_file_name);
		return ripple;
	}

	/**
	 * リップルエフェクトを表示させる
	 */
	private void setRippleEffect(int x, int y, float scale) {
		// Each ripple gets a new RippleEffect to supply its animation drawable.
		RippleEffect ripple = (RippleEffect) makeRippleEffect();
		final RelativeLayout pLayout = (RelativeLayout) findViewById(RESOURCE_ID_RIPPLE_LAYOUT);
		final RelativeLayout pRipple1 = (RelativeLayout) findViewById(RESOURCE_ID_RIPPLE_1);

		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The ripple layout id is looked up by name on every call.
		int RESOURCE_LAYOUT_RIPPLE = getResources().getIdentifier("ripple", "layout", getPackageName());

		if (ripple != null) {

			// Reusing a slot first removes the view it held, which caps the ripple layout at
			// ripple_max views.
			if (ripple_layout_array[ripple_count] != null) {
				pLayout.removeView(ripple_layout_array[ripple_count]);
			}

			ripple_layout_array[ripple_count] = (RelativeLayout)inflater.inflate(RESOURCE_LAYOUT_RIPPLE, null);
			AnimationDrawable drawable = ripple.getAnimationDrawable();

			// The width and height come from the static RippleEffect.ripple_data and are written
			// into pRipple1's own layout params object.
			ViewGroup.LayoutParams param = pRipple1.getLayoutParams();
			param.width = RippleEffect.ripple_data.width;
			param.height = RippleEffect.ripple_data.height;

			// The view size is three times the data size times scale; for example, a width of 40
			// gives 120 for a tap (scale 1.0) and 60 for a repeat (0.5).
			int width_default = (int) (param.width*3 * scale);
			int height_default = (int) (param.height*3 * scale);

			// Jitter: the random value is in [-10,10); the cast truncates it to -10..9, and
			// integer division by 2 gives -5..4 pixels.
			int randX = (int) ((Math.random() * 20.0 - 10.0)) / 2;
	        int randY = (int) ((Math.random() * 20.0 - 10.0)) / 2;
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width_default, height_default);
	        // The top-left margin centres the ripple on (x,y) plus the jitter; for example, x=300,
	        // a width of 120 and randX=3 give a left margin of 243.
	        layoutParams.setMargins(x - width_default / 2 + randX, y - height_default / 2 + randY, 0, 0);

	        ripple_layout_array[ripple_count].setBackgroundDrawable(drawable);
			ripple_layout_array[ripple_count].setLayoutParams(param);
			pLayout.addView(ripple_layout_array[ripple_count], layoutParams);
			
			// The animation starts only after the view is attached to the ripple layout.
			drawable.start();

			// After slot 19 the counter wraps back to 0.
			ripple_count++;
			if(ripple_count > ripple_max-1)
			{
				ripple_count = 0;
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// super handles the event first and its result is returned, so the web view gets touches
		// unchanged and the ripple code only observes them.
		boolean ret = super.dispatchTouchEvent(event);
		// Lifting or cancelling a touch stops repeat ripples.
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL){
			keyRepeatIsContinue = false;
		}
		touchX = (int)event.getX();
		touchY = (int)event.getY();
		// detector stays null when ripples were not set up.
		if(detector != null){
			detector.onTouchEvent(event);
		}
		return ret;
	}
	
	GestureDetector detector = null;
	/**
	 * ジェスチャーを設定
	 */
	private void setGestureDetector() {

		final RelativeLayout pLayout = (RelativeLayout) findViewById(RESOURCE_ID_RIPPLE_LAYOUT);
		// A press draws one full-size ripple; a long press or a scroll starts the chain of
		// half-size ripples at the latest touch point; a fling stops it.
		detector = new GestureDetector(pLayout.getContext(), new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				touchX = (int)e.getX();
				touchY = (int)e.getY();
				// The false returned here is ignored, because dispatchTouchEvent discards the
				// detector's result.
				setRippleEffect(touchX, touchY, 1.0f);
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				keyRepeatIsContinue = false;
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				touchX = (int)e.getX();
				touchY = (int)e.getY();
				// The flag check keeps a second chain from starting while one is running.
				if(!keyRepeatIsContinue){
					keyRepeatIsContinue = true;
					handler.post(repeatRunnable);
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if(!keyRepeatIsContinue){
					keyRepeatIsContinue = true;
					handler.post(repeatRunnable);
				}
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				touchX = (int)e.getX();
				touchY = (int)e.getY();
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				touchX = (int)e.getX();
				touchY = (int)e.getY();
				return false;
			}

		});
	}

	/**
	 * Each run draws a half-size ripple at the last touch point and posts itself again 100 ms
	 * later; once the flag is cleared, the next run draws nothing and the chain ends.
	 */
	Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			if (keyRepeatIsContinue) {
				setRippleEffect(touchX, touchY, 0.5f);
				handler.postDelayed(this, REPEAT_INTERVAL);
			}
		}
	};
}

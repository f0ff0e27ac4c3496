/*
 * Hosts a Unity player view on top of the game web view and switches between the two. The base
 * activity supplies the web view, progress bar and chrome client. initViews builds the Unity
 * layers, and onCreate hands them and a listener to the UnityPlayerManager singleton. The
 * lifecycle callbacks forward pause, resume, focus, configuration and destroy to that manager,
 * which calls back through the listener to show or hide the Unity layer and progress, or to run
 * script in the web view. A back press while Unity is active sets mIsBack and stops Unity, and
 * onGoneUnity then steps the web view back one page.
 */
package com.norratro.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;
import com.android.volley.toolbox.VolleyFileUtil;
import com.norratro.LoginActivity;
import com.norratro.game.media.SoundListener;
import com.norratro.game.media.SoundManager;
import com.norratro.game.unity.PutPackageFile;
import com.norratro.game.unity.UnityFileIndex;
import com.norratro.game.unity.UnityOnListener;
import com.norratro.game.unity.UnityPlayerManager;
import com.norratro.game.unity.UnityScriptWebView;
import com.norratro.game.utils.GameLog;
import com.norratro.game.web.GameWebView;
import com.norratro.sns.JacketJSCommand;
import com.norratro.utils.JSCommandInterface;
import com.norratro.utils.service.TrackingUtil;

import java.io.File;

/**
 * Unity 連動Activity
 * 
 */
public class UnityActivity extends UnityBaseActivity {

	/**
	 * 回して連動
	 */
	private UnityScriptWebView mUnityScriptWebView;

	/**
	 * 回して連動背景レイヤー
	 */
	private RelativeLayout mUnityBg;

	/**
	 * 回して連動レイヤー
	 */
	private RelativeLayout mUnityLayout;

	/**
	 * 回して連動中のクリック遮断レイヤー
	 */
	private RelativeLayout mClickableLayout;

	/**
	 * Set when back is pressed while Unity is active; onGoneUnity reads it to move the web view
	 * back one history entry and then clears it.
	 */
	private boolean mIsBack = false;

	/**
	 * 回して連動用リスナー
	 */
	UnityOnListener mUnityPlayerListener = new UnityOnListener() {

		@Override
		public void onInitFinish() {
			GameLog.d("onInitFinish");
			TrackingUtil.trackEvent("unity_init_finish");
			// Once initialised, the player is stopped at once and only marked active, and the
			// packaged data is copied into the cache on a worker thread rather than on the calling
			// thread.
			UnityPlayerManager.getInstance().stopUnity(false);
			UnityPlayerManager.getInstance().setIsActiveUnity(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					PutPackageFile.toCacheDataInPackage(UnityActivity.this);
				}
			}).start();
		}

		@Override
		public void onVisibleUnity() {
			mUnityLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onGoneUnity(boolean isLoadPage) {
			// 戻分処理
			UnityActivity.this.getGameWebView().requestFocus();
			try {
				// Only a back press taken while Unity was showing moves the web page back, and the
				// flag is reset so later hides leave history alone; exceptions from the web view
				// are dropped so the layer is still hidden below.
				if (mIsBack) {
					if (UnityActivity.this.getGameWebView().canGoBack()) {
						UnityActivity.this.getGameWebView().goBack();
					}
					mIsBack = false;
				}
			} catch (Exception e) {
			}
			mUnityLayout.setVisibility(View.GONE);
			SoundManager.getInstance().refreshCacheBgm(UnityActivity.this);
			// When the hide does not come with a page load and the page had already reached 100,
			// the chrome client is fed 100 again so its finished-loading handling runs once more.
			if (!isLoadPage) {
				GameLog.d("onGoneUnity progress:" + UnityActivity.this.getGameWebView().getProgress());
				if (UnityActivity.this.getGameWebView().getProgress() == 100) {
					UnityActivity.this.getGameChromeClient().onProgressChanged(UnityActivity.this.getGameWebView(), 100);
				}
			}
		}

		@Override
		public void onProgress(final boolean visible) {
			// May be called off the UI thread, so visibility changes are posted to it; the
			// click-blocking layer and the progress bar always change together.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					GameLog.d("onProgress visible:" + visible);
					if (visible) {
						mClickableLayout.setVisibility(View.VISIBLE);
						getProgressBar().setVisibility(View.VISIBLE);
					} else {
						mClickableLayout.setVisibility(View.GONE);
						getProgressBar().setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onLoadJavascriptGameView(String js) {
			getGameWebView().loadUrl(js);
		}

		@Override
		public void onLoadJavascriptGameTop() {
			WebView webView = getGameWebView();
			// Only a GameWebView can load the top page; any other web view ignores the request.
			if (webView instanceof GameWebView) {
				((GameWebView) webView).loadTop();
			}
		}
	};

	private final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				GameLog.d("handleMessage what:" + msg.what);
				// Every message reaches only the default branch and is logged; errors are logged,
				// not thrown.
				switch (msg.what) {
					default:
						break;
				}
			} catch (Exception e) {
				GameLog.e("Handler error",e);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		UnityPlayerManager.getInstance().newPlayerInstance(this);
		super.onCreate(savedInstanceState);
		// If the base setup has already begun finishing the activity, the whole process is ended
		// instead of wiring up Unity.
		if (isFinishing()) {
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		try {
			GameLog.d("onCreate UnityActivity");
			
			SoundManager.getInstance().setListener(new SoundListener() {

				@Override
				public boolean isDelay() {
					// Sound playback is treated as delayed for as long as the manager reports
					// Unity in use.
					return UnityPlayerManager.getInstance().isCall();
				}
			});
			UnityPlayerManager.getInstance().setListener(mUnityPlayerListener);
			// These views are the fields assigned in initViews, so they must already be set or
			// null is handed over; initStart runs last, after the listener and views are
			// registered.
			UnityPlayerManager.getInstance().setUnityWebView(mUnityScriptWebView);
			UnityPlayerManager.getInstance().setUnityBgView(mUnityBg);
			UnityPlayerManager.getInstance().initStart();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UnityPlayerManager.getInstance().quit();
		SoundManager.getInstance().destroy();		
	}

	@Override
	public void onPause() {
		super.onPause();
		UnityPlayerManager.getInstance().pause();
		Adjust.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		UnityPlayerManager.getInstance().resume();
		Adjust.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		UnityPlayerManager.getInstance().onWindowFocusChange(hasFocus);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		UnityPlayerManager.getInstance().configurationChanged(newConfig);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flg = true;
		// ACTION_MULTIPLE events go only to the Unity player, and its result is returned.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			flg = UnityPlayerManager.getInstance().dispatchKeyEvent(event);
		} else {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					// While Unity is active, both the down and the up of back are consumed, but
					// only the up sets mIsBack and stops Unity, so one press gives one stop.
					// Otherwise the case falls through to default and the base class handles back.
					if (UnityPlayerManager.getInstance().isCall()) {
						GameLog.d("key Unity draw return");
						
						if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
							mIsBack = true;
							UnityPlayerManager.getInstance().stopUnity(false);
						}
						return flg;
					}
				default:
					break;
			}
			flg = super.dispatchKeyEvent(event);
		}
		return flg;
	}

	@Override
	protected void initViews() {
		super.initViews();
		UnityPlayerManager.getInstance().init(this);
		
		// クリック判定を行うためのレイヤー
		mClickableLayout = (RelativeLayout) findViewById(getResources().getIdentifier("ggee_game_progress_clickable", "id", getPackageName()));

		// 回して連動中の背景
		mUnityBg = (RelativeLayout) findViewById(getResources().getIdentifier("ggee_game_unity_bg", "id", getPackageName()));

		// 回して連動
		View unity = UnityPlayerManager.getInstance().getView();
		// IDs are looked up by resource name at run time, so these views come from whatever layout
		// the app package holds.
		int idLayout = getResources().getIdentifier("ggee_game_unity_view_layout", "id", getPackageName());
		mUnityLayout = (RelativeLayout) findViewById(idLayout);
		int idUnityBase = getResources().getIdentifier("ggee_game_unity_view", "id", getPackageName());
		RelativeLayout unityLayout = (RelativeLayout) findViewById(idUnityBase);
		GameLog.d("unityView add");
		// The player view fills its container; it and the outer layer start hidden, and
		// onVisibleUnity shows only the outer layer.
		unityLayout.addView(unity, new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		unity.setVisibility(View.GONE);
		mUnityLayout.setVisibility(View.GONE);

		// 回して連動スクリプトのwebviewの初期化
		mUnityScriptWebView = (UnityScriptWebView) findViewById(getResources().getIdentifier("ggee_game_unity_script_webview", "id", getPackageName()));
		mUnityScriptWebView.init();
	}

	@Override
	public void cleanCache() {
		super.cleanCache();
		// The cache root is renamed to a "_tmp" sibling and recreated empty at once, so new cache
		// writes start clean while the old files are deleted on a worker thread; for example,
		// ".../volley" becomes ".../volley_tmp".
		File f = new File(VolleyFileUtil.getRootDir(getApplicationContext()));
		f.renameTo(new File(VolleyFileUtil.getRootDir(getApplicationContext()) + "_tmp"));
		f.mkdirs();
		UnityPlayerManager.getInstance().cleanMemCache();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File tmp = new File(VolleyFileUtil.getRootDir(getApplicationContext()) + "_tmp");
					// listFiles gives null when "_tmp" does not exist, and then nothing is done;
					// only plain files directly inside are deleted, and the directory delete
					// succeeds only once it is empty.
					File files[] = tmp.listFiles();
					if (files != null) {
						for (File file : files) {
							if (file.isFile()) {
								file.delete();
							}
						}
						tmp.delete();
					}
				} catch (Exception e) {
					GameLog.e("cleanCache error",e);
				}
			}
		}).start();
	}

	@Override
	protected void restatActivity() {
		// LoginActivity is started in a new task with clear-top, then this process is killed so
		// the app starts again from login with no static state left over.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(this, LoginActivity.class.getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void setJavascriptCommandInterface() {
		GameWebView gameWebView = (GameWebView) getGameWebView();
		// A new UnityJSCommand is made for each command and bound to the web movie manager's
		// handler; the cast requires the base web view to be a GameWebView.
		gameWebView.setJSCommandInterface(new JSCommandInterface() {
			@Override
			public JacketJSCommand makeJSCommand() {
				return new UnityJSCommand().setHandler(getWebMovieManager().getHandler());
			}
		});
	}

	@Override
	protected void loadGameViewByFrame() {
		super.loadGameViewByFrame();
		GameLog.d("loadGameViewByFrame");
		// After the base loads the frame, a running Unity player is stopped without setting
		// mIsBack, so web history is not moved back.
		if (UnityPlayerManager.getInstance().isCall()) {
			UnityPlayerManager.getInstance().stopUnity(false);
		}
	}

	@Override
	public void frameOfBackGame() {
		// Mirrors the back key: while Unity is active, the frame's back request stops Unity and,
		// through mIsBack, moves the web view back instead of running the base behaviour.
		if (UnityPlayerManager.getInstance().isCall()) {
			GameLog.d("frameOfBackGame key Unity draw return");
			mIsBack = true;
			UnityPlayerManager.getInstance().stopUnity(false);
		} else {
			super.frameOfBackGame();
		}
	}

	/**
	 * 回して連動から返ってきたメッセージをUnityへ返す
	 * 
	 * @param activity
	 * @param data
	 */
	public static void resultUnityMessage(Activity activity, String data) {

		// Unityへメッセージを返す
		UnityPlayerManager.getInstance().resultToUnity(data);
	}

	/**
	 * 回して連動の端末に保存されているパスを取得する
	 * 
	 * @param activity
	 * @param url
	 *            サーバ配信のURL
	 * @return
	 */
	public static String getCachedFilePath(Activity activity, String url) {
		// Joins the cache root with the relative path the file index maps the URL to; for example,
		// root "/cache/v" and index path "a/b" give "/cache/v/a/b".
		return VolleyFileUtil.getRootDir(activity.getApplicationContext()) + "/" + UnityFileIndex.getInstance().getVolleyFilePath(url);
	}
	
	
}

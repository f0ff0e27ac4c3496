/*
 * Extends the game activity with a top drawer that holds a chat view, a chat preview strip and,
 * when the layout has one, a frame around the game web view. onCreate wires them together: drawer
 * callbacks hide or show the preview and notify the chat view, chat callbacks feed the preview,
 * and a downward fling on the preview opens the drawer once mCanOpenDrawer is set.
 * updateProperties takes JSON from script commands and, on the UI thread, joins a chat room,
 * applies frame settings and passes menu data to the frame. FileDownloadUtil is set up in
 * onCreate, then started in onStart and stopped in onStop.
 */
package com.norratro.game;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.norratro.game.chat.ChatCallbackListener;
import com.norratro.game.chat.ChatLayoutView;
import com.norratro.game.frame.ActivityControlListener;
import com.norratro.game.frame.ChatPreviewLayout;
import com.norratro.game.frame.DrawerLayout;
import com.norratro.game.frame.FrameSettings;
import com.norratro.game.frame.GameFrameLayout;
import com.norratro.game.utils.FileDownloadUtil;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;

import org.json.JSONObject;

public class FrameActivity extends GameActivity {

	private DrawerLayout mDrawerLayout;
	private ChatLayoutView mChatLayout;
	private ChatPreviewLayout mPreviewLayout;
	private GameFrameLayout mGameFrame;
	/**
	 * Keeps the last JSON string given to updateProperties, stored before it is parsed.
	 */
	private String mUpdatePropertiesString = "";
	/**
	 * Starts false, so the preview fling cannot open the drawer until updateProperties has joined
	 * a room.
	 */
	private boolean mCanOpenDrawer = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			// The orientation check only writes a log line, and any error from it is swallowed so
			// it cannot stop creation.
			if (getApplicationContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				GameLog.d("LANDSCAPE Mode");
			}

		} catch (Exception e) {
		}

		super.onCreate(savedInstanceState);

		FrameSettings.init();
		FileDownloadUtil.init(this);

		// ドロワーの設定を変更
		initDrawer();
		// These lookups are used without null checks, so the layout must contain drawer_layout,
		// the chat layout and the chat preview.
		mChatLayout = (ChatLayoutView) findViewById(GameUtils.getResourcesId(this, "ggee_game_chat_layout"));
		mChatLayout.setChatCallbackListener(makeChatListener());
		mPreviewLayout = (ChatPreviewLayout) findViewById(GameUtils.getResourcesId(this, "ggee_game_chat_preview"));
		mPreviewLayout.init(makePreviewGesture());

		// GameFrameLayout
		int id = GameUtils.getResourcesId(this, "ggee_game_frame_layout");
		// A zero id leaves mGameFrame null, and dispatchKeyEvent and updateProperties both check
		// for that.
		if (0 != id) {
			// フレームレイアウト
			mGameFrame = (GameFrameLayout) findViewById(id);
			// The frame reports user actions through this listener: settings opens the dialog,
			// load and back map to the two methods below, and showChatView does nothing.
			mGameFrame.init(getGameWebView(), null,
					new ActivityControlListener() {
						@Override
						public void showSettings() {
							showSettingDialog();
						}

						@Override
						public void showChatView() {
						}

						@Override
						public void loadGameView() {
							loadGameViewByFrame();
						}

						@Override
						public void backGameView() {
							frameOfBackGame();
						}
					});
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setLayerSoftware() {
		// Forces software layer rendering on the game web view.
		getGameWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		GameLog.d("dispatchKeyEvent");

		boolean ret = false;
		// Only Back gets special handling here; every other key goes to the default dispatch.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (mChatLayout != null && mChatLayout.isVisibility()) {
				// チャット表示中はキーを消費する
				return true;
			}
			// The frame gets the first chance at Back. The default dispatch runs only when the
			// frame declines it, or when the layout has no frame.
			if (null == mGameFrame || !mGameFrame.keyEvent(event)) {
				ret = super.dispatchKeyEvent(event);
			} else {
				return true;
			}
			break;
		default:
			// Default Key Events
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}

	/**
	 * Empty here; it runs when the frame asks for the game view and after loadUserPage starts
	 * loading a page, so a subclass overrides it to react to both.
	 */
	protected void loadGameViewByFrame() {
	}

	public void frameOfBackGame() {
		// Steps back one page and does nothing when the web view has no history.
		if (getGameWebView().canGoBack()) {
			getGameWebView().goBack();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Pairs with the init in onCreate; the download utility runs only between onStart and
		// onStop.
		FileDownloadUtil.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		FileDownloadUtil.stop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Errors from tearing down the chat view are swallowed so they cannot escape onDestroy.
		try {
			if (mChatLayout != null) {
				mChatLayout.destroy();
			}
		} catch (Exception e) {
		}
	}

	// ================================================

	private void initDrawer() {

		mDrawerLayout = (DrawerLayout) findViewById(GameUtils
				.getResourcesId(this, "drawer_layout"));

		// The preview is hidden only once the drawer is fully open and is shown again as soon as
		// closing starts, before onDrawerClosed; the chat view hears of opening and closing only
		// at the end of each animation.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				GameLog.d("onDrawerOpened true");

				if (null != mChatLayout) {
					mChatLayout.onOpened();
				}

				if (null != mPreviewLayout) {
					mPreviewLayout.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onDrawerCloseStart(View drawerView) {
				GameLog.d("onDrawerCloseStart");

				if (null != mPreviewLayout) {
					mPreviewLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				GameLog.d("onDrawerClosed");

				if (null != mChatLayout) {
					mChatLayout.onClosed();
				}

				// Focus goes back to the web view so input reaches the game again after the chat
				// closes.
				getGameWebView().requestFocus();
			}
		});
	}

	ChatCallbackListener makeChatListener() {
		return new ChatCallbackListener() {
			@Override
			public void onJoinRoom() {
			}

			@Override
			public void onLeaveRoom() {
			}

			@Override
			public void onChatEnable(boolean enable) {
				// These callbacks use mPreviewLayout without a null check; it is assigned in
				// onCreate right after this listener is created.
				mPreviewLayout.setChatEnable(enable);
			}

			@Override
			public void close() {
				// チャットを閉じる
				mDrawerLayout.closeDrawers();
			}

			@Override
			public void receiveMessage(String msg, String type) {
				mPreviewLayout.updatePreview(msg, type);
			}

			@Override
			public void updateRoomInfo(int userNum) {
				mPreviewLayout.updateRoomInfo(userNum);
			}

			@Override
			public void updateNotYetReadMessage(int num) {
				mPreviewLayout.updateNotYetReadMessage(num);
			}

			@Override
			public void loadUserPage(String user_id) {
				String url = FrameSettings
						.getUserPageUrl(getApplicationContext());
				// The user id is appended with no separator or encoding, so the base URL from
				// FrameSettings must end where the id belongs: a base P and id 42 load P42.
				url = url + user_id;

				getGameWebView().loadUrl(url);
				loadGameViewByFrame();
			}
		};
	}

	GestureDetector makePreviewGesture() {
		return new GestureDetector(this, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// Opens only on a downward fling that is more vertical than horizontal: velocityX
				// 300 and velocityY 900 open the drawer, while velocityX -1000 and velocityY 900
				// return false.
				if (velocityY > 0) {
					if (Math.abs(velocityX) < Math.abs(velocityY)) {
						// チャット開く
						if (null != mDrawerLayout && mCanOpenDrawer) {
							mDrawerLayout.openDrawer(Gravity.TOP);
						}
						// The gesture is consumed even when the drawer stays shut because
						// mCanOpenDrawer is false.
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}

	public void updateProperties(final String json) {
		GameLog.d("updateProperties:" + json);
		mUpdatePropertiesString = json;
		// Parsing runs on the UI thread because the chat, preview and frame views are touched.
		// Each runnable parses its own update, so an update posted before it is not lost.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(
							json);

					// チャット
					if (jsonObject.has("chat") && null != mChatLayout) {
						try {
							JSONObject obj = jsonObject.getJSONObject("chat");
							String roomName = "";
							String message = "";
							if (obj.has("room_name")) {
								roomName = obj.getString("room_name");
							}
							if (obj.has("message")) {
								message = obj.getString("message");
							}

							// The room name goes to the preview before the backend setup, so it is
							// set even if the join below fails or a required key is missing.
							mPreviewLayout.setRoomName(roomName);
							// The appid, server, room_name, salt, user_id, user_name and face_url
							// keys are required: getString throws on a missing one, and the catch
							// leaves mCanOpenDrawer unchanged.
							mChatLayout.setupChatBackEnd(
									obj.getString("appid"),
									obj.getString("server"));
							boolean success = mChatLayout.joinRoom(
									obj.getString("room_name"),
									obj.getString("salt"),
									obj.getString("user_id"),
									obj.getString("user_name"),
									obj.getString("face_url"));

							// mCanOpenDrawer gates the fling that opens the drawer. It stays true
							// when a room name is set, or when the name is empty but a message is
							// present. With both empty it is false. An empty name always clears
							// the preview.
							if (success) {
								mCanOpenDrawer = true;
								if (roomName.length() == 0) {
									if (message.length() == 0) {
										mCanOpenDrawer = false;
									}
									mPreviewLayout.clearPreview();
								} else {
									// With a room name, the message, even an empty one, becomes
									// the chat system message and the preview keeps its content.
									mChatLayout.setSystemMessage(message);
								}
							}
						} catch (Exception e) {
							GameLog.e("updateProperties chat error", e);
						}
					}
					// Settings
					if (jsonObject.has("settings")) {
						try {
							JSONObject obj = jsonObject
									.getJSONObject("settings");
							// updateFrame is called only when a frame exists, because of the
							// short-circuit, so without a frame the settings are not passed to
							// FrameSettings at all.
							if (null != mGameFrame
									&& FrameSettings.updateFrame(
											getApplicationContext(),
											obj.toString())) {
								mGameFrame.updateFrame();
							}
						} catch (Exception e) {
							GameLog.e("updateProperties settings error", e);
						}
					}
					// Menu
					if (jsonObject.has("menu")) {
						try {
							JSONObject obj = jsonObject.getJSONObject("menu");
							if (null != mGameFrame) {
								mGameFrame.updateProperties(obj.toString());
							}
						} catch (Exception e) {
							GameLog.e("updateProperties menu error", e);
						}
					}

				} catch (Exception e) {
					GameLog.e("updateProperties error", e);
				}
			}
		});
	}
}

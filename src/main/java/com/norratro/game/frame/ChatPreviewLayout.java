/*
 * Header strip that shows a two-line rolling chat preview, the room's member count, an unread
 * badge and a connection-state icon. init must be called first: it supplies the GestureDetector
 * that dispatchTouchEvent consults and loads the fade-in animation that updatePreview plays.
 * setChatEnable and setRoomName only store state. updateRoomInfo reads that state, together with
 * the unread count kept by updateNotYetReadMessage, to pick the icon and the visibility. Each
 * method looks up its child views by resource name through GameUtils on every call.
 */
package com.norratro.game.frame;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;

/**
 * チャットのRelativeLayout
 */
public class ChatPreviewLayout extends RelativeLayout {
	/**
	 * チャットのメッセージが0かどうかのフラグ
	 */
	private boolean mIsFirst = false;
	/**
	 * チャットが許可されたかどうかのフラグ
	 */
	private boolean mEnable = false;
	/**
	 * Animation
	 */
	private Animation mFadeIn;
	/**
	 * ルームの名前
	 */
	private String mRoomName = "";
	/**
	 * Gestureの判定
	 */
	private GestureDetector mGestureDetector;
	/**
	 * 未読のカウント
	 */
	private int mNotYetReadCount;

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 */
	public ChatPreviewLayout(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public ChatPreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle defStyle
	 */
	public ChatPreviewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * GestureDetector設定
	 * 
	 * @param detector
	 */
	public void init(final GestureDetector detector) {
		// Stored for dispatchTouchEvent, which uses it without a null check, so this must run
		// before any touch reaches the layout.
		mGestureDetector = detector;
		if (getContext() != null) {
			mFadeIn = AnimationUtils.loadAnimation(getContext(),
			        GameUtils.getResourcesAnim(getContext(), "chat_preview_fade_in"));
		}
	}

	/**
	 * ルームにチャットのプレビュー表示退場(テキストクリア)
	 */
	public void clearPreview() {
		GameLog.d("clearPreview");
		TextView chat1 = (TextView) findViewById(GameUtils.getResourcesId(getContext(),
		        "game_header_chat_preview_1"));
		TextView chat2 = (TextView) findViewById(GameUtils.getResourcesId(getContext(),
		        "game_header_chat_preview_2"));

		// クリア,かつ最初
		mIsFirst = false;
		// With mIsFirst reset, the next updatePreview starts again with preview 2 alone, and
		// preview 1 stays hidden until a second message arrives.
		chat1.setVisibility(View.GONE);
		chat2.setVisibility(View.GONE);
	}

	/**
	 * チャットが許可されたかどうかのフラグ設定
	 * 
	 * @param enable
	 */
	public void setChatEnable(boolean enable) {
		mEnable = enable;
	}

	/**
	 * ルームの名前設定
	 * 
	 * @param roomName roomName
	 */
	public void setRoomName(String roomName) {
		this.mRoomName = roomName;
	}

	/**
	 * ルームにチャットのプレビュー表示入場
	 * 
	 * @param msg
	 * @param colorString
	 */
	public void updatePreview(final String msg, final String colorString) {
		TextView chat1 = (TextView) findViewById(GameUtils.getResourcesId(getContext(),
		        "game_header_chat_preview_1"));
		TextView chat2 = (TextView) findViewById(GameUtils.getResourcesId(getContext(),
		        "game_header_chat_preview_2"));

		// 色情報があるかチェック
		// 現在自分のテーマから色取得
		GameLog.d("updatePreview:" + msg);
		// The default color is the chat_color_msg_my color resource; black is used only when no
		// Context is available.
		int color = Color.BLACK;
		if (getContext() != null) {
			int id = getContext().getResources()
			        .getIdentifier(
			                "chat_color_msg_my",
			                "color",
			                getContext().getPackageName());
			color = getContext().getResources().getColor(id);
		}
		// 色取得チェック
		if (colorString != null && colorString.length() != 0) {
			// colorString is taken to have one leading character before the hex digits: "#3366CC"
			// parses 3366CC to 0x3366CC, and OR-ing 0xFF000000 forces full opacity. A value that
			// fails to parse keeps the default color, for example eight hex digits above 7FFFFFFF,
			// which overflow int.
			try {
				color = Integer.parseInt(colorString.substring(1), 16) | 0xFF000000;
			} catch (Exception e) {
			}
		}

		// mIsFirst is true once a message is on screen. The first message goes only into preview
		// 2; each later one shifts the previous preview 2 text and color up into preview 1. At
		// most the two newest messages show, with the newest at the bottom and faded in.
		if (!mIsFirst) {
			// 初回はPreview2に追加
			mIsFirst = true;

			chat2.setText(msg);
			chat2.setTextColor(color);
			chat2.startAnimation(mFadeIn);
			chat2.setVisibility(View.VISIBLE);
		} else {
			// 最後のメッセージをpreview1に、新しいメッセージをpreview2に
			// preview1にpreview2のテキストを入れて表示
			chat1.setText(chat2.getText());
			// Copies the ColorStateList so the older message keeps the color it arrived with.
			chat1.setTextColor(chat2.getTextColors());
			chat1.setVisibility(View.VISIBLE);

			// preview2に飛んできたデータをセット
			chat2.setText(msg);
			chat2.setTextColor(color);
			chat2.startAnimation(mFadeIn);
		}
	}

	/**
	 * ヘッダー更新
	 * 
	 * @param count count
	 */
	public void updateRoomInfo(final int count) {
		GameLog.d("updateRoomInfo");
		TextView roomMemberCountText = (TextView) findViewById(GameUtils.getResourcesId(
		        getContext(),
		        "game_header_view_member_count"));
		RelativeLayout layout = (RelativeLayout) findViewById(GameUtils.getResourcesId(getContext(),
		        "game_header_view_member_layout"));
		ImageView iv = (ImageView) findViewById(GameUtils.getResourcesId(getContext(),
		        "game_header_view_member_image"));
		TextView notYetReadLayout = (TextView) findViewById(GameUtils.getResourcesId(getContext(),
		        "game_header_view_not_yet_read_message"));

		// 0より大きければ文字列にして表示
		String numText = "";
		// A count of zero or below leaves the member number blank.
		if (count > 0) {
			numText = "" + count;
		}
		roomMemberCountText.setText(numText);

		// ルーム名がなかったらinvisibleにする
		int visible = View.VISIBLE;
		// A missing room name hides the whole member block, not just the number.
		if (mRoomName == null || mRoomName.length() == 0) {
			visible = View.INVISIBLE;
		}

		// 背景設定
		int resource = 0;
		// Icon choice: offline when chat is not enabled, connecting when it is enabled but count
		// is 0. Otherwise it is the NEW icon if updateNotYetReadMessage last stored a positive
		// count, else the normal member icon. Only the offline, connecting and NEW branches change
		// the badge's visibility.
		if (mEnable == false) {
			// チャットオフライン
			resource = GameUtils.getResourcesDrawableId(getContext(), "chat_room_offline");
			notYetReadLayout.setVisibility(View.GONE);
		} else {
			// チャット接続
			if (count == 0) {
				resource = GameUtils.getResourcesDrawableId(getContext(), "chat_room_connecting");
				notYetReadLayout.setVisibility(View.GONE);
			} else {
				if (mNotYetReadCount > 0) {
					// 未読あるNEW
					notYetReadLayout.setVisibility(View.VISIBLE);
					resource = GameUtils.getResourcesDrawableId(getContext(),
					        "chat_room_member_new");
				} else {
					// 通常
					resource = GameUtils.getResourcesDrawableId(getContext(),
					        "chat_room_member");
				}
			}
		}

		// 見えるチェック
		layout.setVisibility(visible);

		// 背景イメージ
		if (resource != 0) {
			// The image is replaced only when a nonzero drawable id was resolved.
			iv.setImageResource(resource);
		}
	}

	/**
	 * 未読メッセージ更新
	 * 
	 * @param noReadCount noReadCount
	 */
	public void updateNotYetReadMessage(final int noReadCount) {
		GameLog.d("updateNotYetReadMessage");
		ImageView iv = (ImageView) findViewById(GameUtils.getResourcesId(getContext(),
		        "game_header_view_member_image"));
		TextView notYetReadLayout = (TextView) findViewById(GameUtils.getResourcesId(getContext(),
		        "game_header_view_not_yet_read_message"));

		// The badge text is set even for zero, but the badge is then hidden.
		notYetReadLayout.setText("" + noReadCount);

		// カウント保存
		mNotYetReadCount = noReadCount;

		// The visibility before this call decides whether the icon changes. Only shown-to-hidden
		// restores the normal icon, and only GONE-to-shown sets the NEW icon. So a count going 0→3
		// swaps the icon once and 3→5 leaves it alone; if the badge was INVISIBLE, neither branch
		// touches the icon.
		int visible = notYetReadLayout.getVisibility();

		// 0かどうかで未読表示を消すか、背景を通常から新着にする
		if (noReadCount == 0) {
			notYetReadLayout.setVisibility(View.GONE);
			if (visible == View.VISIBLE) {
				iv.setImageResource(GameUtils.getResourcesDrawableId(getContext(),
				        "chat_room_member"));
			}
		} else {
			notYetReadLayout.setVisibility(View.VISIBLE);
			if (visible == View.GONE) {
				iv.setImageResource(GameUtils.getResourcesDrawableId(getContext(),
				        "chat_room_member_new"));
			}
		}

	}

	/** {@inheritDoc} */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		GameLog.d("dispatchTouchEvent:" + ev);
		// The detector sees every event first; if it consumes one, the children never receive it.
		return mGestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}

}

/*
 * Shows stamp groups as a row of tabs above a grid of the selected group's stamps.
 * updateList(baseUrl, indexDataString) takes a JSON array of group ids and checks the image cache
 * for each group's index.json. Missing files are downloaded, and a shared counter tracks
 * outstanding downloads. When it reaches zero the list is rebuilt: at once on success, or after
 * eight seconds on error. Once every file is cached, it builds a ChatStampGroupData per id, keeps
 * the non-empty ones, adds one tab each and selects the first. init must run first, since it sets
 * the fetcher, grid view and download listener.
 */
package com.norratro.game.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norratro.game.chat.backend.ChatMessageConstants;
import com.norratro.game.chat.utils.FileFetcher;
import com.norratro.game.chat.utils.FileFetcherListener;
import com.norratro.game.chat.utils.imageloadlib.ImageFetcher;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * スタンプレイアウト
 *
 */
class ChatStampLayoutView extends LinearLayout {
	private ArrayList<ChatStampGroupData> mList = null;
	private ChatStampGridView mStampGridView;
	/**
	 * Index of the highlighted tab, or -1 when none; it is used both as a child index in
	 * mTabLayout and as an index into mList.
	 */
	private int mTabSelect = -1;
	private LinearLayout mTabLayout;
	/**
	 * Together with mBaseUrl, this holds the last input to updateList, so an identical repeat call
	 * is ignored.
	 */
	private String mListString = "";
	private String mBaseUrl = "";
	private ImageFetcher mFetcher;
	private final Object mLock = new Object();
	/**
	 * Number of index.json downloads started and not yet reported back, guarded by mLock.
	 */
	private int mIndexJsonDownloadCount;
	private FileFetcherListener mFileFetcherListener;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public ChatStampLayoutView(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public ChatStampLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 初期化
	 * @param listener
	 * @param fetcher
	 */
	public void init(final ChatInternalListener listener, final ImageFetcher fetcher) {
		mFetcher = fetcher;
		mStampGridView = (ChatStampGridView)findViewById(GameUtils.getResourcesId(getContext(), "chat_stamp_view"));
		mStampGridView.init(listener, fetcher);
		mIndexJsonDownloadCount = 0;
		mFileFetcherListener = new FileFetcherListener() {
			@Override
			public void onSuccess(String url) {
				synchronized (mLock) {
					mIndexJsonDownloadCount--;
				}
				GameLog.d("onSuccess mIndexJsonDownloadCount:" + mIndexJsonDownloadCount);
				// Only a callback that brings the count to zero or below triggers a rebuild;
				// earlier callbacks just count down.
				if (mIndexJsonDownloadCount <= 0) {
					updateList();
				}

			}

			@Override
			public void onError(String url) {
				synchronized (mLock) {
					mIndexJsonDownloadCount--;
				}
				GameLog.d("onError mIndexJsonDownloadCount:" + mIndexJsonDownloadCount);
				if (mIndexJsonDownloadCount <= 0) {
					// getHandler returns null while the view is detached, and then no retry is
					// scheduled. A retry re-checks the cache, so a file that is still missing is
					// requested again.
					if (getHandler() != null) {
						getHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								updateList();
							}
						}, 1000*8);
					}
				}
			}
		};
	}

	/**
	 * リストを更新
	 * @param baseUrl
	 * @param indexDataString
	 */
	void updateList(String baseUrl, String indexDataString) {
		// Same base URL and same id list means the shown tabs are already current.
		if (mBaseUrl.equals(baseUrl) && mListString.equals(indexDataString)) {
			return;
		}
		mIndexJsonDownloadCount = 0;
		mBaseUrl = baseUrl;
		mListString = indexDataString;
		ChatMessageConstants.setStampBasePath(mBaseUrl);
		// Drops the old groups and their tabs before building for the new input.
		if (mList != null) {
			mList.clear();
			mList = null;
			mTabLayout.removeAllViews();
		}
		updateList();

	}

	/**
	 * 初期化
	 */
	private void updateList() {
		try {
			// mListString must be a JSON array of group id strings such as ["g1","g2"]; a parse
			// failure is caught below and nothing is shown.
			JSONArray jsonArrayData = new JSONArray(mListString);
			boolean error = false;
			synchronized (mLock) {
				for (int i=0; i<jsonArrayData.length(); i++) {
					String indexJsonUrl = ChatStampGroupData.getIndexJson(mBaseUrl, jsonArrayData.getString(i));
					// Each uncached index.json increments the counter and starts a download. The
					// error flag defers building until the listener calls back.
					if (!FileFetcher.isCache(mFetcher.getImageCache(), indexJsonUrl)) {
						mIndexJsonDownloadCount++;
						error = true;
						GameLog.d("download index json:" + indexJsonUrl);
						FileFetcher fetcher = new FileFetcher(getContext(), mFetcher.getImageCache());
						fetcher.loadFile(indexJsonUrl, mFileFetcherListener);
					}
				}
			}

			if (error) {
				GameLog.d("index json cache error");
				// The listener calls updateList again when the downloads finish, and then every
				// file should be found in the cache.
				return;
			}

			mList = new ArrayList<ChatStampGroupData>();
			for (int i=0; i<jsonArrayData.length(); i++) {
				String indexJsonUrl = ChatStampGroupData.getIndexJson(mBaseUrl, jsonArrayData.getString(i));
				String indexDataString = FileFetcher.getCacheData(mFetcher.getImageCache(), indexJsonUrl);
				ChatStampGroupData groupData = new ChatStampGroupData(getContext(), jsonArrayData.getString(i), mBaseUrl, indexDataString);
				// Groups with no stamps get no tab, so tab tags and selectTab use positions in
				// mList, not in the id array: for ["g1","g2","g3"] with g2 empty, tab 0 is g1 and
				// tab 1 is g3.
				if (groupData.getStampCount() != 0) {
					mList.add(groupData);
				}
			}
			setTabStamp();
			selectTab(0);
		} catch(Exception e) {
			GameLog.e("init error", e);
		}
	}

	/**
	 * タブ用スタンプ設定
	 */
	private void setTabStamp() {
		mTabLayout = (LinearLayout)findViewById(GameUtils.getResourcesId(getContext(), "chat_stamp_select_view"));
		mTabLayout.removeAllViews();
		// All children were just removed, so no tab is highlighted until selectTab runs.
		mTabSelect = -1;

		int tabItemId = GameUtils.getResourcesLayoutId(getContext(), "chat_stamp_tab_item");
		int tabButtonBgId = GameUtils.getResourcesId(getContext(), "chat_stamp_tab_button_bg");
		int tabButtonImageId = GameUtils.getResourcesId(getContext(), "chat_stamp_tab_button_image");

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the position assigned in the loop below.
				int index = (Integer)v.getTag();
				selectTab(index);
			}
		};

		int index = 0;
		for (ChatStampGroupData chatStampGroupData : mList) {
			if (getContext() == null) {
				break;
			}
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(tabItemId, null);
			if (view == null) {
				continue;
			}
			RelativeLayout button = (RelativeLayout)view.findViewById(tabButtonBgId);
			button.setTag(index);
			button.setOnClickListener(listener);

			ImageView image = (ImageView)view.findViewById(tabButtonImageId);
			// Every tab starts with its unselected image; selectTab swaps the image for the chosen
			// one.
			mFetcher.loadImage(chatStampGroupData.getTabImage(false), image, GameUtils.getResourcesDrawableId(getContext(), "chat_loading_stamp"));

			mTabLayout.addView(view);

			index++;
		}
	}

	/**
	 * タブのイメージ設定
	 * @param view
	 * @param select
	 * @param chatStampGroupData
	 */
	private void setTabImage(View view, boolean select, ChatStampGroupData chatStampGroupData) {
		try {
			int tabButtonBgId = GameUtils.getResourcesId(getContext(), "chat_stamp_tab_button_bg");
			int tabButtonImageId = GameUtils.getResourcesId(getContext(), "chat_stamp_tab_button_image");

			String backDrawableName = select?"chat_stamp_tab_bg_select":"chat_stamp_tab_bg";

			RelativeLayout button = (RelativeLayout)view.findViewById(tabButtonBgId);
			ImageView image = (ImageView)view.findViewById(tabButtonImageId);
			// Each part is updated only if found, and any exception is logged so a broken tab does
			// not stop selection.
			if (image != null) {
				mFetcher.loadImage(chatStampGroupData.getTabImage(select), image, GameUtils.getResourcesDrawableId(getContext(), "chat_loading_stamp"));
			}
			if (button != null) {
				button.setBackgroundResource(GameUtils.getResourcesDrawableId(getContext(), backDrawableName));
			}
		} catch(Exception e) {
			GameLog.e("setTabImage error", e);
		}
	}

	/**
	 * タブを選択する
	 * @param index
	 */
	private void selectTab(int index) {
		// The previous tab is reverted first and mTabSelect reset, so an out-of-range index leaves
		// no tab highlighted.
		if (mTabSelect != -1) {
			View viewOld = mTabLayout.getChildAt(mTabSelect);
			setTabImage(viewOld, false, mList.get(mTabSelect));
			mTabSelect = -1;
		}

		// With no tabs, selectTab(0) changes nothing and the grid keeps its previous stamps.
		if (mTabLayout.getChildCount() > index) {
			mTabSelect = index;
			View viewSel = mTabLayout.getChildAt(index);
			setTabImage(viewSel, true, mList.get(index));
			mStampGridView.setStampView(mList.get(index).getStampList());
		}
	}
}

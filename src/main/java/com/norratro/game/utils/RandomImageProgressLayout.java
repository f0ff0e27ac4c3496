/*
 * Shows one of several inflated layouts as a progress indicator, moving to the next one each time
 * the indicator is made visible again. setAnimationInAsset reads layout names from an XML resource
 * and inflates each one as a hidden child. The overridden setVisibility then picks the children in
 * round-robin order. The constructor must receive an Activity, because getContext() is later cast
 * to Activity for its layout inflater.
 */
package com.norratro.game.utils;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.RelativeLayout;

import com.norratro.utils.noProguardInterface;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class RandomImageProgressLayout extends RelativeLayout implements noProguardInterface {
	private int mCount = 0;
	private View mSelectProgress = null;

	private ArrayList<View> maViewList = new ArrayList<View>();

	public RandomImageProgressLayout(Activity context) {
		super(context);
		mCount = 0;
	}

	/**
	 * Each call appends to the list, so calling it twice adds every layout again; names become
	 * layout ids through GameUtils.getResourcesLayoutId.
	 */
	public void setAnimationInAsset(final int resource) {
		ArrayList<String> arXml_path_list = getMultiResourceName(resource);
		for (String xml_path : arXml_path_list) {

			View progress_layout = ((Activity)getContext()).getLayoutInflater().inflate(GameUtils.getResourcesLayoutId(getContext(), xml_path), null);
			// Every child starts hidden, so only the one chosen by setVisibility ever appears.
			progress_layout.setVisibility(View.GONE);
			addView(progress_layout);

			maViewList.add(progress_layout);
		}
	}

	/**
	 * インジケータのVisibility設定
	 * @param vis 表示状態 (VISIBLE / INVISIBLE / GONE)
	 */
	@Override
	public void setVisibility(int vis) {
		try {
			if (maViewList.size() > 0) {
				if (vis==VISIBLE) {
					// A new child is chosen only when none has been shown yet or the current one
					// is not visible, so repeated VISIBLE calls keep the same one. Example with
					// three children: show picks 0, hide, show picks 1, then 2, then 0 again.
					if ( mSelectProgress==null || mSelectProgress.getVisibility()!=VISIBLE ) {
						mSelectProgress = maViewList.get(mCount);

						mCount++;
						if( mCount>=maViewList.size() ) mCount=0;
					}
				}

				// Non-VISIBLE values go only to the chosen child, since the others have stayed
				// GONE since inflation.
				if ( mSelectProgress!=null ) {
					mSelectProgress.setVisibility(vis);
				}
			}
		} catch (Exception e) {
			GameLog.e("setVisibility error", e);
		}

		// The container's own visibility is set even when the child handling above fails.
		super.setVisibility(vis);
	}

	/**
	 * XMLリソースからインジケーターレイアウト名の一覧を取得
	 * @param resource XMLリソースID
	 * @return レイアウト名のリスト
	 */
	private ArrayList<String> getMultiResourceName(int resource) {
		XmlResourceParser parser = null;

		ArrayList<String> arLayoutNames = new ArrayList<String>();

		try {
			parser = getResources().getXml(resource);

			int eventType;
			while (true) {
				// a read error ends parsing silently
				try {
					parser.next();

					eventType = parser.getEventType();
				} catch (Exception e) {
					break;
				}

				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}

				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();

					// The text of each name element is taken in document order, which fixes the
					// rotation order.
					if (name.equals("name")) {
						arLayoutNames.add(parser.nextText());
					}
				}
			}
		} catch (Exception e) {
			GameLog.e("isMultiType parseXml error:", e);
		} finally {
			try {
				if (parser != null)
					parser.close();
			} catch (Exception e) {
			}
		}

		return arLayoutNames;
	}
}

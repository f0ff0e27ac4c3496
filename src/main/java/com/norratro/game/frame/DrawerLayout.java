package com.norratro.game.frame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 上から開くドロワーのFrameLayout
 * <p>
 * The last child is the drawer, drawn above the content; it starts closed (INVISIBLE).
 * openDrawer shows it, closeDrawers hides it again. The listener hears onDrawerOpened, and
 * onDrawerCloseStart then onDrawerClosed.
 */
public class DrawerLayout extends FrameLayout {

	/**
	 * Drawer events. All of them arrive on the UI thread.
	 */
	public interface DrawerListener {
		/** Not called. */
		void onDrawerStateChanged(int newState);

		/** Not called: the drawer does not slide. */
		void onDrawerSlide(View drawerView, float slideOffset);

		/**
		 * The drawer has opened.
		 */
		void onDrawerOpened(View drawerView);

		/**
		 * The drawer begins to close.
		 */
		void onDrawerCloseStart(View drawerView);

		/**
		 * The drawer has closed and is INVISIBLE.
		 */
		void onDrawerClosed(View drawerView);
	}

	private DrawerListener mListener;
	private View mDrawer;

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawerListener(DrawerListener listener) {
		mListener = listener;
	}

	/**
	 * Opens the drawer; nothing happens when it is open.
	 * 
	 * @param gravity Gravity.TOP
	 */
	public void openDrawer(int gravity) {
		if (View.VISIBLE == mDrawer.getVisibility()) {
			return;
		}
		mDrawer.setVisibility(View.VISIBLE);
		mListener.onDrawerOpened(mDrawer);
	}

	/**
	 * Closes the drawer; nothing happens when it is closed.
	 */
	public void closeDrawers() {
		if (View.VISIBLE != mDrawer.getVisibility()) {
			return;
		}
		mListener.onDrawerCloseStart(mDrawer);
		mDrawer.setVisibility(View.INVISIBLE);
		mListener.onDrawerClosed(mDrawer);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mDrawer = getChildAt(getChildCount() - 1);
		mDrawer.setVisibility(View.INVISIBLE);
	}
}

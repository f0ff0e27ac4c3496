package com.norratro.game.frame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.norratro.game.utils.GameLog;

/**
 * 上から開くドロワーのFrameLayout
 * <p>
 * The drawer is the child whose layout_gravity is top; every other child is content. The drawer
 * starts closed (INVISIBLE, moved up by its own height). openDrawer(Gravity.TOP) slides it down,
 * closeDrawers() slides it back up. Both animations run on a ValueAnimator, so the listener hears
 * onDrawerOpened and onDrawerClosed once the animation has run to its end on the UI thread's
 * looper. While the drawer is not fully closed, the touches outside it are taken here, so the
 * content below is never tapped. The drawer is the last child, drawn and touched above the
 * content, and takes its own touches (it is clickable).
 */
public class DrawerLayout extends FrameLayout {

	/** Nothing moves. */
	public static final int STATE_IDLE = 0;
	/** A finger moves the drawer (not used: the drawer is opened and closed only by code). */
	public static final int STATE_DRAGGING = 1;
	/** The drawer slides to its open or closed place. */
	public static final int STATE_SETTLING = 2;

	/**
	 * Drawer events. All of them arrive on the UI thread.
	 */
	public interface DrawerListener {
		/**
		 * @param newState STATE_IDLE, STATE_DRAGGING or STATE_SETTLING
		 */
		void onDrawerStateChanged(int newState);

		/**
		 * @param drawerView the drawer
		 * @param slideOffset 0 (closed) to 1 (open)
		 */
		void onDrawerSlide(View drawerView, float slideOffset);

		/**
		 * The drawer has finished opening.
		 */
		void onDrawerOpened(View drawerView);

		/**
		 * The drawer begins to close (before the first onDrawerSlide of the close).
		 */
		void onDrawerCloseStart(View drawerView);

		/**
		 * The drawer has finished closing and is INVISIBLE.
		 */
		void onDrawerClosed(View drawerView);
	}

	/** 開閉アニメーションの時間 (全行程, ms) */
	private static final long DURATION = 250;

	private static final int MODE_CLOSED = 0;
	private static final int MODE_OPENING = 1;
	private static final int MODE_OPEN = 2;
	private static final int MODE_CLOSING = 3;

	private DrawerListener mListener;
	private View mDrawer;
	private int mMode = MODE_CLOSED;
	private int mState = STATE_IDLE;
	/** 0 = closed, 1 = open */
	private float mOffset = 0f;
	private ValueAnimator mAnimator;

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 */
	public DrawerLayout(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle style
	 */
	public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param listener the one listener, or null for none
	 */
	public void setDrawerListener(DrawerListener listener) {
		mListener = listener;
	}

	/**
	 * Opens the drawer. Only Gravity.TOP opens it; it does nothing when the drawer is open or
	 * opening, or when there is no drawer child. A closing drawer turns back.
	 * 
	 * @param gravity Gravity.TOP
	 */
	public void openDrawer(int gravity) {
		if (Gravity.TOP != gravity) {
			GameLog.d("openDrawer: gravity " + gravity + " ignored");
			return;
		}
		if (null == mDrawer || MODE_OPEN == mMode || MODE_OPENING == mMode) {
			return;
		}
		mMode = MODE_OPENING;
		mDrawer.setVisibility(View.VISIBLE);
		applyOffset();
		setState(STATE_SETTLING);
		animateTo(1f);
	}

	/**
	 * Closes the drawer when it is open or opening: onDrawerCloseStart first, then the slide up,
	 * then INVISIBLE and onDrawerClosed.
	 */
	public void closeDrawers() {
		if (null == mDrawer || MODE_CLOSED == mMode || MODE_CLOSING == mMode) {
			return;
		}
		mMode = MODE_CLOSING;
		View drawer = mDrawer;
		if (null != mListener) {
			mListener.onDrawerCloseStart(drawer);
		}
		// The listener may have opened the drawer again.
		if (MODE_CLOSING != mMode || drawer != mDrawer) {
			return;
		}
		setState(STATE_SETTLING);
		animateTo(0f);
	}

	private void animateTo(final float target) {
		cancelAnimator();
		final float from = mOffset;
		final ValueAnimator animator = ValueAnimator.ofFloat(from, target);
		animator.setDuration(Math.max(1, (long) (DURATION * Math.abs(target - from))));
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (animation != mAnimator) {
					return;
				}
				float offset = (Float) animation.getAnimatedValue();
				if (offset == mOffset) {
					// The start and a turn back repeat the last value.
					return;
				}
				mOffset = offset;
				applyOffset();
				if (null != mListener && null != mDrawer) {
					mListener.onDrawerSlide(mDrawer, mOffset);
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// A cancelled animator (turned back or replaced) ends too: only the current one
				// finishes the move.
				if (animation != mAnimator) {
					return;
				}
				mAnimator = null;
				finishMove(target);
			}
		});
		mAnimator = animator;
		animator.start();
	}

	private void finishMove(float target) {
		mOffset = target;
		View drawer = mDrawer;
		if (target >= 1f) {
			mMode = MODE_OPEN;
			applyOffset();
			if (null != mListener && null != drawer) {
				mListener.onDrawerOpened(drawer);
			}
		} else {
			mMode = MODE_CLOSED;
			applyOffset();
			if (null != drawer) {
				drawer.setVisibility(View.INVISIBLE);
			}
			if (null != mListener && null != drawer) {
				mListener.onDrawerClosed(drawer);
			}
		}
		// The listener may have started another move.
		if (null == mAnimator) {
			setState(STATE_IDLE);
		}
	}

	private void cancelAnimator() {
		ValueAnimator animator = mAnimator;
		mAnimator = null;
		if (null != animator) {
			animator.cancel();
		}
	}

	private void setState(int state) {
		if (mState == state) {
			return;
		}
		mState = state;
		if (null != mListener) {
			mListener.onDrawerStateChanged(state);
		}
	}

	/**
	 * Moves the drawer to the current offset. The height is read each time, so a drawer that is
	 * laid out only later (height 0 until then) still ends in the right place.
	 */
	private void applyOffset() {
		if (null != mDrawer) {
			mDrawer.setTranslationY(-(1f - mOffset) * mDrawer.getHeight());
		}
	}

	private static boolean isDrawer(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (!(lp instanceof FrameLayout.LayoutParams)) {
			return false;
		}
		int gravity = ((FrameLayout.LayoutParams) lp).gravity;
		return FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY != gravity
				&& Gravity.TOP == (gravity & Gravity.VERTICAL_GRAVITY_MASK);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (null == mDrawer && isDrawer(child)) {
			mDrawer = child;
			cancelAnimator();
			mMode = MODE_CLOSED;
			mOffset = 0f;
			child.setVisibility(View.INVISIBLE);
			applyOffset();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyOffset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// ドロワー表示中はドロワーの外のタッチを全て取る
		return isDrawerShown() && !isOnDrawer(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isDrawerShown() || super.onTouchEvent(ev);
	}

	private boolean isDrawerShown() {
		return null != mDrawer && MODE_CLOSED != mMode;
	}

	private boolean isOnDrawer(MotionEvent ev) {
		float x = ev.getX() + getScrollX() - mDrawer.getLeft() - mDrawer.getTranslationX();
		float y = ev.getY() + getScrollY() - mDrawer.getTop() - mDrawer.getTranslationY();
		return x >= 0 && y >= 0 && x < mDrawer.getWidth() && y < mDrawer.getHeight();
	}
}

package com.drarenor.gallery;

import android.content.Context;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

/**
 * Shows an Adapter's items one page at a time, each page as wide as the gallery, and pages
 * sideways by touch. Only the shown page and its two neighbours are kept as children, laid out
 * side by side; the gallery scrolls over them. A horizontal drag is taken from the children, so
 * a plain tap still reaches a child's own click listener.
 */
public class AirOpenGallery extends ViewGroup {

	private Adapter mAdapter = null;
	/**
	 * At most three entries: the shown page and its neighbours, each between 0 and the adapter's
	 * count minus one.
	 */
	private SparseArray<View> mChildren = new SparseArray<View>();	// 페이지 위치 -> 뷰
	private int mPosition = 0;											// 보이는 페이지

	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	private boolean mDragging = false;
	private int mFling = 0;												// 손을 뗄 때 튕긴 방향 (-1, 0, 1)

	public AirOpenGallery(Context context) {
		super(context);

		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return AirOpenGallery.this.onSingleTapUp(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return AirOpenGallery.this.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A leftward fling (negative velocityX) means the next page, +1, and a rightward
				// one the previous page, -1. A fling counts only while dragging and more sideways
				// than vertical.
				if (mDragging && Math.abs(velocityX) > Math.abs(velocityY)) {
					mFling = (velocityX < 0) ? 1 : -1;
				}
				return mDragging;
			}
		});
		// A long press would stop the detector from reporting further scrolls, so a drag that
		// begins after holding still would never be seen.
		mGestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * The adapter must not be null, because fillChildren reads its count at once. Every old page
	 * view is dropped, and paging restarts at page 0.
	 */
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		removeAllViews();
		mChildren.clear();
		mPosition = 0;
		fillChildren();
	}

	/**
	 * Jumps without a slide. Position is not clamped, so callers keep it within 0 to count - 1.
	 * onMoveToChild runs only for a real change.
	 */
	public void setSelection(int position) {
		mScroller.abortAnimation();
		boolean changed = (position != mPosition);
		mPosition = position;
		fillChildren();
		// Before the first layout the width is 0; onLayout scrolls again once the width is known.
		scrollTo(position * getWidth(), 0);
		if (changed) {
			onMoveToChild(position);
		}
	}

	/**
	 * Hook for subclasses. dispatchTouchEvent ignores the detector's result, so this return value
	 * changes nothing there.
	 */
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	/**
	 * A drag that is more sideways than up and down moves the pages with the finger, no further
	 * than the neighbouring page on either side.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!mDragging) {
			// A tie goes to vertical, so a diagonal drag stays with a vertically scrolling parent.
			if (Math.abs(distanceX) <= Math.abs(distanceY)) {
				return false;
			}
			mDragging = true;
			// A slide still running means the page never settled, so onUnsettle is skipped and the
			// slide only stops where it is.
			if (mScroller.isFinished()) {
				onUnsettle(mChildren.get(mPosition));
			} else {
				mScroller.abortAnimation();
			}
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}

		int width = getWidth();
		// Example: width 1080, page 2 of 5, so x stays within 1080 to 3240. A positive distanceX
		// (finger moving left) moves toward the next page.
		int min = Math.max(0, mPosition - 1) * width;
		int max = Math.min(mAdapter.getCount() - 1, mPosition + 1) * width;
		int x = Math.max(min, Math.min(max, getScrollX() + (int) distanceX));
		scrollTo(x, 0);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Each gesture starts without a drag or fling, whatever the last one ended with.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDragging = false;
			mFling = 0;
		}
		// Every event goes through the detector first, so a drag is known before the children
		// are asked to take the move.
		mGestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Once a drag is known, the rest of the gesture is taken from the child and comes to
		// onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (mDragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			mDragging = false;
			// A fling goes on to the next page its way; a slow release settles on the page that
			// shows most.
			int width = getWidth();
			int target = mPosition + mFling;
			if (mFling == 0 && width > 0) {
				// Example: width 1080, scrollX 1700, so target = (1700 + 540) / 1080 = 2.
				target = (getScrollX() + width / 2) / width;
			}
			target = Math.max(0, Math.min(mAdapter.getCount() - 1, target));
			moveToChild(target);
		}
		// Always consumed, so the gallery keeps receiving the rest of a gesture no child took.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < mChildren.size(); i++) {
			// Page n sits at n × width. For example, page 3 of a 1080-wide gallery starts at 3240.
			int left = mChildren.keyAt(i) * width;
			mChildren.valueAt(i).layout(left, 0, left + width, b - t);
		}
		// At rest the shown page fills the gallery, also after the size has changed.
		if (!mDragging && mScroller.isFinished()) {
			scrollTo(mPosition * width, 0);
		}
	}

	/** Called whenever the shown page changes. */
	protected void onMoveToChild(int position) {
	}

	/** Called when a page has come to rest after a move. */
	protected void onSettle(View view) {
	}

	/** Called when the page at rest starts to be dragged away. */
	protected void onUnsettle(View view) {
	}

	/** Called for each page view the adapter makes, before it is added. */
	protected void onChildSetup(int position, View view) {
	}

	/** Slides to the page at position; the shown page changes at once, the slide follows. */
	private void moveToChild(int position) {
		if (position != mPosition) {
			mPosition = position;
			fillChildren();
			onMoveToChild(position);
		}
		// The slide starts from wherever the drag left off. If it is already on the page, dx is 0
		// and the slide ends at once.
		mScroller.startScroll(getScrollX(), 0, position * getWidth() - getScrollX(), 0);
		postOnAnimation(mSlide);
	}

	/** One frame of the slide to the shown page. */
	private Runnable mSlide = new Runnable() {
		@Override
		public void run() {
			// After abortAnimation this is false, so neither onSettle nor another frame follows.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				if (mScroller.isFinished()) {
					onSettle(mChildren.get(mPosition));
				} else {
					postOnAnimation(this);
				}
			}
		}
	};

	/** Keeps the shown page and its neighbours as children, and only those. */
	private void fillChildren() {
		// Walks backwards because removeAt shifts the later indices down.
		for (int i = mChildren.size() - 1; i >= 0; i--) {
			int position = mChildren.keyAt(i);
			if (position < mPosition - 1 || position > mPosition + 1) {
				removeView(mChildren.valueAt(i));
				mChildren.removeAt(i);
			}
		}

		int last = Math.min(mAdapter.getCount() - 1, mPosition + 1);
		for (int position = Math.max(0, mPosition - 1); position <= last; position++) {
			if (mChildren.get(position) == null) {
				// No view is recycled: each page view is made anew, and onChildSetup always sees a
				// fresh one.
				View child = mAdapter.getView(position, null, this);
				onChildSetup(position, child);
				addView(child);
				mChildren.put(position, child);
			}
		}
	}
}

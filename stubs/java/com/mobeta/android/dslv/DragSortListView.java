// Stand-in for com.mobeta.android.dslv.DragSortListView (drag-sort-listview library, not served by
// any registry): a ListView whose rows are dragged by touch; a drag from one row to another is
// reported through DropListener.drop(from, to), and dragging near the top or bottom edge scrolls
// the list at the speed the DragScrollProfile gives. It has no remove gesture.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	public interface DragScrollProfile {
		/** w: 0..1, how deep the finger is in the edge zone; t: ms since the last scroll step. */
		float getSpeed(float w, long t);
	}

	private static final float SCROLL_ZONE = 0.25f;	// share of the height at each edge

	private DropListener mDropListener;
	private DragScrollProfile mScrollProfile;
	private boolean mDragEnabled = true;

	private int mFromPosition = INVALID_POSITION;
	private float mDownY;
	private boolean mDragging = false;
	private long mLastMoveTime;
	private final int mTouchSlop;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	/** No row is ever removed here (no remove gesture), so the listener is not called. */
	public void setRemoveListener(RemoveListener l) {
	}

	public void setDragScrollProfile(DragScrollProfile profile) {
		mScrollProfile = profile;
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDragEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mFromPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			mDownY = ev.getY();
			mDragging = false;
			mLastMoveTime = ev.getEventTime();
		}
		if (mDragEnabled && mFromPosition != INVALID_POSITION && ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getY() - mDownY) > mTouchSlop) {
			mDragging = true;
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragEnabled || mFromPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mDragging = false;
				mLastMoveTime = ev.getEventTime();
				return super.onTouchEvent(ev);
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(ev.getY() - mDownY) <= mTouchSlop) {
					return super.onTouchEvent(ev);
				}
				if (!mDragging) {
					// the list stops its own scroll and tap handling
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					mDragging = true;
				}
				moveDraggedRow(ev.getY() - mDownY);
				dragScroll(ev.getY(), ev.getEventTime());
				return true;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					moveDraggedRow(0);
					int to = dropPosition(ev.getY());
					if (mDropListener != null && to != mFromPosition) {
						mDropListener.drop(mFromPosition, to);
					}
					mDragging = false;
					mFromPosition = INVALID_POSITION;
					return true;
				}
				mFromPosition = INVALID_POSITION;
				return super.onTouchEvent(ev);
			case MotionEvent.ACTION_CANCEL:
				moveDraggedRow(0);
				mDragging = false;
				mFromPosition = INVALID_POSITION;
				return super.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}

	/** Shows the dragged row under the finger. */
	private void moveDraggedRow(float dy) {
		View row = getChildAt(mFromPosition - getFirstVisiblePosition());
		if (row != null) {
			row.setTranslationY(dy);
		}
	}

	/** The row the finger is over; above the first row it is 0, below the last the last one. */
	private int dropPosition(float y) {
		int count = getCount();
		int position = pointToPosition(getWidth() / 2, (int) y);
		if (position == INVALID_POSITION) {
			View first = getChildAt(0);
			position = (first != null && y < first.getTop()) ? getFirstVisiblePosition() : count - 1;
		}
		return Math.max(0, Math.min(position, count - 1));
	}

	private void dragScroll(float y, long time) {
		long t = time - mLastMoveTime;
		mLastMoveTime = time;
		float zone = getHeight() * SCROLL_ZONE;
		if (mScrollProfile == null || zone <= 0) {
			return;
		}
		float w;
		int direction;
		if (y < zone) {
			w = (zone - y) / zone;
			direction = -1;
		} else if (y > getHeight() - zone) {
			w = (y - (getHeight() - zone)) / zone;
			direction = 1;
		} else {
			return;
		}
		// speed in rows per second
		int rowHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
		int dy = (int) (direction * mScrollProfile.getSpeed(Math.min(w, 1f), t) * rowHeight * t / 1000f);
		if (dy != 0) {
			scrollListBy(dy);
		}
	}
}

/*
 * Builds one child per adapter item at once in fill, which runs on setAdapter and on every
 * data-set change. onMeasure gives each child its natural width, and onLayout places them left to
 * right, records the total width and clamps the scroll. All touches are taken by the strip: moving
 * past the touch slop scrolls, and a release without a drag finds the child under the finger and
 * reports it as an item click.
 */
package org.talrorio.ruanzhuang.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A one-row strip: the adapter's views side by side from the left, dragged sideways with the
 * finger (scrollX); a tap calls the OnItemClickListener with the tapped view and position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Total width of the children plus horizontal padding, set in onLayout and used to bound
	 * scrolling.
	 */
	private int mContentWidth;
	/**
	 * mDownX tells a drag from a tap; mLastX is the previous move position, from which each scroll
	 * step is measured.
	 */
	private float mDownX, mLastX;
	private boolean mDragged;
	private int mSlop;
	/**
	 * Any data change rebuilds every child.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unhooked, so its changes no longer rebuild this strip.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		fill();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Rebuilds the children from the adapter, handing the old ones back as convertViews. */
	private void fill() {
		// Old children are collected before removal, so the view at each index can be passed back
		// as convertView for the same index. Surplus old views are dropped.
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		int n = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < n; i++) {
			View v = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			LayoutParams lp = v.getLayoutParams();
			if (lp == null) {
				// Children without layout params get wrap-content width and full height.
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			// addViewInLayout skips a layout pass per child; one requestLayout follows the loop.
			addViewInLayout(v, -1, lp, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// UNSPECIFIED width lets each child take its natural width, whatever the strip's own
			// width.
			measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
			h = Math.max(h, child.getMeasuredHeight());
		}
		// Width comes from the parent's spec. Height is the tallest child plus vertical padding,
		// limited by that spec.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		mContentWidth = x + getPaddingRight();
		// The scroll is clamped again, because the content or the view may have shrunk since the
		// last scroll.
		scrollToX(getScrollX());
	}

	private void scrollToX(int x) {
		// Example: content 1000 wide in a 400-wide view allows scrollX from 0 to 600. When the
		// content is narrower than the view, the upper bound is negative and max pins the scroll
		// to 0.
		scrollTo(Math.max(0, Math.min(x, mContentWidth - getWidth())), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Children never receive touches; taps reach callers only through performItemClick.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Scrolling starts only once the finger has moved more than the slop from the down
			// point. After that, mDragged stays set until the next down.
			if (Math.abs(x - mDownX) > mSlop) {
				mDragged = true;
			}
			if (mDragged) {
				// Moving the finger left (x falling) raises scrollX, so the content follows the
				// finger.
				scrollToX(getScrollX() + (int) (mLastX - x));
				mLastX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragged) {
				// Adds the scroll to turn a view x into a content x. Example: a tap at 50 with
				// scrollX 300 checks 350 against each child's left and right.
				int sx = (int) x + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (sx >= child.getLeft() && sx < child.getRight()) {
						// The child index equals the adapter position, since fill adds one child
						// per item in order.
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
			}
			break;
		}
		// Returning true keeps the move and up events of this gesture coming here.
		return true;
	}
}

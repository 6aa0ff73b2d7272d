/*
 * Stacks a header, a ListView and a footer vertically and runs a small state machine in mState
 * over them. While the view is idle, touches reach touch() through dispatchTouchEvent. A press at
 * the list's top starts a pull, and moving past 60dp arms it and shows the header. Releasing while
 * armed switches to refreshing and calls onRefresh. The scroll listener switches to loading-more
 * and shows the footer when the last row comes into view. The host returns the view to idle by
 * calling one of the notifyDid* methods.
 */
package org.talrorio.ruanzhuang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.talrorio.ruanzhuang.R;

/**
 * A ListView with the pulldown_header above it and the pulldown_footer below it. Pulling down
 * more than 60dp while the list is at its top and letting go calls onRefresh; the last row
 * coming into view calls onMore. The notifyDid* calls end either state.
 */
public class PullDownView extends LinearLayout {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	private ListView mListView;
	private View mHeader, mArrow, mLoading, mFooter;
	private TextView mHeaderText;
	private OnPullDownListener mListener;
	private int mState; // 0 idle, 1 refreshing, 2 loading more
	private float mDownY;
	/**
	 * mPulling means the current gesture began at the list top, and mArmed means it has passed the
	 * threshold. mAtEnd records whether the last row was visible at the previous scroll callback,
	 * so onMore fires only on the edge into view.
	 */
	private boolean mPulling, mArmed, mAtEnd;

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeader = inflater.inflate(R.layout.pulldown_header, this, false);
		mArrow = mHeader.findViewById(R.id.pulldown_header_arrow);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pulldown_header_text);
		mLoading = mHeader.findViewById(R.id.pulldown_header_loading);
		mHeader.setVisibility(GONE);
		addView(mHeader);

		mListView = new ListView(context);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Example: 20 rows with rows 15 to 19 on screen gives 15 + 5 >= 20, so end is
				// true. A list with no rows never counts as at its end.
				boolean end = total > 0 && first + visible >= total;
				if (end && !mAtEnd && mState == 0 && mListener != null) {
					mState = 2;
					mFooter.setVisibility(VISIBLE);
					mListener.onMore();
				}
				// This is stored after the check, so onMore fires again only if the end leaves
				// view and comes back.
				mAtEnd = end;
			}
		});
		// A height of 0 with weight 1 lets the list take whatever room the header and footer
		// leave.
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		mFooter = inflater.inflate(R.layout.pulldown_footer, this, false);
		((TextView) mFooter.findViewById(R.id.pulldown_footer_text)).setText("正在加载...");
		mFooter.findViewById(R.id.pulldown_footer_loading).setVisibility(VISIBLE);
		mFooter.setVisibility(GONE);
		addView(mFooter);
	}

	public ListView getListView() {
		return mListView;
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mListener = listener;
	}

	public void notifyDidLoad() {
		done();
	}

	public void notifyDidRefresh() {
		done();
	}

	public void notifyDidMore() {
		done();
	}

	/**
	 * All three notify methods share this. It leaves mPulling and mAtEnd as they are.
	 */
	private void done() {
		mState = 0;
		mArmed = false;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	/** Every touch on the list passes here first. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mState == 0) {
			touch(ev, ev.getY());
		}
		// The event always reaches the children as well, so the list keeps scrolling under a pull.
		return super.dispatchTouchEvent(ev);
	}

	private void touch(MotionEvent ev, float y) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull may start only when the list has no rows, or when the first row is shown with
			// its top not scrolled above the list.
			mPulling = mListView.getFirstVisiblePosition() == 0
					&& (mListView.getChildCount() == 0 || mListView.getChildAt(0).getTop() >= 0);
			mDownY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPulling) {
				// The distance is checked again on each move, so dragging back under 60dp disarms
				// the pull and hides the header. At density 2 the threshold is 120 pixels.
				mArmed = y - mDownY > 60 * getResources().getDisplayMetrics().density;
				if (mArmed) {
					mArrow.setVisibility(VISIBLE);
					mLoading.setVisibility(GONE);
					mHeaderText.setText("松开刷新");
				}
				mHeader.setVisibility(mArmed ? VISIBLE : GONE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			// A cancel never refreshes, even when armed. It goes to done() and hides the header.
			if (mArmed && ev.getAction() == MotionEvent.ACTION_UP && mListener != null) {
				mState = 1;
				mArrow.setVisibility(GONE);
				mLoading.setVisibility(VISIBLE);
				mHeaderText.setText("正在刷新...");
				mListener.onRefresh();
			} else {
				done();
			}
			break;
		}
	}
}

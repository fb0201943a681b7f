/*
 * A LinearLayout that finds its AdapterView child after inflation and adds hidden header and
 * footer hint TextViews around its children. onInterceptTouchEvent watches drags and takes over
 * the gesture once checkPull decides it is a pull past the touch slop at the list's top or bottom.
 * onTouchEvent then shows the matching hint, and on a release past the pull distance it sets
 * isRefreshing and calls the listener. isRefreshing blocks any further pull until the caller runs
 * setRefreshComplete.
 */
package com.lanvinex.gztwoa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvinex.gztwoa.R;

/**
 * 下拉刷新/上拉加载: wraps a list. Dragging down from the list's top, or up from its bottom while
 * loading more is enabled, by at least PULL_DISTANCE_DP calls the header or footer listener once;
 * setRefreshComplete ends that refresh.
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Converted to pixels by the display density in the constructor; at density 3 this is 180 px.
	 */
	private static final int PULL_DISTANCE_DP = 60;

	/**
	 * PULL_NONE means no pull has been recognised yet in the current gesture.
	 */
	private static final int PULL_NONE = 0, PULL_DOWN = 1, PULL_UP = 2;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	private AdapterView<?> mAdapterView;
	private TextView tvHeader, tvFooter;

	/**
	 * Gates only pulls up; pulls down never read it.
	 */
	private boolean isLoadMoreEnabled = true;
	private boolean isRefreshing = false;
	private int nPullState = PULL_NONE;
	/**
	 * Screen Y of the last ACTION_DOWN; every dy is measured from here.
	 */
	private float fDownY;
	private final int nTouchSlop;
	private final float fPullDistance;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		nTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		fPullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				// If more than one child is an AdapterView, the last one found is used.
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		// Added after the list is found: the header goes at index 0 and the footer at the end, so
		// the hints sit above and below the children.
		tvHeader = addHint(R.string.pull_to_refresh, 0);
		tvFooter = addHint(R.string.pull_to_load, getChildCount());
	}

	private TextView addHint(int nResId, int index) {
		TextView tv = new TextView(getContext());
		tv.setText(nResId);
		tv.setGravity(Gravity.CENTER);
		tv.setVisibility(View.GONE);
		addView(tv, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return tv;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			fDownY = event.getRawY();
			nPullState = PULL_NONE;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			checkPull(event.getRawY() - fDownY);
		}
		// Returning true takes the rest of the gesture from the list, so onTouchEvent receives the
		// following MOVE and UP events.
		return nPullState != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// dy is positive when the finger has moved down since ACTION_DOWN.
		float dy = event.getRawY() - fDownY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			fDownY = event.getRawY();
			nPullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			checkPull(dy);
			tvHeader.setVisibility(nPullState == PULL_DOWN ? View.VISIBLE : View.GONE);
			tvFooter.setVisibility(nPullState == PULL_UP ? View.VISIBLE : View.GONE);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// At density 2 fPullDistance is 120 px, so a 150 px pull down calls the header
			// listener, while a 100 px pull, or any pull with no listener set, falls through to
			// setRefreshComplete and just hides the hints.
			if (nPullState == PULL_DOWN && dy >= fPullDistance && mOnHeaderRefreshListener != null) {
				isRefreshing = true;
				mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else if (nPullState == PULL_UP && -dy >= fPullDistance && mOnFooterRefreshListener != null) {
				isRefreshing = true;
				mOnFooterRefreshListener.onFooterRefresh(this);
			} else {
				setRefreshComplete();
			}
			// Reset so that the next gesture has to pass checkPull again.
			nPullState = PULL_NONE;
			break;
		}
		// Consumes every event so the gesture stays with this view.
		return true;
	}

	private void checkPull(float dy) {
		// Once a direction is set it holds for the whole gesture, and no pull starts while a
		// refresh is running.
		if (nPullState != PULL_NONE || isRefreshing) {
			return;
		}
		// A move must pass the touch slop before it counts, so small jitters do not start a pull.
		if (dy > nTouchSlop && isListTop()) {
			nPullState = PULL_DOWN;
		} else if (dy < -nTouchSlop && isLoadMoreEnabled && isListBottom()) {
			nPullState = PULL_UP;
		}
	}

	private boolean isListTop() {
		// No list, or an empty one, counts as both top and bottom, so a pull either way can start.
		if (mAdapterView == null || mAdapterView.getChildCount() == 0) {
			return true;
		}
		// At the top means the first item is showing and is not scrolled above the list's top
		// padding.
		return mAdapterView.getFirstVisiblePosition() == 0
				&& mAdapterView.getChildAt(0).getTop() >= mAdapterView.getPaddingTop();
	}

	private boolean isListBottom() {
		if (mAdapterView == null || mAdapterView.getChildCount() == 0) {
			return true;
		}
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		// At the bottom means the last item is showing and its lower edge sits within the list's
		// bottom padding.
		return mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/**
	 * 是否允许上拉加载更多
	 */
	public void setEnablePullLoadMoreDataStatus(boolean isEnabled) {
		isLoadMoreEnabled = isEnabled;
	}

	/**
	 * The owner calls this after its load finishes; until then checkPull starts no new pull.
	 */
	public void setRefreshComplete() {
		isRefreshing = false;
		tvHeader.setVisibility(View.GONE);
		tvFooter.setVisibility(View.GONE);
	}
}

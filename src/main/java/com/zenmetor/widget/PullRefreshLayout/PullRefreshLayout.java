package com.zenmetor.widget.PullRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Wraps one list: a downward drag while the list is at its top calls the OnRefreshListener and
 * shows a refreshing bar above the list until setRefreshing(false).
 */
public class PullRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final TextView mIndicator;
	private final int mIndicatorHeight;
	private final int mTouchSlop;
	private OnRefreshListener mListener = null;
	private boolean mRefreshing = false;
	private float mDownY = -1;

	public PullRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mIndicatorHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
		mIndicator = new TextView(context);
		mIndicator.setGravity(Gravity.CENTER);
		mIndicator.setText("正在刷新...");
		mIndicator.setVisibility(View.GONE);
		addView(mIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, mIndicatorHeight, Gravity.TOP));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		mIndicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		View list = getList();
		if (list != null) {
			list.setTranslationY(refreshing ? mIndicatorHeight : 0);
		}
	}

	private View getList() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View list = getList();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			return !mRefreshing && list != null && !list.canScrollVertically(-1)
					&& ev.getY() - mDownY > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return true;
		}
		View list = getList();
		float pulled = ev.getY() - mDownY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (list != null) {
				list.setTranslationY(Math.max(0, pulled / 2));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulled > mIndicatorHeight && mListener != null) {
				setRefreshing(true);
				mListener.onRefresh();
			} else {
				setRefreshing(false);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}

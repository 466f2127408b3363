package com.belrofen.androidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal pager. Every view given to addView is one page, one screen wide, kept in the
 * container that getChildContainer returns. A released drag settles on the nearest page.
 */
public class SwipeView extends HorizontalScrollView {

	public interface OnPageChangedListener {
		void onPageChanged(int oldPage, int newPage);
		void onZoomRequested();
	}

	public OnPageChangedListener mOnPageChangedListener;
	/**
	 * While true, a drag does not change the page (a zoomed picture pans instead).
	 */
	public boolean mIgnoreMoves = false;
	private LinearLayout mContainer;
	private int mCurrentPage = 0;
	private int mLaidOutWidth = 0;

	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		super.addView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public LinearLayout getChildContainer() {
		return mContainer;
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mOnPageChangedListener = listener;
	}

	@Override
	public void addView(View page) {
		mContainer.addView(page, new LinearLayout.LayoutParams(getPageWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public int getPageCount() {
		return mContainer.getChildCount();
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	private int getPageWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Scrolls to the page, kept within the pages there are, and tells the listener when the page
	 * changes.
	 */
	public void smoothScrollToPage(int page) {
		page = Math.max(0, Math.min(page, getPageCount() - 1));
		smoothScrollTo(page * getPageWidth(), 0);
		int oldPage = mCurrentPage;
		mCurrentPage = page;
		if (oldPage != page && mOnPageChangedListener != null)
			mOnPageChangedListener.onPageChanged(oldPage, page);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		for (int i = 0; i < getPageCount(); i++)
			mContainer.getChildAt(i).getLayoutParams().width = w;
		mContainer.requestLayout();
	}

	/**
	 * Shows the current page once the pages are laid out anew (added or resized). Right after
	 * smoothScrollToPage this jumps there and ends the scroll it started, which the unfinished
	 * layout had cut short.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mContainer.getWidth() != mLaidOutWidth) {
			mLaidOutWidth = mContainer.getWidth();
			smoothScrollTo(mCurrentPage * getWidth(), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !mIgnoreMoves && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mIgnoreMoves) return false;
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int width = getPageWidth();
			smoothScrollToPage((getScrollX() + width / 2) / width);
		}
		return handled;
	}
}

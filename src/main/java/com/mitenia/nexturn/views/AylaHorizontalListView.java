/*
 * Lays out the adapter's items left to right in one row and scrolls them sideways by a pixel
 * offset. The row is rebuilt by resetItems whenever the adapter is set or reports a change.
 * onMeasure measures each child at its own width and sums the widths into mContentWidth. onLayout
 * then places the children one after another, shifted left by mScrollX. Every touch goes through a
 * gesture detector before normal dispatch: a drag changes mScrollX within its range, and a tap is
 * matched to the child under it and reported as an item click.
 */
package com.mitenia.nexturn.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Shows its adapter's items side by side in one row, which scrolls sideways when the items are
 * wider than the view. A tap on an item is reported through the item click listener.
 */
public class AylaHorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private int mScrollX;
    private int mContentWidth;
    private GestureDetector mGesture;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetItems();
        }

        @Override
        public void onInvalidated() {
            resetItems();
        }
    };

    private final GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event, so dispatchTouchEvent reports the touch as
            // handled even when no child takes it.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so a drag of 30 px to the left
            // gives 30 and moves the content left.
            scrollItemsBy((int) distanceX);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Rect frame = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(frame);
                if (frame.contains((int) e.getX(), (int) e.getY())) {
                    // The child index is the adapter position, because resetItems adds one child
                    // per item in adapter order; the hit rect already includes the scroll offset
                    // applied in onLayout.
                    performItemClick(child, i, mAdapter.getItemId(i));
                    return true;
                }
            }
            return false;
        }
    };

    public AylaHorizontalListView(Context context) {
        super(context);
        mGesture = new GestureDetector(context, mGestureListener);
    }

    public AylaHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, mGestureListener);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // Unregistering the old adapter stops its data changes from rebuilding this view.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        resetItems();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Builds one child view per adapter item, in adapter order.
     */
    private void resetItems() {
        // Every child is rebuilt without a recycled view. mScrollX is kept here and clamped to the
        // new width by onMeasure.
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // An item without layout params gets its own width and the row's height.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    private void scrollItemsBy(int dx) {
        // With content 900 wide and a view 600 wide, max is 300: an offset of 280 plus 50 stops at
        // 300, and minus 400 stops at 0. If the content is narrower than the view, max is 0 and
        // nothing scrolls.
        int max = Math.max(0, mContentWidth - getWidth());
        mScrollX = Math.max(0, Math.min(max, mScrollX + dx));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Widths are always unbounded so each item keeps its natural width; heights are capped at
        // the space inside the padding unless the parent sets no bound.
        int childHeightSpec = (heightMode == MeasureSpec.UNSPECIFIED)
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.AT_MOST);

        int tallest = 0;
        // The padding counts as content, so padding of 8 on each side with items 200 and 300 wide
        // gives 516.
        mContentWidth = getPaddingLeft() + getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            tallest = Math.max(tallest, child.getMeasuredHeight());
            mContentWidth += child.getMeasuredWidth();
        }

        // An exact height is used as given; otherwise the tallest child plus padding, capped by an
        // AT_MOST limit.
        int measuredHeight = (heightMode == MeasureSpec.EXACTLY) ? height
                : tallest + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min(measuredHeight, height);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight);
        // The scroll is kept on data changes, within the items' new width.
        mScrollX = Math.max(0, Math.min(mContentWidth - getMeasuredWidth(), mScrollX));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft() - mScrollX;
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            child.layout(x, y, x + w, y + child.getMeasuredHeight());
            x += w;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before the children do, so a drag that starts on a
        // clickable item still scrolls the row.
        boolean handled = mGesture.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) || handled;
    }
}

/*
 * Draws the adapter's item views itself rather than as children: each row near currentItem is
 * measured, laid out and drawn shifted by its distance from the middle row plus scrollingOffset. A
 * drag feeds pixel deltas to doScroll, which moves scrollingOffset and switches currentItem once
 * the content passes half a row. On release, fling starts a Scroller run and justify animates the
 * offset back to zero; both are driven by scrollRunnable on animation frames. changeCurrentItem
 * notifies changing listeners; startScrolling and finishScrolling bracket each scroll for
 * scrolling listeners.
 */
package com.baidu.translate.ocr.widget.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮：当前项显示在中间，上下各显示若干项，上下两端加渐变阴影。
 * 拖动与惯性滑动时当前项随之变化（通知changing监听），停下后对齐到最近的一项，
 * 拨动的开始与结束通知scrolling监听。点击上下的项会滚动到该项。
 */
public class WheelView extends View {

    /**
     * Rows shown at once by default; SCROLL_DURATION is the time in milliseconds for aligning or
     * tap scrolls.
     */
    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int SCROLL_DURATION = 200;

    private BaseAdapter viewAdapter;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    /**
     * Index into the adapter, clamped to [0, count - 1] whenever the data changes.
     */
    private int currentItem = 0;
    // 当前项相对中间位置的偏移，正值表示内容向下移动
    private int scrollingOffset = 0;
    // 测量出的单项高度
    private int rowHeight = 0;

    /**
     * Colors ordered from the outer edge toward the middle row, as setShadowColor describes.
     */
    private int[] shadowColors = new int[]{0xff111111, 0x00aaaaaa, 0x00aaaaaa};
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;
    private Paint centerLinePaint;

    private List<WheelChangedListener> changingListeners = new ArrayList<WheelChangedListener>();
    private List<WheelScrollListener> scrollingListeners = new ArrayList<WheelScrollListener>();

    // 已创建的项视图，按位置缓存，数据变化时清空
    private SparseArray<View> itemViews = new SparseArray<View>();

    private Scroller scroller;
    /**
     * Scroller position read on the previous frame, so each frame applies only the difference.
     */
    private int lastScrollY;
    /**
     * True while animating to a row (justify or a tap scroll); the frame loop then finishes
     * instead of aligning again, and doScroll does not stop the animation at an end.
     */
    private boolean justifying;
    /**
     * True between onScrollingStarted and onScrollingFinished, so each is sent once per scroll.
     */
    private boolean scrollingPerformed;
    private VelocityTracker velocityTracker;
    /**
     * Advanced by the whole-pixel delta applied, so fractions carry over: a 2.6px move applies 2
     * and leaves 0.6 for the next event.
     */
    private float lastTouchY;
    private float downY;
    /**
     * Becomes true once the finger has moved more than touchSlop from downY; a touch that never
     * does is handled as a tap.
     */
    private boolean dragging;
    private int touchSlop;
    private int minFlingVelocity;

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Cached rows may now show different data, so every one is rebuilt on the next draw.
            itemViews.clear();
            int count = getItemsCount();
            if (currentItem >= count) {
                // Example: shrinking from 16 to 15 items with currentItem 15 moves it to 14; an
                // empty adapter gives 0.
                currentItem = Math.max(0, count - 1);
                scrollingOffset = 0;
            }
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // One animation frame: advance the Scroller and apply the pixels moved since the
            // previous frame.
            boolean more = scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = currY - lastScrollY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }
            // Checks isFinished again because doScroll may have stopped the fling at an end during
            // this frame.
            if (more && !scroller.isFinished()) {
                postOnAnimation(this);
            } else if (!justifying && scrollingOffset != 0) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        centerLinePaint = new Paint();
        centerLinePaint.setColor(0xffdddddd);
        // One dp wide.
        centerLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        updateShadows();
    }

    public void setVisibleItems(int count) {
        // Changes both the measured height and, after layout, the row height that getItemHeight
        // derives from it.
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    /**
     * 阴影由两端向中间渐变：start为最外侧颜色，middle为中段颜色，end为靠近当前项的颜色
     */
    public void setShadowColor(int start, int middle, int end) {
        shadowColors = new int[]{start, middle, end};
        updateShadows();
        invalidate();
    }

    private void updateShadows() {
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
    }

    public void setViewAdapter(BaseAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        // Called directly so that the cache is cleared and currentItem re-clamped, even for a null
        // adapter.
        dataObserver.onChanged();
    }

    public void addChangingListener(WheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 直接定位到某一项；位置变化时通知changing监听
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // Example with 16 items: 20 becomes 15 and -3 becomes 0; listeners hear nothing when the
        // index is unchanged.
        index = Math.max(0, Math.min(index, count - 1));
        scrollingOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    private void changeCurrentItem(int index) {
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // A copy, because a listener may add listeners or move this wheel again.
            for (WheelChangedListener listener : new ArrayList<WheelChangedListener>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    /**
     * 释放后不再响应数据变化与拨动
     */
    public void release() {
        // After release getItemsCount is 0, so touches are ignored and only the lines and shadows
        // are drawn.
        removeCallbacks(scrollRunnable);
        scroller.forceFinished(true);
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
            viewAdapter = null;
        }
        changingListeners.clear();
        scrollingListeners.clear();
        itemViews.clear();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getCount();
    }

    private View getItemView(int index) {
        View view = itemViews.get(index);
        if (view == null) {
            // Rows are built with no parent and kept per index until the data changes.
            view = viewAdapter.getView(index, null, null);
            itemViews.put(index, view);
        }
        return view;
    }

    private int getItemHeight() {
        // After layout, rows share the view's height: 500 with 5 rows gives 100, and 503 also
        // gives 100, the 3px left over being split above and below by centerTop; the minimum of 1
        // keeps the divisions in doScroll and the tap code away from zero.
        if (getHeight() > 0 && visibleItems > 0) {
            return Math.max(1, getHeight() / visibleItems);
        }
        return Math.max(1, rowHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        rowHeight = 0;
        if (getItemsCount() > 0) {
            // Only row 0 is measured, so every row is taken to be that tall.
            View item = getItemView(0);
            int itemWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? widthMeasureSpec : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            item.measure(itemWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = item.getMeasuredHeight();
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                width = item.getMeasuredWidth();
            }
        }
        // Example: 40px rows and 5 visible rows ask for 200; an AT_MOST spec of 150 gives 150.
        int height = resolveSize(rowHeight * visibleItems + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        int width = getWidth();
        int height = getHeight();
        int itemHeight = getItemHeight();
        // Top of the current row, so that it sits in the middle.
        int centerTop = (height - itemHeight) / 2;

        if (count > 0) {
            // One extra row on each side, so a row sliding in during a scroll is drawn: with 5
            // rows and currentItem 7, rows 4 to 10 are drawn.
            int half = visibleItems / 2 + 1;
            int first = Math.max(0, currentItem - half);
            int last = Math.min(count - 1, currentItem + half);
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
            for (int i = first; i <= last; i++) {
                View item = getItemView(i);
                item.measure(widthSpec, heightSpec);
                item.layout(0, 0, width, itemHeight);
                canvas.save();
                // Example: height 500 and rows of 100 give centerTop 200; with currentItem 7 and
                // offset 0, row 8 is drawn at 300.
                canvas.translate(0, centerTop + (i - currentItem) * itemHeight + scrollingOffset);
                item.draw(canvas);
                canvas.restore();
            }
        }

        // 当前项的上下边线
        canvas.drawLine(0, centerTop, width, centerTop, centerLinePaint);
        canvas.drawLine(0, centerTop + itemHeight, width, centerTop + itemHeight, centerLinePaint);

        // 上下阴影
        topShadow.setBounds(0, 0, width, centerTop);
        topShadow.draw(canvas);
        bottomShadow.setBounds(0, centerTop + itemHeight, width, height);
        bottomShadow.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            // Consumed even when ignored, so a later gesture still starts with ACTION_DOWN here.
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(scrollRunnable);
                // A touch stops any fling or alignment, which may leave the wheel between rows
                // until the finger lifts.
                scroller.forceFinished(true);
                downY = event.getY();
                lastTouchY = downY;
                dragging = false;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    startScrolling();
                }
                if (dragging) {
                    int delta = (int) (event.getY() - lastTouchY);
                    if (delta != 0) {
                        doScroll(delta);
                        lastTouchY += delta;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity in pixels per second; a fling needs more than the system minimum,
                    // otherwise the wheel just aligns.
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocityY = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocityTracker.getYVelocity()) > minFlingVelocity) {
                        fling(velocityY);
                    } else {
                        justify();
                    }
                } else {
                    // 点击上下的项时滚动到该项
                    int itemHeight = getItemHeight();
                    // Example: height 500, rows of 100, a tap at y 380 gives round(1.3) = 1, the
                    // next row; a tap at y 290 gives round(0.4) = 0, the middle row.
                    int offsetItems = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    int target = Math.max(0, Math.min(currentItem + offsetItems, getItemsCount() - 1));
                    if (target != currentItem) {
                        startScrolling();
                        // A negative distance moves content up and brings later rows to the
                        // middle; subtracting scrollingOffset makes the scroll end exactly on the
                        // target.
                        scrollBy(-(target - currentItem) * itemHeight - scrollingOffset);
                    } else if (scrollingPerformed) {
                        // A scroll stopped by this touch settles on the nearest item.
                        justify();
                    }
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Without a drag the wheel is left where the touch stopped it.
                    justify();
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    /**
     * 按像素移动内容：正值向下（前面的项），越过半项时切换当前项；首尾两项不能再越界
     */
    private void doScroll(int delta) {
        int itemHeight = getItemHeight();
        int last = getItemsCount() - 1;
        int offset = scrollingOffset + delta;
        // Rounds to the nearest whole row in both directions, since Java division truncates toward
        // zero: -160 with rows of 100 gives (-210) / 100 = -2.
        int count = offset > 0 ? (offset + itemHeight / 2) / itemHeight
                : (offset - itemHeight / 2) / itemHeight;
        // Example: rows of 100, currentItem 5, offset 0 and delta +160 give count 2, so pos is 3
        // and the offset becomes 160 - 200 = -40.
        int pos = currentItem - count;
        boolean atEdge = false;
        if (pos < 0) {
            pos = 0;
            atEdge = true;
        } else if (pos > last) {
            pos = last;
            atEdge = true;
        }
        offset -= (currentItem - pos) * itemHeight;
        // Example: at item 0 a +30 delta would leave offset 30, so it is zeroed and the first row
        // cannot be pulled down past the middle.
        if ((pos == 0 && offset > 0) || (pos == last && offset < 0)) {
            offset = 0;
            atEdge = true;
        }
        scrollingOffset = offset;
        changeCurrentItem(pos);
        // During a drag the Scroller was already stopped on ACTION_DOWN, so this affects only
        // flings.
        if (atEdge && !justifying && !scroller.isFinished()) {
            // The fling has hit the first or last item; stop it there.
            scroller.forceFinished(true);
        }
        invalidate();
    }

    private void startScrolling() {
        if (!scrollingPerformed) {
            scrollingPerformed = true;
            for (WheelScrollListener listener : new ArrayList<WheelScrollListener>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        // Also clears justifying for the next run.
        justifying = false;
        if (scrollingPerformed) {
            scrollingPerformed = false;
            for (WheelScrollListener listener : new ArrayList<WheelScrollListener>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }

    private void fling(int velocityY) {
        justifying = false;
        lastScrollY = 0;
        // The bounds are wide enough that the Scroller never clamps; doScroll enforces the first
        // and last rows. A positive (downward) velocity gives positive deltas, matching the drag
        // direction.
        scroller.fling(0, 0, 0, velocityY, 0, 0, -0x7ffffff, 0x7ffffff);
        removeCallbacks(scrollRunnable);
        // Removing first keeps two copies of the runnable from stepping the same Scroller each
        // frame.
        postOnAnimation(scrollRunnable);
    }

    // 对齐到最近的一项
    private void justify() {
        if (scrollingOffset == 0) {
            finishScrolling();
            return;
        }
        justifying = true;
        // Example: offset -40 is animated by +40 over SCROLL_DURATION back to zero.
        startScroll(-scrollingOffset);
    }

    private void scrollBy(int distance) {
        // Marked as justifying so the run ends with finishScrolling rather than another alignment.
        justifying = true;
        startScroll(distance);
    }

    private void startScroll(int distance) {
        // Reset because every Scroller run here starts at 0.
        lastScrollY = 0;
        scroller.forceFinished(true);
        scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
        removeCallbacks(scrollRunnable);
        postOnAnimation(scrollRunnable);
    }
}

/*
 * ListView that can be capped at a height: onMeasure limits the height spec to maxHeight when the
 * parent allows more or sets no limit. getContentHeight measures every item to find how tall the
 * full list would be, for example to compare with the cap.
 */
package com.baidu.translate.ocr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 高度不超过maxHeight的列表，maxHeight为0时不限制
 */
public class MaxHeightListView extends ListView {

    private int maxHeight;

    public MaxHeightListView(Context context) {
        super(context);
    }

    public MaxHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // Re-measures so that the new cap takes effect.
        requestLayout();
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * 全部列表项排开时的高度：各项高度、分隔线与上下内边距之和
     */
    public int getContentHeight() {
        ListAdapter adapter = getAdapter();
        // Example: padding 8 and 8, three items 40px each and a 2px divider give 16 + 120 + 4 =
        // 140.
        int height = getPaddingTop() + getPaddingBottom();
        if (adapter == null) {
            return height;
        }
        // Before the first layout, falls back to the measured width; with neither, items are
        // measured at their own width.
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        int widthSpec = width > 0
                ? MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Creates a new view for each item with no recycling, so the cost grows with the
            // adapter's size.
            View item = adapter.getView(i, null, this);
            if (item.getLayoutParams() == null) {
                // measure needs LayoutParams on the item, which a view not yet attached may lack.
                item.setLayoutParams(generateDefaultLayoutParams());
            }
            item.measure(widthSpec, heightSpec);
            height += item.getMeasuredHeight();
        }
        if (count > 1) {
            height += getDividerHeight() * (count - 1);
        }
        return height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // Example with maxHeight 300: EXACTLY 500 and UNSPECIFIED both become AT_MOST 300, so
            // the list wraps its content up to 300, while EXACTLY 200 is kept.
            if (mode == MeasureSpec.UNSPECIFIED || size > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

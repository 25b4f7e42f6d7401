/*
 * Extends AppCompatTextView with the three standard view constructors. Each passes its arguments
 * straight to the matching superclass constructor, so drawing and input handling come from the
 * base view.
 */
package com.xiaomi.lens.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewWithSpannable extends AppCompatTextView {

    private boolean isLongClicked = false;
    private long lastClickTime = 0;
    private long lastUpTime = 0;
    private static final long LIMIT_TIME = 1000;
    private static final long LIMIT_TWO = 500;

    public TextViewWithSpannable(Context context) {
        super(context);
    }

    /**
     * This overload is the one layout inflation calls, passing the XML attributes.
     */
    public TextViewWithSpannable(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithSpannable(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

package com.xiaomi.lens.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text button of the OCR and result panels. Its label and icon come from the layout
 * (android:text, android:drawableTop); a click calls the ClickCallback when one is set.
 */
public class TextCustomButton extends TextView {

    public interface ClickCallback {
        void click();
    }

    private ClickCallback mClickCallback;

    public TextCustomButton(Context context) {
        this(context, null);
    }

    public TextCustomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextCustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickCallback != null) {
                    mClickCallback.click();
                }
            }
        });
    }

    public void setClickCallback(ClickCallback callback) {
        mClickCallback = callback;
    }
}

/*
 * Title bar that inflates layout_title into itself and sizes a spacer view to the status bar
 * height. It sets the title from an XML attribute and wires a back icon that finishes the host
 * Activity. Callers can swap the back icon for a left text button and show a right text button,
 * each with its own click listener.
 */
package com.xiaomi.lens.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.utils.UiUtils;

public class MLTitle extends LinearLayout {

    private ImageView leftBack;
    private TextView leftText;
    private TextView rightText;

    public MLTitle(@NonNull Context context) {
        this(context, null, -1);
    }

    public MLTitle(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MLTitle(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The mlTitleText attribute is read as the title string resource. A value of 0 keeps the
        // layout's default title.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MLTitle);

        //title
        int titleId = typedArray.getResourceId(R.styleable.MLTitle_mlTitleText, 0);
        // Recycled right after reading; titleId already holds the value.
        typedArray.recycle();
        LayoutInflater.from(context).inflate(R.layout.layout_title, this);

        TextView title = findViewById(R.id.title_text);
        if (titleId != 0) {
            title.setText(titleId);
        }

        //leftText
        leftText = findViewById(R.id.tv_back);

        //rightText
        rightText = findViewById(R.id.tv_function);

        leftBack = findViewById(R.id.back);
        leftBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes when the view's context is an Activity itself; with any other
                // context the tap does nothing.
                if (getContext() instanceof  Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });

        setStatusBar();

    }

    /**
     * Pushes the bar's content below the status bar; the cast requires the spacer's parent to be a
     * LinearLayout.
     */
    private void setStatusBar() {
        View statusBar = findViewById(R.id.status_bar);
        LinearLayout.LayoutParams layoutParams = (LayoutParams) statusBar.getLayoutParams();
        layoutParams.height = UiUtils.getStatusBarHeight();
        statusBar.setLayoutParams(layoutParams);
    }

    /**
     * Sets the text and listener only; the text stays hidden until showLeft(true).
     */
    public void setLeftText(int leftId, OnClickListener onClickListener) {
        leftText.setText(leftId);
        leftText.setOnClickListener(onClickListener);
    }

    public void setRightText(int rightId, OnClickListener onClickListener) {
        rightText.setText(rightId);
        rightText.setOnClickListener(onClickListener);
    }

    public void updateRightText(int rightId) {
        rightText.setText(rightId);
    }

    /**
     * The back icon and the left text are mutually exclusive: one is VISIBLE and the other GONE.
     */
    public void showLeft(boolean showLeftText) {
        leftBack.setVisibility(showLeftText ? View.GONE : View.VISIBLE);
        leftText.setVisibility(showLeftText ? View.VISIBLE : View.GONE);
    }

    public void showRight(boolean showRightText) {
        rightText.setVisibility(showRightText ? View.VISIBLE : View.GONE);
    }
}

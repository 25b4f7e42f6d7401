/*
 * Draws a single-line, pill-shaped label naming one detected object, with a small circle icon on
 * one side. The constructor builds the style and padding sizes first and only then stores the
 * object and x. resetData runs last, since it needs all of them. The x position decides whether
 * the icon sits on the left or right. updateSelect then swaps the background and icon between
 * their normal and chosen drawables on that same side.
 */
package com.xiaomi.lens.widget.multidetect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.R;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.utils.Log;

public class MultiDetectTag extends AppCompatTextView {

    private MLResponse.MLObjectInfo objectInfo;
    /**
     * Horizontal position compared with half the screen width to choose which side gets the icon.
     */
    private int x;

    /**
     * The smaller padding goes on the icon's side and the larger one on the text's far side.
     */
    private int minPadding;
    private int maxPadding;

    public MultiDetectTag(Context context, MLResponse.MLObjectInfo objectInfo, int x) {
        super(context);
        initView();
        this.objectInfo = objectInfo;
        this.x = x;
        resetData();
        Log.d("MultiDetectTag x = " + x);
    }

    public MLResponse.MLObjectInfo getObjectInfo() {
        return objectInfo;
    }

    private void initView() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setTextColor(getResources().getColor(R.color.black));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_12sp));
        setGravity(Gravity.CENTER_VERTICAL);
        setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.dp_size_6));
        // Longer names are cut at this width and end in an ellipsis, because of the single-line
        // and END settings above.
        setMaxWidth(getResources().getDimensionPixelOffset(R.dimen.dp_size_110));

        minPadding = getResources().getDimensionPixelOffset(R.dimen.dp_size_8_33);
        maxPadding = getResources().getDimensionPixelOffset(R.dimen.dp_size_12_33);

        setBackground(getResources().getDrawable(R.drawable.bg_100px_white_b3));
    }

    public void resetData() {
        setBackground(getResources().getDrawable(R.drawable.bg_100px_white_b3));
        Drawable circle_object_normal = getResources().getDrawable(R.drawable.circle_object_normal);

        // Integer division is used here. With screenWidth 1080, x = 540 puts the icon on the left
        // and x = 541 puts it on the right.
        if (x <= Constants.screenWidth / 2) {
            setCompoundDrawablesWithIntrinsicBounds(circle_object_normal, null, null, null);
            setPadding(minPadding, 0, maxPadding, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, circle_object_normal, null);
            setPadding(maxPadding, 0, minPadding, 0);
        }
        setText(objectInfo.name);
    }

    /**
     * Changes only the background and icon. Text and padding keep the values set by resetData, and
     * the same half-screen rule picks the icon side.
     */
    public void updateSelect(boolean mSelect) {
        if (mSelect) {
            Drawable circle_object_chosen = getResources().getDrawable(R.drawable.circle_object_chosen);
            setBackgroundResource(R.drawable.bg_100px_white);
            if (x <= Constants.screenWidth / 2) {
                setCompoundDrawablesWithIntrinsicBounds(circle_object_chosen, null, null, null);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(null, null, circle_object_chosen, null);
            }
        } else {
            Drawable circle_object_normal = getResources().getDrawable(R.drawable.circle_object_normal);
            setBackgroundResource(R.drawable.bg_100px_white_b3);
            if (x <= Constants.screenWidth / 2) {
                setCompoundDrawablesWithIntrinsicBounds(circle_object_normal, null, null, null);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(null, null, circle_object_normal, null);
            }
        }
    }
}

/*
 * Shows one ResultItem's name as a tag with a pin icon on its left, placed inside PoiView only
 * through translationX and translationY. PoiView obtains a label, sets its item and row index
 * (posIndex), then calls updateInfoPos on each update. X follows the item's deltaAngle, while Y is
 * written only once each time the label is marked new. isInCenter tests the current translation
 * against the view width so PoiView can pick a label near the middle. The isNewAdd flag is shared
 * state: PoiView sets it when a label is obtained or freed, and updateInfoPos clears it after
 * writing Y.
 */
package com.xiaomi.lens.poi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.poi.common.LocationModel;
import com.xiaomi.lens.poi.common.ResultItem;

/**
 * 显示信息的图形
 */
@SuppressLint("AppCompatCustomView")
public class PoiLabel extends TextView {
    /**
     * Set by PoiView and reset to null when the label is freed; updateInfoPos reads poiItem.name,
     * so an item must be set before that call.
     */
    private ResultItem poiItem;
    /**
     * True while the label still needs its row (Y) written.
     */
    private boolean isNewAdd = false;
    /**
     * Row slot 0 to 9 in PoiView's posFlags; higher values sit higher on screen, as the topMargin
     * formula in updateInfoPos shows.
     */
    private int posIndex;

    private boolean isSelect;

    public PoiLabel(Context context) {
        this(context, null);
    }

    public PoiLabel(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiLabel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setBackgroundResource(R.drawable.poi_label_bg);
        setAllCaps(false);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_16sp));
        int pad = getResources().getDimensionPixelOffset(R.dimen.dp_size_9);
        int padV = getResources().getDimensionPixelOffset(R.dimen.dp_size_5);
        setPadding(pad, padV, pad, padV);
        setSingleLine(true);
        // Placeholder text until updateInfoPos writes the item name.
        setText(Integer.toString(1));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        // Starts GONE; PoiView switches it to INVISIBLE or VISIBLE.
        setVisibility(GONE);
        // Called directly rather than through setSelect, which would do nothing because isSelect
        // already starts false, and then no pin would be set.
        updateSelect(false);
    }

    public void setSelect(boolean isSelect) {
        if (this.isSelect != isSelect) {
            updateSelect(isSelect);
        }
    }

    private void updateSelect(boolean isSelect) {
        this.isSelect = isSelect;
        Drawable drawable;
        if (isSelect) {
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.circle_pin_chosen);
        } else {
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.circle_pin);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set first or
        // the pin would not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.dp_size_6_67));
        setCompoundDrawables(drawable, null,null,null);
    }

    public void setPoiItem(ResultItem item) {
        poiItem = item;
    }

    public ResultItem getResultItem() {
        return poiItem;
    }

    /**
     * Maps a 0 to 1 distance ratio to a size: up to 0.35 gives 14, up to 0.7 gives 12, anything
     * larger gives 10.
     */
    private int getTextSizeByRate(float rate) {
        int textSize = 10;
        if (rate <= 0.35f) textSize = 14;
        else if (rate <= 0.7f) textSize = 12;
        return textSize;
    }

    public void setPosIndex(int index) {
        posIndex = index;
    }

    public int getPosIndex() {
        return posIndex;
    }

    public void updateInfoPos(int minDisInAll, int maxDisInAll, int viewWidth, int viewHeight, int index, boolean[] posFlags) {
        setText(poiItem.name);
        float rate = 0;
        if (minDisInAll != maxDisInAll) {
            // Widens the range by 10% at each end so neither extreme maps to exactly 0 or 1.
            // Example: min 100, max 500 and an item at 300 give (300-90)/(550-90) ≈ 0.46.
            int minDis = (int)(minDisInAll * 0.9f);
            maxDisInAll = (int)(maxDisInAll * 1.1f);
            rate = (float)(poiItem.distance - minDis) / (maxDisInAll - minDis);
        }
        // Overrides the 16sp size set in initView.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        // The heading offset scaled to the window, from -1 to 1 for items inside it.
        float offsetXRatio = poiItem.deltaAngle/LocationModel.MAX_DELTA_ANGLE;
        int maxOffsetX = (int)(viewWidth*0.8f);
        // Centres the label on viewWidth/2 + 0.8·viewWidth·ratio; with width 1000 and ratio 0.5
        // the centre lands at 900. getMeasuredWidth comes from the last measure pass, so it is 0
        // before the label has been laid out.
        int leftMargin = (int)(viewWidth/2 + maxOffsetX*offsetXRatio - getMeasuredWidth()/2);
        // Each row step is 5.8% of the height. With height 1000, posIndex 0 gives 580-58+170 = 692
        // and posIndex 9 gives 170, so higher indices sit higher.
        int topMargin = (int)(viewHeight*0.58f - viewHeight*0.58f*((posIndex+1)/10f) + viewHeight*0.17f);

        setTranslationX(leftMargin);

        // Y is set only once, when the label is newly added, so the row stays fixed while X
        // follows the heading. posIndex must be between 0 and 9. A caller that passes no flags
        // (PoiView0) places the label's row itself, so the label stays new for it.
        if (getNewAdd() && posFlags != null) {
            posFlags[posIndex] = true;
            setTranslationY(topMargin);
            setNewAdd(false);
        }
    }

    /**
     * 判断该poi是否目前屏幕上显示中的
     * @param screenWidth 图传View的宽度
     * @param offsetRation 两侧各排除的宽度比例（0：整个屏幕；越大越靠近中央；负值：范围超出屏幕两侧）
     */
    public boolean isInCenter(int screenWidth, float offsetRation) {
        // Uses translationX alone, so the label's layout left edge is taken as 0; getWidth is 0
        // before layout.
        float left = 0  + getTranslationX();
        float right = 0 + getTranslationX() + getWidth();

        // True when the label overlaps the band from offsetRation to 1-offsetRation of the width,
        // e.g. 300 to 700 px for width 1000 and 0.3, or -100 to 1100 for -0.1.
        if (  !(right > screenWidth*offsetRation &&
                left < screenWidth*(1-offsetRation)) ) {
            return false;
        }

        return true;
    }

    public boolean getNewAdd() {
        return isNewAdd;
    }

    public void setNewAdd(boolean newAdd) {
        isNewAdd = newAdd;
    }
}

package com.xiaomi.lens.widget.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel of strings. Turning it reports the item now in the middle.
 */
public class WheelPicker extends NumberPicker implements NumberPicker.OnValueChangeListener {

    private List<String> mData = new ArrayList<>();
    private OnItemSelectedListener mListener;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener(this);
    }

    /**
     * The first item is selected. The displayed values are cleared first, because NumberPicker
     * refuses a max value beyond the length of the old ones.
     */
    public void setData(List<String> data) {
        mData = data;
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(data.size() - 1);
        setDisplayedValues(data.toArray(new String[0]));
        setValue(0);
        setWrapSelectorWheel(false);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (mListener != null) {
            mListener.onItemSelected(this, mData.get(newVal), newVal);
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, String data, int position);
    }
}

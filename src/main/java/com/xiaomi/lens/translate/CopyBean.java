/*
 * Plain holder pairing a text view and rectangle with start and end indexes that stay 0 until
 * assigned.
 */
package com.xiaomi.lens.translate;

import android.graphics.RectF;

import com.xiaomi.lens.widget.OcrTextView;

/**
 * 用于存放用户选择的要复制的文字的左上角位置以及起始，最终位置
 */
public class CopyBean {
    public RectF rect;
    public OcrTextView textView;
    public int start;
    public int end;

    public CopyBean(RectF rect, OcrTextView tv) {
        this.rect = rect;
        textView = tv;
    }


}

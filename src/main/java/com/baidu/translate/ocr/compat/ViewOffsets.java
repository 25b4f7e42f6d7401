/*
 * Static helpers that read and set a view's vertical translation through View's own methods.
 */
package com.baidu.translate.ocr.compat;

import android.view.View;

/**
 * View的竖直偏移
 */
public class ViewOffsets {

    public static float getTranslationY(View view) {
        return view.getTranslationY();
    }

    public static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }
}

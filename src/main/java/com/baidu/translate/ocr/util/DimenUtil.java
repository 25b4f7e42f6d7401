/*
 * Converts dp to pixels and resolves color resources through ContextCompat.
 */
package com.baidu.translate.ocr.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * 尺寸与颜色工具
 */
public class DimenUtil {

    public static int dpToPx(Context context, float dp) {
        // Example: 10dp at density 2.75 is 27.5, which Math.round makes 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}

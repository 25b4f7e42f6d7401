package com.xiaomi.lens.utils;

import android.view.View;

public class AnimUtil {

    private static final AnimUtil sInstance = new AnimUtil();

    public static AnimUtil getInstance() {
        return sInstance;
    }

    /**
     * Fades the view in, from transparent to opaque.
     */
    public void inOutAnim(View view) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(300).start();
    }
}

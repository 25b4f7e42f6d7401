/*
 * Tracks a lens state that starts at LENS_STATE_PREVIEW; the four state codes run 0 to 3 as
 * preview, capture, recognize and show result.
 */
package com.xiaomi.lens;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LensEngine {

    public static final int LENS_STATE_PREVIEW = 0;
    public static final int LENS_STATE_CAPTURE_IMAGE = 1;
    public static final int LENS_STATE_RECOGNIZE = 2;
    public static final int LENS_STATE_SHOW_RESULT = 3;

    private @LensState int mLensState = LENS_STATE_PREVIEW;//当前状态

    public void startPreview() {
        // Returns at once when already previewing.
        if (mLensState == LENS_STATE_PREVIEW) {
            return;
        }

    }

    public void startRecognize() {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface LensState{

    }
}

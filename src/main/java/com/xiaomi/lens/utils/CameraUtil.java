package com.xiaomi.lens.utils;

import android.util.Size;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.model.MLResponse;

import java.util.Comparator;

public class CameraUtil {

    private static CameraUtil sInstance;

    public static synchronized CameraUtil getInstance() {
        if (sInstance == null) {
            sInstance = new CameraUtil();
        }
        return sInstance;
    }

    /**
     * Picks the preview size from the landscape output sizes. A size whose height equals the
     * screen width is preferred, the one whose aspect ratio is closest to the screen's; otherwise
     * the largest height not above the screen width; otherwise the first size.
     */
    public Size getLensPreviewSize(Size[] sizes, int screenWidth) {
        float screenRatio = (float) Math.max(Constants.screenHeight, Constants.screenWidth)
                / Math.max(1, Math.min(Constants.screenHeight, Constants.screenWidth));
        Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Size size : sizes) {
            if (size.getHeight() == screenWidth) {
                float diff = Math.abs((float) size.getWidth() / size.getHeight() - screenRatio);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = size;
                }
            }
        }
        if (best != null) {
            return best;
        }
        for (Size size : sizes) {
            if (size.getHeight() <= screenWidth) {
                if (best == null || size.getHeight() > best.getHeight()
                        || (size.getHeight() == best.getHeight()
                        && Math.abs((float) size.getWidth() / size.getHeight() - screenRatio)
                        < Math.abs((float) best.getWidth() / best.getHeight() - screenRatio))) {
                    best = size;
                }
            }
        }
        if (best != null) {
            return best;
        }
        return sizes[0];
    }

    /**
     * Orders tags from top to bottom by the centre of their position.
     */
    public static class CompareTagsByCenterY implements Comparator<MLResponse.MLObjectInfo> {
        @Override
        public int compare(MLResponse.MLObjectInfo o1, MLResponse.MLObjectInfo o2) {
            return Integer.compare(o1.position.centerY(), o2.position.centerY());
        }
    }
}

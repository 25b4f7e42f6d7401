package com.xiaomi.lens.utils;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;

/**
 * Focus and metering regions for a touch on the preview.
 */
public class AutoFocusHelper {

    /** Side of the metering rectangle as a fraction of the crop region's shorter edge. */
    private static final float REGION_SIZE = 0.25f;

    /**
     * The sensor's active array shrunk about its centre by 1/zoom, in active array coordinates.
     */
    public static Rect cropRegionForZoom(CameraCharacteristics characteristics, float zoom) {
        Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int xCenter = sensor.width() / 2;
        int yCenter = sensor.height() / 2;
        int xDelta = (int) (0.5f * sensor.width() / zoom);
        int yDelta = (int) (0.5f * sensor.height() / zoom);
        return new Rect(xCenter - xDelta, yCenter - yDelta, xCenter + xDelta, yCenter + yDelta);
    }

    /**
     * One metering rectangle centred on the touched point. nx and ny are the point's position in
     * the portrait view, 0..1; they are turned into the sensor's orientation and placed in crop.
     */
    public static MeteringRectangle[] aeRegionsForNormalizedCoord(float nx, float ny, Rect crop, int sensorOrientation) {
        float sx;
        float sy;
        switch (sensorOrientation) {
            case 90:
                sx = ny;
                sy = 1.0f - nx;
                break;
            case 180:
                sx = 1.0f - nx;
                sy = 1.0f - ny;
                break;
            case 270:
                sx = 1.0f - ny;
                sy = nx;
                break;
            default:
                sx = nx;
                sy = ny;
                break;
        }
        int centerX = crop.left + (int) (sx * crop.width());
        int centerY = crop.top + (int) (sy * crop.height());
        int half = (int) (REGION_SIZE * Math.min(crop.width(), crop.height()) / 2);
        Rect region = new Rect(
                clamp(centerX - half, crop.left, crop.right),
                clamp(centerY - half, crop.top, crop.bottom),
                clamp(centerX + half, crop.left, crop.right),
                clamp(centerY + half, crop.top, crop.bottom));
        return new MeteringRectangle[]{new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX)};
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}

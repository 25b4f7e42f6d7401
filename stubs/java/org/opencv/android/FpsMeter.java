// Stand-in for OpenCV's Android frame-rate overlay (org.opencv.android.FpsMeter): counts measure()
// calls, recomputes the frames per second every STEP frames and draws it with the resolution.
package org.opencv.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.DecimalFormat;

/**
 * Times frames with System.nanoTime, where OpenCV's FpsMeter reads its core tick counter.
 */
public class FpsMeter {
    private static final int STEP = 20;
    private static final DecimalFormat FPS_FORMAT = new DecimalFormat("0.00");

    private int mFramesCounter;
    private long mPrevFrameTime;
    private String mStrfps;
    private Paint mPaint;
    private int mWidth;
    private int mHeight;

    public void setResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void measure() {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(Color.BLUE);
            mPaint.setTextSize(20);
            mFramesCounter = 0;
            mPrevFrameTime = System.nanoTime();
            mStrfps = "";
            return;
        }
        mFramesCounter++;
        if (mFramesCounter % STEP == 0) {
            long time = System.nanoTime();
            double fps = STEP * 1e9 / Math.max(1, time - mPrevFrameTime);
            mPrevFrameTime = time;
            if (mWidth != 0 && mHeight != 0) {
                mStrfps = FPS_FORMAT.format(fps) + " FPS@" + mWidth + "x" + mHeight;
            } else {
                mStrfps = FPS_FORMAT.format(fps) + " FPS";
            }
        }
    }

    public void draw(Canvas canvas, float offsetx, float offsety) {
        if (mPaint != null) {
            canvas.drawText(mStrfps, offsetx, offsety, mPaint);
        }
    }
}

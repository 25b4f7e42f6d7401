package com.xiaomi.lens.model;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.utils.OpenCVUtils;

import java.util.ArrayList;

/**
 * Paints translated OCR lines over the picture: each line's box is filled with its background
 * colour and the translation is written in its text colour, sized to the box height.
 */
public class RealtimeTranslateDrawer {

    private ArrayList<Events.RealtimeTranslateResultEvent.LineInfo> mLines;
    private final Paint mBgPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RealtimeTranslateDrawer() {
        mBgPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * null clears the lines.
     */
    public synchronized void setLines(ArrayList<Events.RealtimeTranslateResultEvent.LineInfo> lines) {
        mLines = lines;
    }

    /**
     * Applies the tracked camera movement to canvas, so lines found in an earlier frame stay on the
     * text they belong to. Without a tracking result the canvas is left as it is.
     */
    public void updateMatrix(Canvas canvas) {
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        float[] src = new float[]{0, 0, w, 0, w, h, 0, h};
        float[] dst = OpenCVUtils.perspectiveTransformPoints(src, (int) w, (int) h);
        if (dst != null) {
            Matrix matrix = new Matrix();
            if (matrix.setPolyToPoly(src, 0, dst, 0, 4)) {
                canvas.concat(matrix);
            }
        }
    }

    public synchronized void drawTranslateText(Canvas canvas) {
        if (mLines == null) {
            return;
        }
        for (Events.RealtimeTranslateResultEvent.LineInfo line : mLines) {
            Rect rect = line.position;
            if (rect == null) {
                continue;
            }
            mBgPaint.setColor(line.bgColor);
            canvas.drawRect(rect, mBgPaint);
            if (line.translateText == null) {
                continue;
            }
            // The text fills the box height and shrinks to fit its width.
            float textSize = Math.max(1, rect.height() * 0.8f);
            mTextPaint.setTextSize(textSize);
            float textWidth = mTextPaint.measureText(line.translateText);
            if (textWidth > rect.width() && textWidth > 0) {
                textSize = Math.max(1, textSize * rect.width() / textWidth);
                mTextPaint.setTextSize(textSize);
            }
            mTextPaint.setColor(line.textColor);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            float baseline = rect.centerY() - (fm.ascent + fm.descent) / 2;
            canvas.drawText(line.translateText, rect.left, baseline, mTextPaint);
        }
    }
}

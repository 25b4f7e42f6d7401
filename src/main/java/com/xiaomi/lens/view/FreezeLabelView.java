/*
 * Draws a transparent overlay that can show a centred line of text and an orange stroked
 * rectangle. setRectText stores the text and requests a redraw. setRectF only stores the
 * rectangle, which then appears at the next draw. onDraw paints the text first and the rectangle
 * second, so the stroke lies over the text.
 */
package com.xiaomi.lens.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.lens.utils.StringUtil;

public class FreezeLabelView extends View {

    Paint mPaint;
    private RectF rectF = null;
    private String label = "";
    private String mText;
    private Paint mTextPaint;

    public FreezeLabelView(Context context) {
        super(context);
        initPaint();
    }

    public FreezeLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    private void initPaint() {
        // In the #AARRGGBB form an alpha byte of 00 makes the background fully transparent, so
        // whatever lies beneath stays visible.
        setBackgroundColor(Color.parseColor("#0000FF00"));
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.parseColor("#FF8800"));
        mPaint.setStrokeWidth(10);
        mPaint.setStyle(Paint.Style.STROKE);

        mTextPaint = new Paint();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.parseColor("#80FFFFFF"));
        mTextPaint.setTextSize(50);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRectText(String text){
        this.mText = text;
        invalidate();
    }

    public void setRectF(RectF rect) {
        this.rectF = rect;
    }

    public RectF getRectF() {
        return this.rectF;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!StringUtil.isEmpty(mText)) {
            // With CENTER alignment x is the horizontal middle, but y is the text baseline, so the
            // glyphs sit just above the vertical centre; in a 1080x1920 view the baseline is at y
            // 960.
            canvas.drawText(mText, getWidth() / 2, getHeight() / 2, mTextPaint);
        }
        if (this.rectF != null) {
            canvas.drawRect(rectF, mPaint);
        }
    }
}

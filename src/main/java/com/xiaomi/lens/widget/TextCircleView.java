/*
 * Pops up a text label ringed by an orange outlined circle, then removes it. Each startPopText
 * overload builds the view, sets the text, creates the paints and adds the view to the group at
 * 20% scale. The view then grows to full size over 2 s with an accelerating curve. After that it
 * grows to double size while fading out over 2 s with a decelerating curve, and finally removes
 * itself from the group. init must run before the first draw, because onDraw uses mText and both
 * paints.
 */
package com.xiaomi.lens.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class TextCircleView extends View {

    private static final int ANIM_DURATION = 2000;

    private Paint mCircumstancePaint;
    private Paint mTextPaint;
    private String mText;

    public TextCircleView(Context context) {
        this(context, null);
    }

    public TextCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TextCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * 启动文本弹出动画
     *
     * @param viewGroup view将被加入viewGoup
     * @param text      文本内容
     * @param x         view的x坐标
     * @param y         view的y坐标
     */
    public static void startPopText(ViewGroup viewGroup, String text, float x, float y) {
        TextCircleView view = new TextCircleView(viewGroup.getContext());
        view.mText = text;
        view.init();

        // Fixed 500 × 500 px size; x and y position the view's top-left corner within the parent.
        viewGroup.addView(view, 500, 500);

        view.setScaleX(0.2f);
        view.setScaleY(0.2f);
        view.setX(x);
        view.setY(y);
        view.startAnimate(viewGroup);
    }

    /**
     * 启动文本弹出动画
     *
     * @param viewGroup view将被加入viewGoup
     * @param text      文本内容
     * @param params    view位置大小属性
     */
    public static void startPopText(ViewGroup viewGroup, String text, ViewGroup.LayoutParams params) {
        TextCircleView view = new TextCircleView(viewGroup.getContext());
        view.mText = text;
        view.init();

        viewGroup.addView(view, params);
        view.setScaleX(0.2f);
        view.setScaleY(0.2f);
        view.startAnimate(viewGroup);
    }

    private void startAnimate(final ViewGroup viewGroup) {
        // The second phase starts from the first phase's end action, so the two run back to back;
        // the removal runs only when the fade-out finishes.
        this.animate().alpha(1).scaleX(1f).scaleY(1f).setDuration(ANIM_DURATION).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
            @Override
            public void run() {
                TextCircleView.this.animate().alpha(0).scaleX(2f).scaleY(2f).setDuration(ANIM_DURATION).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        viewGroup.removeView(TextCircleView.this);
                    }
                }).start();
            }
        }).start();
    }

    private void init() {
        // The colour's alpha byte is zero, so the background is fully transparent.
        setBackgroundColor(Color.parseColor("#0000FF00"));

        mCircumstancePaint = new Paint();
        mCircumstancePaint.setAntiAlias(true);
        mCircumstancePaint.setColor(Color.parseColor("#FF8800"));
        mCircumstancePaint.setStrokeWidth(1);
        mCircumstancePaint.setStyle(Paint.Style.STROKE);

        mTextPaint = new Paint();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.parseColor("#80FFFFFF"));
        mTextPaint.setTextSize(50);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The text is centre-aligned, so its baseline's midpoint sits at the view centre.
        canvas.drawText(mText, getWidth() / 2, getHeight() / 2, mTextPaint);

        Rect rect = new Rect();
        mTextPaint.getTextBounds(mText, 0, mText.length(), rect);

        float r = rect.width();
        // The circle's centre is raised by half the text height, and its radius is half the text
        // width plus 50. For a 500 × 500 view with text bounds 120 × 36, the circle is centred at
        // (250, 232) with radius 110.
        canvas.drawCircle(getWidth() / 2, (getHeight() - rect.height()) / 2, r / 2 + 50, mCircumstancePaint);
    }
}

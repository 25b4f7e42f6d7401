/*
 * Draws a focus ring with four short rays at a point given in window coordinates, and animates it
 * through start, success and fail states. Each show method sets both paint colours and then calls
 * animate. Its single ValueAnimator writes the radius, the ray offset and the angle into the
 * shared CameraIndicatorState, and onDraw reads those values back. A main-looper Handler carries
 * at most one delayed hide message: a result queues it, while showStart, hide and detaching remove
 * it, so a new focus is never hidden by an earlier result's timer.
 */
package com.xiaomi.lens.widget.MiFocus;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.lens.MLMainActivity;

/**
 * Touch-focus indicator drawn over the preview: a ring around the touched point with four short
 * rays. showStart shrinks the ring onto the point, showSuccess and showFail colour it and turn the
 * rays, and the indicator hides itself shortly after a result.
 */
public class FocusView extends View {

    /**
     * All three values are milliseconds. A result stays visible for HIDE_DELAY after showResult
     * runs, which means 200 ms of motion followed by about 600 ms standing still.
     */
    private static final int START_DURATION = 300;
    private static final int RESULT_DURATION = 200;
    private static final int HIDE_DELAY = 800;

    private static final int COLOR_START = Color.WHITE;
    private static final int COLOR_SUCCESS = 0xFF4CD964;
    private static final int COLOR_FAIL = 0xFFFF3B30;

    /**
     * Holds the current drawing values. The constructor and the animator's update listener write
     * them, and onDraw reads them.
     */
    private final CameraIndicatorState mState = new CameraIndicatorState();
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mCenterX;
    private int mCenterY;
    private int mRadius;
    private ValueAnimator mAnimator;

    /**
     * Bound to the main looper, so hide always runs on the UI thread, whichever thread queued the
     * message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MLMainActivity.FOCUS_HIDE) {
                hide();
            }
        }
    };

    public FocusView(Context context) {
        this(context, null);
    }

    public FocusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Sizes are dp scaled by density. At density 3 the ring radius is 108 px, and the rays are
        // 6 px wide and 24 px long.
        float density = getResources().getDisplayMetrics().density;
        mRadius = (int) (36 * density);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(1.5f * density);
        mRingPaint.setColor(COLOR_START);
        mRayPaint.setStyle(Paint.Style.FILL);
        mRayPaint.setColor(COLOR_START);
        mState.mCurrentRadius = mRadius;
        mState.mCurrentRayWidth = (int) (2 * density);
        mState.mCurrentRayHeight = (int) (8 * density);
        // The rays start right at the ring's edge, and animate keeps mCurrentRayBottom equal to
        // the radius on every frame.
        mState.mCurrentRayBottom = mRadius;
        mState.mCurrentAngle = 0;
    }

    /**
     * x and y are window coordinates of the ring centre.
     */
    public void setPosition(int x, int y) {
        // Converts to view coordinates by subtracting the view's own offset in the window. A touch
        // at y 500 on a view placed at y 100 puts the centre at y 400.
        int[] location = new int[2];
        getLocationInWindow(location);
        mCenterX = x - location[0];
        mCenterY = y - location[1];
        invalidate();
    }

    public void showStart() {
        // Drops a hide still pending from an earlier result, so it cannot hide this new indicator.
        mHandler.removeMessages(MLMainActivity.FOCUS_HIDE);
        mRingPaint.setColor(COLOR_START);
        mRayPaint.setColor(COLOR_START);
        // A success turns the rays by 45 degrees, so this sets them upright again; the animate
        // call below then holds the angle at 0.
        mState.mCurrentAngle = 0;
        // The ring starts 1.5 times larger and shrinks onto the point, the rays follow it.
        animate(mRadius * 3 / 2, mRadius, START_DURATION, 0, 0);
        setVisibility(View.VISIBLE);
    }

    public void showSuccess() {
        showResult(COLOR_SUCCESS, 45);
    }

    public void showFail() {
        showResult(COLOR_FAIL, 0);
    }

    /**
     * At density 3 the ring goes from 108 px to 90 px. Success turns the rays from the current
     * angle to 45 degrees, and fail turns them back to 0.
     */
    private void showResult(int color, float endAngle) {
        mRingPaint.setColor(color);
        mRayPaint.setColor(color);
        // The ring pulses slightly smaller while the rays turn to endAngle.
        animate(mRadius, mRadius * 5 / 6, RESULT_DURATION, mState.mCurrentAngle, endAngle);
        // Removing before sending leaves only one hide queued, timed from the latest result.
        mHandler.removeMessages(MLMainActivity.FOCUS_HIDE);
        mHandler.sendEmptyMessageDelayed(MLMainActivity.FOCUS_HIDE, HIDE_DELAY);
    }

    public void hide() {
        mHandler.removeMessages(MLMainActivity.FOCUS_HIDE);
        // After the cancel no further update callbacks arrive, so mState keeps the values it had
        // at the moment of hiding.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        setVisibility(View.GONE);
    }

    private void animate(final int fromRadius, final int toRadius, int duration,
                         final float fromAngle, final float toAngle) {
        // Only one animator may run: the previous one is cancelled so that two listeners never
        // write mState at the same time.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                // Linear interpolation, truncated to int. Going from 108 to 72, f 0.5 gives 108 +
                // (−36 × 0.5) = 90.
                mState.mCurrentRadius = (int) (fromRadius + (toRadius - fromRadius) * f);
                mState.mCurrentRayBottom = mState.mCurrentRadius;
                mState.mCurrentAngle = fromAngle + (toAngle - fromAngle) * f;
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the pending hide and the animation once the view leaves the window, so neither of
        // them touches a detached view.
        mHandler.removeMessages(MLMainActivity.FOCUS_HIDE);
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(mCenterX, mCenterY, mState.mCurrentRadius, mRingPaint);
        // Four rays outside the ring, turned by mCurrentAngle around the centre.
        canvas.save();
        // Rotating the canvas instead of the coordinates lets every ray be drawn as the same
        // upright rectangle above the centre.
        canvas.rotate(mState.mCurrentAngle, mCenterX, mCenterY);
        float halfWidth = mState.mCurrentRayWidth / 2f;
        for (int i = 0; i < 4; i++) {
            // The rectangle spans from mCurrentRayBottom to mCurrentRayBottom plus
            // mCurrentRayHeight above the centre. The canvas then turns 90 degrees, so the four
            // rays end up a quarter turn apart.
            canvas.drawRect(mCenterX - halfWidth, mCenterY - mState.mCurrentRayBottom - mState.mCurrentRayHeight,
                    mCenterX + halfWidth, mCenterY - mState.mCurrentRayBottom, mRayPaint);
            canvas.rotate(90, mCenterX, mCenterY);
        }
        // Restoring discards the accumulated rotations, so later drawing on this canvas is not
        // rotated.
        canvas.restore();
    }
}

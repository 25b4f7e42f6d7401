/*
 * Animates 25 small translucent white dots inside a given ViewGroup as a recognition effect. start
 * calls generatePoints to create each dot and its curved path. It then gives each dot a delayed
 * fade-in while it flies along a quadratic Bezier from a jittered start point to a stop point,
 * followed by an endless scale pulse. ObjectAnimator feeds the path's PathPoint keyframes through
 * PathEvaluator into AnimPointInfo.setFab, which moves the view. stop, or the 15 s timeout on the
 * application's UI handler, cancels every animator held in animInfos and removes the dots.
 */
package com.xiaomi.lens.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.xiaomi.lens.EyesApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecognizeAnim {
    private static final int POINT_COUNT = 25;
    private static final float CONTENT_SCALE = 0.2f;
    private static final float CONTENT_X_SCALE = 0.2f;
    /**
     * Each dot waits up to this many ms before moving. Its move then lasts the rest of this
     * window, but never less than 600 ms.
     */
    private static final int MAX_START_DELAY = 1000;
    private static final int ANIM_WAIT_TIMEOUT_DELAY = 15 * 1000;
    /**
     * One entry per dot. It is null until the first start and is replaced on each start.
     */
    AnimPointInfo[] animInfos;
    private int mWidth;
    private int mHeight;


    private Runnable mAnimTimeOut = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    /**
     * Stop points are chosen inside this width and height, in pixels, and applied as translations
     * from each dot's layout position.
     */
    public RecognizeAnim(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    private static class BackgroundDrawable extends GradientDrawable {
        public BackgroundDrawable(int pStartColor,
                                  int pCenterColor,
                                  int pEndColor,
                                  int pStrokeWidth,
                                  int pStrokeColor,
                                  float cornerRadius) {
            // setBackground passes the same color three times, so the bottom-to-top gradient is
            // really a solid fill.
            super(Orientation.BOTTOM_TOP, new int[]{pStartColor, pCenterColor, pEndColor});
            setStroke(pStrokeWidth, pStrokeColor);
            setShape(RECTANGLE);
            setCornerRadius(cornerRadius);
        }
    }

    private void setBackground(View view, int color, float radius) {
        BackgroundDrawable bd = new BackgroundDrawable(color, color,
                color, 0, 0, radius);
        view.setBackground(bd);
    }

    /**
     * Math.random is in [0,1) and the cast truncates, so random(1000) gives 0 to 999.
     */
    private int random(int maxValue) {
        return (int) (Math.random() * maxValue);
    }

    /**
     * The cast truncates toward zero, so random(-100, 100) gives -100 to 99. Reversed bounds also
     * work: random(60, -60) gives -59 to 60.
     */
    private int random(int minValue, int maxValue) {
        return (int)((maxValue - minValue) * Math.random()) + minValue;
    }

    static class AnimPointInfo {
        public AnimPointInfo() {
        }

        View view;
        Point startPosition = new Point();
        Point stopPosition = new Point();
        AnimatorSet animSet;
        int delayMSecond;
        AnimatorPath path;
        int pointRadius;

        /**
         * ObjectAnimator calls this through the "fab" property name for every frame, with the
         * point computed by PathEvaluator.
         */
        public void setFab(PathPoint newLoc) {
            view.setTranslationX(newLoc.mX);
            view.setTranslationY(newLoc.mY);
        }
    }

    /**
     * Loops over POINT_COUNT entries, which matches the array built by generatePoints. The entry
     * objects stay, but their animators and views are dropped.
     */
    private void clearAnim() {
        if (animInfos != null) {
            for (int i = 0; i < POINT_COUNT; ++i) {
                if (animInfos[i] != null) {
                    if (animInfos[i].animSet != null) {
                        animInfos[i].animSet.cancel();
                        animInfos[i].animSet = null;
                    }
                    View view = animInfos[i].view;
                    if (view != null && view.getParent() != null) {
                        ((ViewGroup)view.getParent()).removeView(view);
                    }
                    animInfos[i].view = null;
                }
            }
        }
    }

    private void generatePoints(ViewGroup parentView, Context context) {
        // Clears any previous run first, so repeated starts never leave old dots in the parent.
        clearAnim();
        animInfos = new AnimPointInfo[POINT_COUNT];

        for (int i = 0; i < POINT_COUNT; ++i) {
            AnimPointInfo info = new AnimPointInfo();
            // With a width of 1000, stop x falls in 200..799, and stop y lies between 20% and 60%
            // of the height. The start point is then offset by -100..99 px on each axis.
            info.stopPosition.x = random((int)(mWidth * CONTENT_X_SCALE),
                    (int)(mWidth * (1.0f - CONTENT_X_SCALE)));
            info.stopPosition.y = random((int)(mHeight * 0.2), (int)(mHeight * 0.6));
            info.startPosition.x = info.stopPosition.x + random(-100, 100);
            info.startPosition.y = info.stopPosition.y + random(-100, 100);
            info.delayMSecond = random(MAX_START_DELAY);
            // This value becomes the view's width and height, 12 to 27 px. Half of it is used as
            // the corner radius, which makes the dot a circle.
            info.pointRadius = random(12, 28);
            animInfos[i] = info;
            info.view = new View(context);
            // The dot stays invisible through its start delay until alphaAnim fades it in.
            info.view.setAlpha(0.0f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(info.pointRadius, info.pointRadius);

            parentView.addView(info.view, params);
            random(2);
            // An alpha of 102 to 203 out of 255 gives roughly 40% to 80% opacity.
            int color = Color.argb(random(102, 204), 255, 255, 255);
            setBackground(info.view, color, info.pointRadius / 2);
            info.view.setTranslationX(info.startPosition.x);
            info.view.setTranslationY(info.startPosition.y);
            AnimatorPath path = new AnimatorPath();
            path.moveTo(info.startPosition.x, info.startPosition.y);
            int midx, midy;
            // midx is the midpoint of the two x values. Jitter of up to the full x distance is
            // then added. For start 300 and stop 360, the midpoint is 330 and the offset is
            // random(-60, 60), so the control x ends up between 270 and 389.
            if (info.startPosition.x < info.stopPosition.x) {
                midx = (info.stopPosition.x - info.startPosition.x) / 2 + info.startPosition.x;
            } else {
                midx = (info.startPosition.x - info.stopPosition.x) / 2 + info.stopPosition.x;
            }
            midx += random(info.startPosition.x - info.stopPosition.x, info.stopPosition.x - info.startPosition.x);
            if (info.startPosition.y < info.stopPosition.y) {
                midy = (info.stopPosition.y - info.startPosition.y) / 2 + info.startPosition.y;
            } else {
                midy = (info.startPosition.y - info.stopPosition.y) / 2 + info.stopPosition.y;
            }
            midy += random(info.startPosition.y - info.stopPosition.y, info.stopPosition.y - info.startPosition.y);
            // The path holds exactly two keyframes: the start point, then the end point carrying
            // the Bezier control point.
            path.secondBesselCurveTo(midx, midy, info.stopPosition.x, info.stopPosition.y);
            info.path = path;
        }
    }

    public void start(ViewGroup parentView, Context context) {
        generatePoints(parentView, context);
        for (int i = 0; i < POINT_COUNT; ++i) {
            AnimPointInfo info = animInfos[i];

            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(info.view, "alpha", new float[]{0, 1.0f});

            // With two keyframes, PathEvaluator gets the moveTo point as its start value and the
            // curve point as its end value.
            ObjectAnimator anim = ObjectAnimator.ofObject(info,
                    "fab", new PathEvaluator(), animInfos[i].path.getPoints().toArray());
            AnimatorSet set = new AnimatorSet();
            set.setStartDelay(info.delayMSecond);
            set.playTogether(alphaAnim, anim);
            // A delay of 300 gives 700 ms, so the move ends near 1000 ms. A delay of 700 would
            // give 300 ms, which is raised to 600.
            int time = (MAX_START_DELAY-info.delayMSecond);
            if (time < 600) {
                time = 600;
            }
            // A duration set on the AnimatorSet applies to both the fade and the move.
            set.setDuration(time);
            // The pulse shrinks to 70% and back each second. It begins only after the move ends,
            // and repeats until cancelled.
            PropertyValuesHolder aph = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.7f, 1.0f);
            PropertyValuesHolder aph2 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.7f, 1.0f);
            ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(info.view, aph, aph2);
            scale.setDuration(1000);
            scale.setRepeatCount(ValueAnimator.INFINITE);
            AnimatorSet fullAni = new AnimatorSet();
            fullAni.playSequentially(set, scale);
            fullAni.start();
            // The animator is kept so that clearAnim can cancel it, including the endless pulse.
            animInfos[i].animSet = fullAni;
        }
        // After 15 s the runnable calls stop, which cancels the pulses and removes the views. An
        // earlier start's timeout is removed so it cannot stop these dots early.
        EyesApplication.uiHandler.removeCallbacks(mAnimTimeOut);
        EyesApplication.uiHandler.postDelayed(mAnimTimeOut, ANIM_WAIT_TIMEOUT_DELAY);
    }

    /**
     * Removing the pending timeout stops it from firing later against a new run. This also does
     * nothing harmful before start, because animInfos is still null.
     */
    public void stop() {
        EyesApplication.uiHandler.removeCallbacks(mAnimTimeOut);
        clearAnim();
    }

    private static class AnimatorPath {
        private List<PathPoint> mPoints = new ArrayList<>();

        public void moveTo(float x, float y) {
            mPoints.add(PathPoint.moveTo(x, y));
        }

        public void secondBesselCurveTo(float c0X, float c0Y, float x, float y) {
            mPoints.add(PathPoint.secondBesselCurveTo(c0X, c0Y, x, y));
        }

        public Collection<PathPoint> getPoints() {
            // Returns the internal list itself, not a copy.
            return mPoints;
        }
    }

    /**
     * For moveTo points the control fields stay 0. Only the curve point's control values are read.
     */
    private static class PathPoint {
        public float mX;
        public float mY;
        public float mContorl0X;
        public float mContorl0Y;

        public PathPoint(float c0X, float c0Y, float x, float y) {
            mX = x;
            mY = y;
            mContorl0X = c0X;
            mContorl0Y = c0Y;
        }

        public PathPoint(float x, float y) {
            mX = x;
            mY = y;
        }

        public static PathPoint moveTo(float x, float y) {
            return new PathPoint(x, y);
        }

        public static PathPoint secondBesselCurveTo(float c0X, float c0Y, float x, float y) {
            return new PathPoint(c0X, c0Y, x, y);
        }
    }

    private class PathEvaluator implements TypeEvaluator<PathPoint> {
        @Override
        public PathPoint evaluate(float t, PathPoint startValue, PathPoint endValue) {
            float x, y;
            float oneMinusT = 1.0f - t;
            // This is the quadratic Bezier formula, using the control point from endValue. At t =
            // 0.5 it gives 0.25·start + 0.5·control + 0.25·end: with start 300, control 330 and
            // end 360, that is 75 + 165 + 90 = 330.
            x = oneMinusT * oneMinusT * startValue.mX + 2 * t * oneMinusT * endValue.mContorl0X + t * t * endValue.mX;
            y = oneMinusT * oneMinusT * startValue.mY + 2 * t * oneMinusT * endValue.mContorl0Y + t * t * endValue.mY;
            // A new point is returned on every frame. setFab reads only its x and y.
            return PathPoint.moveTo(x, y);
        }
    }
}

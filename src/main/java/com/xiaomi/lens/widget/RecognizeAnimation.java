/*
 * Draws and animates a cloud of small translucent white dots in a view group while a recognition
 * request runs. start clears any previous dots and then takes one of two paths, chosen by
 * Constants.gEnableOpenCV. One path puts a dot at each supplied point and fades it in. The other
 * scatters random dots that fade in while flying along a quadratic Bézier curve. Either way, each
 * dot then pulses its scale forever. animInfos carries the per-dot views, paths and animators
 * between the generate, draw and clear steps. A 15 s UI-handler timeout reports a recognition
 * error unless stop runs first.
 */
package com.xiaomi.lens.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.opencv.core.Point;

public class RecognizeAnimation {
    /**
     * One entry per dot, rebuilt on every start; clearAnim nulls each entry but leaves the array
     * itself in place.
     */
    AnimPointInfo[] animInfos;
    /**
     * generatePoints overwrites this with the size of the point vector, and generateNormalPoints
     * reuses whatever value is left. So after an OpenCV-path run, the random path draws that many
     * dots rather than 20.
     */
    public int mPointCount = 20;
    /**
     * Horizontal margin fraction for random stop positions: with width 1000, stop x falls in [200,
     * 800).
     */
    private static final float CONTENT_X_SCALE = 0.2f;
    private static final float CONTENT_SCALE = 0.2f;
    private static final int ANIM_WAIT_TIMEOUT_DELAY = 15000;
    private int mWidth;
    private int mHeight;
    /**
     * Upper bound on each dot's start delay, and the base from which its fade duration is derived.
     */
    private static final int MAX_START_DELAY = 1000;

    public RecognizeAnimation(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * The fill is one solid colour and the corner radius is half the side, so the square view is
     * drawn as a circle.
     */
    private void setBackground(View view, int centersColor, final float radius) {
        BackgroundDrawable bg = new BackgroundDrawable(centersColor, centersColor, centersColor, 0, 0, radius);
        view.setBackground(bg);
    }

    /**
     * Returns a value in [0, max), because Math.random is below 1 and the cast truncates;
     * random(1000) gives 0 to 999.
     */
    private int random(int max) {
        double r = Math.random();
        return (int) (r * max);
    }

    /**
     * For start < end the result lies in [start, end), e.g. random(12, 28) gives 12 to 27. For
     * start > end the cast truncates toward zero, giving (end, start]. Equal bounds return start.
     */
    private int random(int start, int end) {
        double r = Math.random();
        return (int) ((end - start) * r) + start;
    }

    /**
     * Per-dot state; pointRadius is the side length of the dot's square view, not its radius.
     */
    static class AnimPointInfo {
        public AnimPointInfo() {
        }

        android.graphics.Point startPosition = new android.graphics.Point();
        android.graphics.Point stopPosition = new android.graphics.Point();
        AnimatorSet animSet;
        AnimatorPath path;
        View view;
        int delayMSecond;
        int pointRadius;

        /**
         * ObjectAnimator finds this setter by reflection for the "fab" property and calls it each
         * frame with the evaluator's point.
         */
        public void setFab(PathPoint newLoc) {
            view.setTranslationX(newLoc.mX);
            view.setTranslationY(newLoc.mY);
        }
    }

    /**
     * Runs ANIM_WAIT_TIMEOUT_DELAY ms after the latest start unless stop removes it. It cancels
     * the model request, posts the error event and then removes the dots.
     */
    private Runnable mAnimTimeOut = new Runnable() {
        @Override
        public void run() {
            MiLensModel.instance().cancelRequest();
            EventBus.getDefault().post(new Events.ErrorRecognizeEvent());
            stop();
        }
    };

    /**
     * Cancelling each set is what stops the infinitely repeating pulse. Each view is detached from
     * its parent, whatever that is. A null array or null entries are skipped.
     */
    private void clearAnim() {
        Log.i("clearAnim_animInfos.length=" + FP.size(animInfos));
        if (animInfos != null) {
            for (int i = 0; i < animInfos.length; i++) {
                if (animInfos[i] != null) {
                    if (animInfos[i].animSet != null) {
                        animInfos[i].animSet.cancel();
                        animInfos[i].animSet = null;
                    }
                    View view = animInfos[i].view;
                    if (view != null) {
                        if (view.getParent() != null) {
                            ((ViewGroup) view.getParent())
                                    .removeView(view);
                        }
                    }
                    animInfos[i].view = null;
                    animInfos[i].startPosition = null;
                    animInfos[i].stopPosition = null;

                    animInfos[i] = null;
                }
            }
        }
    }

    /**
     * Dots sit at the given points via layout margins, with coordinates truncated to int, and
     * never move. An empty vector yields zero dots.
     */
    private void generatePoints(ViewGroup viewGroup, Vector<Point> mGoodUpdatedPoints, Context context) {
        mPointCount = mGoodUpdatedPoints.size();
        animInfos = new AnimPointInfo[mPointCount];
        for (int i = 0; i < mPointCount; i++) {
            AnimPointInfo info = new AnimPointInfo();
            info.startPosition.x = (int) mGoodUpdatedPoints.get(i).x;
            info.startPosition.y = (int) mGoodUpdatedPoints.get(i).y;
            // A delay in 0 to 999 ms staggers the fade-ins.
            info.delayMSecond = random(MAX_START_DELAY);
            info.pointRadius = random(12, 28);
            animInfos[i] = info;
            info.view = new View(context);
            // Starts invisible because drawAnimation fades it from 0 to 1 after its delay.
            info.view.setAlpha(0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(info.pointRadius, info.pointRadius);
            params.leftMargin = info.startPosition.x;
            params.topMargin = info.startPosition.y;
            viewGroup.addView(info.view, params);
            int color = Color.argb(random(102, 204), 0xff, 0xff, 0xff);
            setBackground(info.view, color, info.pointRadius / 2);
        }
    }

    /**
     * Stop positions fall in the middle of the area: x within the horizontal margins, y in [0.2h,
     * 0.6h). Each start is up to 100 px away on each axis.
     */
    private void generateNormalPoints(ViewGroup viewGroup, Context context) {
        animInfos = new AnimPointInfo[mPointCount];
        for (int i = 0; i < mPointCount; i++) {
            AnimPointInfo info = new AnimPointInfo();
            info.stopPosition.x = random((int) (mWidth * CONTENT_X_SCALE), (int) (mWidth * (1 - CONTENT_X_SCALE)));
            info.stopPosition.y = random((int) (mHeight * 0.2), (int) (mHeight * 0.6));
            info.startPosition.x = info.stopPosition.x + random(-100, 100);
            info.startPosition.y = info.stopPosition.y + random(-100, 100);
            info.delayMSecond = random(MAX_START_DELAY);
            info.pointRadius = random(12, 28);
            animInfos[i] = info;
            info.view = new View(context);
            info.view.setAlpha(0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(info.pointRadius, info.pointRadius);
            // No margins are set, so the translations below act as the dot's position inside the
            // parent.
            viewGroup.addView(info.view, params);
            random(2);
            int color = Color.argb(random(102, 204), 0xff, 0xff, 0xff);
            setBackground(info.view, color, info.pointRadius / 2);
            // Placed at the start point at once, so the dot is already there (invisible) during
            // its start delay.
            info.view.setTranslationX(info.startPosition.x);
            info.view.setTranslationY(info.startPosition.y);
            AnimatorPath path = new AnimatorPath();
            path.moveTo(info.startPosition.x, info.startPosition.y);

            int contorlY = 0;
            int contorlX = 0;

            // Both branches give the midpoint on this axis as the lower coordinate plus half the
            // gap.
            if (info.startPosition.x < info.stopPosition.x) {
                contorlX = (info.stopPosition.x - info.startPosition.x) / 2 + info.startPosition.x;
            } else {
                contorlX = (info.startPosition.x - info.stopPosition.x) / 2 + info.stopPosition.x;
            }

            // Shifts the control point by up to the start-stop gap either way. For example, start
            // x 300 and stop x 360 give midpoint 330 and offset random(-60, 60), so the control x
            // is 270 to 389.
            contorlX += random(info.startPosition.x - info.stopPosition.x, info.stopPosition.x - info.startPosition.x);

            if (info.startPosition.y < info.stopPosition.y) {
                contorlY = (info.stopPosition.y - info.startPosition.y) / 2 + info.startPosition.y;
            } else {
                contorlY = (info.startPosition.y - info.stopPosition.y) / 2 + info.stopPosition.y;
            }

            contorlY += random(info.startPosition.y - info.stopPosition.y, info.stopPosition.y - info.startPosition.y);

            // The path holds exactly two points, and the second one carries the control point read
            // by PathEvaluator.
            path.secondBesselCurveTo(contorlX, contorlY, info.stopPosition.x, info.stopPosition.y);
            info.path = path;
        }
    }

    /**
     * The supplied points are read only on the OpenCV path.
     */
    public void start(ViewGroup viewGroup, Vector<Point> mGoodUpdatedPoints, Context context) {
        Log.i("generatePoints");
        // Clearing first keeps a restart from stacking new dots on top of the old ones.
        clearAnim();
        if (Constants.gEnableOpenCV) {
            generatePoints(viewGroup, mGoodUpdatedPoints, context);
            drawAnimation();
        } else {
            generateNormalPoints(viewGroup, context);
            drawNormalAnimation();
        }
        // This fires 15 s after the latest start unless stop() removes it first; an earlier
        // start's timeout is removed so it cannot cut this recognition short.
        EyesApplication.uiHandler.removeCallbacks(mAnimTimeOut);
        EyesApplication.uiHandler.postDelayed(mAnimTimeOut, ANIM_WAIT_TIMEOUT_DELAY);
    }

    private void drawNormalAnimation() {
        for (int i = 0; i < mPointCount; i++) {
            AnimPointInfo info = animInfos[i];
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(info.view, "alpha", 0f, 1f);
            // Animates between the path's two points; PathEvaluator bends the straight move into
            // the Bézier curve.
            ObjectAnimator anim2 = ObjectAnimator.ofObject(info, "fab",
                    new PathEvaluator(), animInfos[i].path.getPoints().toArray());
            AnimatorSet set = new AnimatorSet();
            set.setStartDelay(info.delayMSecond);
            set.playTogether(anim1, anim2);
            // Fade and move last max(600, 1000 − delay) ms. A delay of 300 gives 700 ms, ending
            // 1000 ms after start. A delay of 800 is clamped to 600 ms, ending at 1400 ms.
            int time = MAX_START_DELAY - info.delayMSecond;
            set.setDuration(time < 600 ? 600 : time);

            PropertyValuesHolder pvhX1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.7f, 1f);
            PropertyValuesHolder pvhY1 = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.7f, 1f);
            ObjectAnimator resizer = ObjectAnimator.ofPropertyValuesHolder(info.view, pvhX1, pvhY1);
            // After the fade-in, scale swings 1 → 0.7 → 1 every second.
            resizer.setDuration(1000);
            //恒定变化
            resizer.setRepeatCount(ValueAnimator.INFINITE);

            AnimatorSet animatorSet = new AnimatorSet();
            // Because the pulse repeats forever, this sequence never ends on its own; only
            // clearAnim's cancel stops it.
            animatorSet.playSequentially(set, resizer);
            animatorSet.start();

            animInfos[i].animSet = animatorSet;
        }
    }

    /**
     * Same timing as drawNormalAnimation, but dots only fade in and pulse in place, with no path
     * movement.
     */
    private void drawAnimation() {
        for (int i = 0; i < mPointCount; i++) {
            AnimPointInfo info = animInfos[i];
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(info.view, "alpha", 0f, 1f);
            AnimatorSet set = new AnimatorSet();
            set.setStartDelay(info.delayMSecond);
            set.play(anim1);
            int time = MAX_START_DELAY - info.delayMSecond;
            set.setDuration(time < 600 ? 600 : time);

            PropertyValuesHolder pvhX1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.7f, 1f);
            PropertyValuesHolder pvhY1 = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.7f, 1f);
            ObjectAnimator resizer = ObjectAnimator.ofPropertyValuesHolder(info.view, pvhX1, pvhY1);
            resizer.setDuration(1000);
            //恒定变化
            resizer.setRepeatCount(ValueAnimator.INFINITE);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(set, resizer);
            animatorSet.start();

            animInfos[i].animSet = animatorSet;
        }
    }

    /**
     * Removing the timeout first keeps it from firing against dots that are already cleared.
     */
    public void stop() {
        EyesApplication.uiHandler.removeCallbacks(mAnimTimeOut);
        clearAnim();
    }

    /**
     * 二阶贝塞尔曲线的路径
     */
    private static class AnimatorPath {
        /**
         * The first element comes from moveTo and the second from secondBesselCurveTo.
         */
        private List<PathPoint> mPoints = new ArrayList<PathPoint>();

        public void moveTo(float x, float y) {
            mPoints.add(PathPoint.moveTo(x, y));
        }

        public void secondBesselCurveTo(float contorl0X, float contorl0Y, float x, float y) {
            //贝塞尔曲线的二阶只有一个控制点
            mPoints.add(PathPoint.secondBesselCurveTo(contorl0X, contorl0Y, x, y));
        }

        public Collection<PathPoint> getPoints() {
            return mPoints;
        }
    }


    /**
     * Points made by moveTo leave both control fields at 0.
     */
    private static class PathPoint {
        public float mX, mY;
        public float mContorl0X;
        public float mContorl0Y;

        public PathPoint(float mContorl0X, float mContorl0Y, float x, float y) {
            mX = x;
            mY = y;
            this.mContorl0X = mContorl0X;
            this.mContorl0Y = mContorl0Y;
        }

        public PathPoint(float x, float y) {
            mX = x;
            mY = y;
        }

        public static PathPoint moveTo(float x, float y) {
            return new PathPoint(x, y);
        }

        public static PathPoint secondBesselCurveTo(float contorl0X, float contorl0Y, float x, float y) {
            return new PathPoint(contorl0X, contorl0Y, x, y);
        }
    }

    private class PathEvaluator implements TypeEvaluator<PathPoint> {

        @Override
        public PathPoint evaluate(float t, PathPoint startValue, PathPoint endValue) {
            float x = 0;
            float y = 0;
            //        x=(1-t)*(1-t)*SX+2*t*(1-t)*CPX+t*t*DX
            //        y=(1-t)*(1-t)*SY+2*t*(1-t)*CPY+t*t*DY
            x = ((1 - t) * (1 - t) * startValue.mX) + (2 * t * (1 - t) * endValue.mContorl0X) + (t * t * endValue.mX);
            y = ((1 - t) * (1 - t) * startValue.mY) + (2 * t * (1 - t) * endValue.mContorl0Y) + (t * t * endValue.mY);
            // A new point for each frame, which setFab then applies as a translation.
            return PathPoint.moveTo(x, y);
        }
    }


    private static class BackgroundDrawable extends GradientDrawable {
        public BackgroundDrawable(int pStartColor, int pCenterColor, int pEndColor, int pStrokeWidth, int pStrokeColor,
                                  float radius) {
            // Identical start, centre and end colours make the gradient a flat fill; stroke width
            // 0 draws no outline.
            super(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{pStartColor, pCenterColor, pEndColor});
            this.setStroke(pStrokeWidth, pStrokeColor);
            this.setShape(GradientDrawable.RECTANGLE);
            this.setCornerRadius(radius);
        }
    }
}

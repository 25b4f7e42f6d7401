/*
 * Static, stateless helpers for small maths tasks: degree-based trigonometry, wrapping angles into
 * [-180, 180] or [0, 360], linear mapping between ranges, random numbers, overlap tests on
 * laid-out views, averaging angles that may straddle 0/360, and turning a list of corner points
 * into a Rect. getAverAngle relies on the two angle wrappers. The other methods do not call each
 * other.
 */
package com.xiaomi.lens.utils;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class MathUtils {
    public static float sinDeg(float deg) {
        return (float) Math.sin(deg * Math.PI / 180f);
    }

    public static float cosDeg(float deg) {
        return (float) Math.cos(deg * Math.PI / 180f);
    }

    /**
     * Weights a by rate and b by the remainder, so rate 1 returns a and rate 0 returns b; for
     * example, lerp(10, 20, 0.25) = 2.5 + 15 = 17.5.
     */
    public static float lerp(float a, float b, float rate) {
        return a * rate + b * (1f - rate);
    }

    /**
     * Returns the bearing from center to center1 in whole degrees within [0, 359]: 0 when the
     * target has a larger latitude and the same longitude, and 90 when it lies directly east.
     */
    public static int getLatLngAngle(LatLonPoint center, LatLonPoint center1) {
        double center_latitude = center.getLatitude();
        double center_longitude = center.getLongitude();

        double target_latitude = center1.getLatitude();
        double target_longitude = center1.getLongitude();

        // Metres per degree of latitude and of longitude; the longitude factor is a constant and
        // does not depend on the points' actual latitude.
        float latitude_distance = 111000;
        float longitude_distance = 84000;

        double diff_latitude = (target_latitude - center_latitude) * latitude_distance;
        double diff_longitude = (target_longitude - center_longitude) * longitude_distance;


        double radian = Math.atan2(diff_longitude, diff_latitude);

        // The cast truncates toward zero, then negative results are shifted by a full turn; for
        // example, -45.7 becomes -45 and then 315.
        int angle = (int) (Math.toDegrees(radian));
        if (angle < 0) {
            angle += 360;
        }

        return angle;
    }

    /**
     * Wraps the angle by whole turns into [-180, 180], keeping exactly 180 and -180; for example,
     * 370 becomes 10 and -190 becomes 170. The loop runs once per turn, so very large inputs take
     * many iterations.
     */
    public static int getAngle180(int angle) {
        while (angle > 180) {
            angle -= 360;
        }
        while (angle < -180) {
            angle += 360;
        }

        return angle;
    }

    public static float getAngle180(float angle) {
        while (angle > 180f) {
            angle -= 360f;
        }
        while (angle < -180f) {
            angle += 360f;
        }
        return angle;
    }

    /**
     * Wraps the angle into [0, 360] and leaves 360 itself unchanged; for example, -30 becomes 330
     * and 725 becomes 5.
     */
    public static float getAngle360(float angle) {
        while (angle > 360f) {
            angle -= 360f;
        }
        while (angle < 0f) {
            angle += 360f;
        }
        return angle;
    }

    public static float clamp(float num, float min, float max) {
        if (num < min) num = min;
        else if (num > max) num = max;
        return num;
    }

    // x1 < x < x2
    // y1 < y < y2
    public static float getLinear(float x, float x1, float y1, float x2, float y2) {
        // Slope of the line through (x1, y1) and (x2, y2); equal x1 and x2 make this a float
        // division by zero, giving an infinite or NaN slope.
        float k = (y2 - y1) / (x2 - x1);
        float y = y1 + (x - x1) * k;
        return y;
    }

    // [min1, max1] -> [min2, max2]
    public static float changeSegment(float x1, float min1, float max1, float min2, float max2) {
        // Position of x1 as a fraction of the first range; for example, 5 in [0, 10] gives 0.5,
        // which maps to 150 in [100, 200]. Values outside the range are extrapolated, not clamped.
        float rate = (x1 - min1) / (max1 - min1);
        float x2 = min2 + (max2 - min2) * rate;
        return x2;
    }

    public static float getRand(float min, float max) {
        float gap = max - min;
        // Math.random is in [0, 1), so the result can reach min but never max.
        float rand = min + (float) (Math.random() * gap);
        return rand;
    }

    public static int getRand(int min, int max) {
        int gap = max - min;
        // The cast truncates, so the result lies in [min, max - 1]; for example, getRand(1, 4)
        // returns 1, 2 or 3.
        int rand = min + (int) (Math.random() * gap);
        return rand;
    }

    /**
     * Uses the translated position (getX/getY) and the measured size, so both views must already
     * be measured. The comparisons are strict, so views that only share an edge do not overlap.
     */
    public static boolean isOverlap(View a, View b) {
        float aLeft = a.getX();
        float aWidth = a.getMeasuredWidth();
        float aTop = a.getY();
        float aHeight = a.getMeasuredHeight();

        float bLeft = b.getX();
        float bWidth = b.getMeasuredWidth();
        float bTop = b.getY();
        float bHeight = b.getMeasuredHeight();

        return aLeft < bLeft + bWidth && bLeft < aLeft + aWidth
                && aTop < bTop + bHeight && bTop < aTop + aHeight;
    }

    /**
     * Runs the same test as isOverlap after stretching each view vAdd pixels upward and downward.
     * Views whose vertical gap is less than 2 * vAdd therefore count as overlapping.
     */
    public static boolean isOverlapVAdd(View a, View b, int vAdd) {
        float aLeft = a.getX();
        float aWidth = a.getMeasuredWidth();
        float aTop = a.getY();
        float aHeight = a.getMeasuredHeight();

        float bLeft = b.getX();
        float bWidth = b.getMeasuredWidth();
        float bTop = b.getY();
        float bHeight = b.getMeasuredHeight();

        float aLeftL = aLeft;
        float aLeftR = aLeft + aWidth;
        float bLeftL = bLeft;
        float bLeftR = bLeftL + bWidth;

        float aTopT = aTop - vAdd;
        float aTopB = aTop + aHeight + vAdd;
        float bTopT = bTop - vAdd;
        float bTopB = bTop + bHeight + vAdd;

        return aLeftL < bLeftR && bLeftL < aLeftR
                && aTopT < bTopB && bTopT < aTopB;
    }

    public static float getAver(float[] nums) {
        float sum = 0;
        for (int i = 0; i < nums.length; i++)
            sum += nums[i];
        // An empty array gives 0/0, which is NaN in float arithmetic.
        return sum / nums.length;
    }

    /**
     * If any two angles are more than 300 apart, the set is taken to straddle 0/360 and is
     * averaged in [-180, 180] form. For example, 350 and 10 become -10 and 10, which average to 0
     * instead of 180.
     */
    public static float getAverAngle(float[] angles) {
        boolean isAngle180 = false;
        for (int i = 0; i < angles.length - 1; i++) {
            for (int j = i + 1; j < angles.length; j++) {
                if (Math.abs(angles[i] - angles[j]) > 300) {
                    isAngle180 = true;
                    break;
                }
            }
            if (isAngle180) {
                break;
            }
        }

        float sum = 0f;
        for (int i = 0; i < angles.length; i++) {
            if (isAngle180) {
                sum += getAngle180(angles[i]);
            } else {
                sum += getAngle360(angles[i]);
            }
        }

        float aver = sum / angles.length;
        return getAngle360(aver);
    }

    /**
     * With exactly four points, point 0 sets left and top, which are never lowered, while right
     * and bottom grow to the largest x and y. With three points, or more than four, points 0 and 2
     * are used as opposite corners. Fewer than three points give an all-zero Rect.
     */
    public static Rect convertRect(List<Point> info) {
        Rect rect = new Rect();

        if (info.size() == 4) {
            rect.left = info.get(0).x;
            rect.top = info.get(0).y;
            rect.right = info.get(0).x;
            rect.bottom = info.get(0).y;

            for (Point tmp : info) {
                rect.right = Math.max(tmp.x, rect.right);
                rect.bottom = Math.max(tmp.y, rect.bottom);
            }

            Point info_0 = info.get(0);
            Point info_1 = info.get(1);
            Point info_3 = info.get(3);

            if (info_0.y != info_1.y) {
                // When the first two points differ in y, the height becomes the distance from
                // point 0 to point 3; for example, (0, 0) and (3, 4) make the bottom top + 5.
                rect.bottom = rect.top + (int) Math.sqrt(Math.pow(info_0.x - info_3.x, 2) + Math.pow(info_0.y - info_3.y, 2));
            }
        } else if (info.size() > 2) {
            rect.left = info.get(0).x;
            rect.top = info.get(0).y;
            rect.right = info.get(2).x;
            rect.bottom = info.get(2).y;
        }

        return rect;
    }
}

/*
 * Holds one point of interest from a search, plus where it lies relative to the viewer: its
 * distance, its bearing from the current position, and deltaAngle, the signed gap between that
 * bearing and the heading. setDeltaAngle, isInAngle and selectInAngle all get the bearing from
 * MathUtils.getLatLngAngle. They fold the difference with MathUtils.getAngle180 and test it
 * against LocationModel.MAX_DELTA_ANGLE. The static helpers sort lists in place with selection
 * sorts, format them as tab-separated text, and rank two items for PoiView's label ordering.
 */
package com.xiaomi.lens.poi.common;

import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.poisearch.Photo;
import com.xiaomi.lens.utils.MathUtils;

import java.util.List;

public class ResultItem {
    /**
     * Within this class it is only printed, as the first column of sortToString and getShowString.
     */
    public int number;
    public String name;
    public LatLonPoint latlng;
    public int distance; // 当前位置到poi的距离
    public int latlngAngle; // 当前位置到poi的角度
    public float deltaAngle; // 参考角度和poi角度相差的角度值（-180~180），用于识别选择离画面中心近的poi

    public String info;
    public String poiId;
    public String phone;
    public String address;
    public String type;
    /**
     * compare parses this with Float.parseFloat when both items are rated, so a non-empty value
     * must be numeric or parsing throws NumberFormatException.
     */
    public String rate;
    /**
     * compare calls size() on this list whenever two distances are equal, so it must be non-null
     * for any item ordered that way.
     */
    public List<Photo> photos;

    public ResultItem(int number, String name, LatLonPoint latLonPoint, int distance, int latlngAngle, float deltaAngle) {
        this.number = number;
        this.name = name;
        this.latlng = latLonPoint;
        this.distance = distance;
        this.latlngAngle = latlngAngle;
        this.deltaAngle = deltaAngle;
    }

    // 计算当前poi到参数参考角度所差的角度值
    public void setDeltaAngle(float curAngle, LatLonPoint curLatLon) {
        // The local latlngAngle shadows the field, so only deltaAngle changes here; the
        // latlngAngle field keeps the value given to the constructor.
        int latlngAngle = MathUtils.getLatLngAngle(curLatLon, latlng);
        deltaAngle = MathUtils.getAngle180(latlngAngle - curAngle);
    }

    // 计算该poi是否在当前角度内
    public boolean isInAngle(float curAngle, LatLonPoint curLatLon) {
        // Works the offset out again instead of reading the deltaAngle field, so the answer
        // follows the given heading and position even when the field is stale, and nothing is
        // stored.
        int latlngAngle = MathUtils.getLatLngAngle(curLatLon, latlng);
        float deltaAngle = MathUtils.getAngle180(latlngAngle - curAngle);
        // Half field of view is 40 degrees, so exactly 40 still counts as inside.
        // PoiLabel.updateInfoPos also divides by MAX_DELTA_ANGLE.
        if (Math.abs(deltaAngle) > LocationModel.MAX_DELTA_ANGLE) {
            return false;
        }

        return true;
    }

    // 根据deltaAngle由小到大排序
    public static void sortByAngle(List<ResultItem> array) {
        // Selection sort in place by absolute offset from the heading, O(n²); the strict < keeps
        // the first of equal minima. Example: deltas -30, 10, -5 become -5, 10, -30. Empty and
        // single-item lists are left as they are.
        for (int i = 0; i < array.size() - 1; i++) {
            int minIndex = i;
            for (int j = i + 1; j < array.size(); j++) {
                ResultItem item1 = array.get(minIndex);
                ResultItem item2 = array.get(j);
                if (Math.abs(item2.deltaAngle) < Math.abs(item1.deltaAngle)) {
                    minIndex = j;
                }
            }
            if (minIndex != i) {
                ResultItem item1 = array.get(minIndex);
                array.set(minIndex, array.get(i));
                array.set(i, item1);
            }
        }
    }

    public static String sortToString(List<ResultItem> array) {
        // Reorders the caller's list as a side effect before formatting; getShowString prints the
        // same columns without sorting.
        sortByAngle(array);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            ResultItem info = array.get(i);
            // Each line holds number, name, distance followed by m, the latlngAngle field followed
            // by a, and deltaAngle followed by d, separated by tabs.
            sb.append(info.number).append(", ").append(info.name)
                    .append("\t\t\t").append(info.distance).append("m")
                    .append("\t\t").append(info.latlngAngle).append("a")
                    .append("\t\t").append(info.deltaAngle).append("d").append("\n");
        }
        return sb.toString();
    }

    public static String getShowString(List<ResultItem> array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            ResultItem info = array.get(i);
            sb.append(info.number).append(", ").append(info.name)
                    .append("\t\t\t").append(info.distance).append("m")
                    .append("\t\t").append(info.latlngAngle).append("a")
                    .append("\t\t").append(info.deltaAngle).append("d").append("\n");
        }
        return sb.toString();
    }

    public static void selectInAngle(List<ResultItem> array, List<ResultItem> selectArray, float curAngle, LatLonPoint curLatLon) {
        // With a null list nothing happens, and selectArray keeps its old contents.
        if (array == null || selectArray == null) {
            return;
        }

        selectArray.clear();
        for (int i = 0; i < array.size(); i++) {
            ResultItem item = array.get(i);
            int latlngAngle = MathUtils.getLatLngAngle(curLatLon, item.latlng);
            float deltaAngle = MathUtils.getAngle180(latlngAngle - curAngle);
            if (Math.abs(deltaAngle) > LocationModel.MAX_DELTA_ANGLE) {
                continue;
            }

            // Only selected items get deltaAngle written; items outside the window keep whatever
            // offset they held before.
            item.deltaAngle = deltaAngle;
            selectArray.add(item);
        }
    }

    public static void sortByDistance(List<ResultItem> array) {
        for (int i = 0; i < array.size() - 1; i++) {
            int minIndex = i;
            for (int j = i + 1; j < array.size(); j++) {
                ResultItem item1 = array.get(minIndex);
                ResultItem item2 = array.get(j);
                // Same selection sort as sortByAngle, keyed on absolute distance.
                if (Math.abs(item2.distance) < Math.abs(item1.distance)) {
                    minIndex = j;
                }
            }
            if (minIndex != i) {
                ResultItem item1 = array.get(minIndex);
                array.set(minIndex, array.get(i));
                array.set(i, item1);
            }
        }
    }

    /**
     * Puts nearer items first. On equal distance, an item with photos beats one without; if both
     * have photos, the shorter name comes first; if the names are equally long and both are rated,
     * the lower rate comes first. Example: both at 100 m with photos and names of 4 and 6
     * characters gives -2. It never returns 0: equal rates give 1, an unrated item1 gives 1, and a
     * rated item1 against an unrated item2 falls through to -1.
     */
    public static int compare(ResultItem resultItem1, ResultItem resultItem2) {
        if (resultItem1.distance == resultItem2.distance) {
            if (resultItem1.photos.size() > 0 && resultItem2.photos.size() > 0) {
                final int length1 = resultItem1.name.length();
                final int length2 = resultItem2.name.length();
                if (length1 == length2) {
                    if (!TextUtils.isEmpty(resultItem1.rate)
                            && !TextUtils.isEmpty(resultItem2.rate)) {
                        if (Float.parseFloat(resultItem1.rate) - Float.parseFloat(resultItem2.rate) < 0) {
                            return -1;
                        }
                        return 1;
                    } else if (TextUtils.isEmpty(resultItem1.rate)) {
                        return 1;
                    }
                } else {
                    return length1 - length2;
                }
            } else if (resultItem1.photos.size() <= 0) {
                return 1;
            }
        } else if (resultItem1.distance >= resultItem2.distance) {
            return 1;
        }
        return -1;
    }
}

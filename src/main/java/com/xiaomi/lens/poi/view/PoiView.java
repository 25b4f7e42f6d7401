/*
 * Overlays PoiLabels for the points of interest that fall inside the angular window around the
 * current heading. setAllPoi loads the list and its distance range; after that, updateAngle runs
 * for each heading change. Inside it, selectInAngle frees labels that left the window, promotes
 * hidden ones, and creates labels for new items, up to MAX_SHOW_SIZE shown with the rest kept GONE
 * in arrHideLabel. sortByDistance then orders them with ResultItem.compare, and updateLabel
 * assigns rows and positions. Labels are pooled in arrFreeLabel and detached from the layout when
 * freed. posFlags records which of the ten rows are taken, and tapping a shown label hands it to
 * the TagView.
 */
package com.xiaomi.lens.poi.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.services.core.LatLonPoint;
import com.xiaomi.lens.poi.common.ResultItem;
import com.xiaomi.lens.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class PoiView extends RelativeLayout implements View.OnClickListener {
    /**
     * Pool cap: once the pool holds this many, further freed labels are not kept for reuse.
     */
    private static final int MAX_FREE_SIZE = 20;
    /**
     * Most labels shown at once, and also the number of row slots in posFlags.
     */
    private static final int MAX_SHOW_SIZE = 10;

    /**
     * Upper cap applied to maxDisInAll in updateLabel.
     */
    private int boundRadius;
    private int minDisInAll;
    private int maxDisInAll;
    /**
     * Kept by reference; getAllPoi returns the same list object.
     */
    private List<ResultItem> arrAll;
    private LatLonPoint latLonPoint;

    private int viewWidth;
    private int viewHeight;
    private float curAngle;

    private List<PoiLabel> arrShowLabel = new ArrayList<>(); // 显示poi的tag
    private List<PoiLabel> arrHideLabel = new ArrayList<>(); // 不显示poi的tag
    private List<PoiLabel> arrFreeLabel = new ArrayList<>(); // 空闲的poi
    private TagView tagView;

    /**
     * Shown labels stay INVISIBLE while this is false. INVISIBLE views are still laid out, so
     * their widths are measured before setAllPoi's delayed pass makes them VISIBLE.
     */
    private boolean isCanLabelShow = false;
    /**
     * True while a shown label occupies that row; set in PoiLabel.updateInfoPos and cleared when a
     * shown label leaves the window or by resetPosFlags.
     */
    private boolean[] posFlags = new boolean[MAX_SHOW_SIZE];
    private int allUpdateCount = 0;

    public PoiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public PoiView(Context context) {
        this(context, null);
    }

    public PoiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        // Posted so it runs after the view is laid out and its real size is known; updateLabel
        // reads the size again on each call anyway.
        post(new Runnable() {
            @Override
            public void run() {
                viewWidth = getWidth();
                viewHeight = getHeight();
            }
        });
    }

    public void setTagView(TagView tag) {
        tagView = tag;
    }

    // 获取poi tag（优先复用空闲的）
    private PoiLabel obtainLabel() {
        PoiLabel label;
        if (arrFreeLabel.size() == 0) {
            // Only newly created labels get the listener; pooled ones keep the one set when they
            // were created.
            label = new PoiLabel(getContext());
            label.setOnClickListener(this);
        } else {
            label = arrFreeLabel.get(arrFreeLabel.size() - 1);
            arrFreeLabel.remove(label);
        }

        // Freed labels are removed from this layout, so adding a pooled one again does not meet an
        // existing parent.
        addView(label);

        label.setVisibility(View.INVISIBLE);
        // Makes the label's next updateInfoPos write its row position.
        label.setNewAdd(true);
        return label;
    }

    // 释放poi tag
    private void freeLabel(PoiLabel label) {
        // Once the pool is full, the label is only detached and not kept.
        if (arrFreeLabel.size() < MAX_FREE_SIZE) {
            arrFreeLabel.add(label);
        }
        label.setSelect(false);
        label.setPoiItem(null);
        label.setVisibility(View.GONE);
        label.setNewAdd(true);
        removeView(label);
    }

    // 释放poi tag集合
    private void freeLabelList(List<PoiLabel> arrLabel) {
        if (arrLabel != null) {
            for (PoiLabel label : arrLabel) {
                freeLabel(label);
            }
            // Cleared after the loop because removing inside the for-each would throw
            // ConcurrentModificationException.
            arrLabel.clear();
        }
    }

    // 清除所有的poi tag
    private void clearAllLabel() {
        freeLabelList(arrShowLabel);
        freeLabelList(arrHideLabel);
        // Also empties the pool, so later labels are created fresh.
        arrFreeLabel.clear();
    }

    private PoiLabel getShowLabel() {
        PoiLabel selectLabel = null;
        int viewWidth = getWidth();
        // Each pass widens the band, starting from the central 40% of the width at 0.3. The first
        // pass that finds any label stops the search, and the nearest of its labels by distance is
        // returned, or null if none qualifies.
        for (float offsetRatio= 0.3f; offsetRatio>=-0.1f; offsetRatio-=0.2f) {
            for (PoiLabel label : arrShowLabel) {
                if (label.isInCenter(viewWidth, offsetRatio)==false) {
                    continue;
                }
                if (selectLabel == null) {
                    selectLabel = label;
                } else {
                    if (label.getResultItem().distance < selectLabel.getResultItem().distance) {
                        selectLabel = label;
                    }
                }
            }
            if (selectLabel != null) {
                break;
            }
        }

        return selectLabel;
    }

    private void updateLabel() {
        viewWidth = getWidth();
        viewHeight = getHeight();

        int nSize = arrShowLabel.size();

        int minDis = boundRadius;
        int maxDis = 0;
        for (int i = 0; i < nSize; i++) {
            PoiLabel label = arrShowLabel.get(i);
            ResultItem resultItem = label.getResultItem();
            if (resultItem.distance < minDis) {
                minDis = resultItem.distance;
            } else if (resultItem.distance > maxDis) {
                maxDis = resultItem.distance;
            }
        }

        for (int i = 0; i < nSize; i++) {
            PoiLabel label = arrShowLabel.get(i);

            if (isCanLabelShow) {
                label.setVisibility(PoiView.VISIBLE);
            } else {
                label.setVisibility(INVISIBLE);
            }

            // Keeps the distance scale within the search radius.
            maxDisInAll = Math.min(boundRadius, maxDisInAll);
            // Only labels still flagged new get a row. getPosIndex reads flags that updateInfoPos
            // sets for earlier labels in this same loop, so each new label sees the rows taken
            // just before it.
            if (label.getNewAdd()) {
                int posIndex = getPosIndex(i, posFlags);
                label.setPosIndex(posIndex);
            }
            label.updateInfoPos(minDisInAll, maxDisInAll, viewWidth, viewHeight, i, posFlags);
        }
    }

    /**
     * Returns the index of the first other label, by identity, that MathUtils.isOverlap reports as
     * overlapping, or -1.
     */
    private static int overlapListIndex(PoiLabel label, List<PoiLabel> listLabel) {
        int size = listLabel.size();
        PoiLabel label2 = null;
        for (int i = 0; i < size; i++) {
            label2 = listLabel.get(i);
            if (label != label2) {
                if (MathUtils.isOverlap(label, label2)) {
                    return i;
                }
            }
        }

        return -1;
    }

    private static boolean isLabelsContain(List<PoiLabel> arrLabels, ResultItem item) {
        for (PoiLabel label : arrLabels) {
            // Compared by identity: an equal point of interest held in a different ResultItem
            // object is not found.
            if (label.getResultItem() == item) {
                return true;
            }
        }
        return false;
    }

    //根据distance由小到大排序
    public static void sortByDistance(List<PoiLabel> array) {
        for (int i = 0; i < array.size() - 1; i++) {
            int minIndex = i;
            for (int j = i + 1; j < array.size(); j++) {
                ResultItem resultItem1 = array.get(j).getResultItem();
                ResultItem resultItem2 = array.get(minIndex).getResultItem();
                // Ordering comes from ResultItem.compare: distance first, then photos, name length
                // and rate.
                if (ResultItem.compare(resultItem1,resultItem2)<0) {
                    minIndex = j;
                }
            }
            if (minIndex != i) {
                PoiLabel item = array.get(minIndex);
                array.set(minIndex, array.get(i));
                array.set(i, item);
            }
        }
    }

    private void resetPosFlags() {
        for(int i=0; i<posFlags.length; i++) {
            posFlags[i] = false;
        }
    }

    /**
     * 根据传入的角度（curAngle）更新显示的poi
     * @param curAngle
     */
    public void selectInAngle(float curAngle, LatLonPoint latLonPoint) {
        if (arrAll == null) {
            return;
        }

        PoiLabel label = null;
        ResultItem item = null;
        // Walks backwards so remove(i) does not shift entries not yet visited.
        for (int i=arrShowLabel.size()-1; i>=0; i--) {
            label = arrShowLabel.get(i);
            item = label.getResultItem();
            if (item.isInAngle(curAngle, latLonPoint) == false) {
                arrShowLabel.remove(i);
                // Releases the row before the label is freed; hidden labels never hold a row, so
                // the next loop has no flag to clear.
                posFlags[label.getPosIndex()] = false;
                freeLabel(label);
            }
        }

        for (int i=arrHideLabel.size()-1; i>=0; i--) {
            label = arrHideLabel.get(i);
            item = label.getResultItem();
            if (item.isInAngle(curAngle, latLonPoint) == false) {
                arrHideLabel.remove(i);
                freeLabel(label);
            }
        }

        // Hidden labels still in the angle take the slots freed above, in the order they were
        // hidden. They are still flagged new, so updateLabel gives them a row.
        while (arrHideLabel.size() > 0 && arrShowLabel.size() < MAX_SHOW_SIZE) {
            arrShowLabel.add(arrHideLabel.remove(0));
        }

        // New items in the window fill shown slots first and overflow into arrHideLabel as GONE
        // labels.
        for (int i=0; i<arrAll.size(); i++) {
            // deltaAngle is refreshed for every item at the end of each iteration, so
            // updateInfoPos later reads offsets for this heading.
            item = arrAll.get(i);
            if (item.isInAngle(curAngle, latLonPoint) && // 当前角度
                    (! isLabelsContain(arrShowLabel, item)) && // 排除显示poi
                    (! isLabelsContain(arrHideLabel, item)) ) { // 排除隐藏poi
                label = obtainLabel();
                label.setPoiItem(item);
                if (arrShowLabel.size() < MAX_SHOW_SIZE) {
                    arrShowLabel.add(label);
                } else {
                    label.setVisibility(View.GONE);
                    arrHideLabel.add(label);
                }
            }

            // 更新所有poi的deltaAngle
            item.setDeltaAngle(curAngle, latLonPoint);
        }
    }

    public void setCurAngle(float angle) {
        this.curAngle = angle;
    }

    public void updateAngle() {
        if (arrAll == null) {
            return;
        }

        // Order matters: selection first, then sorting so each label's index becomes its rank,
        // then updateLabel turns that rank into a row.
        selectInAngle(curAngle, latLonPoint);

        sortByDistance(arrShowLabel);

        updateLabel();
    }

    private int getMaxDis() {
        // Returns 0 for a null or empty list.
        if (arrAll == null) {
            return 0;
        }

        int distance = 0;
        for (ResultItem item : arrAll) {
            if (item.distance > distance) {
                distance = item.distance;
            }
        }
        return distance;
    }

    private int getMinDis() {
        if (arrAll == null) {
            return 0;
        }

        // Starts at 10000, so an empty list, or one whose items are all at least that far, yields
        // 10000.
        int distance = 10000;
        for (ResultItem item : arrAll) {
            if (item.distance < distance) {
                distance = item.distance;
            }
        }
        return distance;
    }

    private int getPosIndex(int i, boolean[] posFlags) {
        // Spreads labels across the ten rows by rank: with 4 shown labels, ranks 0 to 3 give 0,
        // 0.25, 0.5 and 0.75, which round to rows 0, 3, 5 and 8; a single label takes row 4.
        float index = ((float)i / arrShowLabel.size());
        if (arrShowLabel.size() == 1) {
            index = 0.4f;
        }
        int posIndex = Math.round(index* MAX_SHOW_SIZE);
        // If the row is taken, searches outward, trying below before above at each step. If all
        // ten rows are taken, it returns the taken row unchanged.
        if (posFlags[posIndex]) {
            int offset = 1;
            while(true) {
                if (posIndex-offset >= 0 && (! posFlags[posIndex-offset])) {
                    posIndex = posIndex-offset;
                    break;
                }
                if (posIndex+offset<posFlags.length && (! posFlags[posIndex+offset])) {
                    posIndex = posIndex+offset;
                    break;
                }

                offset++;
                if (offset > 10) {
                    break;
                }
            }
        }

        return posIndex;
    }

    public void setAllPoi(List<ResultItem> arrAll) {
        this.arrAll = arrAll;

        // Rows and labels are reset so every label for the new list starts new and gets a row.
        resetPosFlags();
        freeLabelList(arrShowLabel);
        freeLabelList(arrHideLabel);

        maxDisInAll = getMaxDis();
        minDisInAll = getMinDis();

        allUpdateCount = 0;
        // Runs at once. When isCanLabelShow is still false, as after startPoi or stopPoi, labels
        // are placed INVISIBLE, and the delayed pass shows them and moves X again using measured
        // widths.
        updateAngle();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                isCanLabelShow = true;
                updateLabel();
            }
        }, 20);
    }

    public List<ResultItem> getAllPoi() {
        return arrAll;
    }

    public void setLatLonPoint(LatLonPoint latLonPoint) {
        this.latLonPoint = latLonPoint;
    }

    public void setBoundRadius(int radius) {
        this.boundRadius = radius;
    }

    private void startGaodeNavi() {
        // 高德地图导航到固定目的地
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String uriString = "androidamap://navi?sourceApplication=milens"
                + "&poiname=" + "wucaicheng"
                + "&lat=" + "40.027639"
                + "&lon=" + "116.334269"
                + "&dev=" + 1
                + "&style=" + 2;
        Uri uri = Uri.parse(uriString);
        intent.setData(uri);
        Context context = getContext();
        // The intent is only sent from an Activity context; with any other context nothing
        // happens. The same holds in startGaodePoi and startGaodeDetail.
        if (context instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.startActivity(intent);
        }
    }

    private void startGaodePoi(ResultItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Opens the item's name and coordinates in the AMap app's map view.
        String uriString = "androidamap://viewMap?sourceApplication=milens"
                + "&poiname=" + item.name
                + "&lat=" + item.latlng.getLatitude()
                + "&lon=" + item.latlng.getLongitude()
                + "&dev=" + 0;
        Uri uri = Uri.parse(uriString);
        intent.setData(uri);
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.startActivity(intent);
        }
    }

    private void startGaodeDetail(ResultItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Like startGaodePoi but opens the detail page and also passes poiId.
        String uriString = "amapuri://poi/detail?sourceApplication=milens"
                + "&poiname=" + item.name
                + "&lat=" + item.latlng.getLatitude()
                + "&lon=" + item.latlng.getLongitude()
                + "&poiid=" + item.poiId
                + "&dev=" + 0;
        Uri uri = Uri.parse(uriString);
        intent.setData(uri);
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.startActivity(intent);
        }
    }


    @Override
    public void onClick(View v) {
        PoiLabel clickLabel = null;
        // Only labels currently shown respond; tagView must have been set through setTagView
        // before any click.
        for (PoiLabel label : arrShowLabel) {
            if (label == v) {
                clickLabel = label;
                break;
            }
        }

        if (clickLabel != null) {
            tagView.setPoiLabel(clickLabel);
        }
    }

    public void stopPoi() {
        // setAllPoi(null) frees shown and hidden labels into the pool, and clearAllLabel then
        // empties the pool as well.
        setAllPoi(null);

        clearAllLabel();

        isCanLabelShow = false;
    }

    public void startPoi() {
        // 先新建一些对象备用
        List<PoiLabel> arrTemp = new ArrayList<>();
        // From an empty pool, as stopPoi leaves it, this creates 20 labels and frees them straight
        // back, so the pool starts full.
        for (int i=arrFreeLabel.size(); i<MAX_FREE_SIZE; i++) {
            PoiLabel label = obtainLabel();
            arrTemp.add(label);
        }
        freeLabelList(arrTemp);
        resetPosFlags();
        isCanLabelShow = false;
    }
}

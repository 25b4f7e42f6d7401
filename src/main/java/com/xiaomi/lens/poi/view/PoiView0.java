/*
 * Shows the points of interest that lie inside the current viewing angle as pooled PoiLabel
 * children placed over the view. setAllPoi takes a new POI list, records its nearest and farthest
 * distance and calls updateAngle. updateAngle runs selectInAngle, which fills a shown list of at
 * most 10 labels and a hidden overflow list. It then runs updateLabel, which places the shown
 * labels and pushes overlapping ones upward. Labels are reused through a free pool of at most 20.
 * startPoi fills that pool and stopPoi empties everything, and a click on a shown label is handed
 * to the TagView given through setTagView.
 */
package com.xiaomi.lens.poi.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.xiaomi.lens.poi.common.ResultItem;
import com.xiaomi.lens.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class PoiView0 extends RelativeLayout implements View.OnClickListener {

  private TagView tagView;

  private List<PoiLabel> arrShowLabel = new ArrayList<>();//需要显示在界面的label集合，所有的label分成显示和暂时隐藏两种
  private List<PoiLabel> arrHideLabel = new ArrayList<>();

  /**
   * Recycled labels that are detached from the layout; obtainLabel takes from here before creating
   * new ones.
   */
  private List<PoiLabel> arrFreeLabel = new ArrayList<>();
  private static final int MAX_FREE_SIZE = 20;
  private static final int MAX_SHOW_SIZE = 10;

  private List<ResultItem> arrAll;
  /**
   * Nearest and farthest distance over all POIs from setAllPoi, passed to each label so its
   * placement is scaled against the whole set.
   */
  private int minDisInAll, maxDisInAll;//在所有的poi中的最大最小距离
  private LatLonPoint latLonPoint;
  private float curAngle;

  private int boundRadius;
  private int viewWidth, viewHeight;
  private boolean isCanLabelShow = false;
  boolean isAllPosSet = true;
  private int allUpdateCount = 0;

  public PoiView0(Context context) {
    this(context, null);
  }

  public PoiView0(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PoiView0(Context context, AttributeSet attrs,
                  int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  /**
   * getWidth and getHeight are 0 before the first layout, so the size is read in a posted runnable
   * that runs after layout.
   */
  private void initView() {
    post(new Runnable() {
      @Override
      public void run() {
        viewWidth = getWidth();
        viewHeight = getHeight();
      }
    });
  }

  public void setTagView(TagView tagView) {
    this.tagView = tagView;
  }

  /**
   * Reuses the most recently freed label, or creates one and registers this view as its click
   * listener; recycled labels already have that listener. The label is attached invisible and
   * flagged as newly added so updateLabel will place it.
   */
  private PoiLabel obtainLabel() {
    PoiLabel label;
    if (arrFreeLabel.size() == 0) {
      label = new PoiLabel(getContext());
      label.setOnClickListener(this);
    } else {
      label = arrFreeLabel.get(arrFreeLabel.size() - 1);
      arrFreeLabel.remove(label);
    }
    addView(label);
    label.setVisibility(View.INVISIBLE);
    label.setNewAdd(true);
    return label;
  }

  /**
   * Only the first 20 freed labels go back to the pool; any beyond that are just detached.
   * Selection and POI are cleared so a reused label starts empty.
   */
  private void freeLabel(PoiLabel label) {
    if (arrFreeLabel.size() < MAX_FREE_SIZE) {
      arrFreeLabel.add(label);
    }
    label.setSelect(false);
    label.setPoiItem(null);
    label.setVisibility(View.GONE);
    label.setNewAdd(true);
    removeView(label);
  }

  private void freeLabelList(List<PoiLabel> arrLabel) {
    if (arrLabel != null) {
      for (PoiLabel label : arrLabel) {
        freeLabel(label);
      }
      arrLabel.clear();
    }
  }

  /**
   * Also drops the pooled labels, so a later obtainLabel creates new ones.
   */
  private void clearAllLabel() {
    freeLabelList(arrShowLabel);
    freeLabelList(arrHideLabel);
    arrFreeLabel.clear();
  }

  /**
   * Looks for shown labels near the horizontal centre, starting with a tolerance of 0.3 and
   * narrowing it by 0.2 each round. It returns the closest POI from the first round that finds
   * any, or null if none is found.
   */
  private PoiLabel getShowLabel() {
    int width = getWidth();
    List<PoiLabel> arrLabel = arrShowLabel;
    PoiLabel tvShow = null;
    for (float spaceRate = 0.3f; spaceRate >= -0.1f; spaceRate -= 0.2f) {//逐渐缩小偏移角，排查是否有tv在容许角度内，只要有一个tv符合要求，就退出查找
      for (PoiLabel tv : arrLabel) {
        //先找到在中心点配置值范围内的对象，再从这些对象中找到最小的距离
        if (tv.isInCenter(width, spaceRate)) {
          if (tvShow == null) {//第一次找到满足要求的对象
            tvShow = tv;
          } else {//找到距离最小的符合要求的对象
            if (tv.getResultItem().distance < tvShow.getResultItem().distance) {
              tvShow = tv;
            }
          }
        }
      }
      if (tvShow != null) {
        break;
      }
    }
    return tvShow;
  }

  private void updateLabel() {
    viewWidth = getWidth();
    viewHeight = getHeight();

    //所有poi中离视点最远的距离归一化，更好的界面显示效果
    int labelNum = arrShowLabel.size();
    int minDis = boundRadius;
    int maxDis = 0;
    for (int i = 0; i < labelNum; i++) {
      ResultItem poiItem = arrShowLabel.get(i).getResultItem();
      if (poiItem.distance < minDis) {
        minDis = poiItem.distance;
      } else if (poiItem.distance > maxDis) {
        maxDis = poiItem.distance;
      }
    }

    boolean isPosSet = true;
    for (int i = 0; i < labelNum; i++) {
      PoiLabel label = arrShowLabel.get(i);
      if (isCanLabelShow) {
        label.setVisibility(View.VISIBLE);
      } else {
        label.setVisibility(View.INVISIBLE);
      }

      //这里在最大值的基础上和boundRadius区间再包一层
      maxDisInAll = Math.min(boundRadius, maxDisInAll);
      label.updateInfoPos(minDisInAll, maxDisInAll, viewWidth, viewHeight, i, null);

      // A newly added label is moved up until it clears every label placed before it in the list.
      // Each overlap puts it 6 px above the label it overlaps.
      while (label.getNewAdd()) {
        boolean isOverlap = false;
        for (int j = 0; j < i; j++) {
          TextView tv2 = arrShowLabel.get(j);
          if (MathUtils.isOverlapVAdd(label, tv2, 3)) {
            isOverlap = true;
            //加强这种情况，因为可能有两个或更多其他元素挡住，所以尽快跳到Y轴最上面
            label.setTranslationY(tv2.getY() - label.getMeasuredHeight() - 6);
          }
        }
        if (!isOverlap) {
          // Any label that was still flagged as new keeps isPosSet false for this pass, so the new
          // flags are cleared only on a pass where no label needed placing.
          isPosSet = false;
          break;
        }
      }
    }

    if (isPosSet) {//当所有的元素都设置好位置之后，暂时不再检测id
      isAllPosSet = true;
      for (PoiLabel label : arrShowLabel) {
        label.setNewAdd(false);
      }
    }
  }

  /**
   * Returns the index of the first other label that overlaps the given one, or -1 if none does.
   * Labels are compared by reference, so the label itself is skipped.
   */
  private static int overlapListIndex(PoiLabel label, List<PoiLabel> arrLabel) {
    for (int i = 0; i < arrLabel.size(); i++) {
      PoiLabel label2 = arrLabel.get(i);
      if (label != label2) {//id不同但位置相同才判断
        if (MathUtils.isOverlap(label, label2)) {
          return i;
        }
      }
    }
    return -1;
  }

  //list中是否有和item一样的对象
  private static boolean isLabelsContain(List<PoiLabel> arrLabel, ResultItem item) {
    boolean isInList = false;
    for (PoiLabel label : arrLabel) {
      // Matched by reference, so an equal but distinct ResultItem object counts as absent.
      if (label.getResultItem() == item) {
        isInList = true;
        break;
      }
    }
    return isInList;
  }

  //按距离视点从近到远排列，近的优先显示
  public static void sortByDistance(List<PoiLabel> array) {
    int n = array.size();
    // Selection sort using ResultItem.compare, with at most one swap per position; this is cheap
    // for the at most 10 shown labels.
    for (int i = 0; i < n - 1; i++) {
      int k = i;
      for (int j = i + 1; j < n; j++) {
        ResultItem itemA = array.get(j).getResultItem();
        ResultItem itemB = array.get(k).getResultItem();
        if (ResultItem.compare(itemA, itemB) < 0) {
          k = j;
        }
      }
      if (k != i) {
        PoiLabel temp = array.get(k);
        array.set(k, array.get(i));
        array.set(i, temp);
      }
    }
  }

  //按指定角度和位置选择待显示的POI信息，这些POI处于指定角度范围之内
  //传入的即使是同一个角度，视点不一样，那就会选到另一组POI
  public void selectInAngle(float angle, LatLonPoint latLonPoint) {
    if (arrAll != null) {
      int i;
      //在显示列表和隐藏列表中踢出不符合条件的元素
      for (i = arrShowLabel.size() - 1; i >= 0; i--) {
        PoiLabel label = arrShowLabel.get(i);
        ResultItem item = label.getResultItem();
        if (!item.isInAngle(angle, latLonPoint)) {
          arrShowLabel.remove(i);
          freeLabel(label);
        }
      }
      for (i = arrHideLabel.size() - 1; i >= 0; i--) {
        PoiLabel label = arrHideLabel.get(i);
        ResultItem item = label.getResultItem();
        if (!item.isInAngle(angle, latLonPoint)) {
          arrHideLabel.remove(i);
          freeLabel(label);
        }
      }
      // Hidden labels still in the angle take the slots freed above, in the order they were hidden.
      while (arrHideLabel.size() > 0 && arrShowLabel.size() < MAX_SHOW_SIZE) {
        arrShowLabel.add(arrHideLabel.remove(0));
      }

      //从队列剩余元素中添加符合条件的元素
      for (i = 0; i < arrAll.size(); i++) {
        ResultItem item = arrAll.get(i);
        //在角度内的POI不在可显示列表(arrShowLabel)也不在隐藏列表(arrHideLabel)中
        if (item.isInAngle(angle, latLonPoint) && !isLabelsContain(arrShowLabel, item) && !isLabelsContain(arrHideLabel, item)) {
          PoiLabel label = obtainLabel();
          label.setPoiItem(item);
          if (arrShowLabel.size() < MAX_SHOW_SIZE) {
            arrShowLabel.add(label);
          } else {
            label.setVisibility(View.GONE);
            arrHideLabel.add(label);
          }
        }
        item.setDeltaAngle(angle, latLonPoint);
      }
    }
  }

  public void setCurAngle(float angle) {
    this.curAngle = angle;
  }

  public void updateAngle() {
    if (arrAll != null) {
      selectInAngle(curAngle, latLonPoint);
      if (!isAllPosSet) {
        sortByDistance(arrShowLabel);
      }
      updateLabel();
    }
  }

  private int getMaxDis() {
    int maxDis;
    if (arrAll == null) {
      maxDis = 0;
    } else {
      maxDis = 0;
      for (ResultItem item : arrAll) {
        if (item.distance > maxDis) {
          maxDis = item.distance;
        }
      }
    }
    return maxDis;
  }

  /**
   * Starts at 10000, so an empty list, or one where every POI is farther away, yields 10000.
   */
  private int getMinDis() {
    int minDis;
    if (arrAll == null) {
      minDis = 0;
    } else {
      minDis = 10000;
      for (ResultItem item : arrAll) {
        if (item.distance < minDis) {
          minDis = item.distance;
        }
      }
    }
    return minDis;
  }

  /**
   * A null list is accepted: both lists are freed, getMaxDis and getMinDis return 0, and
   * updateAngle does nothing. After 20 ms the labels are allowed to show and are placed again.
   */
  public void setAllPoi(List<ResultItem> arrPoi) {
    this.arrAll = arrPoi;
    freeLabelList(arrShowLabel);
    freeLabelList(arrHideLabel);
    maxDisInAll = getMaxDis();
    minDisInAll = getMinDis();
    allUpdateCount = 0;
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

  // 当前所在位置
  public void setLatLonPoint(LatLonPoint latLonPoint) {
    this.latLonPoint = latLonPoint;
  }

  public void setBoundRadius(int boundRadius) {
    this.boundRadius = boundRadius;
  }

  /**
   * Opens a map app by a deep-link URI built from fixed values; the intent is started only when
   * the context is an Activity.
   */
  private void startGaodeNavi() {
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.addCategory("android.intent.category.DEFAULT");
    String lat = "40.027639";
    String lon = "116.334269";
    String dev = "1";
    String style = "2";
    String strUri = "androidamap://navi?sourceApplication=milens&poiname=wucaicheng&lat=" + lat +
      "&lon=" + lon + "&dev=" + dev + "&style=" + style;
    Uri uri = Uri.parse(strUri);
    intent.setData(uri);
    if (getContext() instanceof Activity) {
      Activity activity = (Activity) getContext();
      activity.startActivity(intent);
    }
  }

  /**
   * Builds a view-map URI from the POI's name and coordinates; the name is joined into the URI as
   * is.
   */
  private void startGaodePoi(ResultItem poiItem) {
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.addCategory("android.intent.category.DEFAULT");
    String lat = "" + poiItem.latlng.getLatitude();
    String lon = "" + poiItem.latlng.getLongitude();
    String dev = "0";
    String strUri = "androidamap://viewMap?sourceApplication=milens&poiname=" + poiItem.name +
      "&lat=" + lat + "&lon=" + lon + "&dev=" + dev;
    Uri uri = Uri.parse(strUri);
    intent.setData(uri);
    if (getContext() instanceof Activity) {
      Activity activity = (Activity) getContext();
      activity.startActivity(intent);
    }
  }

  private void startGaodeDetail(ResultItem poiItem) {
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.addCategory("android.intent.category.DEFAULT");
    String lat = "" + poiItem.latlng.getLatitude();
    String lon = "" + poiItem.latlng.getLongitude();
    String dev = "0";
    String strUri = "amapuri://poi/detail?sourceApplication=milens&poiname=" + poiItem.name +
      "&lat=" + lat + "&lon=" + lon + "&poiid=" + poiItem.poiId + "&dev=" + dev;
    Uri uri = Uri.parse(strUri);
    intent.setData(uri);
    if (getContext() instanceof Activity) {
      Activity activity = (Activity) getContext();
      activity.startActivity(intent);
    }
  }

  @Override
  public void onClick(View v) {
    // Only shown labels are forwarded; tagView must be set before any label can be clicked.
    for (PoiLabel label : arrShowLabel) {
      if (label == v) {
        tagView.setPoiLabel(label);//切换到当前选中的label
        break;
      }
    }
  }

  public void stopPoi() {
    setAllPoi(null);
    clearAllLabel();
    isCanLabelShow = false;
  }

  /**
   * Creates labels up to the pool limit and frees them at once. From an empty pool this leaves 20
   * pooled labels ready for reuse.
   */
  public void startPoi() {
    ArrayList<PoiLabel> arrTemp = new ArrayList<>();
    for (int i = arrFreeLabel.size(); i < MAX_FREE_SIZE; i++) {
      arrTemp.add(obtainLabel());
    }
    freeLabelList(arrTemp);
    isCanLabelShow = false;
  }
}

/*
 * Places a tappable label over each recognised object and, after a label is tapped, cuts a bitmap
 * of that object out of the processed image. addAllTags clears the previous round and sorts the
 * objects. staggerObjectsByCenterY then fills centerYs so that close labels sit apart, and
 * drawTags turns each object into a screen rect, keeps the rects above the bottom controls (or all
 * of them in detail state) and adds the views through the presenter. A click stores curClickedTag,
 * which getCurObjectBitmap later crops around. One shared instance keeps the lists, centerYs and
 * click flags between calls until clear resets them.
 */
package com.xiaomi.lens.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.GlobalSettings.LENS_OBJECT_RECOGNIZE_TYPE;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.model.MultiDetectPresenter;
import com.xiaomi.lens.utils.CameraUtil;
import com.xiaomi.lens.utils.FileUtils;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.StringUtil;
import com.xiaomi.lens.utils.UiUtils;
import com.xiaomi.lens.widget.multidetect.MultiDetectTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MLTagManager {

    private static String TAG = "MLTagManager";
    /**
     * Single shared instance, so every caller works on the same lists, centerYs and click state
     * below.
     */
    private static MLTagManager mlTagManager;
    /**
     * Tag views added in the current round; a click walks this list to mark only the clicked view
     * as selected, and clear empties it.
     */
    private List<MultiDetectTag> multiDetectTagList = new ArrayList<>();
    /**
     * Screen rects of the tags placed this round, in placement order; adjustOtherTagsPosition
     * checks a new rect against them for vertical overlap.
     */
    private List<Rect> mlObjectTagRects = new ArrayList<>();
    /**
     * Object behind the last handled click, compared by reference so that a second click on the
     * same tag is ignored; getCurObjectBitmap crops around its position.
     */
    private MLResponse.MLObjectInfo curClickedTag = null;
    /**
     * Set after the first handled click; while it is set, later clicks skip saving the frame to
     * the gallery, and clear resets it.
     */
    private boolean isTagClicked = false;
    /**
     * Set when any tag is placed; if it is still false after drawing, addAllTags posts the
     * no-result events.
     */
    private boolean mHasEffectiveTag = false;
    /**
     * Staggered vertical centres in image coordinates, one per sorted object at the same index;
     * drawTagRect reads entry i for object i.
     */
    List<Integer> centerYs = new ArrayList<>();
    /**
     * Longest crop side in pixels; longer object boxes are cut to, or measured against, 640.
     */
    private float mMaxEdge = 640;
    /**
     * Shortest crop side in pixels; object sides shorter than this are widened to 200.
     */
    private int mStandardWidth = 200;
    private Context mContext;

    /**
     * Creates the instance on first use, checking again inside the class lock so that concurrent
     * first calls build only one.
     */
    public static MLTagManager getInstance() {
        if (mlTagManager == null) {
            synchronized (MLTagManager.class) {
                if (mlTagManager == null) {
                    mlTagManager = new MLTagManager();
                }
            }
        }
        return mlTagManager;
    }

    /**
     * Keeps the application context, which is used below only to look up dimension resources.
     */
    private MLTagManager() {
        mContext = EyesApplication.getInstance().getApplicationContext();
    }

    /**
     * Clears the selection on every tag view and then forgets the clicked object, so the next
     * click on any tag, even the previous one, is handled in full.
     */
    public void clearCurClickedTag() {
        resetTags();
        curClickedTag = null;
    }

    /**
     * A tag counts when its bottom edge stays above the bottom controls: screen height minus 97dp
     * on full-screen devices, minus a further 47dp on other devices. For example, a 2340px screen
     * at 3x density gives a full-screen limit of 2340 - 291 = 2049.
     */
    private boolean isEffectiveTag(Rect rectDesc) {
        boolean isEffective = true;
        if (EyesApplication.getInstance().isFullScreenDevice()) {
            if (rectDesc.bottom > Constants.screenHeight - UiUtils.dpToPixel(97)) {
                isEffective = false;
            }
        } else {
            if (rectDesc.bottom > Constants.screenHeight - UiUtils.dpToPixel(97) - UiUtils.dpToPixel(47)) {
                isEffective = false;
            }
        }
        return isEffective;
    }

    /**
     * 计算绘制的物体tag矩形
     */
    private Rect drawTagRect(MLResponse.MLObjectInfo mlObjectInfo, float ratioX, float ratioY, int position) {
        // The tag is 28dp tall and dp_size_110 wide. Without a position, its top-left corner is
        // the screen centre. Otherwise the box is scaled into screen space: left is the box's
        // horizontal centre, clamped so the tag fits the screen width, and top is this index's
        // staggered centre times ratioY. Example: a box from 100 to 300 with ratioX 2 maps to
        // 200..600, centre 400; on a 1080px screen with a 330px tag, left is min(400, 750) = 400.
        int tag_height = UiUtils.dpToPixel(28);
        int tag_width = mContext.getResources().getDimensionPixelOffset(R.dimen.dp_size_110);
        Rect rectDesc;

        if (mlObjectInfo.position == null) {
            rectDesc = new Rect(Constants.screenWidth / 2, Constants.screenHeight / 2, Constants.screenWidth / 2 + tag_width,
                    Constants.screenHeight / 2 + tag_height * 1);
        } else {
            RectF rect = new RectF(mlObjectInfo.position.left, mlObjectInfo.position.top,
                    mlObjectInfo.position.right, mlObjectInfo.position.bottom);
            Matrix matrix = new Matrix();
            matrix.setScale(ratioX, ratioY);
            matrix.mapRect(rect);
            int tagLeft = (int) Math.min(rect.left + rect.width() / 2, Constants.screenWidth - tag_width);
            int tagTop = (int) (centerYs.get(position) * ratioY);
            Log.i("MiLensModel", "tag_left=" + tagLeft + "&&tag_top=" + tagTop);
            Log.i("MiLensModel", "rect_left=" + rect.toString());
            rectDesc = new Rect(tagLeft, tagTop, tagLeft + tag_width, tagTop + tag_height);
        }
        return rectDesc;
    }

    /**
     * @return rectDesc 中心点在展示图中物体的中间
     */
    private Rect getTagPosition(MLResponse.MLObjectInfo mlObjectInfo, float ratioX, float ratioY,
                                int curTagViewPosition) {
        // Same sizing as drawTagRect, but top is the scaled box's own vertical centre rather than
        // a staggered value. From index 1 on, the rect is moved clear of the tags already in
        // mlObjectTagRects.
        int tag_height = UiUtils.dpToPixel(28);
        int tag_width = mContext.getResources().getDimensionPixelOffset(R.dimen.dp_size_110);
        Rect rectDesc;

        if (mlObjectInfo.position == null) {
            rectDesc = new Rect(Constants.screenWidth / 2, Constants.screenHeight / 2,
                    Constants.screenWidth / 2 + tag_width, Constants.screenHeight / 2 + tag_height * 1);
        } else {
            RectF rect = new RectF(mlObjectInfo.position.left, mlObjectInfo.position.top,
                    mlObjectInfo.position.right, mlObjectInfo.position.bottom);
            Matrix matrix = new Matrix();
            matrix.setScale(ratioX, ratioY);
            matrix.mapRect(rect);
            int tagLeft = (int) Math.min(rect.left + rect.width() / 2, Constants.screenWidth - tag_width);
            int tagTop = (int) (rect.top + rect.height() / 2);
            Log.i("MiLensModel", "tag_left=" + tagLeft + "&&tag_top=" + tagTop);
            Log.i("MiLensModel", "rect_left=" + rect.toString());
            rectDesc = new Rect(tagLeft, tagTop, tagLeft + tag_width, tagTop + tag_height * 1);
            if (curTagViewPosition >= 1) {
                rectDesc = adjustOtherTagsPosition(rectDesc, tagLeft, tagTop, tag_width, tag_height);
            }
        }
        return rectDesc;
    }

    private Rect adjustOtherTagsPosition(Rect rectDesc, int tagLeft, int tagTop,
                                         int tag_width, int tag_height) {

        // Each placed rect whose centre lies within one tag height vertically moves the new tag
        // one height down if it sits at or below that rect, else one height up. Every shift starts
        // from the original tagTop, so the last clashing rect decides the result, which is at most
        // one height away. Example with height 84: top 500 gives centre 542, against a placed
        // centre 520, so top becomes 584.
        for (int j = 0; j < mlObjectTagRects.size(); j++) {
            Rect tagRect = mlObjectTagRects.get(j);
            if (Math.abs(rectDesc.centerY() - tagRect.centerY()) <= tag_height) {
                if (rectDesc.centerY() >= tagRect.centerY()) { //向下偏移一个tag位置
                    rectDesc = new Rect(tagLeft, tagTop + tag_height, tagLeft + tag_width, tag_height * 2 + tagTop);
                } else if (rectDesc.centerY() < tagRect.centerY()) { //向上偏移一个tag位置
                    rectDesc = new Rect(tagLeft, tagTop - tag_height, tagLeft + tag_width, tagTop);
                }
            }
        }

        return rectDesc;
    }


    /**
     * Fills centerYs with one entry per object so that consecutive tags keep at least one tag
     * height (28dp) apart. Each next centre is compared with the current entry; a gap of at most
     * tagHeight, including a negative one, puts it at current + tagHeight. Example with tagHeight
     * 84 and centres 100, 150, 400: 150 - 100 = 50 gives 184, then 400 - 184 = 216 keeps 400,
     * giving [100, 184, 400]. Every object needs a non-null position.
     */
    public void staggerObjectsByCenterY(List<MLResponse.MLObjectInfo> objects) {
        int objectSize = objects.size();
        int tagHeight = UiUtils.dpToPixel(28);
        boolean isNextPointChanged = false;
        for (int i = 0; i < objectSize; i++) {
            // The first object keeps its own centre.
            if (i == 0) {
                centerYs.add(objects.get(i).position.centerY());
            }

            int nextPoint = i + 1;
            // Stops once object i has no successor; by then centerYs holds one entry per object.
            if (nextPoint > objectSize - 1) return;
            int curCenterY;
            // After a shift, the comparison uses the shifted centre, so a run of close objects
            // keeps stepping down; three centres at 100 become 100, 184, 268.
            if (isNextPointChanged) {
                curCenterY = centerYs.get(i);
            } else {
                curCenterY = objects.get(i).position.centerY();
            }
            if (objects.get(nextPoint).position.centerY() - curCenterY <= tagHeight) {
                centerYs.add(curCenterY + tagHeight);
                isNextPointChanged = true;
            } else {
                centerYs.add(objects.get(nextPoint).position.centerY());
                isNextPointChanged = false;
            }
        }

        if (!EyesApplication.getInstance().isFullScreenDevice()) {
            if (centerYs.get(centerYs.size() - 1) * EyesApplication.getScaleY() + tagHeight
                    >= Constants.screenHeight - mContext.getResources().getDimensionPixelOffset(R.dimen.dp_size_130)) {
                centerYs.remove(centerYs.size() - 1);
            }
        }
    }

    /**
     * Rebuilds all tags for a new result. It clears the previous round, records a count event
     * (detail or freeze, by model state), sorts with CameraUtil.CompareTagsByCenterY, staggers the
     * centres and then draws. The list passed in is sorted in place. Null or empty input only
     * leaves everything cleared.
     */
    public void addAllTags(MultiDetectPresenter multiDetectPresenter, List<MLResponse.MLObjectInfo> objects) {
        clear(multiDetectPresenter);
        if (objects == null || objects.size() == 0)
            return;
        HashMap<String, String> param = new HashMap<>();
        param.put("TagCounts", String.valueOf(objects.size()));
        if (MiLensModel.instance().isDetailState()) {
            Statistics.event("DetailDetectAckTagCounts", param);
        } else {
            Statistics.event("FreezeDetectAckTagCounts", param);
        }
        // Sorting must happen before staggering, because centerYs is built by index and
        // drawTagRect reads it with the same index.
        Collections.sort(objects, new CameraUtil.CompareTagsByCenterY());

        staggerObjectsByCenterY(objects);

        if (centerYs.size() >= 1) {
            drawTags(multiDetectPresenter, objects);

            if (!mHasEffectiveTag) {
                //无有效tag，加载无结果错误框。
                EventBus.getDefault().post(new Events.NoObjectDetectedEvent());
                EventBus.getDefault().post(new Events.GuideTipEvent(R.string.multi_object_detect_error));
            }
        }
    }

    /**
     * For each object with a name, computes its screen rect and adds a tag view when the rect is
     * effective or the model is in detail state, where the bottom limit does not apply. Skipped
     * objects add no rect, but the indexes still line up with centerYs.
     */
    private void drawTags(MultiDetectPresenter multiDetectPresenter, List<MLResponse.MLObjectInfo> objects) {
        for (int i = 0; i < objects.size(); i++) {
            MLResponse.MLObjectInfo mlObjectInfo = objects.get(i);
            if (mlObjectInfo == null || StringUtil.isEmpty(mlObjectInfo.name)) {
                continue;
            }
            float ratioX = EyesApplication.getScaleX();
            float ratioY = EyesApplication.getScaleY();
            Log.i("ratioX=" + ratioX + "ratioY=" + ratioY);

            Rect rectDesc = drawTagRect(mlObjectInfo, ratioX, ratioY, i);
            if (isEffectiveTag(rectDesc) || MiLensModel.instance().isDetailState()) {
                mHasEffectiveTag = true;
                mlObjectTagRects.add(rectDesc);

                // The view receives the object info and the rect's horizontal centre.
                final MultiDetectTag multiDetectTag = new MultiDetectTag(EyesApplication.getInstance().getApplicationContext(), mlObjectInfo, rectDesc.centerX());
                multiDetectTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(Constants.COST_TIMER_TAG, "multiDetectTag onClick:" + System.currentTimeMillis());

                        if (MiLensModel.instance().isDetailState()) {
                            Statistics.event("FreezeDetectAckTagChangeClick");
                        } else {
                            Statistics.event("FreezeDetectAckTagClick");
                        }

                        // A repeated click on the tag already handled does nothing until
                        // clearCurClickedTag resets curClickedTag.
                        if (curClickedTag == multiDetectTag.getObjectInfo()) {
                            return;
                        }

                        curClickedTag = multiDetectTag.getObjectInfo();
                        // Business cards open their card. Dishes with a cookbook, and stars with a
                        // movie or music card, open the people card; other dishes and stars fall
                        // back to the object card. DETECT_FAIL opens nothing, and every other
                        // category shows the object card.
                        switch (curClickedTag.category) {
                            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_BusinessCard:
                                multiDetectPresenter.initBusinessCard(curClickedTag);
                                break;
                            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_Dish:
                                if (curClickedTag.hasCookbook()) {
                                    multiDetectPresenter.initPeopleCard(curClickedTag);
                                } else {
                                    multiDetectPresenter.showObjectCard(curClickedTag);
                                }
                                break;
                            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_Star:
                                if (curClickedTag.hasMovieCard() || curClickedTag.hasMusicCard()) {
                                    multiDetectPresenter.initPeopleCard(curClickedTag);
                                } else {
                                    multiDetectPresenter.showObjectCard(curClickedTag);
                                }
                                break;
                            case LENS_OBJECT_RECOGNIZE_TYPE.DETECT_FAIL:
                                break;
                            default:
                                multiDetectPresenter.showObjectCard(curClickedTag);
                                break;
                        }
                        // Marks only the clicked view as selected and deselects the rest.
                        for (MultiDetectTag detectTag : multiDetectTagList) {
                            if (multiDetectTag == detectTag) {
                                detectTag.updateSelect(true);
                            } else {
                                detectTag.updateSelect(false);
                            }
                        }

                        // Outside record mode, a model that is not in detail state moves into
                        // detail recognition and sends an OCR request. The frame is saved to the
                        // gallery, named by a millisecond timestamp, only while isTagClicked is
                        // still false, and the model receives its path.
                        if (!Constants.gIsRecordModel) {
                            Statistics.eventFromAndType("DetectTagOnclick");
                            if (!MiLensModel.instance().isDetailState()) {
                                MiLensModel.instance().setState(Constants.STATE_DETAIL_RECOGNIZE);
                                MiLensModel.instance().sendOcrReq();
                            }
                            if (!isTagClicked) {
                                String path = FileUtils.saveImageToGalleryByPath(EyesApplication.getSocketBitmap(), "Milens", System.currentTimeMillis() + "_lens.jpeg", Bitmap.CompressFormat.JPEG);
                                MiLensModel.instance().setImagePath(path);
                            }
                        } else {
                            // In record mode only the state changes and a history event is
                            // recorded, with no OCR request and no gallery save.
                            MiLensModel.instance().setState(Constants.STATE_DETAIL_RECOGNIZE);
                            Statistics.eventFromAndType("HistoryDetectTagOnclick");
                        }

                        // Posted on every handled click, after the state changes.
                        EventBus.getDefault().post(new Events.StaticFrameEvent());
                        isTagClicked = true;
                    }
                });
                // Placed through margins taken from the rect's top-left corner.
                multiDetectPresenter.addContainerView(multiDetectTag, setTagLayoutParams(rectDesc));
                multiDetectTagList.add(multiDetectTag);
            }
        }
    }

    /**
     * Width wraps the content and height is fixed at dp_size_28; the left and top margins position
     * the tag inside a FrameLayout container.
     */
    private FrameLayout.LayoutParams setTagLayoutParams(Rect position) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                mContext.getResources().getDimensionPixelOffset(R.dimen.dp_size_28));
        layoutParams.leftMargin = position.left;
        layoutParams.topMargin = position.top;
        return layoutParams;
    }

    /**
     * Calls resetData on each tag of this round; the list itself is kept.
     */
    public void resetTags() {
        for (MultiDetectTag detectTag : multiDetectTagList) {
            detectTag.resetData();
        }
    }

    /**
     * True when the box's longer side exceeds mMaxEdge: a 700x300 box gives true, a 640x640 box
     * gives false.
     */
    private boolean isNeedResize(Bitmap bitmap, Rect rect) {


        float rectEdge = 0;
        if (rect.width() > rect.height()) {
            rectEdge = rect.width();
        } else {
            rectEdge = rect.height();

        }


        if (rectEdge > mMaxEdge) {
            return true;
        } else
            return false;
    }

    /**
     * Crops the processed image around curClickedTag's box, so a tag must have been clicked first.
     * A side shorter than mStandardWidth is widened around the centre and pinned to the image edge
     * if it would leave the image; a very long side is cut to mMaxEdge around the centre. Boxes
     * with both sides at least 200, and any case whose createBitmap throws, go to
     * isBigger640AndScaleSmallermStandardWidth.
     */
    public Bitmap getCurObjectBitmap() {
        Rect rect = curClickedTag.position;
        Bitmap bitmap = MiLensModel.instance().getProcessImage();


        float rectCenterX = rect.centerX();
        float rectCenterY = rect.centerY();
        // Integer division: a 1001px-wide image gives a centre of 500.
        float bitmapCenterX = bitmap.getWidth() / 2;
        float bitmapCenterY = bitmap.getHeight() / 2;

        try {
            //在bitmap 中截取
            if ((rect.width() >= mStandardWidth) || (rect.height() >= mStandardWidth)) {//至少一边不小于标准方形
                // A narrow but tall box gets a 200px column centred on it, moved flush to the left
                // or right image edge if it would leave the image. Example: width 120 and centre x
                // 50 give left -50, so x 0 is used.
                if (rect.width() < mStandardWidth) {
                    float rectLeft = rectCenterX - mStandardWidth / 2;
                    float rectRight = rectCenterX + mStandardWidth / 2;
                    // Taller than 640: only 640 rows centred on the box are kept, so centre y 600
                    // starts at row 280.
                    if (rect.height() > mMaxEdge) {
                        if (rectLeft < 0) {
                            return Bitmap.createBitmap(bitmap, 0, (int) (rectCenterY - mMaxEdge / 2.0f), mStandardWidth, (int) mMaxEdge);
                        } else if (rectRight > bitmap.getWidth()) {
                            return Bitmap.createBitmap(bitmap, bitmap.getWidth() - mStandardWidth, (int) (rectCenterY - mMaxEdge / 2.0f), mStandardWidth, (int) mMaxEdge);
                        }
                        return Bitmap.createBitmap(bitmap, (int) rectLeft, (int) (rectCenterY - mMaxEdge / 2.0f), mStandardWidth, (int) mMaxEdge);
                    } else {
                        if (rectLeft < 0) {
                            return Bitmap.createBitmap(bitmap, 0, rect.top, mStandardWidth, rect.height());
                        } else if (rectRight > bitmap.getWidth()) {
                            return Bitmap.createBitmap(bitmap, bitmap.getWidth() - mStandardWidth, rect.top, mStandardWidth, rect.height());
                        }
                        return Bitmap.createBitmap(bitmap, (int) rectLeft, rect.top, mStandardWidth, rect.height());
                    }
                } else if (rect.height() < mStandardWidth) {
                    float rectTop = rectCenterY - mStandardWidth / 2;
                    float rectBottom = rectCenterY + mStandardWidth / 2;
                    if (rect.width() > mMaxEdge) {
                        if (rectTop < 0) {
                            return Bitmap.createBitmap(bitmap, (int) (rectCenterX - mMaxEdge / 2.0f), 0, (int) mMaxEdge, mStandardWidth);
                        } else if (rectBottom > bitmap.getHeight()) {
                            return Bitmap.createBitmap(bitmap, (int) (rectCenterX - mMaxEdge / 2.0f), bitmap.getHeight() - mStandardWidth, (int) mMaxEdge, mStandardWidth);
                        }
                        return Bitmap.createBitmap(bitmap, (int) (rectCenterX - mMaxEdge / 2.0f), (int) rectTop, (int) mMaxEdge, mStandardWidth);
                    }
                    else
                    {
                        if (rectTop < 0) {
                            return Bitmap.createBitmap(bitmap, rect.left, 0, rect.width(), mStandardWidth);
                        } else if (rectBottom > bitmap.getHeight()) {
                            return Bitmap.createBitmap(bitmap, rect.left, bitmap.getHeight() - mStandardWidth, rect.width(), mStandardWidth);
                        }
                        return Bitmap.createBitmap(bitmap, rect.left, (int) rectTop, rect.width(), mStandardWidth);
                    }
                }

            } else { //两边都小于标准方形
                // Both sides are under 200px, so a 200x200 square centred on the object is cut. If
                // it would leave the image, a corner square on the object's side of the image
                // centre is used.
                float rectLeft = rectCenterX - mStandardWidth / 2;
                float rectTop = rectCenterY - mStandardWidth / 2;
                float rectRight = rectCenterX + mStandardWidth / 2;
                float rectBottom = rectCenterY + mStandardWidth / 2;
                if (!(rectLeft < 0) && !(rectTop < 0) && !(rectRight > bitmap.getWidth()) && !(rectBottom > bitmap.getHeight())) {
                    return Bitmap.createBitmap(bitmap, (int) rectLeft, (int) rectTop, mStandardWidth, mStandardWidth);
                }

                // The corner is chosen by which side of the image centre the box centre lies on; a
                // centre exactly on either centre line matches no case and falls through to the
                // helper below.
                if (rectCenterX < bitmapCenterX && rectCenterY < bitmapCenterY) { //左上方
                    return Bitmap.createBitmap(bitmap, 0, 0, mStandardWidth, mStandardWidth);
                }
                if (rectCenterX < bitmapCenterX && rectCenterY > bitmapCenterY) { //左下方
                    return Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - mStandardWidth,
                            mStandardWidth, mStandardWidth);
                }
                if (rectCenterX > bitmapCenterX && rectCenterY < bitmapCenterY) { //右上方
                    return Bitmap.createBitmap(bitmap, bitmap.getWidth() - mStandardWidth, 0, mStandardWidth, mStandardWidth);
                }
                if (rectCenterX > bitmapCenterX && rectCenterY > bitmapCenterY) { //右下方
                    return Bitmap.createBitmap(bitmap, bitmap.getWidth() - mStandardWidth,
                            bitmap.getHeight() - mStandardWidth, mStandardWidth, mStandardWidth);
                }
            }
        } catch (Exception e) {
            // An out-of-range crop ends up here, and the helper is tried next.
            e.printStackTrace();
        }
        // Reached for boxes with both sides at least 200, and for any case above that returned
        // nothing or threw.
        try {
            return isBigger640AndScaleSmallermStandardWidth(bitmap, rect);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null only when the helper also fails.
        return null;
    }

    /**
     * When the longer side exceeds 640 and the shorter side, scaled by 640/longer, would fall
     * below 200, the short side is stretched to short/ratio. The crop is anchored at the box's top
     * or left edge when its centre is in the upper or left half of the image, else at its bottom
     * or right edge. Example: a 1280x100 box gives ratio 0.5 and scaled height 50, so a 1280x200
     * crop from the box top. Any other box is cut exactly.
     */
    private Bitmap isBigger640AndScaleSmallermStandardWidth(Bitmap bitmap, Rect rect) {
        float rectCenterX = rect.centerX();
        float rectCenterY = rect.centerY();
        float bitmapCenterX = bitmap.getWidth() / 2;
        float bitmapCenterY = bitmap.getHeight() / 2;
        if (rect.width() > rect.height()) {
            float rectWidth = rect.width();
            if (rectWidth > mMaxEdge) {
                float rectResizeIndex = mMaxEdge / rectWidth;
                float tempLength = rect.height() * rectResizeIndex;
                if (tempLength < mStandardWidth) {
                    //rect.height()需要 / rectResizeIndex
                    if (rectCenterY <= bitmapCenterY) { //在bitmap上方
                        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), (int) (rect.height() / rectResizeIndex));
                    } else { //下方
                        return Bitmap.createBitmap(bitmap, rect.left,
                                rect.bottom - (int) (rect.height() / rectResizeIndex), rect.width(), (int) (rect.height() / rectResizeIndex));
                    }
                }
            }
        } else {
            float rectHeight = rect.height();
            if (rectHeight > mMaxEdge) {
                float rectResizeIndex = mMaxEdge / rectHeight;
                float tempLength = rect.width() * rectResizeIndex;
                if (tempLength < mStandardWidth) {
                    if (rectCenterX <= bitmapCenterX) { //在bitmap左侧
                        return Bitmap.createBitmap(bitmap, rect.left, rect.top, (int) (rect.width() / rectResizeIndex), rect.height());
                    } else { //右侧
                        return Bitmap.createBitmap(bitmap, rect.right - (int) (rect.width() / rectResizeIndex),
                                rect.top, (int) (rect.width() / rectResizeIndex), rect.height());
                    }
                }
            }
        }
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Removes the presenter's tag views and resets the lists, centerYs and both flags; it runs at
     * the start of each new round. curClickedTag is kept; clearCurClickedTag clears it.
     */
    public void clear(MultiDetectPresenter multiDetectPresenter) {
        multiDetectPresenter.clearSubContainerTags();
        multiDetectTagList.clear();
        mlObjectTagRects.clear();
        centerYs.clear();
        isTagClicked = false;
        mHasEffectiveTag = false;
    }
}

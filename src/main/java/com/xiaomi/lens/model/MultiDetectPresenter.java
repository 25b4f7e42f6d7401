/*
 * Shows recognition results over a camera view container. It subscribes to event-bus events on the
 * main thread and turns them into bottom-anchored cards, tappable OCR line overlays and a
 * translation card. Events reach the @Subscribe handlers only between start(), which registers the
 * presenter, and finish(), which unregisters it. Each card view is created on first use, kept in a
 * field while shown and set back to null when removed, so a non-null field means the card is
 * attached; hasCardViewShow() relies on this. OCR overlays are tracked in allOcr alongside a
 * lazily built CopySelectingView, and removeOcrView() resets both together.
 */
package com.xiaomi.lens.model;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.GlobalSettings.LENS_OBJECT_RECOGNIZE_TYPE;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.manager.MLTagManager;
import com.xiaomi.lens.ocr.BusinessCardView;
import com.xiaomi.lens.ocr.ErrorResultView;
import com.xiaomi.lens.ocr.ObjectCardView;
import com.xiaomi.lens.ocr.OcrCardView;
import com.xiaomi.lens.ocr.OcrTranslateCardView;
import com.xiaomi.lens.ocr.PeopleCardView;
import com.xiaomi.lens.translate.CopyBean;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.JsonUtils;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.widget.ARViewContainer;
import com.xiaomi.lens.widget.CopySelectingView;
import com.xiaomi.lens.widget.MLNewGuideTipPopup;
import com.xiaomi.lens.widget.OcrTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MultiDetectPresenter implements MLPresneterInterface {

    public static final String TAG = "MultiDetectPresenter";

    /**
     * Holds one CopyBean per OCR overlay, in line order, with the overlay's rect already mapped to
     * view coordinates. The same list instance is handed to CopySelectingView, and it is only ever
     * cleared, never reassigned.
     */
    private List<CopyBean> allOcr = new ArrayList<>();//存储所有CopyBean，用于制作观感矩形框

    /**
     * Built on the first OCR overlay click and reused until removeOcrView() drops it.
     */
    private CopySelectingView copySelectingView;
    private ARViewContainer arViewContainer;

    private Context mContext;
    /**
     * Card fields stay null until their card is first shown and go back to null when
     * clearMultiDetectCards() removes them.
     */
    public ObjectCardView mObjectCardView = null;
    public BusinessCardView mBusinessCardView = null;
    private PeopleCardView mPeopleCardView = null;
    private ErrorResultView mErrorResultView = null;
    private OcrCardView ocrCardView;
    private OcrTranslateCardView ocrTranslateCardView;

    public MultiDetectPresenter(ARViewContainer arViewContainer, Context context) {
        this.arViewContainer = arViewContainer;
        this.mContext = context;
    }

    @Override
    public void start() {
        // Without this registration none of the @Subscribe handlers below are called.
        EventBus.getDefault().register(this);
    }

    @Override
    public void finish() {
        EventBus.getDefault().unregister(this);
        // Drops the tags that freezeRecognizeResultEvent handed to MLTagManager for this
        // presenter.
        MLTagManager.getInstance().clear(this);
    }



    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
        //切换后台,隐藏loading
        onHideLoading(null);

    }

    @Override
    public void onStop() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideLoading(Events.RealtimeTranslateResultEvent event){
        Log.d("real time result hide dialog");
        if (arViewContainer != null) {
            arViewContainer.hideLoading();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ocrCardShow(Events.OcrCardShowEvent event){
        Log.d("ocr card show");
        if (event == null || event.ocrInfo == null) {
            return;
        }
        // The OCR card is created once and then reused; later events only show it again and
        // refresh its content.
        if (ocrCardView == null) {
            ocrCardView = new OcrCardView(mContext);
            arViewContainer.addView(ocrCardView, genLayoutParams());
        }
        ocrCardView.showView();
        ocrCardView.updateView(event.ocrInfo);

    }


    //ocr识别结果，在识别位置添加文字框
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ocrResultShow(Events.OcrResultEvent event){
        Log.d(TAG, "ocrResultShow result = " + JsonUtils.toJson(event));
        if (event == null || event.ocrInfo == null) {
            return;
        }
        // Each OCR result replaces the previous overlays, because addOcrTextView starts by
        // removing them.
        addOcrTextView(event.ocrInfo);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ocrTranslated(Events.OcrTranslatedEvent event){
        Log.d(TAG, "ocrTranslated %s" + JsonUtils.toJson(event));
        if (event == null || event.translated == null) {
            return;
        }
        addOrUpdateTranslateView(event.translated);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTouchEmptyAreaEvent(Events.TouchEmptyAreaEvent event){
        // Empty-area taps are ignored unless multi-object detection is on.
        if (!Constants.gIsMultipleObjectDetect) {
            return;
        }

        // A null event (sent by handleOcrItemClick) or any open card clears everything and the
        // current tag. Otherwise no translate, object, business or people card can be open, so
        // this branch mainly toggles the OCR card: if it is visible, a tap hides it, and the next
        // tap shows it again.
        if (event == null || hasCardViewShow()) {
            emptyAreaOnclickForRemove();
        } else {
            changeOcrCardView();//control ocr card, temp
            clearMultiDetectCards();
            removeTranslateCardView();
            if (copySelectingView != null) {
                copySelectingView.hideAll();
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recognizeErrorEvent(Events.ErrorRecognizeEvent event){
        // The error card is added on top without clearing other cards first.
        showErrorObjectCard();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void freezeRecognizeResultEvent(Events.FreezeRecognizeResultEvent event){
        MLResponse result = event.result;
        try {
            // In single mode only a card for the first object is shown. In multi mode every object
            // becomes a tag. A null or empty result posts the same two events as a failure.
            if (result != null && result.objects != null && result.objects.size() > 0) {
                if (!Constants.gIsMultipleObjectDetect) {
                    showRecognizeCard(result.objects, this);
                } else {
                    MLTagManager.getInstance().addAllTags(this, result.objects);
                }
            } else {
                EventBus.getDefault().post(new Events.NoObjectDetectedEvent());
                EventBus.getDefault().post(new Events.GuideTipEvent(R.string.multi_object_detect_error));
            }
        } catch (Throwable e) {
            EventBus.getDefault().post(new Events.NoObjectDetectedEvent());
            EventBus.getDefault().post(new Events.GuideTipEvent(R.string.multi_object_detect_error));
            Log.e("MultiDetectPresenter", "onDetailRecognizeResult error: " + e.toString());
        }
    }

    /**
     * Only objects.get(0) is used. Its category picks the card: a dish with a cookbook, or a star
     * with a movie or music card, gets the people card; a business card gets the business card;
     * DETECT_FAIL gets no card; everything else gets the object card.
     */
    private void showRecognizeCard(List<MLResponse.MLObjectInfo> objects, MultiDetectPresenter multiDetectPresenter) {
        Log.d(Constants.COST_TIMER_TAG, "showRecognizeCard:" + System.currentTimeMillis());
        if (objects == null || objects.size() == 0) {
            return;
        }

        MLResponse.MLObjectInfo curClickedTag = objects.get(0);

        switch (curClickedTag.category) {
            case LENS_OBJECT_RECOGNIZE_TYPE.DETECT_FAIL:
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
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_BusinessCard:
                multiDetectPresenter.initBusinessCard(curClickedTag);
                break;
            default:
                multiDetectPresenter.showObjectCard(curClickedTag);
                break;
        }

        if (Constants.gIsRecordModel) {
            MiLensModel.instance().setState(Constants.STATE_DETAIL_RECOGNIZE);
        }
        // Posted for every category, DETECT_FAIL included, once a non-empty list arrives.
        EventBus.getDefault().post(new Events.StaticFrameEvent());
    }

    /**
     * The OCR card and the error card are not counted, so onTouchEmptyAreaEvent can still toggle
     * the OCR card while either is shown.
     */
    private boolean hasCardViewShow() {
        return ocrTranslateCardView != null
                || mObjectCardView != null
                || mBusinessCardView != null
                || mPeopleCardView != null;
    }

    private void addOrUpdateTranslateView(MLResponse.MLTranslateInfo ocrInfo) {
        // Only a result still in kTranslating status can create the card. A final result that
        // arrives after the card was removed is dropped instead of reopening it. Once the card
        // exists, every status updates it.
        if (ocrInfo.status != MLResponse.kTranslating
                && ocrTranslateCardView == null) {
            Log.i("translate view already hide");
            return;
        }

        if (ocrTranslateCardView == null) {
            ocrTranslateCardView = new OcrTranslateCardView(mContext);
            arViewContainer.addView(ocrTranslateCardView, genLayoutParams());
            ocrTranslateCardView.showView();
        }
        ocrTranslateCardView.updateView(ocrInfo);

    }

    private void addOcrTextView(MLResponse.MLOcrInfo ocrInfo) {
        // Old overlays, allOcr and the selection view are reset before new lines are added.
        removeOcrView();
        List<MLResponse.MLOcrLineInfo> ocrLineInfos = ocrInfo.lines;
        if (!FP.isEmpty(ocrLineInfos)) {
            //判定行矩形位置是否相交，若相交需要特殊处理
            for (int i = 0; i < ocrLineInfos.size(); i++) {
                MLResponse.MLOcrLineInfo ocrLineInfo = ocrLineInfos.get(i);
                for (int j = i+1; j < ocrLineInfos.size(); j++) { //j从i+1开始, 后面的元素去和前面的元素做比较
                    MLResponse.MLOcrLineInfo nextLine = ocrLineInfos.get(j);
                    if (Rect.intersects(ocrLineInfo.positionInfoFromPoints().rect, nextLine.positionInfoFromPoints().rect)) {
                        handleMixPosition(ocrLineInfo.positionInfoFromPoints().rect, nextLine.positionInfoFromPoints().rect);
                    }
                }
            }

            for (MLResponse.MLOcrLineInfo ocrLineInfo : ocrLineInfos) {
               addItemTextView(ocrLineInfo, ocrInfo.ocrTypes);
            }
        }

        // allOcr can be empty even when lines exist, because lines without text add no overlay;
        // the tip is then skipped.
        if (!FP.isEmpty(allOcr)) {
            OcrTextView textView = allOcr.get(0).textView;//随机取所有识别中的一个帮助提示，这里就取第一个
            MLNewGuideTipPopup.showOcrCopyTip(textView, arViewContainer.getContext());
        }
    }

    /**
     * 检测到两条边有交叉，此处是特殊处理逻辑，处理两边交叉后的位置情况
     * @param rect1
     * @param rect2
     */
    private void handleMixPosition(Rect rect1, Rect rect2) {
        // The cases are checked in order and only rect1 changes. Example: rect1 top 10, bottom 20
        // inside rect2 top 5, bottom 30 gets right = left, which makes its width zero. rect1 0–15
        // against rect2 10–30 gets bottom = 10. rect1 20–40 against rect2 10–30 gets top = 30. If
        // rect1 spans rect2 vertically, nothing changes.
        if (rect1.top > rect2.top && rect1.bottom < rect2.bottom) {//左右为准
            rect1.right = rect1.left;
        } else if (rect1.bottom > rect2.top && rect1.bottom < rect2.bottom) {//上下为准
            rect1.bottom = rect2.top;
        } else if (rect1.top > rect2.top && rect1.top < rect2.bottom) {
            rect1.top = rect2.bottom;
        }
    }

    private void addItemTextView(final MLResponse.MLOcrLineInfo ocrLineInfo, final List<MLResponse.MLOcrTypeInfo> ocrTypeInfos) {
        // Null lines and lines without text produce no overlay and no CopyBean.
        if (ocrLineInfo == null || FP.isEmpty(ocrLineInfo.text)) {
            return;
        }
        // Maps camera-image coordinates into container coordinates: x is scaled by the camera
        // image scale and y by the application's Y scale. Example: with scales 2 and 1.5,
        // (10,20,110,60) becomes (20,30,220,90).
        final RectF rect = new RectF(ocrLineInfo.positionInfoFromPoints().rect);
        Matrix matrix = new Matrix();
        float scale = MiLensModel.instance().getCameraImageScale();
        matrix.setScale(scale, EyesApplication.getScaleY());
        matrix.mapRect(rect);

        final OcrTextView ocrTextView = new OcrTextView(mContext, rect);
        ocrTextView.updateTextView(rect, ocrLineInfo, ocrTypeInfos);
        ocrTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.event("RecognizeOcrTextOnclick");
                handleOcrItemClick(ocrTextView, ocrLineInfo, ocrTypeInfos);
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The overlay is placed by its top-left margins, truncated to int; its size comes from
        // wrap_content.
        params.leftMargin = (int) rect.left;
        params.topMargin = (int) rect.top;

        arViewContainer.addOcr(ocrTextView, params, 0);
        // The stored rect is the mapped one, so CopySelectingView works in view coordinates.
        allOcr.add(new CopyBean(rect, ocrTextView));
    }


    private void handleOcrItemClick(OcrTextView ocrTextView, MLResponse.MLOcrLineInfo ocrLineInfo, List<MLResponse.MLOcrTypeInfo> ocrTypeInfos) {
        //1. 清除ocr之外的框 :emptyAreaOnclick; //2、恢复当前ocr,调用copyselect view的选中；黄色选中高亮； //3、弹出框
        onTouchEmptyAreaEvent(null);
        if (copySelectingView == null) {
            // Created with the shared allOcr list, so it sees every overlay added since the last
            // removeOcrView().
            copySelectingView = new CopySelectingView(arViewContainer, allOcr);
        }
        copySelectingView.initSelectPosition(ocrTextView, getOcrTypeText(ocrLineInfo.text, ocrTypeInfos));
    }

    //提取文本中包含的识别内容
    private String getOcrTypeText(String text, List<MLResponse.MLOcrTypeInfo> ocrTypeInfos) {
        // Returns the first value, in type order and then value order, that appears as a substring
        // of the line. Example: text "Tel 12345" with values ["12345"] returns "12345". If nothing
        // matches, the result is "".
        if (FP.isEmpty(text) || FP.isEmpty(ocrTypeInfos)) {
            return "";
        }
        for (MLResponse.MLOcrTypeInfo ocrTypeInfo : ocrTypeInfos) {
            if (FP.isEmpty(ocrTypeInfo.values)) {
                continue;
            }
            for (String value : ocrTypeInfo.values) {
                if (text.contains(value)) {
                    return value;
                }
            }
        }
        return "";
    }

    private void multiDetectEffectAreaOnclick() {
        // The OCR card is only hidden here, not removed, so changeOcrCardView can show it again.
        removeOcrCardView(false);
        clearMultiDetectCards();
        removeTranslateCardView();
        if (copySelectingView != null) {
            copySelectingView.hideAll();
        }
    }

    private void emptyAreaOnclickForRemove() {
        multiDetectEffectAreaOnclick();
        // This also clears the current tag, which the OCR click path through
        // multiDetectEffectAreaOnclick alone does not do.
        MLTagManager.getInstance().clearCurClickedTag();
    }

    @Override
    public void clear() {
        clearMultiDetectCards();
        MLTagManager.getInstance().clearCurClickedTag();
        setTopToolBarVisiable(false);
        clearSubContainerTags();
        removeOcrView();
        removeTranslateCardView();
        removeOcrCardView(true);
    }

    public void clearSubContainerTags() {
        if (arViewContainer != null) {
            arViewContainer.clearSubContainer();
        }
    }

    public void addContainerView(View view, ViewGroup.LayoutParams layoutParams) {
        arViewContainer.addTagOnSubArContainer(view, layoutParams);
    }

    /**
     * Each view is detached and nulled, so the next show builds a fresh one and hasCardViewShow()
     * returns false.
     */
    public void clearMultiDetectCards() {
        if (mObjectCardView != null) {
            mObjectCardView.hideAndRemoveSelf();
            mObjectCardView = null;
        }
        if (mPeopleCardView != null) {
            mPeopleCardView.hideAndRemoveSelf();
            mPeopleCardView = null;
        }
        if (mBusinessCardView != null) {
            mBusinessCardView.hideAndRemoveSelf();
            mBusinessCardView = null;
        }
        if (mErrorResultView != null) {
            mErrorResultView.hideAndRemoveSelf();
            mErrorResultView = null;
        }
    }

    public void initPeopleCard(MLResponse.MLObjectInfo objectInfo) {
        // Other cards are cleared first so only one result card is shown. The toolbar is shown
        // even when objectInfo is null.
        multiDetectEffectAreaOnclick();
        if (arViewContainer != null && objectInfo != null) {
            if (mPeopleCardView == null) {
                mPeopleCardView = new PeopleCardView(mContext);
                FrameLayout.LayoutParams layoutParams = genLayoutParams();
                arViewContainer.addView(mPeopleCardView, layoutParams);
            }

            mPeopleCardView.showView();
            mPeopleCardView.updateView(objectInfo);
        }
        if (arViewContainer != null) {
            arViewContainer.setTopToolBarVisiable(true);
        }

    }

    public void showObjectCard(MLResponse.MLObjectInfo objectInfo) {
        // Same one-card rule as initPeopleCard, but here the card is filled before it is shown.
        multiDetectEffectAreaOnclick();

        if (arViewContainer != null && objectInfo != null) {
            if (mObjectCardView == null) {
                mObjectCardView = new ObjectCardView(mContext);
                arViewContainer.addView(mObjectCardView, genLayoutParams());
            }
            mObjectCardView.updateView(objectInfo);
            mObjectCardView.showView();
        }

        setTopToolBarVisiable(true);

        Log.d(Constants.COST_TIMER_TAG, "showCard time:" + System.currentTimeMillis());
    }

    public void showErrorObjectCard() {
        // The error view is removed only through clearMultiDetectCards().
        if (mErrorResultView == null) {
            mErrorResultView = new ErrorResultView(mContext);
            arViewContainer.addView(mErrorResultView, genLayoutParams());
        }
        setTopToolBarVisiable(true);
        mErrorResultView.showView();

    }

    public void setTopToolBarVisiable(boolean isVisiable) {
        if (arViewContainer != null) {
            arViewContainer.setTopToolBarVisiable(isVisiable);
        }
    }

    public void initBusinessCard(MLResponse.MLObjectInfo objectInfo) {
        multiDetectEffectAreaOnclick();
        if (arViewContainer != null) {
            // Without businessCard data no card is shown, but the toolbar is still made visible.
            if (objectInfo != null && objectInfo.businessCard != null) {
                if (mBusinessCardView == null) {
                    mBusinessCardView = new BusinessCardView(mContext);
                    FrameLayout.LayoutParams layoutParams = genLayoutParams();
                    arViewContainer.addView(mBusinessCardView, layoutParams);
                }

                mBusinessCardView.showView();
                mBusinessCardView.updateViewByData(objectInfo.businessCard);

            }
            if (arViewContainer != null) {
                arViewContainer.setTopToolBarVisiable(true);
            }
        }
    }

    /**
     * A new instance is built on each call: full width, bottom-aligned, height set by content.
     */
    private FrameLayout.LayoutParams genLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        return layoutParams;
    }

    private void removeOcrView() {
        arViewContainer.removeOcrView();
        allOcr.clear();
        if (copySelectingView != null) {
            copySelectingView.hideAll();
        }
        // Nulled so the next click builds a new selection view over the refilled allOcr.
        copySelectingView = null;
    }

    private void removeTranslateCardView() {
        if (ocrTranslateCardView != null) {
            ocrTranslateCardView.hideAndRemoveSelf();
        }
        // Nulled even when already null, so hasCardViewShow() sees the translate card as gone.
        ocrTranslateCardView = null;
    }

    /**
     * true detaches the card and nulls the field. false only hides it and keeps the instance.
     */
    private void removeOcrCardView(boolean isRemove) {
        if (ocrCardView != null) {
            if (isRemove) {
                ocrCardView.hideAndRemoveSelf();
                ocrCardView = null;
            } else {
                ocrCardView.hideView();
            }
        }
    }
    private void changeOcrCardView() {
        if (ocrCardView != null) {
            // Toggles the OCR card: a visible card is hidden, and a hidden one is shown again.
            if (ocrCardView.getVisibility() == View.VISIBLE) {
                removeOcrCardView(false);
            } else {
                ocrCardView.showView();
            }
        }
    }
}

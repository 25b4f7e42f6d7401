/*
 * A frame layout that holds the top tool bar, a sub container for tags and translated lines, an
 * OCR container and a language selector that is added only when first needed. A touch-down
 * anywhere posts TouchEmptyAreaEvent, but the event still passes on. Each language change is saved
 * with SPUtil and pushed into MiLensModel, and the tags are cleared. Then, in detail state, the
 * processed image is sent again for translation behind a loading dialog; otherwise the app drops
 * back to fast recognition. The back, download and feedback buttons are handled in onClick.
 */
package com.xiaomi.lens.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.dialog.LoadingDialog;
import com.xiaomi.lens.dialog.TranslateSelectLangDialog;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.history.HistoryRecordsModel;
import com.xiaomi.lens.history.RecordDetailActivity;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.FileUtils;
import com.xiaomi.lens.utils.ImageUtils;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.utils.UiUtils;
import com.xiaomi.lens.widget.multidetect.ARSubContainer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ARViewContainer extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "ARViewContainer";
    private ARSubContainer subArContainer;
    private FrameLayout containerTop;
    private View mDownloadView;
    private FrameLayout ocrContainer;
    /**
     * Kept so that hideLoading can dismiss it; updateLangSelect dismisses any earlier dialog
     * before storing a new one.
     */
    private LoadingDialog mLoadingDialog;
    private LangView langView;

    public ARViewContainer(@NonNull Context context) {
        this(context, null);
    }

    public ARViewContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ARViewContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);

        // The listener runs before the view's own touch handling, and returning false lets that
        // handling and the children's clicks go on as usual.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i(TAG, "ARViewContainer ACTION_DOWN");
                        EventBus.getDefault().post(new Events.TouchEmptyAreaEvent());
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

    }

    /**
     * inflate attaches the layout to this view, so every findViewById below depends on it running
     * first. The download button's visibility is read from Constants.gIsRecordModel only here, at
     * construction.
     */
    public void initView(Context context) {
        inflate(context, R.layout.ml_ar_container, this);
        ocrContainer = findViewById(R.id.ocr_container);
        containerTop = findViewById(R.id.ml_container_top);
        subArContainer = findViewById(R.id.ar_sub_container);

        findViewById(R.id.container_back).setOnClickListener(this);
        mDownloadView = findViewById(R.id.container_download);
        mDownloadView.setOnClickListener(this);
        if (Constants.gIsRecordModel) {
            mDownloadView.setVisibility(View.VISIBLE);
        } else {
            mDownloadView.setVisibility(View.GONE);
        }
        findViewById(R.id.container_feedback).setOnClickListener(this);
    }

    private void statisticsLang(){
        // Both statistics events are logged only when OpenCV is enabled and record mode is off;
        // detail state picks which event name is sent.
        if (Constants.gEnableOpenCV && !Constants.gIsRecordModel) {
            if (MiLensModel.instance().isDetailState()) {
                //详情页面
                Statistics.event("detail_translate_change_lang");
            } else {
                //实时翻译
                Statistics.event("real_time_translate_change_lang");
            }
        }
    }

    /**
     * The LangView is built and added once; later calls only make it visible again. It starts with
     * the source and target languages from MiLensModel, centred horizontally below a top margin.
     */
    public void addTranslateLangView(){
        if(langView == null){
            langView = new LangView(getContext()) ;
            langView.setLayoutId(R.layout.layout_lang_view);
            langView.setLangViewClick(new LangView.LangViewClick() {
                @Override
                public void onConvertClick(String newSrc,String newDes) {
                    statisticsLang();
                    updateLangSelect(newSrc,newDes);
                }

                @Override
                public void onSelectClick() {
                    statisticsLang();
                    MLResponse.MLTranslateInfo translateInfo=new MLResponse.MLTranslateInfo();
                    translateInfo.srcLangCode = MiLensModel.instance().getTranslateSrcLang();
                    translateInfo.desLangCode = MiLensModel.instance().getTranslateDesLang();
                    // The dialog opens on the model's current pair; confirming updates both the
                    // label on the LangView and the stored selection.
                    TranslateSelectLangDialog.showDialog(getContext(),translateInfo, new TranslateSelectLangDialog.ConfirmClick(){
                        @Override
                        public void onConfirmClick(String selectSrc,String selectDes) {
                            langView.updateLang(selectSrc,selectDes);
                            updateLangSelect(selectSrc,selectDes);
                        }
                    });
                }
            });
            langView.updateLang(MiLensModel.instance().getTranslateSrcLang(),MiLensModel.instance().getTranslateDesLang());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = getResources().getDimensionPixelOffset(R.dimen.dp_size_43_33);
            addView(langView, params);
        }
        langView.setVisibility(View.VISIBLE);
    }

    /**
     * A null target is not saved, and neither is a null or empty source, yet
     * MiLensModel.updateTranslateLang still receives both values as given. Tags drawn for the old
     * language are cleared before the new request or mode switch.
     */
    private void updateLangSelect(String newSrc, String newDes){
        if (newDes!=null){
            SPUtil.getInstant().saveToSp("timeTranslateLang", newDes);
        }
        if (!FP.isEmpty(newSrc)){
            SPUtil.getInstant().saveToSp("timeSrcTranslateLang", newSrc);
        }
        MiLensModel.instance().updateTranslateLang(newSrc,newDes);
        clearSubContainer();
        if (MiLensModel.instance().isDetailState()) {
            // The earlier loading dialog is dismissed first, so only one is showing and the field
            // refers to the newest.
            hideLoading();
            mLoadingDialog = LoadingDialog.showLoading(getContext(),"翻译中...");
            //图片重新进行手动翻译请求
            EventBus.getDefault().post(new Events.CameraImage(MiLensModel.instance().getProcessImage()));
        } else {
            //直接恢复默认识物模式
            MiLensModel.instance().prepareForAppMode();
            // Outside detail state nothing is translated again; the model is reset to app mode and
            // returned to fast recognition.
            MiLensModel.instance().setStateToFastRecognize();
        }
    }

    public void hideTranslateLangView() {
        if (langView != null) {
            langView.setVisibility(View.GONE);
        }
    }

    public void hideLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * The posted flag is the inverse of the bar's visibility: showing the bar sends false and
     * hiding it sends true. Both branches compute the same value.
     */
    public void setTopToolBarVisiable(boolean isTopBarVisiable) {
        if (isTopBarVisiable) {
            containerTop.setVisibility(VISIBLE);
            EventBus.getDefault().post(new Events.UpdateMainUIVisibleEvent(isTopBarVisiable?false:true));
        } else {
            containerTop.setVisibility(GONE);
            EventBus.getDefault().post(new Events.UpdateMainUIVisibleEvent(isTopBarVisiable?false:true));
        }
    }

    /**
     * 添加subViews
     */
    public void addTagOnSubArContainer(View multiDetectTag, ViewGroup.LayoutParams layoutParams) {
        subArContainer.addView(multiDetectTag, layoutParams);
        // Adding any tag also makes the sub container visible.
        subArContainer.setVisibility(View.VISIBLE);
    }

    public void clearSubContainer() {
        subArContainer.clear();
    }

    public void onSubContainerDrawer(ArrayList<Events.RealtimeTranslateResultEvent.LineInfo> lines) {
        subArContainer.onSubDrawer(lines);
    }

    public void addOcr(View view, FrameLayout.LayoutParams params) {
        ocrContainer.addView(view, params);
    }

    /**
     * The index sets the view's drawing order among the OCR children; lower indices are drawn
     * underneath.
     */
    public void addOcr(View view, FrameLayout.LayoutParams params, int index) {
        ocrContainer.addView(view, index, params);
    }

    public void removeOcrView() {
        ocrContainer.removeAllViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_back:
                // The context must be an Activity. The back button finishes the activity only when
                // its class is exactly RecordDetailActivity, since a subclass would not match;
                // otherwise it posts AppModeChanged with the model's current mode.
                if (((Activity) getContext()).getClass() == RecordDetailActivity.class) {
                    ((Activity) getContext()).finish();
                } else {
                    EventBus.getDefault().post(new Events.AppModeChanged(MiLensModel.instance().getAppMode()));
                }
                break;
            case R.id.container_download:
                Statistics.eventFromAndType("HistoryImageDownload");
                Bitmap bitmap;
                // A translation record saves a bitmap composed from subArContainer; any other
                // record saves only the processed image from the model.
                if (HistoryRecordsModel.instance().isIsTranslateRecord()){
                    //绘制原图和翻译信息到一张图中
                    bitmap = ImageUtils.getDownloadBitmap(subArContainer);
                }else {
                    //只保存识别的原图
                    bitmap = MiLensModel.instance().getProcessImage();
                }
                // The file name is the current time in milliseconds plus .jpeg, so two saves in
                // the same millisecond would share a name.
                FileUtils.saveImageToGallery(bitmap,"智能识物", System.currentTimeMillis() + ".jpeg", Bitmap.CompressFormat.JPEG,getContext());
                MLToast.showToast("已成功保存至相册");
                Statistics.eventFromAndType("RecordSaveImage");
                break;
            case R.id.container_feedback:
                Statistics.event("recognize_feedback") ;
                UiUtils.showFeedbackDialog(getContext());
                break;
            default:
                break;
        }
    }

}

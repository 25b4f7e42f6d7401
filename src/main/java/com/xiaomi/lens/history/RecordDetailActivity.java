/*
 * Shows one saved recognition record full screen by replaying its stored MLResponse through a
 * MultiDetectPresenter and the AR view container, with the record's image behind them. onCreate
 * reads an image path from the launching intent, then runs initViews before showRecords, because
 * showRecords drives the presenter and container that initViews creates. While the screen is open
 * it changes shared state: Constants.gIsRecordModel, the MiLensModel state, image, OCR info and
 * scale, and the HistoryRecordsModel translate flag. onDestroy resets them, so they reflect this
 * record only between onCreate and onDestroy.
 */
package com.xiaomi.lens.history;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xiaomi.lens.Constants;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.model.MLRequest;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.model.MultiDetectPresenter;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.StringUtil;
import com.xiaomi.lens.widget.ARViewContainer;

import java.util.ArrayList;

import miui.app.Activity;

public class RecordDetailActivity extends miui.app.Activity {
    private String TAG = "RecordDetailActivity";

    private ARViewContainer arViewContainer;
    private ImageView mRecordBgImage;
    private MultiDetectPresenter multiDetectPresenter;
    private boolean isViewCreated = false;

    String imagePath = "";

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first here and cleared last in onDestroy, so the flag stays true for the whole life
        // of this screen.
        Constants.gIsRecordModel = true;
        setContentView(R.layout.activity_history_detail);

        // Null when the intent carries no imagePath; showRecords then skips every image step,
        // since TextUtils.isEmpty treats null as empty.
        imagePath = getIntent().getStringExtra("imagePath");
        initViews();
        enableTranslucentNavigation();
        showRecords();
    }

    /**
     * Lets the layout extend under the navigation bar while keeping stable insets, and makes the
     * window draw the system bar backgrounds itself instead of using the translucent navigation
     * style.
     */
    private void enableTranslucentNavigation() {
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    private void initViews() {
        arViewContainer = (ARViewContainer) findViewById(R.id.arview_container);

        // The presenter is built around the container and started here, before showRecords hands
        // it the saved result.
        multiDetectPresenter = new MultiDetectPresenter(arViewContainer, this);

        multiDetectPresenter.start();

        mRecordBgImage = (ImageView) findViewById(R.id.record_bg_image);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    private void showRecords() {
        // onDestroy puts the state back to STATE_FAST_RECOGNIZE.
        MiLensModel.instance().setState(Constants.STATE_DETAIL_RECOGNIZE);

        if (!TextUtils.isEmpty(imagePath)) {
            // Glide loads the file into the background view asynchronously, while the bitmap given
            // to the model comes from HistoryRecordsModel under the same path.
            Glide.with(this).load(imagePath).into(mRecordBgImage);
            Bitmap showBitmap = HistoryRecordsModel.instance().getBackgroundRecordBitmap(imagePath);
            MiLensModel.instance().setImagePath(imagePath);
            MiLensModel.instance().setProcessImage(showBitmap);
            // The float casts avoid integer division. For example, a 1080 wide screen over a 540
            // wide bitmap gives a scale of 2.0. A deleted or undecodable file gives no bitmap and
            // no scale.
            if (showBitmap != null) {
                MiLensModel.instance().setHistoryScaleX((float)Constants.screenWidth/(float)showBitmap.getWidth());
                MiLensModel.instance().setHistoryScaleY((float)Constants.screenHeight/(float)showBitmap.getHeight());
            }
        }

        // Prefers the response already held by HistoryRecordsModel, and otherwise builds one from
        // its stored lens JSON bean.
        MLResponse mlResponse = HistoryRecordsModel.instance().getMlResponse();
        if(mlResponse == null) {
            Log.i(TAG, "RecordDetailActivity getLensJsonBean");
            mlResponse = new MLResponse(HistoryRecordsModel.instance().getLensJsonBean());
        }

        // A response with uri 30 that carries OCR info counts as a translate record, and any other
        // as an object recognition record; onDestroy clears the flag set here.
        if (mlResponse.uri == 30 && mlResponse.ocrInfo != null) {
            Statistics.event("HistoryTranslate");
            HistoryRecordsModel.instance().setIsTranslateRecord(true);
        } else {
            Statistics.event("HistoryRecognizeObject");
            HistoryRecordsModel.instance().setIsTranslateRecord(false);
        }

        if (mlResponse != null) {
            // Makes the record's request id the current one, only when it has one, so an empty id
            // never replaces the current value.
            if (!StringUtil.isEmpty(mlResponse.requestId)) {
                MLRequest.setCurrentRequestId(mlResponse.requestId);
            }
            // 显示多目标结果
            multiDetectPresenter.freezeRecognizeResultEvent(new Events.FreezeRecognizeResultEvent(mlResponse));

            // 显示topToolbar
            multiDetectPresenter.setTopToolBarVisiable(true);

            // 显示OCR
            if (mlResponse.ocrInfo != null) {
                // No target language means a plain OCR result, shown only in multi-object mode;
                // with a target language the lines are drawn as a translation overlay on the
                // container instead.
                if (StringUtil.isEmpty(mlResponse.ocrInfo.desLang)) {
                    // 显示ocr结果
                    if (Constants.gIsMultipleObjectDetect) {
                        MiLensModel.instance().setOcrInfo(mlResponse.ocrInfo);
                        multiDetectPresenter.ocrResultShow(new Events.OcrResultEvent(mlResponse.ocrInfo));

                        //文档扫描
                        if (FP.isEmpty(mlResponse.objects)){
                            // With no detected objects, the OCR text is also shown as a card of
                            // its own.
                            multiDetectPresenter.ocrCardShow(new Events.OcrCardShowEvent(mlResponse.ocrInfo));
                        }
                    }

                } else {
                    // 显示ocr实时翻译
                    Events.RealtimeTranslateResultEvent realtimeTranslateResultEvent = new Events.RealtimeTranslateResultEvent(mlResponse);
                    ArrayList<Events.RealtimeTranslateResultEvent.LineInfo> lines = realtimeTranslateResultEvent.lines;
                    arViewContainer.addTranslateLangView();
                    arViewContainer.onSubContainerDrawer(lines);
                }
            }
        }
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops this record's OCR text from the shared model so it does not outlive the screen.
        MiLensModel.instance().setOcrInfo(null);
        MiLensModel.instance().setState(Constants.STATE_FAST_RECOGNIZE);
        HistoryRecordsModel.instance().setIsTranslateRecord(false);
        isViewCreated = false;
        if (multiDetectPresenter != null) {
            // The presenter is only set in initViews; the check covers a destroy that comes before
            // it ran.
            multiDetectPresenter.finish();
        }
        Constants.gIsRecordModel = false;
    }
}

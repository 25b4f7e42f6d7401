/*
 * Singleton that ties the camera engine, the focus sensor and the server connection together and
 * runs recognition as a small state machine (none, fast, freeze, detail). Callers or the sensor
 * pick a state and take a picture. onCameraImageEvent then turns the picture into an object, OCR
 * or translate request according to mState and mAppMode. onHandleResult receives each reply,
 * dispatches on state and reply uri, posts EventBus events, sets the tracking flags read by
 * onTrackLostEvent, and saves history records. An older ICallback path lets processImage receive a
 * single translate reply.
 */
package com.xiaomi.lens.model;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.xiaomi.lens.AutoFitTextureView;
import com.xiaomi.lens.CameraEngine;
import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.history.HistoryRecordsModel;
import com.xiaomi.lens.history.RecordBean;
import com.xiaomi.lens.resultbaike.LensJsonBean;
import com.xiaomi.lens.utils.DbUtils;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.utils.NetWorkUtils;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.widget.MiFocus.FocusSensor;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the server reply callback and as an EventBus subscriber; the fields below are shared by
 * the request side (onCameraImageEvent, sendRequest) and the reply side (onHandleResult).
 */
public class MiLensModel implements ServerConnectionManager.IConnectionCallback {
    public static final String TAG = "MiLensModel";
    private static final int FAST_RECOGNIZE_INTERVAL = 2000;
    private static MiLensModel mInstance;
    public float mHistoryScaleX = 1.0f;
    public float mHistoryScaleY = 1.0f;
    private ServerConnectionManager mServerConnectionManager;
    private String mSrcLang = "zh-chs";
    private String mDesLang = "en";
    /**
     * Response a detail-state record is built from: the current freeze result, or an OCR reply
     * when there is none. sendRequest clears it for each new object request.
     */
    private MLResponse mEffectiveRecords;
    private FocusSensor mSensor;
    private Bitmap mProcessImage;
    private MLResponse.MLOcrInfo mOcrInfo;
    /**
     * Guard so sendOcrReq sends at most one OCR request per object request; sendRequest sets it
     * back to false.
     */
    private boolean hasSendOcrReq = false;
    private String mImagePath;
    private CameraEngine mCameraEngine = null;
    // 0: object recognize, 2: translate
    private int mAppMode = Constants.APP_MODE_MULTIOBJECT;
    private List<MLResponse.MLObjectInfo> mObjectResults = new ArrayList<>();
    private List<RectF> mRectFList = new ArrayList<>();
    private Handler mUiHandler = EyesApplication.uiHandler;

    private MiLensModel() {
        mCameraEngine = new CameraEngine();
        mSensor = new FocusSensor();
        mServerConnectionManager = new ServerConnectionManager(this);
        EventBus.getDefault().register(this);
        initLangFromLocalSave();
    }

    @Deprecated
    public int getState() {
        return mState;
    }

    /**
     * Public so callers can re-enable or block sendOcrReq without going through sendRequest.
     */
    public void setHasSendOcrReq(boolean hasSendOcrReq) {
        Log.i(TAG, "hasSendOcrReq:" + hasSendOcrReq);
        this.hasSendOcrReq = hasSendOcrReq;
    }

    /**
     * Reads run on the background handler, so until the runnable runs the getters return the
     * defaults "zh-chs" and "en". An updateTranslateLang call made before then can be overwritten
     * by the saved values. An empty saved value keeps the current field.
     */
    private void initLangFromLocalSave(){
        EyesApplication.bgHandler.post(new Runnable() {
            @Override
            public void run() {
                String saveLang = (String) SPUtil.getInstant().getFromSp("timeTranslateLang", "");
                if(!FP.isEmpty(saveLang)) {
                    mDesLang = saveLang;
                }
                String saveSrc = (String) SPUtil.getInstant().getFromSp("timeSrcTranslateLang", "");
                if(!FP.isEmpty(saveSrc)) {
                    mSrcLang = saveSrc;
                }
            }
        });
    }

    /**
     * Created lazily on the first call; every caller shares this one instance and its state.
     */
    public static MiLensModel instance() {
        if (null == mInstance) {
            synchronized (MiLensModel.class) {
                if (null == mInstance) {
                    mInstance = new MiLensModel();
                }
            }
        }
        return mInstance;
    }

    /**
     * Only the in-memory fields change; the preference keys read at startup are not written here.
     */
    public void updateTranslateLang(String src, String des) {
        mDesLang = des;
        mSrcLang = src;
    }


    public String getTranslateSrcLang() {
        return mSrcLang;
    }

    public String getTranslateDesLang() {
        return mDesLang;
    }

    private MLResponse getEffectiveRecords() {
        return mEffectiveRecords;
    }

    private void setEffectiveRecords(MLResponse mEffectiveRecords) {
        this.mEffectiveRecords = mEffectiveRecords;
    }

    public float getCameraImageScale() {
        return EyesApplication.getScaleX();
    }

    public void cancelRequest() {
        mServerConnectionManager.cancelRequest();
    }

    /**
     * Any request in flight is cancelled before the mode changes. The cached OCR is cleared, so
     * sendOcrReq may send again for the next image.
     */
    public void setAppMode(int appMode) {
        mServerConnectionManager.cancelRequest();
        mAppMode = appMode;
        EventBus.getDefault().post(new Events.AppModeChanged(mAppMode));
        mOcrInfo = null;
    }

    public int getAppMode() {
        return mAppMode;
    }

    /**
     * Fast state is the only state in which onDeviceFreezeEvent starts a freeze recognition and
     * mRunFastRecognize takes a picture. Registering the sensor here is what the pause and resume
     * handlers undo and redo.
     */
    public void setStateToFastRecognize() {
        Log.d("startFastRecognize");
        setState(Constants.STATE_FAST_RECOGNIZE);
        mSensor.registerSensor();
    }

    /**
     * Enters fast state like setStateToFastRecognize, but removes any pending mRunFastRecognize
     * and leaves the sensor alone.
     */
    public void startPoiRecognize() {
        setState(Constants.STATE_FAST_RECOGNIZE);
        mUiHandler.removeCallbacks(mRunFastRecognize);
    }

    /**
     * mState is set to freeze before takePicture, so onCameraImageEvent, which branches on mState,
     * treats the resulting image as a freeze request. The true flag on StartRecognizeEvent marks
     * freeze, and false marks detail.
     */
    private void startFreezeRecognize() {
        Log.d(TAG, "startFreezeRecognize");
        mUiHandler.removeCallbacks(mRunFastRecognize);
        setState(Constants.STATE_FREEZE_RECOGNIZE);
        mCameraEngine.takePicture();
        EventBus.getDefault().post(new Events.StartRecognizeEvent(true));
    }

    /**
     * Same sequence as the freeze start, but in detail state onCameraImageEvent sends a detail
     * object request or a translate request and posts StaticFrameEvent.
     */
    public void startDetailRecognize() {
        Log.d(TAG, "startDetailRecognize");
        setState(Constants.STATE_DETAIL_RECOGNIZE);
        mUiHandler.removeCallbacks(mRunFastRecognize);
        mCameraEngine.takePicture();
        EventBus.getDefault().post(new Events.StartRecognizeEvent(false));
    }

    public String getRequestFrom() {
        return mRequestFrom;
    }

    public void setRequestFrom(String from) {
        this.mRequestFrom = from;
    }

    public boolean closeImage() {
        return false;
    }

    public ServerConnectionManager getServerConnectionManager() {
        return mServerConnectionManager;
    }

    public Bitmap getProcessImage() {
        return mProcessImage;
    }

    public void setProcessImage(Bitmap mProcessImage) {
        this.mProcessImage = mProcessImage;
    }

    // Older callback API (TranslateActivity). processImage sends the translate request 29, and the
    // detail-state reply 30 is handed back once, in the older result form.
    private ICallback mCallback;

    public interface ICallback {
        void onGetResult(LensJsonBean result);

        void onGetDebugInfo(LensJsonBean result);

        void onError(String error);
    }

    /**
     * Older command ids are the acks 102 fast, 104 freeze and 106 detail; the model keys the same
     * choice on the state 1, 2 and 3.
     */
    public void setCommandId(int commandId) {
        // Integer division also maps odd ids to a state: 105 gives (105 - 100) / 2 = 2, the same
        // as 104. Any int is passed on to setState unchecked.
        setState((commandId - 100) / 2);
    }

    public String getProcessImagePath() {
        return getImagePath();
    }

    /**
     * mState is not changed here. The callback gets onGetResult or onError only if the translate
     * reply arrives while mState is the detail state, or through onError on a connection error. A
     * reply in freeze state is handled without it.
     */
    public void processImage(String file, Bitmap bitmap, ICallback callback) {
        mCallback = callback;
        setImagePath(file);
        setProcessImage(bitmap);
        sendTranslateRequest(bitmap);
    }

    /**
     * One region holding every line's translation, boxed "left,top,width,height" in the pixels of
     * the image that was sent.
     */
    private static LensJsonBean toLensJsonBean(MLResponse result) {
        // If the reply has no ocrInfo or no lines, the bean is returned with no OCR set.
        LensJsonBean bean = new LensJsonBean();
        if (result.ocrInfo != null && result.ocrInfo.lines != null) {
            LensJsonBean.OcrRegion region = new LensJsonBean.OcrRegion();
            region.Lines = new LensJsonBean.OcrLine[result.ocrInfo.lines.size()];
            for (int i = 0; i < region.Lines.length; i++) {
                MLResponse.MLOcrLineInfo line = result.ocrInfo.lines.get(i);
                // Example: a line rect with left 10, top 20, right 110, bottom 70 is written as
                // "10,20,100,50". Text is the translated text, not the recognised source.
                Rect rect = line.positionInfoFromPoints().rect;
                region.Lines[i] = new LensJsonBean.OcrLine();
                region.Lines[i].Text = line.translateText;
                region.Lines[i].BoundingBox = rect.left + "," + rect.top + "," + rect.width() + "," + rect.height();
            }
            LensJsonBean.OcrBean ocr = new LensJsonBean.OcrBean();
            ocr.translated = new LensJsonBean.VisionOcrResult();
            ocr.translated.Regions = new LensJsonBean.OcrRegion[]{region};
            bean.setOcr(ocr);
        }
        return bean;
    }

    public void openCamera(int width, int height, AutoFitTextureView textureView) {
        mCameraEngine.openCamera(width, height, textureView);
    }

    /**
     * Pause closes the camera and always unregisters the sensor. Resume re-registers the sensor
     * only when it reports it should be on.
     */
    public void onMainActivityPaused() {
        mCameraEngine.closeCamera();
        mSensor.unregisterSensor();
    }

    public void onMainActivityResumed() {
        if (null != mSensor && mSensor.shouldTurnOnSensor()) {
            Log.i("MainActity 切到前台，打开传感器");
            mSensor.registerSensor();
        }
        // The camera is only flagged to reopen here; it is not opened directly.
        mCameraEngine.setNeedReopenCamera();
    }

    /**
     * Cancels the pending request and restarts the sensor's stability count, so a mode switch
     * begins from an unsettled reading.
     */
    public void prepareForAppMode() {
        mServerConnectionManager.cancelRequest();
        mSensor.resetStableCount();
    }

    /**
     * A GuideTipEvent is posted for every reply. Outside freeze state, and for translate replies,
     * its id is 0. In freeze state a non-translate reply with a nonzero resultCode and a non-empty
     * object list gets the tag-click tip. Otherwise it gets the error tip plus
     * NoObjectDetectedEvent, which onNoObjectDetectedEvent answers by stopping tracking.
     */
    private void handleResultGuideTip(MLResponse result) {
        int id = 0;
        if (mState == Constants.STATE_FREEZE_RECOGNIZE) {
            if (null == result) {
                // ignore for null
            } else {
                if (result.uri != MLServer.kTranslateAck) {
                    if (result.resultCode != 0 && result.objects != null && result.objects.size() != 0) {
                        id = R.string.multi_object_tag_click;
                    } else {
                        id = R.string.multi_object_detect_error;

                        EventBus.getDefault().post(new Events.NoObjectDetectedEvent());
                    }
                }
            }
        }
        EventBus.getDefault().post(new Events.GuideTipEvent(id));
    }

    /**
     * Any reply that arrives outside fast state hides the loading indicator, whatever its uri or
     * resultCode.
     */
    private void handleResultLoading() {
        if (mState != Constants.STATE_FAST_RECOGNIZE) {
            EventBus.getDefault().post(new Events.HideLoadingEvent());
        }
    }

    private String mRequestFrom = "";
    /**
     * mTrackLost records that tracking was lost since the last request. mNeedTrack records that
     * the last reply wants a re-recognition on track loss. Both are reset when any request is
     * sent.
     */
    private boolean mTrackLost = false;
    private boolean mNeedTrack = false;

    /*
    * ML请求回调
    * */
    @Override
    public void onHandleResult(MLResponse result) {
        // A null reply is dropped before the tip and loading handlers run, so neither fires for
        // it.
        if (null == result) {
            Log.d(TAG, "server response with no name");
            return;
        }
        Log.d("MessageType: "+result.uri + ", sequcenceId:"+result.sequenceId+ ", mState:"+mState);
        handleResultGuideTip(result);
        handleResultLoading();
        if (mState == Constants.STATE_FREEZE_RECOGNIZE) {
            // 104: freeze object result, 30: translate result
            if (result.uri == MLServer.kFreezeDetectAck) {
                Statistics.event("FreezeDetectAck");
                // Only resultCode 1 with a non-null object list counts. If tracking was already
                // lost before this reply, mNeedTrack stays false, so onTrackLostEvent will not
                // restart recognition for a stale result.
                if (result.objects != null && result.resultCode == 1) {
                    Statistics.event("FreezeDetectAckHasResult");
                    HttpStatisticManager.getInstance().sentStatisticRequest("FreezeDetectAckHasResult");
                    Log.d(TAG, "freeze recognize result arrived");
                    setEffectiveRecords(result);
                    EventBus.getDefault().post(new Events.FreezeRecognizeResultEvent(result));
                    mNeedTrack = true;
                    if (mTrackLost) {
                        mNeedTrack = false;
                    }
                } else {
                    Statistics.event("FreezeDetectAckNoResult");
                    mNeedTrack = false;
                }
            } else if (result.uri == MLServer.kTranslateAck) {
                Log.i("发送实时翻译结果通知");
                // With gEnableOpenCV off, a freeze-state translate reply only gets the tip and
                // loading handling above. The event built here is not posted; it is only used to
                // pass its lines to the camera engine.
                if (Constants.gEnableOpenCV) {
                    Events.RealtimeTranslateResultEvent event =
                            new Events.RealtimeTranslateResultEvent(result);
                    // Lines are set even when the result is invalid, so the previous overlay is
                    // replaced by whatever this reply holds.
                    mCameraEngine.setRealtimeTranslateLines(event.lines);
                    if (!event.isValid) {
                        Log.i("返回的实时翻译结果为空，应该重新启动识别");
                        mNeedTrack = false;
                        mCameraEngine.stopTrack();
                    } else {
                        // If tracking was lost while the request was out, fast recognition
                        // restarts at once instead of waiting for another PhoneTrackLost.
                        mNeedTrack = true;
                        if (mTrackLost) {
                            EventBus.getDefault().post(new Events.StartFastRecognize());
                        }
                    }
                    Statistics.event(event.isValid ? "real_time_translate_has_res" : "real_time_translate_no_res");
                }
            }
        } else if (mState == Constants.STATE_DETAIL_RECOGNIZE) {
            // 106: detail object result, 12: ocr result, 30: translate result
            if (result.uri == MLServer.kDetailDetectAck) {
                Statistics.event("DetailRecognizeTimes");
                // Either objects or OCR info is enough, but only with resultCode 1; any other code
                // counts as a failure and posts ErrorRecognizeEvent.
                if((result.objects != null || result.ocrInfo != null) && result.resultCode == 1) {
                    Log.d(TAG, "detail recognize result arrived");
                    Statistics.event("DetailSuccess");
                    EventBus.getDefault().post(new Events.FreezeRecognizeResultEvent(result));
                    // The text read with the photo shows as a history record shows it (RecordDetailActivity).
                    if (result.ocrInfo != null && Constants.gIsMultipleObjectDetect) {
                        mOcrInfo = result.ocrInfo;
                        EventBus.getDefault().post(new Events.OcrResultEvent(result.ocrInfo));
                        if (FP.isEmpty(result.objects)) {
                            EventBus.getDefault().post(new Events.OcrCardShowEvent(result.ocrInfo));
                        }
                    }
                    // The whole detail reply is saved with the current image path, so the record
                    // is named as an object record.
                    instance().saveRecordToDB(result, getImagePath());
                } else {
                    Statistics.event("DetailFail");
                    Log.d(TAG, "detail recognize result arrived without detect result");
                    EventBus.getDefault().post(new Events.ErrorRecognizeEvent());
                }
            } else if (result.uri == MLServer.kOcrAck) {
                Log.d(TAG, "ocr arrived");
                // With no freeze result (uri 104) for the current request, the OCR reply is the
                // record by itself.
                if (getEffectiveRecords() == null) {
                    setEffectiveRecords(result);
                }
                if (result.ocrInfo != null) {
                    mOcrInfo = result.ocrInfo;
                    EventBus.getDefault().post(new Events.OcrResultEvent(result.ocrInfo));

                    // mEffectiveRecords holds the current request's freeze result (uri 104), or
                    // this reply. The OCR text is merged into it, so the saved record holds both
                    // objects and text.
                    MLResponse mlResponse = getEffectiveRecords();
                    mlResponse.ocrInfo = result.ocrInfo;
                    setEffectiveRecords(mlResponse);
                }
                // Example: a freeze result with an empty object list merged with an OCR reply
                // whose ocrInfo is null saves nothing. A non-null ocrInfo alone is enough to save.
                if((getEffectiveRecords().objects != null && getEffectiveRecords().objects.size() > 0) || getEffectiveRecords().ocrInfo != null) {
                    instance().saveRecordToDB(getEffectiveRecords(), getImagePath());
                }
            }else if (result.uri == MLServer.kTranslateAck) {
                Log.i("发送静帧下实时翻译结果通知");
                // Unlike the freeze branch, the event is posted here, and it is posted whether or
                // not a legacy callback is waiting.
                Events.RealtimeTranslateResultEvent event = new Events.RealtimeTranslateResultEvent(result);
                EventBus.getDefault().post(event);
                if (mCallback != null) {
                    // Like 106, only resultCode 1 is a result; a failed reply goes to onError.
                    if (result.resultCode == 1) {
                        mCallback.onGetResult(toLensJsonBean(result));
                    } else {
                        mCallback.onError("resultCode " + result.resultCode);
                    }
                    // Clearing the callback means a later reply or error cannot reach it a second
                    // time.
                    mCallback = null;
                }
                // Record mode suppresses both the history save and the statistics for detail
                // translations.
                if (event.isValid && !Constants.gIsRecordModel) {
                    instance().saveRecordToDB(result, getImagePath());
                }

                if(!Constants.gIsRecordModel){
                    Statistics.event(event.isValid ? "detail_translate_has_res" : "detail_translate_no_res");
                }

            }
        } else {
            Log.d(TAG, "get network result in wrong state:" + mState);
        }
    }

    /**
     * Connection errors only reach the legacy callback, which is then cleared; state, flags and
     * EventBus listeners are not touched.
     */
    @Override
    public void onError(String desc) {
        Log.d(TAG, "connection error: " + desc);
        if (mCallback != null) {
            mCallback.onError(desc);
            mCallback = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackLostEvent(Events.PhoneTrackLost event) {
        Log.i("AR跟踪状态丢失");
        mTrackLost = true;
        if (mNeedTrack) {
            EventBus.getDefault().post(new Events.StartFastRecognize());
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoObjectDetectedEvent(Events.NoObjectDetectedEvent event) {
        Log.i("未检测到物体");
        mCameraEngine.stopTrack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceFreezeEvent(Events.PhoneFreeze event) {
        Log.i(TAG, "onDeviceFreezeEvent");
        if (Constants.gEnableOpenCV) {
            if (showFreezeingTip()) {
                int id = mAppMode == Constants.APP_MODE_TRANSLATE ?
                        R.string.translate_freezing : R.string.multi_object_freezing;
                EventBus.getDefault().post(new Events.GuideTipEvent(id));
                if (!NetWorkUtils.checkWifiAndGPRS()) {
                    MLToast.showInCamera(R.string.network_exception);
                    return;
                }
            }
            if (mState == Constants.STATE_FAST_RECOGNIZE) {
                startFreezeRecognize();
            } else {
                Log.d("收到PhoneFreeze通知，但是当前状态不在Fast, " + mState);
            }
        }
    }

    public void startPreview() {
        Log.i("开启Preview");
        mCameraEngine.startPreview();
    }

    public void stopPreview() {
        Log.i(Constants.COST_TIMER_TAG, "stopPreview==" + System.currentTimeMillis());
        mCameraEngine.stopPreview();
    }

    public void triggerFocus(float x, float y, float viewWidth, float viewHeight) {
        mCameraEngine.triggerFocus(x, y, viewWidth, viewHeight);
    }

    public void setFlashMode(int flashMode) {
        mCameraEngine.setFlashMode(flashMode);
    }

    public int getFlashMode() {
        return mCameraEngine.getFlashMode();
    }

    /**
     * Example: with an image stored, no cached OCR and no earlier OCR request, one kOcrReq is
     * sent. A second call then does nothing until sendRequest or setHasSendOcrReq(false)
     * re-enables it. A null image also blocks the request.
     */
    public void sendOcrReq(){
        Log.d(TAG, "sendOcrReq bitmap == null " + (mProcessImage == null)
                + ", ocrinfo null " + (mOcrInfo == null) + ", hasSendOcrReq = " + hasSendOcrReq);
        if (null != mProcessImage && null == mOcrInfo && !hasSendOcrReq) {
                mServerConnectionManager.addRequest(mProcessImage, MLServer.kOcrReq);
                setHasSendOcrReq(true);
        }
    }

    /*
    * 发送物体以及翻译请求
    * */
    private void sendRequest(Bitmap bitmap, int commandId) {
        // Each new object request clears the labels, the cached OCR and the earlier freeze result,
        // and re-enables sendOcrReq. Tracking flags are reset too, so a loss seen before this
        // request is not carried over.
        clearLabelData();
        mOcrInfo = null;
        setEffectiveRecords(null);
        setHasSendOcrReq(false);
        mNeedTrack = false;
        mTrackLost = false;
        mServerConnectionManager.addRequest(bitmap, commandId);
    }

    /**
     * Unlike sendRequest, the cached OCR, the effective record and the OCR guard are kept; only
     * the tracking flags are reset.
     */
    private void sendTranslateRequest(Bitmap bitmap) {
        mNeedTrack = false;
        mTrackLost = false;
        mServerConnectionManager.addRequest(bitmap, MLServer.kTranslateReq);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraImageEvent(Events.CameraImage event) {
        Log.i("从相机获得照片");
        Bitmap bitmap = event.bitmap;
        // The image is stored in every state. A later sendOcrReq therefore uses the most recent
        // camera picture, even one taken in fast or none state, where no request is sent here.
        setProcessImage(bitmap);
        if (mState == Constants.STATE_FREEZE_RECOGNIZE) {
            // In freeze state, translate mode with gEnableOpenCV off sends nothing, and so does
            // any mode other than the two checked.
            if (Constants.gEnableOpenCV && mAppMode == Constants.APP_MODE_TRANSLATE) {
                Log.i("发送Freeze翻译请求");
                sendTranslateRequest(bitmap);
                Statistics.event("real_time_translate_req");
            } else if (mAppMode == Constants.APP_MODE_MULTIOBJECT) {
                Log.i("发送Freeze物体识别请求");
                sendRequest(bitmap, MLServer.kFreezeDetectReq);
            }
        } else if (mState == Constants.STATE_DETAIL_RECOGNIZE) {
            // A translation history record also forces a translate request, whatever mAppMode is.
            // The statistics event is counted only for real translate mode outside record mode.
            if (mAppMode == Constants.APP_MODE_TRANSLATE ||
                    HistoryRecordsModel.instance().isIsTranslateRecord()) {
                Log.i("发送Detail翻译请求");
                sendTranslateRequest(bitmap);
                if(mAppMode == Constants.APP_MODE_TRANSLATE && !Constants.gIsRecordModel){
                    Statistics.event("detail_translate_req");
                }
            } else {
                Log.i("发送Detail物体识别请求");
                sendRequest(bitmap, MLServer.kDetailDetectReq);
            }
            EventBus.getDefault().post(new Events.StaticFrameEvent());
        }
    }

    public boolean isDetailState() {
        return mState == Constants.STATE_DETAIL_RECOGNIZE;
    }

    public boolean stateFreeze() {
        return mState == Constants.STATE_FREEZE_RECOGNIZE;
    }

    // 1: fast recognize, 2: freeze recognize, 3: detail recognize
    private int mState = Constants.STATE_NONE;

    /**
     * The state is checked when the runnable runs, not when it is posted, so a post left over from
     * fast state takes no picture once the state has changed.
     */
    private Runnable mRunFastRecognize = new Runnable() {
        @Override
        public void run() {
            if (mState == Constants.STATE_FAST_RECOGNIZE) {
                Log.d(TAG, "start take picture in fast recognize");
                mCameraEngine.takePicture();
            } else {
                Log.d(TAG, "ignore take picture because not in fast recognize mode: " + mState);
            }
        }
    };

    /**
     * Any int is accepted. Requests and replies are routed by the value at the moment they are
     * handled, so changing state while a request is out changes how its reply is treated.
     */
    public void setState(int state) {
        Log.d("bibu Model State changed to: " + state);
        mState = state;
    }

    /**
     * Only the server connection is closed here.
     */
    public void onDestory() {
        Log.i(TAG, "milensmodel onDestory");
        if (null != mServerConnectionManager) {
            mServerConnectionManager.onClose();
        }
    }

    private void clearLabelData() {
        mObjectResults.clear();
        mRectFList.clear();
    }

    public MLResponse.MLOcrInfo getCacheOcrInfo() {
        return mOcrInfo;
    }

    public void setOcrInfo(MLResponse.MLOcrInfo info) {
        mOcrInfo = info;
    }

    private DbUtils mDbUtil;

    /**
     * The older ORMLite record store read by RecordsActivity, opened on first use.
     */
    public DbUtils getDbUtil() {
        // Created on first use, on the UI handler.
        if (mDbUtil == null) {
            mDbUtil = new DbUtils(EyesApplication.getInstance(), EyesApplication.uiHandler);
        }
        return mDbUtil;
    }

    /**
     * A fresh RecordBean is filled for each save; the response itself is not modified.
     */
    private void saveRecordToDB(MLResponse result, String imgPath) {
        Log.i(TAG, "saveRecordToDB" + result.requestId);
        RecordBean recordBean = new RecordBean();
        saveRecordToDb(recordBean, imgPath, result);
    }

    private void saveRecordToDb(RecordBean recordBean, String imgPath, MLResponse result) {
        // Translate replies are named as translations; every other uri, including detail (106) and
        // OCR (12) replies, is named as an object record.
        switch (result.uri){
            case MLServer.kTranslateAck:
                recordBean.setName(EyesApplication.getInstance().getApplicationContext().getResources().getString(R.string.tag_translate));
                break;
            default:
                recordBean.setName(EyesApplication.getInstance().getApplicationContext().getResources().getString(R.string.tag_obj));
                break;
        }

        // The full response, including any OCR info merged in by onHandleResult, is stored as
        // JSON. A null or empty image path leaves the record's path unset.
        String jsonRecord = new Gson().toJson(result);
        if (!TextUtils.isEmpty(imgPath)) {
            recordBean.setImgPath(imgPath);
        }
        recordBean.setRecordJson(jsonRecord);
        recordBean.setTimeStamp(System.currentTimeMillis());
        HistoryRecordsModel.instance().addRecord(recordBean);
    }

    public float getHistoryScaleX() {
        return mHistoryScaleX;
    }

    public void setHistoryScaleX(float mHistoryScaleX) {
        this.mHistoryScaleX = mHistoryScaleX;
    }

    public float getHistoryScaleY() {
        return mHistoryScaleY;
    }

    public void setHistoryScaleY(float mHistoryScaleY) {
        this.mHistoryScaleY = mHistoryScaleY;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String path) {
        mImagePath = path;
    }

    public void setPailitaoShow(boolean pailitaoShow) {
        this.mPailitaoShow = pailitaoShow;
    }

    public boolean getPailitaoShow() {
        return mPailitaoShow;
    }

    private boolean mPailitaoShow = false;

    /**
     * Example: translate mode with gEnableOpenCV off returns false; multi-object mode returns true
     * with either setting.
     */
    public boolean showFreezeingTip() {
        return mAppMode == Constants.APP_MODE_MULTIOBJECT
                || Constants.gEnableOpenCV;
    }

    public int getViewOnWindowHeight() {
        return mCameraEngine.getCameraViewHeight();
    }

    public int getViewOnWindowWidth() {
        return mCameraEngine.getCameraViewWidth();
    }

    /**
     * Passes null lines to the same camera-engine setter that freeze-state translate replies feed,
     * removing the current translate overlay.
     */
    public void clearTranslateResult() {
        if (mCameraEngine != null) {
            mCameraEngine.setRealtimeTranslateLines(null);
        }
    }
}

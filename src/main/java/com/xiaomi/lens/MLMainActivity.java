/*
 * Runs the camera screen: it builds the views, opens the camera once the CTA is accepted and the
 * camera and storage permissions are granted, and switches the UI between live preview, the
 * recognition loading animation, a frozen detail image and POI mode. Most shared state (app mode,
 * detail state, flash mode) lives in the MiLensModel singleton, which the activity both reads and
 * drives. The camera opens along this path: the texture becomes available, or onResume finds it
 * already available, then checkCTA, then openCamera, then the permission checks, then
 * MiLensModel.openCamera. prepareForAppMode is the common reset, reached from back presses, mode
 * changes and fast-recognize starts. The @Subscribe handlers run on the main thread and react to
 * model and presenter events.
 */
package com.xiaomi.lens;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.imagesearch.Pailitao;
import com.xiaomi.lens.dialog.CtaDialog;
import com.xiaomi.lens.dialog.PermissionCameraDialog;
import com.xiaomi.lens.dialog.PermissionLocationDialog;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.guide.GuideView;
import com.xiaomi.lens.manager.LensCTAManager;
import com.xiaomi.lens.model.HttpStatisticManager;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.model.MultiDetectPresenter;
import com.xiaomi.lens.pailitao.PailitaoDialog;
import com.xiaomi.lens.poi.PoiContainer;
import com.xiaomi.lens.poi.common.PermissionManager;
import com.xiaomi.lens.update.UpdateDialog;
import com.xiaomi.lens.update.UpdateModel;
import com.xiaomi.lens.utils.AnimUtil;
import com.xiaomi.lens.utils.ImageUtils;
import com.xiaomi.lens.utils.LayoutUtils;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.utils.NetWorkUtils;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.utils.SystemTools;
import com.xiaomi.lens.view.miui.CameraCircleImageView;
import com.xiaomi.lens.widget.ARViewContainer;
import com.xiaomi.lens.widget.AppModeBottomView;
import com.xiaomi.lens.widget.MLNewGuideTipPopup;
import com.xiaomi.lens.widget.MiFocus.FocusView;
import com.xiaomi.lens.widget.MoreFunctionPopWindow;
import com.xiaomi.lens.widget.RecognizeAnimation;
import com.xiaomi.lens.widget.TextCircleView;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashMap;
import java.util.Vector;

import miui.cta.CTAManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.opencv.core.Point;

/**
 * 拍照界面
 */
public class MLMainActivity extends BaseActivity implements
    View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, CameraCircleImageView.TakePhotoCallBack {
    public static final int FOCUS_HIDE = 101;
    /**
     * Request codes compared in onRequestPermissionsResult. Camera and location results are
     * matched against these constants, while storage results arrive under
     * SystemTools.REQUEST_STORAGE.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 1;
    public static final int REQUEST_CALL_PHONE_PERMISSION = 4;//打电话
    public static final int REQUEST_READ_PHONE_PERMISSION = 5;
    public static final int REQUEST_GET_LOCATION_PERMISSION = 6;

    private static final String TAG = "MLMainActivity";
    private static final String FRAGMENT_DIALOG = "dialog";
    private AutoFitTextureView mTextureView;
    private ImageView flashLightBtn;
    private ImageView mMoreFunction;
    private FrameLayout layoutTakePhoto;
    private FrameLayout layoutTakePhotoBg;
    private CameraCircleImageView mTakePhoto;
    private View cameraBottom;
    private FrameLayout mTitleLayout;
    private MyImageView mImageView;
    private ARViewContainer arViewContainer;
    private FocusView mIvFocus;
    private TextView mDetectGuideView;
    private OrientationSensor mOrientationSensor;
    private FrameLayout miLensRoot;
    private GuideView mGuideView;
    private AppModeBottomView mAppModeChangeView;
    private FrameLayout loadingRoot;
    private PermissionCameraDialog perCameraDialog;
    private PermissionLocationDialog perLocationDialog;
    /**
     * True from the end of onCreate until the first CameraOpened event. While it is true, onResume
     * skips both the mode-bar reset and prepareForAppMode, and the camera-opened handler forces
     * the multi-object mode.
     */
    private boolean isFirstOnCreated = false;
    /**
     * Set by onNewIntent and consumed by the next onResume that runs after the first camera open.
     * That onResume resets the mode bar instead of calling prepareForAppMode. If the flag is set
     * earlier, it stays true until such a resume comes.
     */
    private boolean isForceReset = false;

    // 是否未授予权限
    private boolean mPermissionDenied = false;

    /**
     * Both status fields start at 0 and keep that value until their permission result arrives.
     * Only their combination at the end of onRequestPermissionsResult decides mPermissionDenied.
     */
    private int cameraPermissionStatus = 0;
    private int storagePermissionStatus = 0;
    private MultiDetectPresenter multiDetectPresenter;
    private RecognizeAnimation mRecognizeAnim;
    /**
     * Set when a move carries more than one pointer. The next ACTION_UP clears it without
     * focusing, so a pinch does not also count as a tap-to-focus.
     */
    private boolean mIsZoom = false;
    private PoiContainer poiContainer;
    /**
     * Static switch that only controls drawing of the focus ring in the touch and focus-result
     * handlers. MiLensModel.triggerFocus is still called when it is false.
     */
    private static boolean SHOW_FOCUS = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate.");

        // enable full screen
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The full-screen flag is already on the window before super.onCreate and before the
        // layout below is inflated.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // initUI must run first, because initEvents hands arViewContainer to the presenter and
        // initSplashData uses mGuideView.
        initUI();
        initEvents();
        enableTranslucentNavigation();
        initSplashData();

        // Does nothing if the model is already in detail state. The camera itself is opened later
        // through checkCTA, not here.
        startPreview();

        // The update check runs here only if the CTA is already accepted. Otherwise it runs once
        // both permissions come back granted in onRequestPermissionsResult.
        if (CTAManager.getInstance().isAccepted()) {
            UpdateModel.instance.checkUpdate();
        }

        isFirstOnCreated = true;
    }

    /**
     * 从拍照小布那里调进来
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is required so that fromCamera and fromAi read the new intent rather than the
        // one that started the activity.
        setIntent(intent);
        // The reset is requested for the control action or for any intent without extras, and it
        // is applied in onResume.
        isForceReset = fromCamera() || fromAi();
    }

    private boolean fromAi() {
        // 没有extras时视为从AI调起
        return getIntent() != null && getIntent().getExtras() == null;
    }

    private boolean fromCamera() {
        // Compares the action against the control action constant in Constants.
        return getIntent() != null && Constants.ACTION_XIAOAI_CONTROL.equals(getIntent().getAction());
    }

    private void initEvents() {
        Log.i(TAG, "initEvents");
        // The presenter draws into arViewContainer. It is started once here, paused in onPause,
        // cleared in prepareForAppMode and finished in onDestroy.
        multiDetectPresenter = new MultiDetectPresenter(arViewContainer, this);
        multiDetectPresenter.start();
    }

    private void showHomeTipGuide() {
        MLNewGuideTipPopup.showChangeModeTip(mAppModeChangeView, this);
    }

    private void initSplashData() {
        // The guide shows when the stored flag is absent or false. Nothing in this class writes
        // that flag. While the guide is visible, canShowCTA is false and the camera does not open.
        if (!(boolean) SPUtil.getInstant().getFromSp(Constants.KEY_SHOWED_SPLASH_GUIDE, false)) {
            mGuideView.showGuide();
        }
    }

    private void enableTranslucentNavigation() {
        // lay out behind the navigation bar
        Window window = getWindow();
        if (window != null) {
            // Clears translucent navigation and uses the stable and hide-navigation layout flags
            // instead. Content lays out behind the navigation bar while the window still draws the
            // bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    /**
     * 退出时的淡入淡出动画
     */
    @Override
    public void finish() {
        super.finish();
        // The fade transition is set right after super.finish so it applies to this exit.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: an open image-search dialog, then a POI container
        // that wants the event, then detail state (which returns to live preview), and only
        // otherwise the default finish.
        if (MiLensModel.instance().getPailitaoShow()) {
            PailitaoDialog.closePailitaoDialog(this);
        } else if (poiContainer != null && poiContainer.shouldCaptureBackEvent()) {
            poiContainer.onBackPress();
        } else if (MiLensModel.instance().isDetailState()) {
            // prepareForAppMode runs first so the model has been reset to fast recognition before
            // startPreview checks isDetailState. If the model still reports detail state,
            // startPreview does nothing.
            prepareForAppMode();
            startPreview();
        } else {
            super.onBackPressed();
        }
    }

    public void startPreview() {
        // Preview is never restarted while a detail result is shown. The still image view becomes
        // INVISIBLE and the live texture plus the camera controls are shown.
        if (!MiLensModel.instance().isDetailState()) {
            MiLensModel.instance().startPreview();
            mImageView.setVisibility(View.INVISIBLE);
            mTextureView.setVisibility(View.VISIBLE);
            cameraBottom.setVisibility(View.VISIBLE);
            mTitleLayout.setVisibility(View.VISIBLE);
            if (mDetectGuideView != null) {
                mDetectGuideView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void stopPreview() {
        Log.i(TAG, "stopPreview");
        // Only stops the model's preview. View visibility is left to the caller, as
        // onHideMainUIEvent does.
        MiLensModel.instance().stopPreview();
    }

    public void prepareForAppMode() {
        // Common reset. It stops the loading animation, clears the presenter's overlays, hides the
        // focus ring, drops any bubbles or animation views in loadingRoot, resets the model, then
        // sets the guide text and the POI UI for the current mode.
        stopLoadingAnim();

        if (multiDetectPresenter != null) {
            multiDetectPresenter.clear();
        }

        if (mIvFocus != null) {
            mIvFocus.hide();
        }

        if (loadingRoot != null) {
            loadingRoot.removeAllViews();
        }

        // The mode is read before the model's reset calls, and that captured value drives the
        // guide text and the POI UI below.
        int currMode = MiLensModel.instance().getAppMode();
        MiLensModel.instance().prepareForAppMode();
        MiLensModel.instance().setStateToFastRecognize();
        if (mDetectGuideView != null && arViewContainer != null) {
            switch (currMode) {
                case Constants.APP_MODE_MULTIOBJECT:
                    mDetectGuideView.setText(getString(R.string.multi_object_tobe_middle));
                    arViewContainer.hideTranslateLangView();
                    break;
                case Constants.APP_MODE_TRANSLATE:
                    // The translate tip depends on gEnableOpenCV: one tip asks the user to centre
                    // the text, the other to take a photo.
                    int guidId = Constants.gEnableOpenCV ? R.string.translate_middle_tip
                        : R.string.translate_take_tip;
                    mDetectGuideView.setText(getString(guidId));
                    arViewContainer.addTranslateLangView();
                    break;
                default:
                    mDetectGuideView.setText("");
                    arViewContainer.hideTranslateLangView();
                    break;
            }
        }

        // Hides the still image with GONE, whereas startPreview uses INVISIBLE.
        resetRecognizeView();

        // Outside POI mode the take-photo controls come back. In POI mode the POI UI is set only
        // when location permission is granted; without it the UI is left as it was, and the
        // permission flow in onPoiShowHideEvent handles it.
        if (currMode != Constants.APP_MODE_POI) {
            setPoiModeUi(false);
        } else {
            if (PermissionManager.isLocationPermissionGranted(this)) {
                setPoiModeUi(true);
                if (mAppModeChangeView != null) {
                    mAppModeChangeView.setLastItemPoi();
                }
            }
        }
    }

    private void hideFocus() {
        if (mIvFocus != null) {
            mIvFocus.hide();
        }
    }

    /**
     * 开始画线加载动画的时候把自动对焦圈画掉
     */
    public void startLoadingAnim(Vector<Point> mGoodUpdatedPoints) {
        Log.i("startLoadingAnim");
        // The animation is created once, sized from loadingRoot at the first call. Later size
        // changes do not recreate it, and a root that is not yet laid out would give it 0×0. The
        // points may be null, as onStartFreezeRecognize passes.
        if (mRecognizeAnim == null) {
            mRecognizeAnim = new RecognizeAnimation(
                loadingRoot.getWidth(), loadingRoot.getHeight());
        }
        mRecognizeAnim.start(loadingRoot, mGoodUpdatedPoints, this);
        // The focus ring is hidden so it does not overlap the line-drawing animation.
        hideFocus();
    }

    private void stopLoadingAnim() {
        Log.i("stopLoadingAnim");
        if (mRecognizeAnim != null) {
            mRecognizeAnim.stop();
        }
    }

    private void initUI() {
        arViewContainer = (ARViewContainer) findViewById(R.id.arview_container);
        loadingRoot = (FrameLayout) findViewById(R.id.loading_ani);
        findViewById(R.id.finish_btn).setOnClickListener(this);
        flashLightBtn = (ImageView) findViewById(R.id.flash_btn);
        flashLightBtn.setOnClickListener(this);
        mMoreFunction = (ImageView) findViewById(R.id.more_btn);
        mMoreFunction.setOnClickListener(this);
        mAppModeChangeView = (AppModeBottomView) findViewById(R.id.app_mode_change);
        mGuideView = (GuideView) findViewById(R.id.guide_view);
        mTextureView = (AutoFitTextureView) findViewById(R.id.texture);
        mImageView = (MyImageView) findViewById(R.id.imageView);
        mTakePhoto = (CameraCircleImageView) findViewById(R.id.take_photo);
        // The activity receives shutter taps through takePhotoCallBack. The callback is cleared
        // again in onDestroy.
        mTakePhoto.setTakePhotoCallBack(this);
        mTitleLayout = (FrameLayout) findViewById(R.id.layout_title);
        AnimUtil.getInstance().inOutAnim(mTitleLayout);
        cameraBottom = findViewById(R.id.camera_bottom);
        // The sensor is paused in every onPause but resumed only when onResume passes the
        // canShowCTA check.
        mOrientationSensor = new OrientationSensor(this);
        miLensRoot = (FrameLayout) findViewById(R.id.milens_root);
        mDetectGuideView = (TextView) findViewById(R.id.multi_detect_user_guide);
        layoutTakePhotoBg = (FrameLayout) findViewById(R.id.take_photo_layout_bg);
        layoutTakePhoto = (FrameLayout) findViewById(R.id.take_photo_layout);
        poiContainer = (PoiContainer) findViewById(R.id.poi_container);
        mIvFocus = (FocusView) findViewById(R.id.iv_focus);
        initFocusTouchListener();
        // The surface listener is attached after the touch listener. Its onSurfaceTextureAvailable
        // is one of the two places that start the CTA and camera path.
        mTextureView.setSurfaceTextureListener(mTextureListener);
    }

    private boolean canShowCTA() {
        // The CTA and camera path is blocked while the splash guide is visible. onPause hides the
        // guide, so a later resume can proceed.
        return mGuideView.getVisibility() != View.VISIBLE;
    }

    private void setPoiModeUi(boolean isPoiMode) {
        // Returns without changing anything when the POI container, the take-photo layout or the
        // guide text view is null.
        if (poiContainer == null || layoutTakePhoto == null || mDetectGuideView == null) {
            return;
        }

        // POI mode hides the shutter, its background, the guide text and the focus ring. Leaving
        // POI mode shows the first three again.
        if (isPoiMode) {
            layoutTakePhotoBg.setVisibility(View.GONE);
            layoutTakePhoto.setVisibility(View.GONE);
            mDetectGuideView.setVisibility(View.GONE);
            hideFocus();
        } else {
            layoutTakePhotoBg.setVisibility(View.VISIBLE);
            layoutTakePhoto.setVisibility(View.VISIBLE);
            mDetectGuideView.setVisibility(View.VISIBLE);
        }
    }

    private void initFocusTouchListener() {
        // Every touch on the preview is consumed (the listener returns true). Events are acted on
        // only in live preview outside POI mode; in detail or POI state they are swallowed.
        mTextureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isNotInDetail = !MiLensModel.instance().isDetailState();
                boolean isNotInPoiMode = MiLensModel.instance().getAppMode()
                    != Constants.APP_MODE_POI;
                if (isNotInDetail && isNotInPoiMode) {
                    // Each event is also forwarded to the mode bar before focus handling.
                    mAppModeChangeView.onTouchEvent(event);
                    // The masked action drops the pointer index, so pointer-down and pointer-up
                    // events fall into the default branch.
                    int action = MotionEventCompat.getActionMasked(event);
                    int pointCount = event.getPointerCount();
                    Log.i(Constants.OCR_LOG, "count=" + pointCount);
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            Log.i(Constants.OCR_LOG, "ACTION_DOWN=");
                            break;
                        case MotionEvent.ACTION_UP:
                            Log.i(Constants.OCR_LOG, "ACTION_UP==0");
                            if (mIsZoom) {
                                mIsZoom = false;
                            } else {
                                Log.i(Constants.OCR_LOG, "ACTION_UP=");
                                // Raw coordinates are screen-based. The visible frame's top is
                                // subtracted to get a window-relative y. For example, rawY 1000
                                // with frame.top 80 gives 920. If reading the frame throws, the
                                // offset stays 0.
                                int rawX = (int) event.getRawX();
                                int rawY;
                                int stateBarHeight = 0;
                                try {
                                    Rect frame = new Rect();
                                    getWindow().getDecorView().
                                        getWindowVisibleDisplayFrame(frame);
                                    stateBarHeight = frame.top;
                                } catch (Exception e) {
                                }
                                // 通知聚焦
                                rawY = (int) event.getRawY() - stateBarHeight;
                                if (SHOW_FOCUS) {
                                    mIvFocus.setVisibility(View.VISIBLE);
                                    mIvFocus.setPosition(rawX, rawY);
                                    mIvFocus.showStart();
                                }
                                // Width and height are at least 1. An unlaid-out root of width 0,
                                // or a null root, is passed as 1, so triggerFocus never receives a
                                // zero size.
                                float width = miLensRoot != null ? miLensRoot.getWidth() : 1;
                                float height = miLensRoot != null ? miLensRoot.getHeight() : 1;
                                if (width == 0) {
                                    width = 1;
                                }
                                if (height == 0) {
                                    height = 1;
                                }
                                // The model receives the tap point together with the root view's
                                // size.
                                MiLensModel.instance().triggerFocus(rawX, rawY, width, height);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Any move with two or more pointers marks a zoom gesture.
                            if (pointCount > 1) {
                                mIsZoom = true;
                            }
                            break;
                        default:
                            break;
                    }
                }

                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Pause is unconditional: sensor, focus ring, animation, model, statistics page, presenter
        // and POI are all paused even when onResume skipped them.
        mOrientationSensor.onPause();
        hideFocus();
        stopLoadingAnim();
        MiLensModel.instance().onMainActivityPaused();
        if (EyesApplication.isStasticInit) {
            MiStatInterface.recordPageEnd();
        }

        multiDetectPresenter.onPause();
        // Hiding the guide here lets canShowCTA pass on the next resume.
        if (mGuideView.getVisibility() == View.VISIBLE) {
            mGuideView.setVisibility(View.GONE);
        }

        if (poiContainer != null) {
            poiContainer.onPause();
        }
    }

    /**
     * 先检查CTA，如果不接受就弹出CTA
     */
    @Override
    public void onResume() {
        super.onResume();
        // The model is resumed even when the guide blocks the rest of onResume.
        MiLensModel.instance().onMainActivityResumed();
        if (canShowCTA()) {
            // A forced reset from onNewIntent resets the mode bar instead. Otherwise the mode is
            // reset only in live preview, and never on the first resume after onCreate.
            if (isForceReset && !isFirstOnCreated && mAppModeChangeView != null) {
                mAppModeChangeView.reset();
                isForceReset = false;
            } else {
                boolean needPrepareAppMode = !MiLensModel.instance().isDetailState()
                    && !isFirstOnCreated;
                if (needPrepareAppMode) {
                    prepareForAppMode();
                }
            }

            Log.d(TAG, "onResume");
            // In detail state the frozen image stays on screen instead of the preview.
            if (MiLensModel.instance().isDetailState()) {
                mImageView.setVisibility(View.VISIBLE);
            }
            // If the texture is ready, the CTA and camera check runs now. Otherwise
            // onSurfaceTextureAvailable will run it when the surface arrives.
            if (mTextureView.isAvailable()) {
                Log.d("KKK", "一启动texture就已经ready了");
                checkCTA(mTextureView.getWidth(), mTextureView.getHeight());
                Log.i("LensCTAManager", "resume check");
            } else {
                Log.d("KKK", "等待Texture");
            }
            mOrientationSensor.onResume();
            //Stastic 监听一个Activity
            if (EyesApplication.isStasticInit) {
                MiStatInterface.recordPageStart(this, "camera ui");
            }

            // In POI mode, a location dialog still on screen is dismissed and POI started once
            // permission has been granted, for example after returning from settings. If
            // permission is still missing, nothing happens. Without the dialog, the container is
            // simply resumed.
            if (MiLensModel.instance().getAppMode() == Constants.APP_MODE_POI) {
                if (LayoutUtils.isShow(perLocationDialog)) {
                    if (PermissionManager.isLocationPermissionGranted(this)) {
                        perLocationDialog.hide();
                        poiContainer.startPoi();
                        setPoiModeUi(true);
                    }
                } else {
                    if (poiContainer != null) {
                        poiContainer.onResume();
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void hideLoadingFromResult(Events.HideLoadingEvent event) {
        // Stops the loading animation when a result arrives.
        stopLoadingAnim();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowCornerPoints(Events.ShowCornerPointsAnimEvent event) {
        // The corner-point animation is suppressed in POI mode.
        if (MiLensModel.instance().getAppMode() != Constants.APP_MODE_POI) {
            startLoadingAnim(event.mGoodUpdatedPoints);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void guideShow(Events.GuideTipEvent event) {
        if (mDetectGuideView != null) {
            // A tipId of 0 clears the text instead of looking up a string.
            mDetectGuideView.setText(event.tipId == 0 ? "" : getString(event.tipId));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResumeFromSpalsh(Events.MainResumeEvent event) {
        // Re-runs the whole onResume path, including the CTA and camera check, when the event
        // arrives.
        onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void FastRecognizeResultEvent(Events.FastRecognizeResultEvent event) {
        // Shows at most two recognized names as floating bubbles on loadingRoot.
        MLResponse detectResult = event.result;
        if (detectResult.objects != null) {
            Log.i("MiLensModel",
                "onFastRecognizeResult_size=" + detectResult.objects.size());
            // Caps the loop at two objects, so a list of 5 yields 2 bubbles.
            int size = detectResult.objects.size() > 2 ? 2 : detectResult.objects.size();
            for (int i = 0; i < size; i++) {
                String name = detectResult.objects.get(i).name;
                final TextView tv = new TextView(this);
                // Names are cut to their first 5 characters.
                if (name.length() > 5) {
                    name = name.substring(0, 5);
                }
                tv.setText(name);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(15);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
                // The wrap-content sizes are replaced by a fixed 400×400 box.
                layoutParams.width = 400;
                layoutParams.height = 400;
                // The same random factor is used for both margins, so each bubble lies on the line
                // from (200,200) to (width−200, height−200). For example, x=0.5 with a 2000×1000
                // screen gives top 1000 and left 500.
                double x = Math.random();
                double y = (Constants.screenHeight - 400) * x + 200;
                double z = (Constants.screenWidth - 400) * x + 200;
                Log.d("MiLensModel", "bubble(" + y + "," + z + ")");
                layoutParams.topMargin = (int) y;
                layoutParams.leftMargin = (int) z;
                TextCircleView.startPopText(loadingRoot, name, layoutParams);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the CTA manager for this activity, drops the shutter callback and shuts down
        // POI and the presenter.
        LensCTAManager.release(this);
        if (mTakePhoto != null) {
            mTakePhoto.setTakePhotoCallBack(null);
        }

        if (poiContainer != null) {
            poiContainer.onDestroy();
        }

        if (multiDetectPresenter != null) {
            multiDetectPresenter.finish();
        }
    }

    private void requestCameraPermission() {
        // If any of the three permissions needs a rationale, the app's own camera permission
        // dialog is shown and the event is counted. Otherwise the request goes through
        // SystemTools.getAppPermission.
        boolean shouldRequestP = false;
        shouldRequestP = shouldRequestP ||
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        shouldRequestP = shouldRequestP ||
            shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
        shouldRequestP = shouldRequestP ||
            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (shouldRequestP) {
            Statistics.event("PermissionDialog");
            HttpStatisticManager.getInstance().sentStatisticRequest(
                "PermissionDialog");
            showPermissionCameraDialog();
        } else {
            SystemTools.getAppPermission (this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPoiShowHideEvent(Events.PoiShowHide event) {
        // Showing POI with location permission starts it right away. Without permission, the POI
        // UI is set first, then either the system request (when a rationale applies) or the app's
        // location dialog is shown. Hiding POI removes the dialog, restores the shutter UI and
        // stops POI.
        if (event.isShow) {
            if (PermissionManager.isLocationPermissionGranted(this)) {
                poiContainer.startPoi();
                setPoiModeUi(true);
                mAppModeChangeView.setLastItemPoi();
            } else {
                setPoiModeUi(true);
                if (PermissionManager.shouldShowRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    PermissionManager.requestLocationPermission(this, REQUEST_GET_LOCATION_PERMISSION);
                } else {
                    showPermissionLocationDialog();
                }
            }
        } else {
            if (LayoutUtils.isShow(perLocationDialog)) {
                perLocationDialog.hide();
            }
            setPoiModeUi(false);
            poiContainer.stopPoi();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onModeBarShowHide(Events.ModeBarShowHide event) {
        // Shows or removes the mode bar from layout as the event says.
        if (event.isShow) {
            mAppModeChangeView.setVisibility(View.VISIBLE);
        } else {
            mAppModeChangeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only when the system-settings screen returns with RESULT_CANCELED while in POI
        // mode. POI starts if location permission was granted there; otherwise the mode is reset
        // and the location dialog is shown again.
        if (requestCode == Constants.MIUI_SYSTEM_SETTINGS_CODE
            && resultCode == Activity.RESULT_CANCELED) {
            boolean canUsePOIMode = MiLensModel.instance().getAppMode()
                == Constants.APP_MODE_POI;
            if (canUsePOIMode) {
                if (PermissionManager.isLocationPermissionGranted(this)) {
                    poiContainer.startPoi();
                    setPoiModeUi(true);
                    mAppModeChangeView.setLastItemPoi();
                    prepareForAppMode();
                } else {
                    prepareForAppMode();
                    showPermissionLocationDialog();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        // An empty result (for example, an interrupted request) leaves every status unchanged.
        if (grantResults == null || grantResults.length == 0) {
            Log.i(TAG, "onRequestPermissionsResult false");
            return;
        }

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only the first entry is checked for the camera request.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraPermissionStatus = GlobalSettings.PERMISSION_STATUS.APP_PERMISSION_GRANTED;
                mPermissionDenied = false;
                Statistics.event("CameraPermissionGranted");
                HttpStatisticManager.getInstance().sentStatisticRequest(
                    "CameraPermissionGranted");
            } else {
                cameraPermissionStatus = GlobalSettings.PERMISSION_STATUS.APP_PERMISSION_NOT_GRANTED;
                Statistics.event("CameraPermissionNoGranted");
                HttpStatisticManager.getInstance().sentStatisticRequest(
                    "CameraPermissionNoGranted");
            }
        } else if (requestCode == SystemTools.REQUEST_STORAGE) {

            // This request carries two permissions and both must be granted. A result with fewer
            // than two entries leaves storagePermissionStatus unchanged.
            if (grantResults.length > 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionStatus = GlobalSettings.PERMISSION_STATUS.APP_PERMISSION_GRANTED;
                    mPermissionDenied = false;
                    Statistics.event("ReadAndWritePermissionGranted");
                    HttpStatisticManager.getInstance().sentStatisticRequest(
                        "ReadAndWritePermissionGranted");
                } else {
                    Statistics.event("ReadAndWritePermissionNoGranted");
                    HttpStatisticManager.getInstance().sentStatisticRequest(
                        "ReadAndWritePermissionNoGranted");
                    storagePermissionStatus = GlobalSettings.PERMISSION_STATUS.APP_PERMISSION_NOT_GRANTED;
                }
            }
        } else if (requestCode == REQUEST_GET_LOCATION_PERMISSION) {
            // A denied location request shows the app's dialog. When the system will no longer
            // show a rationale, PermissionManager records a flag so the user is not asked again.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                poiContainer.startPoi();
                setPoiModeUi(true);
            } else {
                showPermissionLocationDialog();
                // 用户选择拒绝，增加暂不提示选项
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                    PermissionManager.setNotNofity(this,
                        Manifest.permission.ACCESS_FINE_LOCATION, true);
                }
            }
        }

        // Both granted clears the denied flag and checks for updates. Either one explicitly denied
        // sets mPermissionDenied, which makes openCamera show the app's dialog instead of
        // requesting again. With camera granted and storage still 0, neither branch runs.
        if (cameraPermissionStatus == GlobalSettings.PERMISSION_STATUS.APP_PERMISSION_GRANTED
            && storagePermissionStatus == GlobalSettings.PERMISSION_STATUS.APP_PERMISSION_GRANTED) {
            mPermissionDenied = false;
            Log.i(Constants.OCR_LOG, "REQUEST_CAMERA_PERMISSION");
            UpdateModel.instance.checkUpdate();
        } else if (cameraPermissionStatus == GlobalSettings.PERMISSION_STATUS.APP_PERMISSION_NOT_GRANTED
            || storagePermissionStatus == GlobalSettings.PERMISSION_STATUS.APP_PERMISSION_NOT_GRANTED) {
            mPermissionDenied = true;
        }
    }

    //已接受CTA则打开相机，否则弹出CTA
    public void checkCTA(final int width,final int height) {
        // When the CTA is accepted, the camera opens at once. Otherwise the dialog is shown on
        // every call, but the listener is added only once. That listener keeps the width and
        // height of the call that added it, and it is removed only on reject.
        if (LensCTAManager.getInstance().isAccepted()) {
            openCamera(width, height);
        } else {
            if (!isAddCTAListener) {
                LensCTAManager.getInstance().addListener(new LensCTAManager.CTAListener() {
                    @Override
                    public void onAccept() {
                        Log.i("MLMainActivity","cta on accepted!");
                        // After acceptance the application data is initialized and the camera is
                        // opened with the captured size.
                        EyesApplication.getInstance().initData();
                        //点击了同意按钮
                        Statistics.event("AppStart");
                        openCamera(width, height);
                    }

                    @Override
                    public void onReject() {
                        // Rejecting unregisters this listener and clears the flag, so the next
                        // checkCTA registers a fresh one.
                        LensCTAManager.getInstance().removeListener(this);
                        isAddCTAListener = false;
                    }
                });
                isAddCTAListener = true;
            }
            showCtaDialog();
        }
    }

    /**
     * Created lazily from LensCTAManager and reused on later calls.
     */
    private CtaDialog ctaDialog;

    private void showCtaDialog() {
        // A failure to build or show the dialog is only printed, and the activity stays on screen
        // without the dialog.
        try {
            if (ctaDialog != null) {
                ctaDialog.show();
            } else {
                ctaDialog = LensCTAManager.getInstance().getCtaDialog(this);
                ctaDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPermissionCameraDialog() {
        try {
            // The camera permission dialog is created once and reused, and its owner is set before
            // each show.
            if (perCameraDialog == null) {
                perCameraDialog = new PermissionCameraDialog(this, R.style.TranNaviFullDialog);
            }
            perCameraDialog.setOwnerActivity(this);
            perCameraDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPermissionLocationDialog() {
        // The location "dialog" is a view attached on top of the content with match-parent params,
        // not a separate window.
        if (perLocationDialog == null) {
            perLocationDialog = new PermissionLocationDialog(this);
        }

        addContentView(perLocationDialog, LayoutUtils.getGroupMatchParams());
    }

    /**
     * Guards against registering more than one CTA listener.
     */
    private boolean isAddCTAListener = false;

    private void openCamera(int width, int height) {
        // All three permissions are required before the camera opens into mTextureView. Without
        // them, the system request is used unless an earlier result denied camera or storage, in
        // which case the app's own dialog is shown.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //有读,写,相机权限

            showHomeTipGuide();
            MiLensModel.instance().openCamera(width, height, mTextureView);

        } else if (!mPermissionDenied) {//请求权限
            requestCameraPermission();
        } else {//不再提示
            showPermissionCameraDialog();
        }
    }

    /**
     * Captures a still picture.
     */
    private void takePicture() {
        // Logs the time and starts detail recognition. The still image is shown later, when
        // StaticFrameEvent arrives.
        Log.i(Constants.COST_TIMER_TAG, "takePicture=" + System.currentTimeMillis());
        MiLensModel.instance().startDetailRecognize();
    }

    /**
     * Only surface availability triggers anything. Returning false from onSurfaceTextureDestroyed
     * tells TextureView not to release the SurfaceTexture itself.
     */
    private final TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(
            SurfaceTexture surfaceTexture,
            int width,
            int height) {
            // While the guide is visible the camera is not opened here. onResume, also re-run by
            // MainResumeEvent, checks again once the texture is available.
            if (canShowCTA()) {
                checkCTA(width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(
            SurfaceTexture surfaceTexture,
            int width,
            int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finish_btn:

                Statistics.event("finish_app");
                finish();
                break;
            case R.id.flash_btn:
                // Toggles between off and always-on. Any other current mode becomes off. The icon
                // is updated before the model.
                int curFlashMode = MiLensModel.instance().getFlashMode();
                int nextFlashMode = curFlashMode == Constants.MODE_CLOSE ?
                    Constants.MODE_ALWAYS : Constants.MODE_CLOSE;

                setFlashUi(nextFlashMode);
                MiLensModel.instance().setFlashMode(nextFlashMode);
                break;
            case R.id.more_btn:
                // The more-functions popup is told whether a newer version exists.
                MoreFunctionPopWindow.show(UpdateModel.instance.isNewVersion(), mMoreFunction);
                break;
            default:
                break;
        }
    }

    private void setFlashUi(int flashMode) {
        // Sets the icon and logs a key. A mode other than the two known ones keeps the default key
        // "light_close".
        flashLightBtn.setImageResource(flashMode == Constants.MODE_CLOSE ?
                R.drawable.flash : R.drawable.light_always);

        String key = "light_close";
        switch (flashMode) {
            case Constants.MODE_CLOSE:
                key = "light_close";
                break;
            case Constants.MODE_ALWAYS:
                key = "light_open";
                break;
            default:
                break;
        }
        Statistics.event(key);
    }

    private void readBaikeResult() {
        // Sends the bitmap held by EyesApplication, as bytes, to the image-search call. A null
        // bitmap does nothing.
        Bitmap bmp = EyesApplication.getSocketBitmap();
        if (bmp != null) {
            byte[] bitmapArr = ImageUtils.getByteFromBitmap(bmp);
            Pailitao.searchImage(MLMainActivity.this, bitmapArr);
        }
    }

    //点击了拍照按钮
    @Override
    public void takePhotoCallBack() {
        // Without network only a toast is shown. Otherwise the tap is counted, with a flash tag
        // for the two known modes and a null map for any other mode.
        if (!NetWorkUtils.checkWifiAndGPRS()) {
            MLToast.showInCamera(R.string.network_exception);
        } else {
            Statistics.event("DetailTimes");
            HttpStatisticManager.getInstance().sentStatisticRequest("DetailTimes");
            HashMap<String, String> map = null;
            int flash = MiLensModel.instance().getFlashMode();
            switch (flash) {
                case Constants.MODE_CLOSE:
                    map = new HashMap<>();
                    map.put("Light", "Close");
                    break;
                case Constants.MODE_ALWAYS:
                    map = new HashMap<>();
                    map.put("Light", "Open");
                    break;
                default:
                    break;
            }
            Statistics.event("TakePhoto", map);
            // A tap while a detail result is shown does not start a new capture, but the top
            // toolbar is still made visible.
            if (!MiLensModel.instance().isDetailState()) {
                takePicture();
            }
            multiDetectPresenter.setTopToolBarVisiable(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraOpenedEvent(Events.CameraOpened event) {
        Log.i("相机打开成功");
        // Only the first camera open after onCreate forces the multi-object mode. Later opens keep
        // the current mode.
        if (isFirstOnCreated) {
            MiLensModel.instance().setAppMode(Constants.APP_MODE_MULTIOBJECT);
        }
        isFirstOnCreated = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartFreezeRecognize(Events.StartRecognizeEvent startRecognizeEvent) {
        Log.i("收到StartRecognizeEvent通知，freeze=" + startRecognizeEvent.freeze);
        // The plain loading animation is used only outside POI mode with gEnableOpenCV off. With
        // it on, the corner-point event drives the animation instead.
        if (MiLensModel.instance().getAppMode()
            != Constants.APP_MODE_POI && !Constants.gEnableOpenCV) {
            startLoadingAnim(null);
        }
        // The freezing tip depends on the mode: the translate text in translate mode, the
        // multi-object text otherwise.
        if (startRecognizeEvent.freeze &&
            MiLensModel.instance().showFreezeingTip()) {
            int guidId = MiLensModel.instance().getAppMode() == Constants.APP_MODE_TRANSLATE
                ? R.string.translate_freezing : R.string.multi_object_freezing;
            mDetectGuideView.setText(getString(guidId));
        }
    }

    //手机开始移动时重新框选物体
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceBeginMovingEvent(Events.PhoneBeginMoving event) {
        // Device movement resets the view only when gEnableOpenCV is on.
        if (Constants.gEnableOpenCV) {
            prepareForAppMode();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartFastRecognizeEvent(Events.StartFastRecognize event) {
        // Resets the view when fast recognition starts.
        prepareForAppMode();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppModeChangedEvent(Events.AppModeChanged event) {
        // Each mode change resets the view for the new mode.
        prepareForAppMode();
    }

    private void resetRecognizeView() {
        if (mImageView != null) {
            mImageView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraFocusEvent(Events.CameraFocus event) {
        // Swaps the focus ring to its success or fail look.
        if (SHOW_FOCUS) {
            if (event.success) {
                mIvFocus.showSuccess();
            } else {
                mIvFocus.showFail();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideMainUIEvent(Events.UpdateMainUIVisibleEvent event) {
        // Hiding the main UI also stops the preview. Showing it restarts the preview, which
        // startPreview skips in detail state.
        if (!event.isMainUIVisiable) {
            cameraBottom.setVisibility(View.GONE);
            mTitleLayout.setVisibility(View.GONE);
            mDetectGuideView.setVisibility(View.GONE);
            stopPreview();
        } else {
            cameraBottom.setVisibility(View.VISIBLE);
            mTitleLayout.setVisibility(View.VISIBLE);
            mDetectGuideView.setVisibility(View.VISIBLE);
            startPreview();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckUpdate(Events.UpdateEvent hasNewVersion) {
        // The update dialog appears only for a new version that asks for a dialog, while the
        // activity is not destroyed, and when that version is not set to be ignored.
        if (hasNewVersion != null
            && hasNewVersion.hasNewVersion && hasNewVersion.showDialog && !isDestroyed()) {
            if (!UpdateModel.instance.ignoreThisVersionAutoUpdate()) {
                UpdateDialog.showUpdateDialog(this);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageEvent(Events.StaticFrameEvent event) {
        // In detail state the processed image is loaded once, while the view is not yet visible.
        // This handler does not change the view's visibility. The focus ring is hidden in every
        // state.
        if (MiLensModel.instance().isDetailState()) {
            if (mImageView != null && mImageView.getVisibility() != View.VISIBLE) {
                Bitmap bitmap = MiLensModel.instance().getProcessImage();
                mImageView.setImageBitmap(bitmap);
            }
        }
        //将拍照中的聚焦去掉
        hideFocus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showTakePhotoBtn(final Events.ShowOrHideTakePhotoBtnEvent event) {
        if (event != null) {
            final boolean show = event.show;
            if (show) {
                // Visibility is judged by the background layout alone, and the shutter layout
                // always follows it.
                if (layoutTakePhotoBg.getVisibility() != View.VISIBLE) {
                    layoutTakePhotoBg.setVisibility(View.VISIBLE);
                    layoutTakePhoto.setVisibility(View.VISIBLE);
                }
            } else if (layoutTakePhotoBg.getVisibility() == View.VISIBLE) {
                layoutTakePhotoBg.setVisibility(View.GONE);
                layoutTakePhoto.setVisibility(View.GONE);
            }
        }
    }

}

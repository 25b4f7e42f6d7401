/*
 * Runs the back camera through camera2 and shows its preview on an AutoFitTextureView, either
 * directly on the view's SurfaceTexture or, when Constants.gEnableOpenCV is set, through a YUV
 * ImageReader. In that mode each frame becomes a rotated bitmap plus a downscaled grey Mat, stored
 * in a two-slot buffer that a worker thread draws onto the view's canvas together with a tracked
 * translation overlay. Camera calls and callbacks run on one background HandlerThread, and
 * mCameraState moves through closed, opening, opened and closing. openCamera must come first: it
 * picks the camera and sizes, creates the reader, and asks for the device. onOpened then builds
 * the capture session, and onConfigured starts the preview. A taken picture is scaled and posted
 * on EventBus as Events.CameraImage.
 */
package com.xiaomi.lens;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.model.RealtimeTranslateDrawer;
import com.xiaomi.lens.utils.AutoFocusHelper;
import com.xiaomi.lens.utils.CameraStreamConfigurations;
import com.xiaomi.lens.utils.CameraUtil;
import com.xiaomi.lens.utils.FileUtils;
import com.xiaomi.lens.utils.ImageUtils;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.OpenCVUtils;
import com.xiaomi.lens.utils.ProfileUtils;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.opencv.android.FpsMeter;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

@SuppressWarnings("WeakerAccess")
public class CameraEngine {
    private static final String TAG = "CameraEngine";

    /**
     * Created lazily by enableFpsMeter; when set, every frame drawn by deliverAndDrawFrame is
     * measured and the rate is painted at (20, 30).
     */
    protected FpsMeter mFpsMeter = null;

    /**
     * A single rectangle of weight 0, set as the AF and AE regions in startPreview. It clears the
     * touch regions left by triggerFocus, because camera2 ignores regions of weight 0.
     */
    private static final MeteringRectangle[] ZERO_WEIGHT_3A_REGION = new MeteringRectangle[]{
            new MeteringRectangle(0, 0, 0, 0, 0)
    };
    /**
     * Camera system service, obtained once in the constructor; every camera id lookup and open
     * goes through it.
     */
    private CameraManager manager = null;

    /**
     * Supplied by openCamera. It gets the aspect ratio, is the preview target in direct mode, and
     * is the canvas the render thread draws on in OpenCV mode.
     */
    private AutoFitTextureView mTextureView;

    /**
     * Wraps the view's SurfaceTexture; it is created only when OpenCV mode is off.
     */
    private Surface mSurface;
    /**
     * Preview-sized YUV reader. It is the only capture target in OpenCV mode, is rebuilt on each
     * open from the closed state, and is closed by closeCamera or by onOpened when a close was
     * pending.
     */
    private ImageReader mImageReader;

    private CameraDevice mCameraDevice;
    /**
     * Set to each id as the selection loop visits it, so it keeps the id where that loop stopped;
     * openCamera and triggerFocus both use it.
     */
    private String mCameraId;
    private Size mPreviewSize;
    private Bitmap mCacheBitmap;

    /**
     * Grey frame last built in onImageAvailable; ownership passes to the current mCachedImages
     * slot, which releases it when the slot is overwritten.
     */
    Mat greyMat;

    /**
     * Width and height given to openCamera; here they only set the FpsMeter resolution.
     */
    private int mCameraHeight;
    private int mCameraWidth;

    /**
     * Chosen by updateFpsRange and set again in every repeating request issued by startPreview and
     * triggerFocus.
     */
    Range<Integer> mFpsBestRange;

    /**
     * Values for mCameraState. The field is volatile because openCamera writes it on the caller's
     * thread while the posted runnables and device callbacks read and write it on the camera
     * thread.
     */
    private static int CAMERA_CLOSED = 0;
    private static int CAMERA_OPENING = 1;
    private static int CAMERA_OPEND = 2;
    private static int CAMERA_CLOSING = 3;
    private volatile int mCameraState = CAMERA_CLOSED;

    private int mSensorOrientation;

    /**
     * applyFlashMode changes the request only when this equals Constants.MODE_CLOSE or
     * Constants.MODE_ALWAYS; any other value leaves the AE and flash keys as they were.
     */
    private int mFlashMode = CaptureRequest.FLASH_MODE_OFF;
    /**
     * From FLASH_INFO_AVAILABLE, with null treated as false; when it is false, setFlashMode and
     * applyFlashMode do nothing.
     */
    private boolean mFlashSupported;

    private CameraCaptureSession mCaptureSession;
    /**
     * One builder shared by startPreview, triggerFocus and setFlashMode. Each of them builds a new
     * request from its current settings, so keys set by one stay in the requests of the others
     * until they are overwritten.
     */
    private CaptureRequest.Builder mRequestBuilder;

    /**
     * In OpenCV mode it is set by takePicture and consumed by the render thread on the next drawn
     * frame; onImageAvailable's other branch also reads it and clears it.
     */
    private boolean mTakingPicture;
    /**
     * Set by triggerFocus and cleared by mCaptureCallback once the AF state settles, so only a
     * touch focus produces a Events.CameraFocus.
     */
    private boolean mIsTouchFocusing = false;

    /**
     * Slot in mCachedImages that onImageAvailable writes next. Under the engine lock, the render
     * thread flips it and then reads the other slot, so the two threads never use the same slot at
     * once.
     */
    private int mCameraFrameChainIdx = 0;
    /**
     * Both flags are read under the engine monitor in CameraRender: it waits while both are false
     * and leaves its loop once mStopThread is true.
     */
    private boolean mCameraFrameReady = false;
    private boolean mStopThread = false;
    private ProfileUtils mRenderProfile = ProfileUtils.createProfile("Render", false);
    /**
     * Makes notifyImageReady compute and store the screen-to-image scale factors only once per
     * engine, from the first image it handles.
     */
    private boolean isAssignmentScaleXY = false;

    /**
     * Render thread, started lazily by the first frame in onImageAvailable.
     */
    private Thread mWorker;
    /**
     * All posted camera operations, device and session callbacks, and image callbacks run on this
     * thread, so they run one at a time.
     */
    private HandlerThread mCameraThread;
    private Handler mCameraHandler;

    private OpenCVUtils mOpenCv;

    /**
     * Created together with the worker only in OpenCV mode; until then setRealtimeTranslateLines
     * drops its lines.
     */
    private RealtimeTranslateDrawer mTranslateDrawer;
    /**
     * Set when a tracking update succeeds; the next drawn frame paints the overlay and clears the
     * flag.
     */
    private boolean mNeedUpdateTranslate;


    /**
     * Starts the camera thread before anything can post to mCameraHandler. A failed OpenCV init is
     * only logged.
     */
    public CameraEngine() {
        manager = (CameraManager) EyesApplication.getInstance().
                getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        mCameraThread = new HandlerThread("CameraBackground");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());
        mOpenCv = new OpenCVUtils();
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Init openCV failed");
        }
    }

    /**
     * Number of reopen attempts onError may still make for ERROR_CAMERA_IN_USE.
     */
    private int mNeedTryReopenCamera = 3;
    public void setNeedReopenCamera(){
        mNeedTryReopenCamera = 3;
    }

    /**
     * Uses the view given to openCamera, so it needs openCamera to have run first; before that
     * mTextureView is null.
     */
    public int getCameraViewHeight(){
        return mTextureView.getHeight();
    }

    public int getCameraViewWidth(){
        return mTextureView.getWidth();
    }

    public void stopTrack(){
        if(mOpenCv != null){
            mOpenCv.stopTrack();
        }
    }

    /**
     * Synchronized, and runs on the caller's thread rather than the camera thread. Width, height
     * and the view are stored whatever the state. From the closed state it picks the camera and
     * its sizes, creates the reader, and requests the device. Any Throwable from that becomes an
     * Events.CameraError and sets the state back to closed. From closing it only marks opening, so
     * that onClosed reopens. Example: a close is posted and this is called before onClosed
     * arrives; onClosed then sees opening, sets closed, and calls openCamera again. In the opening
     * or opened state the call is only logged.
     */
    @SuppressLint("MissingPermission")
    public synchronized void openCamera(int width, int height, AutoFitTextureView textureView) {

        mCameraWidth = width;
        mCameraHeight = height;
        mTextureView = textureView;

        if (mCameraState == CAMERA_CLOSED) {
            try {
                setupCameraOutputsWithStreamConfigurationMap();
                createImageReader();

                // The state is set before the request so that onOpened, which arrives on the
                // camera thread, already sees opening rather than closed.
                updateCameraStatus(CAMERA_OPENING);
                manager.openCamera(mCameraId, mStateCallback, mCameraHandler);
                Log.i(TAG, "set mCameraState to CAMERA_OPENING in openCameraDevice");
            } catch (Throwable e) {
                openCameraError("open camera error: " + e.toString());
            }
        } else if (mCameraState == CAMERA_CLOSING) {
            updateCameraStatus(CAMERA_OPENING);
            Log.e(TAG, "open camera but state is CAMERA_CLOSING to Openging");
        } else {
            Log.e(TAG, "open camera but state is " + mCameraState);
        }
    }

    public void closeCamera() {
        mCameraHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the camera thread. From CAMERA_OPEND, session, device and reader are
                // closed in that order. A close requested while opening is left to onOpened,
                // which closes the device as it arrives.
                if (mCameraState == CAMERA_OPEND) {
                    try {

                        // Marked as closing first so that onClosed, triggered by the device close
                        // below, sets closed unless openCamera has switched the state to opening
                        // in the meantime.
                        updateCameraStatus(CAMERA_CLOSING);

                        if (null != mCaptureSession) {
                            Log.d(TAG, "closeCamera set mCaptureSession to null");
                            mCaptureSession.close();
                            mCaptureSession = null;
                        }
                        if (null != mCameraDevice) {
                            Log.i(TAG, "set mCameraState to CAMERA_CLOSING in closeCamera");
                            mCameraDevice.close();
                            mCameraDevice = null;
                        }
                        if (null != mImageReader) {
                            mImageReader.close();
                            mImageReader = null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Interrupted while trying to lock camera closing." + e.toString());
                    }
                } else if (mCameraState == CAMERA_OPENING) {
                    updateCameraStatus(CAMERA_CLOSING);
                }else{
                    // When the state is closed or already closing, there is nothing to close.
                    Log.d(TAG, "close camera in wrong state:"+mCameraState );
                }
            }
        });
    }

    /**
     * Posted to the camera thread, and does nothing while there is no session. A one-shot capture
     * with AF_TRIGGER_CANCEL first stops any AF scan started by triggerFocus. The builder then
     * goes back to continuous-picture AF with the zero-weight regions, 50 Hz antibanding and the
     * best fps range, and becomes the repeating request. Any error is posted as Events.CameraError
     * and the state is set to closed.
     */
    public void startPreview() {
        mCameraHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "call startPreview here");
                    if (mCaptureSession != null) {
                        mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                        mCaptureSession.capture(mRequestBuilder.build(), mCaptureCallback, mCameraHandler);

                        applyFlashMode();
                        // The triggers are put back to IDLE before the repeating request is built;
                        // otherwise the cancel would be sent again with every frame.
                        mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                        mRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

                        mRequestBuilder
                                .set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        mRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, ZERO_WEIGHT_3A_REGION);
                        mRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, ZERO_WEIGHT_3A_REGION);

                        mRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                                CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ);
                        mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mFpsBestRange);
                        mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, mCameraHandler);
                    }
                } catch (Throwable e) {
                    openCameraError("start preview error: " + e.toString());
                }
            }
        });
    }

    /**
     * Posted to the camera thread, and acts only when the camera is opened. An error here is only
     * logged and does not change the state.
     */
    public void stopPreview() {

        mCameraHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCameraState == CAMERA_OPEND) {
                        mCaptureSession.stopRepeating();
                    }else{
                        Log.d(TAG, "stop preview while camer state = "+mCameraState);
                    }
                } catch (Throwable e) {
                    Log.d(TAG, "stop preview error: " + e.toString());
                }
            }
        });

    }

    /**
     * In OpenCV mode it only sets a flag, and the render thread captures the next frame it draws.
     * Otherwise it may stop the repeating request, then takes the view's current bitmap on the
     * caller's thread. TextureView.getBitmap() returns a bitmap the size of the view, so mScale
     * comes out as 1 here. Compression and notifyImageReady then run on a new thread.
     */
    public void takePicture() {
        if(Constants.gEnableOpenCV){
            mTakingPicture = true;
        }else{
            stopRepeating();
            if(mTextureView != null){
                final Bitmap resultImage = mTextureView.getBitmap();
                mScale = (float) mTextureView.getWidth() / resultImage.getWidth();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmapCompressQuality = ImageUtils.compressQualityImage(resultImage);
                        if (bitmapCompressQuality != null) {
                            notifyImageReady(bitmapCompressQuality);
                        }
                    }
                };
                Thread thread = new Thread(r);
                thread.start();
            }
        }
    }

    /**
     * Keeps the range with the highest upper bound, and on a tie the lower minimum. Example:
     * [15,30], [30,30], [7,30], [24,24]. It starts at [15,30]; [30,30] ties but 30 is not below
     * 15; [7,30] ties with 7 below 15 and is taken; [24,24] has a lower upper bound. Result:
     * [7,30].
     */
    private void updateFpsRange(CameraCharacteristics characteristics) {

        Range<Integer> fpsRanges[] = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        mFpsBestRange = fpsRanges[0];
        for (Range<Integer> range : fpsRanges) {
            if (mFpsBestRange.getUpper() < range.getUpper()) {
                mFpsBestRange = range;
            } else if (mFpsBestRange.getUpper() == range.getUpper()) {
                if (range.getLower() < mFpsBestRange.getLower()) {
                    mFpsBestRange = range;
                }
            }
        }
    }

    /**
     * Posted to the camera thread, and returns quietly while there is no session or builder. The
     * touch point is made relative to the view, e.g. x=540 in a 1080-wide view gives nx=0.5.
     * AutoFocusHelper maps it into the uncropped sensor region at zoom 1, using the sensor
     * orientation. A one-shot AUTO-mode capture with AF_TRIGGER_START starts the scan. The
     * repeating request is then rebuilt with IDLE so the start is sent only once. The regions and
     * AUTO mode stay in the builder until startPreview resets them.
     */
    public void triggerFocus(final float x, final float y, final float viewWidth, final float viewHeight) {
        mCameraHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null == mCaptureSession || null == mRequestBuilder) {
                        return;
                    }

                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
                    Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    sensorOrientation = (sensorOrientation == null) ? 0 : sensorOrientation;

                    // Set before the requests go out, so that the capture callback already watches
                    // the results of the START capture.
                    mIsTouchFocusing = true;

                    float zoomValue = 1.0f;
                    Rect cropRegion = AutoFocusHelper.cropRegionForZoom(characteristics, zoomValue);
                    float nx = x / viewWidth;
                    float ny = y / viewHeight;
                    MeteringRectangle[] meteringRect = AutoFocusHelper.aeRegionsForNormalizedCoord(nx, ny, cropRegion, sensorOrientation);

                    mRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                    mRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRect);
                    mRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRect);
                    mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    mCaptureSession.capture(mRequestBuilder.build(), mCaptureCallback, mCameraHandler);

                    mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mFpsBestRange);
                    mRequestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                            CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ);
                    mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, mCameraHandler);
                } catch (Exception e) {
                    Log.e(TAG, "triggerFocusArea error:" + e.toString());
                }
            }
        });

    }

    /**
     * Runs on the camera thread and ignores every result unless a touch focus is pending.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        // Previous frame's AF state, starting at -1. It persists across focus attempts, and a
        // state equal to it is ignored, so an event needs the state to change.
        private int mLastResultAFState = -1;

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            // Example: results go ACTIVE_SCAN, ACTIVE_SCAN, FOCUSED_LOCKED. The second ACTIVE_SCAN
            // is not a change, ACTIVE_SCAN gives null, and FOCUSED_LOCKED gives true, so
            // CameraFocus(true) is posted once and watching stops.
            if (mIsTouchFocusing) {
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                if (afState != null) {
                    if (afState != mLastResultAFState) {
                        Boolean focusResult = isFocusLocked(afState);
                        if (focusResult != null) {
                            mIsTouchFocusing = false;
                            EventBus.getDefault().post(new Events.CameraFocus(focusResult));
                        }
                    }
                    mLastResultAFState = afState;

                }
            }
        }

        // Gives true for a locked or passive focus and false for a locked or passive miss. Any
        // other state, such as scanning or inactive, gives null, which means still waiting.
        private Boolean isFocusLocked(Integer afState) {
            switch (afState) {
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    return true;
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    return false;
            }

            return null;
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // closeCamera ran while the camera was opening: close it now; onClosed finishes the
            // close, or reopens if openCamera came again meanwhile.
            if (mCameraState == CAMERA_CLOSING) {
                cameraDevice.close();
                if (null != mImageReader) {
                    mImageReader.close();
                    mImageReader = null;
                }
                return;
            }
            Log.i(TAG, "set mCameraState to CAMERA_OPEND in onOpened");
            // The state becomes opened before the session is built, so closeCamera and
            // setFlashMode treat the device as usable from this point.
            updateCameraStatus(CAMERA_OPEND);
            mCameraDevice = cameraDevice;
            createCameraPreviewSession();
            // A successful open restores the full retry budget for later in-use errors.
            mNeedTryReopenCamera = 3;
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // Closes the device and marks it closed; the session and reader are left as they are.
            cameraDevice.close();
            Log.i(TAG, "set mCameraState to CAMERA_CLOSED in onDisconnected");
            updateCameraStatus(CAMERA_CLOSED);
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            Log.i(TAG, "set mCameraState to CAMERA_CLOSED in onError" + error);
            updateCameraStatus(CAMERA_CLOSED);
            mCameraDevice = null;
            // Retries only ERROR_CAMERA_IN_USE, at most mNeedTryReopenCamera times, 300 ms apart.
            // The counter is reset to 3 on a successful onOpened or by setNeedReopenCamera. A retry
            // closes the failed device first. Any other error, or a retry at zero, closes the
            // device and shows a toast.
            if (mNeedTryReopenCamera > 0 && error == ERROR_CAMERA_IN_USE && mTextureView != null) {
                Log.i(TAG, "camera in use, open camera again");
                mNeedTryReopenCamera--;
                cameraDevice.close();
                EyesApplication.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The state was just set to closed, so this openCamera takes its full open
                        // path again.
                        openCamera(mTextureView.getWidth(), mTextureView.getHeight(), mTextureView);
                    }
                }, 300);
            } else {
                cameraDevice.close();
                if (EyesApplication.getInstance().getApplicationContext() != null) {
                    Toast.makeText(EyesApplication.getInstance().getApplicationContext(),
                            "相机发生错误，请退出重试。", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            Log.i(TAG, "camera onClosed");
            Log.i(TAG, "set mCameraState to CAMERA_CLOSED in onClosed");
            // An open request arrived while closing, so open the camera again now that it is closed
            if (mCameraState == CAMERA_OPENING && mTextureView != null) {
                // Assigned directly, without updateCameraStatus, so that the posted openCamera
                // finds closed and takes its full open path.
                mCameraState = CAMERA_CLOSED;
                Log.i(TAG, "current in resume status, open camera again");
                EyesApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openCamera(mTextureView.getWidth(), mTextureView.getHeight(), mTextureView);
                    }
                });
            } else {
                updateCameraStatus(CAMERA_CLOSED);
            }
        }
    };

    /**
     * Posted to the camera thread. When flash is unsupported the mode is not even stored. When the
     * camera is not opened the mode is stored and put in the builder, and the next startPreview
     * applies it again through applyFlashMode.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void setFlashMode(final int mode) {
        mCameraHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mFlashSupported) {
                        mFlashMode = mode;
                        applyFlashMode();
                        if(mCameraState == CAMERA_OPEND){
                            mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, mCameraHandler);
                        }else{
                            Log.e(TAG, "try to set flash mode while camera not opened");
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "setFlashMode error: " + e.toString());
                }
            }
        });
    }

    private void updateCameraStatus(int status) {
        Log.i(TAG, "camera status set to " + status);
        mCameraState = status;
    }

    /**
     * Before the first OpenCV frame creates the drawer, the lines are dropped.
     */
    public void setRealtimeTranslateLines(ArrayList<Events.RealtimeTranslateResultEvent.LineInfo> lines) {
        if (mTranslateDrawer != null) {
            mTranslateDrawer.setLines(lines);
        }
    }

    /**
     * Runs on the camera thread for each frame the reader delivers.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // The worker starts before the slots exist. This is harmless because it touches them
            // only after mCameraFrameReady is set further down, and that happens after the slots
            // are filled.
            if (mWorker == null) {
                mWorker = new Thread(new CameraRender());
                mWorker.start();
                mCachedImages[0] = new CameraImage();
                mCachedImages[1] = new CameraImage();
                if(Constants.gEnableOpenCV){
                    mTranslateDrawer = new RealtimeTranslateDrawer();
                }
            }

            // acquireLatestImage discards older frames. The reader holds at most 2 images, so each
            // acquired image has to be closed at the end.
            Image image = reader.acquireLatestImage();
            if (image != null) {

                if(Constants.gEnableOpenCV){
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Bitmap resultImage = ImageUtils.convertYUV420ToBitmapAndRotate(image, null);

                    // bitmapToMat fills this Mat from the rotated bitmap. It is then turned into
                    // one channel and halved in each dimension by pyrDown, e.g. 1080×1920 becomes
                    // 540×960.
                    greyMat = new Mat(height, width, CvType.CV_8UC1);
                    Utils.bitmapToMat(resultImage, greyMat);
                    Imgproc.cvtColor(greyMat, greyMat, Imgproc.COLOR_BGR2GRAY);

                    Imgproc.pyrDown(greyMat, greyMat);
                    // The engine monitor guards the slot handoff. The frame goes into the slot the
                    // render thread is not reading, and notify wakes the render thread if it is
                    // waiting.
                    synchronized (CameraEngine.this) {
                        mCachedImages[mCameraFrameChainIdx].bitmap = resultImage;
                        Mat lastMat = mCachedImages[mCameraFrameChainIdx].grayMat;
                        // The slot's previous Mat is released only when OpenCVUtils no longer
                        // tracks it; a Mat still in use by tracking is kept alive.
                        if(lastMat != null && !OpenCVUtils.isInTrack(lastMat)){
                            lastMat.release();
                        }
                        mCachedImages[mCameraFrameChainIdx].grayMat = greyMat;

                        mCameraFrameReady = true;
                        CameraEngine.this.notify();
                    }
                }else{
                    if (mTakingPicture) {
                        try {
                            stopRepeating();
                            final Bitmap resultImage = ImageUtils.convertYUV420ToBitmapAndRotate(image, null);
                            // The ratio between the view width and the frame width.
                            mScale = (float) mTextureView.getWidth() / resultImage.getWidth();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(Constants.COST_TIMER_TAG, "compressQualityImage start=" + System.currentTimeMillis());
                                    Log.i(Constants.COST_TIMER_TAG, "compressQualityImage end=" + System.currentTimeMillis());
                                    notifyImageReady(resultImage);
                                }
                            };
                            Thread thread = new Thread(r);
                            thread.start();

                        }catch (Exception e){
                            Log.d(TAG, "take image error:"+e.toString());

                        }
                    }
                    // Cleared on every frame whether the capture ran or not, so each request
                    // captures at most one frame.
                    mTakingPicture = false;
                }
                image.close();
            }
        }
    };

    @SuppressWarnings("SuspiciousNameCombination")
    private void getDisplayRotation() {
        int displayRotation = 0;
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (mSensorOrientation == 90 || mSensorOrientation == 270) {
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (mSensorOrientation == 0 || mSensorOrientation == 180) {
                }
                break;
            default:
                Log.e(TAG, "Display rotation is invalid: " + displayRotation);
        }
    }


    /**
     * Reports failures to subscribers through EventBus and marks the camera as closed.
     */
    private void openCameraError(String errorDesc) {
        EventBus.getDefault().post(new Events.CameraError(errorDesc));
        updateCameraStatus(CAMERA_CLOSED);
    }

    /**
     * Goes through the camera ids and stops at the first one that is not front-facing (or has no
     * facing) and has a stream map. For the phone type tested here, a custom map from
     * CameraStreamConfigurations is used. If no camera matches, the map is null, and mCameraId and
     * the characteristics belong to the last id visited.
     */
    private void setupCameraOutputsWithStreamConfigurationMap() throws Exception {
        StreamConfigurationMap map = null;
        CameraCharacteristics characteristics = null;
        for (String cameraId : manager.getCameraIdList()) {
            mCameraId = cameraId;
            characteristics = manager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == null || facing != CameraMetadata.LENS_FACING_FRONT) {
                if (GlobalSettings.PHONT_TYPE.PERSEUS.equals(EyesApplication.mCurPhoneType))
                    map = CameraStreamConfigurations.getCustomStreamConfigurationMap(characteristics);
                else
                    map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    break;
                }
            }
        }
        setupCameraOutputs(map, characteristics);
    }

    /**
     * A null map on the special phone type gets a fixed 2080×960 preview. Otherwise CameraUtil
     * picks from the SurfaceTexture output sizes using the screen width. The size is shared
     * through EyesApplication, and the flash flag and fps range are read as well.
     */
    private void setupCameraOutputs(StreamConfigurationMap map,
                                    CameraCharacteristics characteristics) {
        if (map == null && GlobalSettings.PHONT_TYPE.PERSEUS.equals(EyesApplication.mCurPhoneType)) {
            mPreviewSize = new Size(2080, 960);
        } else {
            Size imageSize[] = map.getOutputSizes(SurfaceTexture.class);
            mPreviewSize = CameraUtil.getInstance()
                    .getLensPreviewSize(imageSize, Constants.screenWidth);
        }

        mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        EyesApplication.mRequestPreviewSize = mPreviewSize;
        Log.i(TAG, "preview size: " + mPreviewSize.getWidth() + "x" + mPreviewSize.getHeight());
        if (EyesApplication.getInstance().getApplicationContext().getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Portrait swaps the sides, so a 1920×1080 preview gives the view a 1080:1920 ratio.
            mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        } else {
            mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
        }

        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        mFlashSupported = available == null ? false : available;

        updateFpsRange(characteristics);
    }

    private void createImageReader() throws Exception {
        for (String cameraId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraMetadata.LENS_FACING_FRONT) {
                continue;
            }
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                continue;
            }
            // Must run after setupCameraOutputs, since the reader is sized from mPreviewSize. At
            // most 2 images can be held, so each acquired image has to be closed. A reader left
            // from an earlier camera or a failed open is closed first.
            if (null != mImageReader) {
                mImageReader.close();
            }
            // YUV_420_888 at the preview size, which onImageAvailable turns into a bitmap; its
            // callbacks run on the camera thread.
            mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(),
                    mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            mImageReader.setOnImageAvailableListener(
                    mOnImageAvailableListener, mCameraHandler);
        }
    }

    /**
     * Called from onOpened on the camera thread. In OpenCV mode the reader is the only target, so
     * anything on screen comes from the render thread drawing on the canvas. Otherwise the view's
     * SurfaceTexture is the target, with its buffer set to the preview size. A failure is posted
     * as Events.CameraError.
     */
    private void createCameraPreviewSession() {
        try {
            Log.d(TAG, "createCameraPreviewSession starts");
            mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            List<Surface> surfaces = new ArrayList<>();
            if(Constants.gEnableOpenCV){
                mRequestBuilder.addTarget(mImageReader.getSurface());
                surfaces.add(mImageReader.getSurface());
            }else{
                SurfaceTexture texture = mTextureView.getSurfaceTexture();
                texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                mSurface = new Surface(texture);
                mRequestBuilder.addTarget(mSurface);

                surfaces.add(mSurface);
            }

            // The callbacks run on the camera handler thread, where onOpened runs.
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            if (mCameraDevice != null) {
                                Log.d(TAG, "createCameraPreviewSession");
                                // When the session is ready, we start displaying the preview.
                                mCaptureSession = cameraCaptureSession;
                                // In the detail state the session is created but the repeating
                                // request is not started; CameraOpened is posted either way.
                                if(!MiLensModel.instance().isDetailState()){
                                    startPreview();
                                }
                                EventBus.getDefault().post(new Events.CameraOpened());
                            } else {
                                Log.d(TAG, "createCameraPreviewSession but mCameraDevice is null");
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                @NonNull CameraCaptureSession cameraCaptureSession) {
                            openCameraError("Camera configure failed");
                        }
                    }, mCameraHandler
            );
        } catch (Exception e) {
            openCameraError("createCameraPreviewSession exp." + e.toString());
        }
    }

    public int getFlashMode() {
        return mFlashMode;
    }

    /**
     * Only changes the shared builder; the caller must build and send a request for the change to
     * take effect. Both modes keep AE on, and MODE_ALWAYS adds the torch.
     */
    private void applyFlashMode() {
        if (!mFlashSupported) {
            return;
        }

        switch (mFlashMode) {
            case Constants.MODE_CLOSE:
                mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                mRequestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                break;
            case Constants.MODE_ALWAYS:
                mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                mRequestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
                break;
        }
    }

    /**
     * Creates the meter only once; later calls keep the first resolution.
     */
    public void enableFpsMeter() {
        if (mFpsMeter == null) {
            mFpsMeter = new FpsMeter();
            mFpsMeter.setResolution(mCameraWidth, mCameraHeight);
        }

    }

    /**
     * Runs on the render thread, with needCreateTrackContext taken from mTakingPicture. A captured
     * frame seeds tracking with feature points, unless the previous collection is still running.
     * Otherwise, while the model is frozen, collection is done and tracking is active, each frame
     * updates the tracker. Success marks the overlay for redraw, and failure clears the
     * translation lines.
     */
    private void onCameraFrame(Mat mat, boolean needCreateTrackContext) {

        if (needCreateTrackContext) {
            if (mOpenCv.isInitFeaturePoints()) {
                Log.e("须要收集特征点，然而上一次收集还未完成");
            } else {
                Log.i("开始收集特征点");
                mOpenCv.createTrackContext(mat);
            }
        } else {
            if (MiLensModel.instance().stateFreeze()) {
                if (!mOpenCv.isInitFeaturePoints()) {
                    if (mOpenCv.isInTracking()) {
                        if (mOpenCv.updateTrackContext(mat)) {
                            mNeedUpdateTranslate = true;
                        } else {
                            mTranslateDrawer.setLines(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops new preview frames only in the detail state and outside POI mode. Errors, including a
     * missing session, are only logged.
     */
    private void stopRepeating() {

        if (MiLensModel.instance().getAppMode() != Constants.APP_MODE_POI
                && MiLensModel.instance().isDetailState()) {
            try {
                mCaptureSession.stopRepeating();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "stopRepeating error:" + e.toString());

            }
        }
    }

    /**
     * Runs on a worker thread. The image is scaled to UPLOAD_IMAGE_SIZE, handed to
     * EyesApplication, and posted as Events.CameraImage. It is saved as a JPEG named by the
     * current time only in the detail state outside POI mode; otherwise the model gets a null
     * path. Any exception is logged and the rest is skipped.
     */
    private void notifyImageReady(Bitmap inBitmap) {
        try {
            Bitmap bitmap = ImageUtils.scaleBitmap(inBitmap, Constants.UPLOAD_IMAGE_SIZE);
            EyesApplication.setSocketBitmap(bitmap);
            EventBus.getDefault().post(new Events.CameraImage(bitmap));
            String imagePath = null;
            if (MiLensModel.instance().getAppMode() != Constants.APP_MODE_POI
                    && MiLensModel.instance().isDetailState()) {
                imagePath = FileUtils.saveImageToGalleryByPath(bitmap, "Milens",
                        System.currentTimeMillis() + "_lens.jpeg", Bitmap.CompressFormat.JPEG);
            }
            MiLensModel.instance().setImagePath(imagePath);

            if (!isAssignmentScaleXY) {
                isAssignmentScaleXY = true;
                // Example: screenWidth 1080 and a 720-wide image give scaleX 1.5. On notch phones
                // the status bar height is subtracted from the height before dividing, so scaleY
                // excludes it.
                float scaleX = (float) Constants.screenWidth / bitmap.getWidth();

                float scaleY = (float) ((UiUtils.isNotchPhone() ? (Constants.screenHeight - UiUtils.getStatusBarHeight()) : Constants.screenHeight)) / bitmap.getHeight();
                SPUtil.getInstant().saveToSp(Constants.SCALE_X, scaleX);
                SPUtil.getInstant().saveToSp(Constants.SCALE_Y, scaleY);
                EyesApplication.setScaleX(scaleX);
                EyesApplication.setScaleY(scaleY);
            }
            Statistics.eventFrom("ProcessImage", "TakePhoto");

        } catch (Exception e) {
            Log.d(TAG, "take image error:" + e.toString());

        }
    }

    /**
     * The view or canvas width divided by the frame width, written by each capture path and by
     * every drawn frame.
     */
    private float mScale = 1;

    /**
     * One slot of the two-frame buffer: the full rotated bitmap and its halved grey Mat.
     */
    class CameraImage {
        Bitmap bitmap;
        Mat grayMat;
    }

    private CameraImage[] mCachedImages = new CameraImage[2];

    /**
     * Waits on the engine monitor until a frame is ready or a stop is requested, then flips the
     * write index and reads the slot just freed. Example: the producer fills slot 0 and the index
     * becomes 1, so slot 0 is drawn; the producer then fills slot 1 and the index becomes 0, so
     * slot 1 is drawn.
     */
    private class CameraRender implements Runnable {

        @Override
        public void run() {
            CameraEngine engine = CameraEngine.this;
            do {
                mRenderProfile.markStart();
                synchronized (engine) {
                    mRenderProfile.markEvent("进入锁区");
                    try {
                        while (!engine.mCameraFrameReady && !engine.mStopThread) {
                            engine.wait();
                        }
                        mRenderProfile.markEvent("wait执行完毕");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The flip happens only for a real frame; an interrupt or a stop leaves the
                    // index unchanged.
                    if (engine.mCameraFrameReady) {
                        engine.mCameraFrameChainIdx = 1 - engine.mCameraFrameChainIdx;
                    }
                }
                int index = 1 - engine.mCameraFrameChainIdx;
                mRenderProfile.markEvent("获取到图片,来自index:" + index);

                if (!engine.mStopThread && engine.mCameraFrameReady) {
                    engine.mCameraFrameReady = false;

                    // Frames with an empty grey Mat or a recycled bitmap are skipped rather than
                    // drawn.
                    if (!engine.mCachedImages[index].grayMat.empty() && !engine.mCachedImages[index].bitmap.isRecycled()) {

                        engine.deliverAndDrawFrame(engine.mCachedImages[index].bitmap, engine.mCachedImages[index].grayMat);
                        mRenderProfile.markEvent("画呀画");

                    }
                } // if mCameraFrameReady
                mRenderProfile.markStop("一轮结束");
            } while (!engine.mStopThread);
        }
    }


    /**
     * Runs tracking first, so that a pending capture seeds tracking with the same frame that is
     * captured. Then it starts any capture and draws the frame. The capture flag is cleared even
     * when no capture ran.
     */
    protected void deliverAndDrawFrame(final Bitmap bitmap, Mat grayMat) {

        onCameraFrame(grayMat, mTakingPicture);
        mRenderProfile.markEvent("onCameraFrame之后");

        if (bitmap != null) {

            if (mTakingPicture) {

                stopRepeating();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Log.i(Constants.COST_TIMER_TAG, "compressQualityImage start=" + System.currentTimeMillis());
                        Bitmap bitmapCompressQuality = ImageUtils.compressQualityImage(bitmap);
                        Log.i(Constants.COST_TIMER_TAG, "compressQualityImage end=" + System.currentTimeMillis());
                        if (bitmapCompressQuality != null) {
                            notifyImageReady(bitmapCompressQuality);
                        }

                    }
                };
                Thread thread = new Thread(r);
                thread.start();
                mRenderProfile.markEvent("TakingPicture相关处理");
            }
            mTakingPicture = false;

            mRenderProfile.markEvent("lockCanvas之前");
            // lockCanvas can return null, for example when the view's surface is not available;
            // then nothing is drawn for this frame.
            Canvas canvas = mTextureView.lockCanvas();
            mRenderProfile.markEvent("lock canvas成功");
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();

                int canvasWidth = canvas.getWidth();
                int canvasHeight = canvas.getHeight();

                Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);

                // The frame is scaled to fill the canvas width and centred vertically. Example: a
                // 720×1280 frame on a 1080×2160 canvas gives scale 1.5, a 1080×1920 image, and
                // dstY = (2160−1920)/2 = 120.
                mScale = (float) canvasWidth / bitmapWidth;
                int newW = (int) (bitmapWidth * mScale);
                int newH = (int) (bitmapHeight * mScale);

                int dstX = (int) ((canvasWidth - newW) / 2.0);
                int dstY = (int) ((canvasHeight - newH) / 2.0);
                Rect dst = new Rect(dstX, dstY, dstX + newW, dstY + newH);

                mRenderProfile.markEvent("准备drawBitmap");

                canvas.drawBitmap(bitmap, src, dst, null);

                mRenderProfile.markEvent("drawBitmap完毕");

                if (mFpsMeter != null) {
                    mFpsMeter.measure();
                    mFpsMeter.draw(canvas, 20, 30);
                }
                mRenderProfile.markEvent("fps画完毕");

                if (mNeedUpdateTranslate) {
                    // The matrix is reset to identity before the drawer sets its own from the
                    // tracking state, so the overlay does not inherit an earlier transform.
                    canvas.setMatrix(new Matrix());
                    mNeedUpdateTranslate = false;

                    mTranslateDrawer.updateMatrix(canvas);
                    mTranslateDrawer.drawTranslateText(canvas);

                }
                // Posting hands the frame to the view; each lockCanvas must be followed by this
                // call before the next frame can lock again.
                mTextureView.unlockCanvasAndPost(canvas);
                mRenderProfile.markEvent("unlock canvas完毕");
            }
            mRenderProfile.markEvent("渲染完毕");
        }
    }
}

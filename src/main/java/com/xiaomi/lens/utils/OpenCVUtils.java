/*
 * Converts camera frames to OpenCV Mats and follows a reference frame through later frames with
 * sparse optical flow. createTrackContext picks corner features on a new thread and stores them
 * with the frame in a static context. Each updateTrackContext call tracks those points into the
 * next gray frame and fits a RANSAC homography. It composes that homography with the accumulated
 * one and posts it on the EventBus as an android Matrix, or drops the context and posts a
 * track-lost event. The static helpers use the accumulated homography and the frame size to map
 * screen points.
 */
package com.xiaomi.lens.utils;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.events.Events;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

public class OpenCVUtils {
    /**
     * A volatile static field, so every instance and the static helpers share it.
     * createTrackContext replaces it, and trackLost sets it to null.
     */
    private static volatile ImageTrackContext mTrackContex;
    private static final int FEATURE_POINT_COUNT = 100;
    /**
     * Each Lucas-Kanade search stops after 20 iterations, or once it moves by less than 0.03.
     */
    TermCriteria mTermcrit = new TermCriteria(TermCriteria.COUNT | TermCriteria.EPS, 20, 0.03);
    private boolean mNeedTrack = true;
    /**
     * True from the call to createTrackContext until its thread has stored the corner points.
     */
    volatile boolean mIsInitFeaturePoints = false;
    private Size mWinSize = new Size(10, 10);
    private boolean mShowDebugInfo = false;

    private String TAG = "OpenCVUtils";

    private ProfileUtils mInitProfile = ProfileUtils.createProfile("OpenCV_init", false);
    private ProfileUtils mUpdateProfile = ProfileUtils.createProfile("OpenCV_update", false);

    public OpenCVUtils() {
    }

    /**
     * Divides by the ratio of screen width to frame width; for example, a 1080-wide screen over a
     * 360-wide frame gives a scale of 3, so a left edge of 300 becomes 100. Without a homography,
     * the same Rect object is returned.
     */
    public static Rect convertToScreenRect(Rect nativeRect, int width, int height) {
        Rect screenRect = nativeRect;

        if (mTrackContex != null && mTrackContex.matrix != null) {
            final int mat_width = mTrackContex.trackImage.width();
            final int mat_height = mTrackContex.trackImage.height();


            float scale = width / (float) mat_width;

            screenRect = new Rect(
                    (int) ((nativeRect.left) / scale),
                    (int) ((nativeRect.top) / scale),
                    (int) ((nativeRect.right) / scale),
                    (int) ((nativeRect.bottom) / scale)
            );
        }

        return screenRect;
    }

    public void stopTrack() {
        mNeedTrack = false;
    }

    public static boolean isInTrack(Mat image) {
        boolean isInTrack = false;
        if (mTrackContex != null) {
            // Compares object identity, not pixel content.
            if (mTrackContex.trackImage == image) {
                isInTrack = true;
            }
        }

        return isInTrack;
    }

    /**
     * Uses integer division, so a 1080-wide screen over a 500-wide frame gives 2, not 2.16. A
     * current context is required.
     */
    public static int getPictureScaleX() {
        int mat_width = mTrackContex.trackImage.width();
        return Constants.screenWidth / mat_width;
    }

    public static int getPictureScaleY() {
        int mat_height = mTrackContex.trackImage.height();
        return Constants.screenHeight / mat_height;
    }

    /**
     * Accepts one point (2 floats) or four points (8 floats) as screen x, y pairs. It scales them
     * down to frame pixels, applies the accumulated homography, then scales the results back up.
     * Returns null when there is no homography or the transform yields nothing.
     */
    public static float[] perspectiveTransformPoints(float[] points, int screenWidth, int screenHeight) {
        float[] screenRect = null;
        if (mTrackContex != null && mTrackContex.matrix != null) {
            MatOfPoint2f src_2f = new MatOfPoint2f();
            MatOfPoint2f des_2f = new MatOfPoint2f();

            final int mat_width = mTrackContex.trackImage.width();
            final int mat_height = mTrackContex.trackImage.height();

            float scale = screenWidth / (float) mat_width;
            int length = points.length;
            if (length == 8) {
                src_2f.fromArray(
                        new Point(points[0] / scale, points[1] / scale),
                        new Point(points[2] / scale, points[3] / scale),
                        new Point(points[4] / scale, points[5] / scale),
                        new Point(points[6] / scale, points[7] / scale)
                );
            } else if (length == 2) {
                src_2f.fromArray(
                        new Point(points[0] / scale, points[1] / scale)
                );
            }

            Core.perspectiveTransform(src_2f, des_2f, mTrackContex.matrix);
            if (!des_2f.empty()) {
                screenRect = new float[length];
                for (int i = 0; i < length / 2; i++) {
                    // des_2f holds one two-channel row per point, so get(i, 0) returns that
                    // point's x and y.
                    screenRect[i * 2 + 0] = (float) des_2f.get(i, 0)[0] * scale;
                    screenRect[i * 2 + 1] = (float) des_2f.get(i, 0)[1] * scale;
                }
            }

            // These Mats hold native memory, which is freed here explicitly.
            src_2f.release();
            des_2f.release();
        }

        return screenRect;
    }

    /**
     * A transpose followed by a horizontal flip rotates the image 90 degrees clockwise, so a width
     * x height frame becomes height x width. The input is released, so callers must not use it
     * afterwards.
     */
    public static Mat rotateMat(Mat matToRotate) {
        final int width = matToRotate.width();
        final int height = matToRotate.height();
        Mat mGrayT = new Mat(height, width, CvType.CV_8UC1);
        Core.transpose(matToRotate, mGrayT);
        matToRotate.release();
        Core.flip(mGrayT, mGrayT, 1);
        return mGrayT;
    }

    /**
     * Copies the Y plane to the start of a 4:2:0-sized buffer and optionally writes it into
     * grayImage as the gray frame. It then appends chroma in I420 or NV21 order and converts the
     * result to a 3-channel RGB Mat. Each plane is copied as one block, so rows must not be
     * padded.
     */
    public static Mat convertYuv420888ToMat(Image image, Mat grayImage) {
        final int width = image.getWidth();
        final int height = image.getHeight();

        Image.Plane Y = image.getPlanes()[0];

        int ySize = Y.getBuffer().remaining();
        // Y plus half as much chroma; for example, a 307200-byte Y plane for 640x480 gives a
        // 460800-byte buffer.
        byte[] imageBuffer = new byte[ySize + ySize / 2];

        Y.getBuffer().get(imageBuffer, 0, ySize);

        if (grayImage != null) {
            grayImage.put(0, 0, imageBuffer);
        }

        Image.Plane U = image.getPlanes()[1];
        Image.Plane V = image.getPlanes()[2];

        int uSize = U.getBuffer().remaining();
        int vSize = V.getBuffer().remaining();

        ByteBuffer ub = U.getBuffer();
        ByteBuffer vb = V.getBuffer();

        // A pixel stride of 1 means U and V are packed planes; a larger stride means their samples
        // are interleaved.
        int pixelStride = U.getPixelStride();
        if (pixelStride == 1) {
            // planar layout: Y, then U, then V
            U.getBuffer().get(imageBuffer, ySize, uSize);
            V.getBuffer().get(imageBuffer, ySize + uSize, vSize);
            // Lays the bytes out as height * 3 / 2 rows of width single-channel bytes, the shape
            // the YUV420 conversions read.
            Mat yuv420sp = new Mat(height / 2 + height, width, CvType.CV_8UC1);
            yuv420sp.put(0, 0, imageBuffer);
            Mat rgbIm = new Mat(height, width, CvType.CV_8UC3);
            Imgproc.cvtColor(yuv420sp, rgbIm, Imgproc.COLOR_YUV2RGB_I420, 3);
            yuv420sp.release();

            return rgbIm;
        } else {
            // interleaved chroma: build an NV21 buffer from V and U
            vb.get(imageBuffer, ySize, vSize);
            for (int i = 0; i < uSize; i += 2) {
                imageBuffer[ySize + i + 1] = ub.get(i);
            }

            Mat yuv420sp = new Mat(height / 2 + height, width, CvType.CV_8UC1);
            yuv420sp.put(0, 0, imageBuffer);
            Mat rgbIm = new Mat(height, width, CvType.CV_8UC3);
            Imgproc.cvtColor(yuv420sp, rgbIm, Imgproc.COLOR_YUV2RGB_NV21, 3);
            yuv420sp.release();

            return rgbIm;
        }
    }

    /**
     * The flags are set before the thread starts, so isInitFeaturePoints is already true when this
     * returns. From then on the context holds grayImage and releases it when it is replaced.
     */
    public void createTrackContext(final Mat grayImage) {
        mIsInitFeaturePoints = true;
        mNeedTrack = true;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mInitProfile.markStart();

                Log.d("BIBU", "recreate track points");

                ImageTrackContext oldContext = mTrackContex;

                // The new context holds the frame at once, and gets its points below; it has none
                // until then, so isInTracking stays false while the corners are computed.
                mTrackContex = new ImageTrackContext();

                mTrackContex.trackImage = grayImage;

                // The old frame is released only once no context refers to it.
                if (oldContext != null && oldContext.trackImage != null) {
                    oldContext.trackImage.release();
                }
                MatOfPoint initPoints = new MatOfPoint();

                int maxCorners = FEATURE_POINT_COUNT;
                double qualityLevel = 0.3;
                // Corners must be at least a tenth of the frame width apart (integer division),
                // for example 36 pixels on a 360-wide frame. A quality level of 0.3 drops corners
                // weaker than 30% of the strongest.
                double minDistance = grayImage.width() / 10;

                mInitProfile.markEvent("准备取点");

                // Finds up to 100 corners with no mask and a block size of 7, using the Shi-Tomasi
                // score; the 0.04 Harris factor is therefore not used.
                Imgproc.goodFeaturesToTrack(grayImage, initPoints,
                        maxCorners, qualityLevel, minDistance, new Mat(),
                        7, false, 0.04);

                mInitProfile.markEvent("取点完毕");
                Log.d("BIBU", "goodFeaturesToTrack");
                mTrackContex.trackPoints = new MatOfPoint2f();
                mTrackContex.trackPoints.fromList(initPoints.toList());

                initPoints.release();

                // Posts the new corners, scaled toward screen size, for subscribers to display.
                showCornerPointsAnim();

                mInitProfile.markStop("特征点完毕");

                // Cleared only after trackPoints is set, so the flag covers the whole time the
                // context has no points.
                mIsInitFeaturePoints = false;
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    private void showCornerPointsAnim() {
        Vector<Point> mGoodUpdatedPoints = new Vector<>();
        // The whole-number scale factors can leave the points short of the screen edge when the
        // screen is not an exact multiple of the frame size.
        for (int i = 0; i < mTrackContex.trackPoints.total(); i++) {
            double[] pointValue = mTrackContex.trackPoints.get(i, 0);
            mGoodUpdatedPoints.add(new Point(pointValue[0] * getPictureScaleX(),
                    pointValue[1] * getPictureScaleY()));
        }

        Log.i("goodUpdatedPoints size is:" + mGoodUpdatedPoints.size());

        EventBus.getDefault().post(new Events.ShowCornerPointsAnimEvent(mGoodUpdatedPoints));
    }

    public boolean isInitFeaturePoints() {
        return mIsInitFeaturePoints;
    }

    public boolean isInTracking() {
        ImageTrackContext context = mTrackContex;
        // Reads the field once into a local, so trackLost setting it to null on another thread
        // cannot break the checks partway through.
        return mNeedTrack && context != null && !context.trackImage.empty() && context.trackPoints != null && !context.trackPoints.empty();
    }

    /**
     * Returns true only when the tracked points give a homography that passes isGoodMatrix. Every
     * other path with a context ends in trackLost; with no context or no points, nothing happens.
     * On success, grayImage becomes the new reference frame held by the context.
     */
    public boolean updateTrackContext(Mat grayImage) {
        mUpdateProfile.markStart();

        if (mTrackContex != null && mTrackContex.trackPoints != null) {
            MatOfPoint2f oldPoints = mTrackContex.trackPoints;
            MatOfPoint2f updatedPoints = new MatOfPoint2f();
            MatOfByte stateMat = new MatOfByte();
            MatOfFloat err = new MatOfFloat();
            // Uses a 3-level pyramid; stateMat gets 1 for each point that was found in the new
            // frame.
            Video.calcOpticalFlowPyrLK(mTrackContex.trackImage, grayImage,
                    oldPoints, updatedPoints, stateMat, err, mWinSize,
                    3, mTermcrit, 0, 0.001);

            err.release();
            mUpdateProfile.markEvent("计算光流结束");

            Vector<Point> goodTrackPoints = new Vector<Point>();
            Vector<Point> goodUpdatedPoints = new Vector<Point>();
            for (int i = 0; i < stateMat.total(); i++) {
                double[] pointValue = oldPoints.get(i, 0);

                if (stateMat.get(i, 0)[0] == 1) {
                    goodTrackPoints.add(new Point(pointValue[0], pointValue[1]));

                    pointValue = updatedPoints.get(i, 0);
                    goodUpdatedPoints.add(new Point(pointValue[0], pointValue[1]));
                }
            }

            stateMat.release();
            mUpdateProfile.markEvent("过滤不好的点结束");

            if (goodTrackPoints.isEmpty()) {
                Log.d("特征点为空");
                trackLost();
            } else {
                // Both point lists are rewritten with only the pairs that tracked, so they line up
                // index by index for findHomography.
                oldPoints.fromList(goodTrackPoints);
                updatedPoints.fromList(goodUpdatedPoints);

                // RANSAC treats pairs more than 5 pixels from the fit as outliers; an empty result
                // means no homography could be fitted.
                Mat matrix = Calib3d.findHomography(oldPoints, updatedPoints,
                        Calib3d.RANSAC, 5.0);

                mUpdateProfile.markEvent("寻找H矩阵");
                if (matrix.empty()) {
                    Log.d("H矩阵为空");
                    trackLost();
                } else {
                    if (mTrackContex.matrix != null && !mTrackContex.matrix.empty()) {
                        Mat des = new Mat();
                        // Computes new * previous, so the stored homography maps points in the
                        // first tracked frame straight into the current one.
                        Core.gemm(matrix, mTrackContex.matrix, 1, matrix, 0, des, 0);
                        mTrackContex.matrix.release();
                        matrix.release();
                        mTrackContex.matrix = des;
                    } else {
                        mTrackContex.matrix = matrix;
                    }

                    // The previous frame and points are released before the new frame and points
                    // take their place.
                    if (mTrackContex.trackImage != null) {
                        mTrackContex.trackImage.release();
                    }

                    if (mTrackContex.trackPoints != null) {
                        mTrackContex.trackPoints.release();
                    }

                    mTrackContex.trackImage = grayImage;
                    mTrackContex.trackPoints = updatedPoints;

                    Matrix m = new Matrix();
                    // The android Matrix is built before the check but is posted only when the
                    // homography passes.
                    transformMatrix(mTrackContex.matrix, m);
                    mUpdateProfile.markEvent("更新H矩阵");
                    if (isGoodMatrix(mTrackContex.matrix)) {
                        EventBus.getDefault().post(new Events.EImageTrackUpdated(m));
                        mUpdateProfile.markStop("顺利update特征点结束");
                        return true;
                    }

                    Log.d("H矩阵不是一个好矩阵");
                    trackLost();
                }
            }

            mUpdateProfile.markStop("update特征点结束");
        }

        return false;
    }

    // Rejects homographies that mirror, scale too much or have a strong perspective part.
    private boolean isGoodMatrix(Mat matrix) {
        // Checks the upper-left 2x2 part. A negative determinant means a mirror, and each column's
        // length must lie in [0.1, 4]; a pure scale by 5, for example, fails. The two perspective
        // terms in the bottom row must have a combined length of at most 0.002.
        boolean isGood = true;

        double x1 = matrix.get(0, 0)[0];
        double x2 = matrix.get(0, 1)[0];
        double y1 = matrix.get(1, 0)[0];
        double y2 = matrix.get(1, 1)[0];
        if (x1 * y2 - x2 * y1 < 0.0D)
            isGood = false;

        double length1 = Math.sqrt(x1 * x1 + y1 * y1);
        if (length1 > 4 || length1 < 0.1) isGood = false;

        double length2 = Math.sqrt(x2 * x2 + y2 * y2);
        if (length2 > 4 || length2 < 0.1) isGood = false;

        double x3 = matrix.get(2, 0)[0];
        double y3 = matrix.get(2, 1)[0];
        double s = Math.sqrt(x3 * x3 + y3 * y3);
        if (s > 0.002) isGood = false;

        return isGood;
    }


    /**
     * With the context null, isInTracking is false and updateTrackContext does nothing until
     * createTrackContext runs again.
     */
    private void trackLost() {
        mTrackContex = null;
        EventBus.getDefault().post(new Events.PhoneTrackLost());
    }

    /**
     * The outer loop walks rows of the Mat, so tmp ends up in the row-major order that
     * Matrix.setValues reads for a 3x3 matrix.
     */
    private void transformMatrix(Mat matrix, Matrix m) {
        int col = matrix.cols();
        int row = matrix.rows();

        float[] tmp = new float[col * row];
        int index = 0;
        for (int x = 0; x < col; x++) {
            for (int y = 0; y < row; y++) {
                tmp[index] = (float) matrix.get(x, y)[0];
                index++;
            }
        }

        m.setValues(tmp);
    }


    private void dumpMat(Mat trackImage, Mat mat, int translationY) {
        int start_x = 300;
        int start_y = 300 + translationY;

        for (int i = 0; i < 3; i++) {
            String info = String.format("(%.2f, %.2f, %.2f)",
                    mat.get(i, 0)[0], mat.get(i, 1)[0], mat.get(i, 2)[0]);
            Point position = new Point(start_x, start_y + 50 * i);
            Imgproc.putText(trackImage, info, position, Imgproc.FONT_HERSHEY_COMPLEX,
                    1.0, new Scalar(255, 255, 0));
        }
    }

    /**
     * Holds the reference frame, its tracked points and the homography accumulated since tracking
     * began. matrix stays null until the first successful update.
     */
    private class ImageTrackContext {
        private Mat matrix;
        Mat trackImage;
        MatOfPoint2f trackPoints;
    }
}

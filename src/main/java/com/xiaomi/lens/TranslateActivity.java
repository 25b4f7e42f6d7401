/*
 * Shows the image stored in MiLensModel, asks the model to process it, and lays the translated OCR
 * lines over that image as text boxes. onCreate shows the loading panel, sizes the image and
 * overlay to the camera preview ratio, and then starts the request. The callback moves to the UI
 * thread and either draws the results or shows an error. mState tracks these phases, and taps on
 * the container toggle the overlay only once results are shown.
 */
package com.xiaomi.lens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.resultbaike.LensJsonBean;
import com.xiaomi.lens.utils.UiUtils;

import java.util.ArrayList;

public class TranslateActivity extends Activity implements View.OnClickListener {

    /**
     * mState goes from INIT to LOADING in onCreate, then to SHOW_RESULT or ERROR from the
     * callback. Only SHOW_RESULT is tested, in onClick.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_LOADING = 10;
    private static final int STATE_ERROR = 20;
    private static final int STATE_SHOW_RESULT = 30;

    private ImageView mImageview;
    private FrameLayout mResultlayer;
    private View mBack;
    private View mLoading;
    private TextView mLoadingText;
    private View mLoadingBar;

    private int mState = STATE_INIT;

    /**
     * Whether the result overlay is shown. It starts true and is flipped by taps on the container.
     */
    private Boolean mUiVisibility;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Lets the activity appear over the lock screen and turns the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_translation);
        mImageview = findViewById(R.id.bg);

        // requestTranslation sends this same bitmap, so the OCR boxes it gets back are in this
        // image's pixel coordinates.
        Bitmap image = MiLensModel.instance().getProcessImage();
        mImageview.setImageBitmap(image);

        mResultlayer = (FrameLayout) findViewById(R.id.result);

        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        findViewById(R.id.container).setOnClickListener(this);
        mUiVisibility = true;

        mLoading = (View) findViewById(R.id.loading);
        mLoadingText = (TextView) mLoading.findViewById(R.id.progressTip);
        mLoadingBar = mLoading.findViewById(R.id.progressBar);

        mLoadingText.setText(R.string.isRecognizing);
        mLoading.setVisibility(View.VISIBLE);
        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingBar.setVisibility(View.VISIBLE);

        // The image view and the overlay get the same size and top margin, so boxes mapped through
        // the image matrix line up with the drawn bitmap.
        initSize(EyesApplication.mRequestPreviewSize);
        mState = STATE_LOADING;
        requestTranslation();
    }

    /**
     * onCreate reads the bitmap from MiLensModel, so the image must be stored there before this is
     * called.
     */
    public static void show(final Context context ) {
        Intent intent = new Intent(context, TranslateActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container:
                // Taps while loading or after an error do nothing.
                if (mState == STATE_SHOW_RESULT) {
                    setUiVisibility(!mUiVisibility);
                }
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Lowers the pixel size one step at a time until the measured text is no wider than realWidth,
     * then applies a 0.9 margin. For example, text that first fits at 32 px ends at 28.8 px. A
     * non-positive size or width leaves the view's text size unchanged.
     */
    private void adjustTextSize(TextView view, String text, float size, int realWidth) {
        if(!(size > 0 && realWidth > 0)){
            return;
        }

        final double Precision = 0.9;
        Paint paint = new Paint();
        paint.setTypeface(view.getTypeface());
        paint.setTextSize(size);
        float width = paint.measureText(text);
        // shrink the text until it fits, bounded number of steps
        for (int i = 500; width > realWidth;) {
            size --;
            paint.setTextSize(size);
            width = paint.measureText(text);
            if (--i < 0) {
                break;
            }
        }

        // The 0.9 margin is applied even when the text fit at the starting size.
        size = (float)(size*Precision);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Trims rect a in place so it stops overlapping b vertically, and never changes b. If a lies
     * strictly inside b's vertical span, its width is collapsed to zero and false is returned to
     * mark it hidden. Otherwise a bottom edge that falls inside b moves up to b.top, or else a top
     * edge inside b moves down to b.bottom. For example, a 10..50 against b 40..80 becomes 10..40.
     * Only top and bottom are compared, with strict tests, so equal edges are not trimmed.
     */
    private boolean substract(Rect a, Rect b){
        if(a.top > b.top && a.bottom < b.bottom){
            a.right = a.left;
            return false;
        }
        if(a.bottom > b.top && a.bottom < b.bottom){
            a.bottom = b.top;
        }
        else if(a.top > b.top && a.top < b.bottom){
            a.top = b.bottom;
        }
        return true;
    }

    /**
     * One translated line, with its box already in view coordinates. substract edits mRect in
     * place.
     */
    class LineInfo {

        LineInfo(int left, int top, int width, int height, String text) {
            mRect = new Rect(left, top, left + width, top + height);
            mText = text;
        }

        public Rect mRect;
        public String mText;
    };

    /**
     * Collects every translated line with its box mapped into view space. It then trims each box
     * against the boxes after it in the list and adds a single-line TextView for each box that
     * remains. Later boxes keep their full area and earlier ones give way to them.
     */
    private void displayTextAvoidOverlap(FrameLayout c, LensJsonBean.OcrBean mOcrResult) {
        ArrayList<LineInfo> texts = new ArrayList<>();

        Matrix mat = mImageview.getImageMatrix();
        for (LensJsonBean.OcrRegion region : mOcrResult.translated.Regions) {
            for (LensJsonBean.OcrLine line : region.Lines) {
                // BoundingBox is "x,y,width,height" in image pixels. For example, "10,20,100,30"
                // gives the corners (10,20) and (110,50).
                String[] sz = line.BoundingBox.split(",");
                int x1 = Integer.parseInt(sz[0]);
                int y1 = Integer.parseInt(sz[1]);
                int x2 = x1 + Integer.parseInt(sz[2]);
                int y2 = y1 + Integer.parseInt(sz[3]);

                float[] f = {(float)x1, (float)y1, (float)x2, (float)y2};
                // Both corners go through the image view's matrix, so the box follows the bitmap's
                // scale and offset on screen.
                mat.mapPoints(f);

                x1 = (int) f[0];
                y1 = (int) f[1];
                int width = (int)f[2] - x1;
                int height = (int) f[3] - y1;
                LineInfo info = new LineInfo(x1, y1, width, height, line.Text);
                texts.add(info);
            }
        }

        for (int i = 0; i < texts.size(); i++) {

            LineInfo ct = texts.get(i);

            for (int j = i + 1; j < texts.size(); j++) {
                LineInfo nt = texts.get(j);
                if(Rect.intersects(nt.mRect, ct.mRect)){
                    // A collapsed box is hidden, so there is no need to compare it with the rest.
                    if (!substract(ct.mRect, nt.mRect)) {
                        break;
                    }
                }
            }

            // A box with zero width was collapsed by substract and gets no view.
            if (ct.mRect.left == ct.mRect.right) {
                continue;
            }

            // The view is as wide as the box and as tall as its text, placed by margins inside the
            // overlay.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ct.mRect.width(), ViewGroup.LayoutParams.WRAP_CONTENT);
            flp.topMargin = ct.mRect.top;
            flp.leftMargin = ct.mRect.left;

            TextView textview = new TextView(this);

            textview.setSingleLine(true);
            textview.setBackgroundColor(getResources().getColor(R.color.half_Transparent));
            textview.setText(ct.mText);
            textview.setTextColor(Color.WHITE);
            // The text starts at 80% of the box height in pixels and shrinks until it fits the box
            // width.
            adjustTextSize(textview, ct.mText, ct.mRect.height() * 0.8f, ct.mRect.width());
            c.addView(textview, flp);
            textview.requestLayout();
        }
    }

    /**
     * Returns without drawing when there is no OCR data or no translated regions. The loading
     * panel is already hidden by then, so only the image remains.
     */
    private void createText(LensJsonBean result) {
        LensJsonBean.OcrBean mOcrResult = result.getOcr();
        if (mOcrResult == null || mOcrResult.translated == null ||
                mOcrResult.translated.Regions == null || mOcrResult.translated.Regions.length <= 0) {
            return;
        }

        displayTextAvoidOverlap(mResultlayer, mOcrResult);
    }

    private void setUiVisibility(Boolean visibility) {
        mUiVisibility = visibility;

        if(mUiVisibility) {
            mResultlayer.setVisibility(View.VISIBLE);
        } else {
            mResultlayer.setVisibility(View.GONE);
        }
    }

    private void requestTranslation() {
        final Activity activity = this;
        // The command id is stored on the shared model before processImage is called.
        MiLensModel.instance().setCommandId(106);
        String file = MiLensModel.instance().getProcessImagePath();
        Bitmap image = MiLensModel.instance().getProcessImage();
        MiLensModel.instance().processImage(file, image, new MiLensModel.ICallback() {
            @Override
            public void onGetResult(final LensJsonBean result) {
                // Results change views, so they are posted to the UI thread. Debug info is
                // ignored.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(result);
                    }
                });
            }
            @Override
            public void onGetDebugInfo(LensJsonBean result) {
            }
            @Override
            public void onError(String error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError();
                    }
                });
            }
        });
    }

    /**
     * Hides the whole loading panel and draws the lines, and only then enables tap-to-toggle.
     */
    private void showResult(LensJsonBean result) {
        mLoading.setVisibility(View.GONE);
        createText(result);
        mState = STATE_SHOW_RESULT;
    }

    /**
     * Keeps the panel visible with the server error text but hides the progress bar. With state
     * ERROR, taps do nothing.
     */
    private void showError() {
        mLoadingText.setText(R.string.server_error);
        mLoadingBar.setVisibility(View.GONE);
        mState = STATE_ERROR;
    }

    /**
     * Makes the image and overlay the full screen width, with height from the preview's aspect
     * ratio, placed below the camera top bar. Nothing changes if the preview size is null,
     * gCameraRatio is 5, or the result would not fit the screen height. In those cases the
     * layout's own sizes stay in place.
     */
    private void initSize(Size preview_size) {
        if (preview_size == null || EyesApplication.gCameraRatio == 5){
            return;
        }
        int statusBarHeight = UiUtils.getCameraTopBarHeight(); //状态栏高度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screen_width = dm.widthPixels;
        int camera_width = screen_width;
        // Integer division truncates. For example, a 1920x1080 preview on a 1080-wide screen gives
        // 1080*1080/1920 = 607.
        int camera_height = preview_size.getHeight()*screen_width/preview_size.getWidth();
        if (camera_height + statusBarHeight <= dm.heightPixels) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mImageview.getLayoutParams();
            lp.width = camera_width;
            lp.height = camera_height;
            lp.setMargins(0, statusBarHeight, 0 , 0);
            mImageview.setLayoutParams(lp);

            lp = (FrameLayout.LayoutParams)mResultlayer.getLayoutParams();
            lp.width = camera_width;
            lp.height = camera_height;
            lp.setMargins(0, statusBarHeight, 0 , 0);
            mResultlayer.setLayoutParams(lp);
        }
    }
}

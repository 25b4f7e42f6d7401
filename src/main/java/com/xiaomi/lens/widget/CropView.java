/*
 * Shows a crop box over a displayed image that the user can drag and resize, then cuts the
 * matching region out of a bitmap. A touch on any of the four corner handles resizes the box, and
 * a touch on the box body moves it. Both paths end in adjustPosition, which writes the box
 * geometry, sizes the shadow views and places the handles around it. readImageOfffset should be
 * given the image's ImageView so that the offsets used to bound dragging, and subtracted when
 * cropping, match the drawn image. The two bottom buttons hide the handles and report cancel or
 * confirm through the callback, which must be set before either is clicked.
 */
package com.xiaomi.lens.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;

/**
 * The box geometry lives only in mCropView's layout params, so moveCrop, resizeCrop and
 * getCropBitmap read their state back from them rather than from fields.
 */
public class CropView extends RelativeLayout implements View.OnTouchListener {

    private static final int BUTTON_COUNT = 4;
    /**
     * Smallest box width and height, in raw pixels; unlike the ORIG_* sizes it is not scaled by
     * screen density.
     */
    private static final int MIN_SIZE = 200;

    private View mTopShadow;
    private View mLeftShadow;
    private View mRightShadow;
    private View mBottomShadow;

    /**
     * Indexed by the LEFT_TOP to RIGHT_BOTTOM constants below, which getButtonIndex and
     * adjustPosition rely on.
     */
    private View mButtons[] = new View[BUTTON_COUNT];
    private RelativeLayout mCropView;

    /**
     * Set on each ACTION_DOWN: -1 means the touch began on the box body, so ACTION_MOVE moves the
     * box instead of resizing it.
     */
    private int mTouchedButtonIndex = -1;
    private static final int LEFT_TOP = 0;
    private static final int LEFT_BOTTOM = 1;
    private static final int RIGHT_TOP = 2;
    private static final int RIGHT_BOTTOM = 3;

    /**
     * The gap between the finger and the edge being dragged, set on ACTION_DOWN and added on every
     * move so the box does not jump to the finger.
     */
    private float mButtonDownX = 0;
    private float mButtonDownY = 0;

    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Translation of the image inside its ImageView; zero until readImageOfffset is called.
     */
    private int mImageXOffset = 0;
    private int mImageYOffset = 0;

    /**
     * These start as dp values and initView overwrites them with pixels, e.g. ORIG_WIDTH 252 at
     * density 2 becomes (int)(504 + 0.5) = 504.
     */
    private int CORNER_WIDTH = 2;
    private int ORIG_WIDTH = 252;
    private int ORIG_HEIGHT = 197;
    private int ORIG_TOP = 200;
    private View cropRootView = null;
    public RecognizeCropViewCB recognizeCropViewCB;
    private RelativeLayout confirmExit;
    private RelativeLayout confirmCrop;

    public CropView(Context context) {
        super(context);
        initView(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the parent attaches the inflated layout as children, so the findViewById
        // calls below find its views.
        cropRootView = inflate(context, R.layout.crop_layout, this);
        mButtons[LEFT_TOP] = findViewById(R.id.btn_left_top);
        mButtons[LEFT_BOTTOM] = findViewById(R.id.btn_left_bottom);
        mButtons[RIGHT_TOP] = findViewById(R.id.btn_right_top);
        mButtons[RIGHT_BOTTOM] = findViewById(R.id.btn_right_bottom);
        mTopShadow = findViewById(R.id.top_shadow);
        mLeftShadow = findViewById(R.id.left_shadow);
        mRightShadow = findViewById(R.id.right_shadow);
        mBottomShadow = findViewById(R.id.bottom_shadow);
        mCropView = (RelativeLayout) findViewById(R.id.crop_view);
        for (int i = 0; i < BUTTON_COUNT; ++i) {
            mButtons[i].setOnTouchListener(this);
        }
        mCropView.setOnTouchListener(this);
        // All three gradient colours are 0, so the box has a transparent fill with a 2-pixel white
        // border and square corners.
        BackgroundDrawable d = new BackgroundDrawable(0, 0, 0, 2, Color.WHITE, 0);
        mCropView.setBackground(d);

        // Convert the dp based sizes to pixels
        float density = context.getResources().getDisplayMetrics().density;
        CORNER_WIDTH = (int) (CORNER_WIDTH * density + 0.5f);
        ORIG_WIDTH = (int) (ORIG_WIDTH * density + 0.5f);
        ORIG_HEIGHT = (int) (ORIG_HEIGHT * density + 0.5f);
        ORIG_TOP = (int) (ORIG_TOP * density + 0.5f);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        mScreenWidth = metric.widthPixels;
        mScreenHeight = metric.heightPixels;

        // Centres the default box horizontally, e.g. a 1080-pixel-wide screen and a 504-pixel box
        // give a left edge of 288.
        int origLeft = (mScreenWidth - ORIG_WIDTH) / 2;
        adjustPosition(origLeft, ORIG_TOP, ORIG_WIDTH, ORIG_HEIGHT);
        resetPosition();

        initBottomEvent();
    }

    private void initBottomEvent() {
        confirmExit = (RelativeLayout) findViewById(R.id.confirm_exit);
        confirmCrop = (RelativeLayout) findViewById(R.id.confirm_crop);
        confirmExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.event("CropPhotoCancel");
                showCorner(false);
                setButtomButtonVisible(GONE);
                // The callback gets false for cancel and true for confirm; a null callback here
                // throws.
                recognizeCropViewCB.recognizeCropView(false);
            }
        });
        confirmCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.event("CropPhotoOk");
                showCorner(false);
                setButtomButtonVisible(GONE);
                recognizeCropViewCB.recognizeCropView(true);
            }
        });
    }

    /**
     * Restores the centred default box from the pixel sizes computed in initView.
     */
    public void resetPosition() {
        int x = (mScreenWidth - ORIG_WIDTH) / 2;
        int y = ORIG_TOP;
        adjustPosition(x, y, ORIG_WIDTH, ORIG_HEIGHT);
    }

    public void setRecognizeCropViewCB(RecognizeCropViewCB recognizeCropViewCB) {
        this.recognizeCropViewCB = recognizeCropViewCB;
    }

    public interface RecognizeCropViewCB {
        void recognizeCropView(boolean isUpLoad);
    }

    /**
     * Takes a View visibility constant and applies it to both bottom buttons together.
     */
    public void setButtomButtonVisible(int isVisble) {
        confirmCrop.setVisibility(isVisble);
        confirmExit.setVisibility(isVisble);
    }

    public boolean isCropBottomVisible() {
        // Only confirmCrop is checked, which works because setButtomButtonVisible always changes
        // both buttons together.
        return confirmCrop.getVisibility() == VISIBLE;
    }

    /**
     * Matrix.getValues fills nine values row by row, so indexes 2 and 5 are the x and y
     * translation; scale is ignored and the values are truncated to int.
     */
    public void readImageOfffset(ImageView inImageView) {
        float []values = new float[9];
        Matrix matrix = inImageView.getImageMatrix();
        matrix.getValues(values);
        // Translation part of the image matrix
        mImageXOffset= (int)values[2];
        mImageYOffset= (int)values[5];
    }

    /**
     * Returns null for a null bitmap; otherwise one ratio of bitmap width to screen width maps
     * both axes, e.g. a 2160-wide bitmap on a 1080 screen gives ratio 2, so a box at leftMargin
     * 300 with offset 30 and width 504 becomes x 540 and w 1008.
     */
    public Bitmap getCropBitmap(Bitmap inBitmap) {
        Bitmap rtnBitmap = null;

        if (inBitmap != null) {
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mCropView.getLayoutParams();
            int imageWidth = inBitmap.getWidth();
            int imageHeight = inBitmap.getHeight();
            float screenRatio = ((float)imageWidth) / ((float)mScreenWidth);
            int x = (int)(screenRatio*(layout.leftMargin - mImageXOffset));
            int y = (int)(screenRatio*(layout.topMargin - mImageYOffset));
            int w = (int)(screenRatio*layout.width);
            int h = (int)(screenRatio*layout.height);

            // A box reaching left of or above the drawn image keeps only its part over the image,
            // and its origin stays inside the bitmap.
            if (x < 0) {
                w = Math.max(w + x, 1);
                x = 0;
            }
            if (y < 0) {
                h = Math.max(h + y, 1);
                y = 0;
            }
            // Keeps the origin on an existing pixel so that Bitmap.createBitmap, which throws when
            // the region leaves the source, gets an in-range start.
            x = Math.min(x, imageWidth - 1);
            y = Math.min(y, imageHeight - 1);

            // Trims the box so it ends at the bitmap's right edge, e.g. image width 2000, x 1500
            // and w 800 give w 500.
            if ( x + w > imageWidth ) {
                w = imageWidth - x;
                if (w < 0)
                    w = 1;
            }
            if ( y + h > imageHeight ) {
                h = imageHeight - y;
                if (h < 0)
                    h = 1;
            }
            rtnBitmap = Bitmap.createBitmap(inBitmap, x, y, w, h);
        }

        return rtnBitmap;

    }

    /**
     * INVISIBLE hides the handles but keeps them laid out, and they are shown again only through
     * this method.
     */
    public void showCorner(boolean isShow) {
        for (int i = 0; i < BUTTON_COUNT; ++i) {
            if (isShow) {
                mButtons[i].setVisibility(VISIBLE);
            } else {
                mButtons[i].setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Compares by identity; any view that is not a handle, in practice the box itself, gives -1.
     */
    private int getButtonIndex(View v) {
        for (int i = 0; i < BUTTON_COUNT; ++i) {
            if (v == mButtons[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw screen coordinates stay steady while the touched view moves under the finger, which
        // relative coordinates would not.
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchedButtonIndex = getButtonIndex(v);
                calculateDiff(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                // Adding the stored gap turns the finger position into the target position of the
                // dragged corner, or of the box's top-left for a move; each is kept no lower than
                // the image offset.
                x += mButtonDownX;
                y += mButtonDownY;
                if(x <mImageXOffset)
                    x = mImageXOffset;
                if(y <mImageYOffset)
                    y = mImageYOffset;

                if (mTouchedButtonIndex != -1) {
                    resizeCrop(x, y);
                } else {
                    moveCrop(x, y);
                }
                break;
        }
        // Consuming every event keeps ACTION_MOVE events coming after ACTION_DOWN; other actions
        // change nothing, and the handle index stays until the next down.
        return true;
    }

    /**
     * The gap mixes parent-relative edges with raw screen points, so adding it back gives the
     * edge's start position plus the finger's travel, e.g. left 288 touched at raw 300 gives -12,
     * and a finger at 400 then targets a left of 388.
     */
    private void calculateDiff(float x, float y) {
        switch (mTouchedButtonIndex) {
            case LEFT_TOP:
                mButtonDownX = mCropView.getLeft() - x;
                mButtonDownY = mCropView.getTop() - y;
                break;
            case LEFT_BOTTOM:
                mButtonDownX = mCropView.getLeft() - x;
                mButtonDownY = mCropView.getHeight() + mCropView.getTop() - y;
                break;
            case RIGHT_TOP:
                mButtonDownX = mCropView.getLeft() + mCropView.getWidth() - x;
                mButtonDownY = mCropView.getTop() - y;
                break;
            case RIGHT_BOTTOM:
                mButtonDownX = mCropView.getLeft() + mCropView.getWidth() - x;
                mButtonDownY = mCropView.getHeight() + mCropView.getTop() - y;
                break;
            default:
                mButtonDownX = mCropView.getLeft() - x;
                mButtonDownY = mCropView.getTop() - y;
                break;
        }
    }

    /**
     * Only the position changes, never the size; if the box would cross the right or bottom limit
     * (screen size minus image offset) that axis keeps its current margin, so the box stops rather
     * than shrinks.
     */
    private void moveCrop(float x, float y) {
        int width;
        int height;
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mCropView.getLayoutParams();
        width = layout.width;
        height = layout.height;

        // Example: screen 1080, offset 0, width 504 and a target x of 600 give 1104, which is over
        // 1080, so x stays at the current leftMargin.
        if (layout.width + x > mScreenWidth - mImageXOffset) {
            x = layout.leftMargin;
            width = layout.width;
        }

        if (layout.height + y > mScreenHeight - mImageYOffset) {
            y = layout.topMargin;
            height = layout.height;
        }
        adjustPosition((int) x, (int) y, width, height);
    }

    private int clipValueBetween(int value, int min, int max) {
        // If min exceeds max, max wins, e.g. clipping 50 to 100..80 returns 80.
        return Math.min(max, Math.max(min, value));
    }

    /**
     * dx and dy are the target position of the dragged corner, not deltas; the opposite corner
     * stays fixed and the dragged one is clamped so the box keeps at least MIN_SIZE and stays
     * inside the image bounds.
     */
    private void resizeCrop(float dx, float dy) {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        int limitX = 0;
        int limitY = 0;
        int maxX = 0;
        int maxY = 0;
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mCropView.getLayoutParams();
        x = layout.leftMargin;
        y = layout.topMargin;
        width = layout.width;
        height = layout.height;
        switch (mTouchedButtonIndex) {
            case LEFT_TOP:
                limitX = mImageXOffset;
                maxX = layout.leftMargin + layout.width;
                limitY = mImageYOffset;
                maxY = layout.topMargin + layout.height;
                // Example: left 288 and width 504 give maxX 792, so a target of 700 is clipped to
                // 592, leaving a width of 200.
                x = clipValueBetween((int) dx, limitX, maxX - MIN_SIZE);
                y = clipValueBetween((int) dy, limitY, maxY - MIN_SIZE);
                width = maxX - x;
                height = maxY - y;
                break;

            case LEFT_BOTTOM:
                limitX = mImageXOffset;
                maxX = layout.leftMargin + layout.width;
                int minY = layout.topMargin + MIN_SIZE;
                maxY = mScreenHeight - mImageYOffset;
                x = clipValueBetween((int) dx, limitX, maxX - MIN_SIZE);
                width = maxX - x;

                // The top edge stays fixed, and the bottom is clamped between top + MIN_SIZE and
                // the screen height minus the image offset.
                int y1 = clipValueBetween((int) dy, minY, maxY);
                height = y1 - layout.topMargin;
                break;

            case RIGHT_TOP:
                int minX = layout.leftMargin + MIN_SIZE;
                maxX = mScreenWidth - mImageXOffset;
                limitY = mImageYOffset;
                maxY = layout.topMargin + layout.height;
                y = clipValueBetween((int) dy, limitY, maxY - MIN_SIZE);
                // Mirrors LEFT_BOTTOM: the left edge stays, and the right edge is clamped between
                // left + MIN_SIZE and the screen width minus the offset.
                int x1 = clipValueBetween((int) dx, minX, maxX);
                width = x1 - x;
                height = maxY - y;
                break;

            case RIGHT_BOTTOM:
                minX = layout.leftMargin + MIN_SIZE;
                maxX = mScreenWidth - mImageXOffset;
                minY = layout.topMargin + MIN_SIZE;
                maxY = mScreenHeight - mImageYOffset;
                // Both the left and top edges stay, so only the width and height change here.
                x1 = clipValueBetween((int) dx, minX, maxX);
                int y2 = clipValueBetween((int) dy, minY, maxY);
                width = x1 - x;
                height = y2 - y;
                break;
        }
        adjustPosition(x, y, width, height);
    }

    /**
     * The single place that writes box geometry: widths and heights below MIN_SIZE are raised to
     * it before anything is placed, while x and y are used as given.
     */
    private void adjustPosition(int x, int y, int width, int height) {
        RelativeLayout.LayoutParams layout =
                (RelativeLayout.LayoutParams) mCropView.getLayoutParams();
        if (width <= MIN_SIZE) {
            width = MIN_SIZE;
        }

        if (height <= MIN_SIZE) {
            height = MIN_SIZE;
        }

        layout.leftMargin = x;
        layout.topMargin = y;
        layout.width = width;
        layout.height = height;
        mCropView.setLayoutParams(layout);

        RelativeLayout.LayoutParams layoutTopShadow =
                (RelativeLayout.LayoutParams) mTopShadow.getLayoutParams();
        // The top shadow covers everything above the box, and the left shadow covers the box's
        // rows to its left; the right shadow takes only its top and height here.
        layoutTopShadow.height = layout.topMargin;
        mTopShadow.setLayoutParams(layoutTopShadow);

        RelativeLayout.LayoutParams layoutLeftShadow =
                (RelativeLayout.LayoutParams) mLeftShadow.getLayoutParams();
        layoutLeftShadow.topMargin = layout.topMargin;
        layoutLeftShadow.height = layout.height;
        layoutLeftShadow.width = layout.leftMargin;
        mLeftShadow.setLayoutParams(layoutLeftShadow);

        RelativeLayout.LayoutParams layoutRightShadow =
                (RelativeLayout.LayoutParams) mRightShadow.getLayoutParams();
        layoutRightShadow.topMargin = layout.topMargin;
        layoutRightShadow.height = layout.height;
        mRightShadow.setLayoutParams(layoutRightShadow);

        RelativeLayout.LayoutParams cornerParm =
                (RelativeLayout.LayoutParams) mButtons[0].getLayoutParams();
        // Handles overhang the box corners by CORNER_WIDTH. Right and bottom handles subtract
        // their own size, e.g. x 288, width 504, handle width 60 and CORNER_WIDTH 4 give 736,
        // putting the handle's far edge at 796, 4 past 792.
        cornerParm.leftMargin = x - CORNER_WIDTH;
        cornerParm.topMargin = y - CORNER_WIDTH;
        mButtons[0].setLayoutParams(cornerParm);

        cornerParm = (RelativeLayout.LayoutParams) mButtons[1].getLayoutParams();
        cornerParm.leftMargin = x - CORNER_WIDTH;
        cornerParm.topMargin = y + height - cornerParm.height + CORNER_WIDTH;
        mButtons[1].setLayoutParams(cornerParm);

        cornerParm = (RelativeLayout.LayoutParams) mButtons[2].getLayoutParams();
        cornerParm.leftMargin = x + width - (cornerParm.width - CORNER_WIDTH);
        cornerParm.topMargin = y - CORNER_WIDTH;
        mButtons[2].setLayoutParams(cornerParm);

        cornerParm = (RelativeLayout.LayoutParams) mButtons[3].getLayoutParams();
        cornerParm.leftMargin = x + width - (cornerParm.width - CORNER_WIDTH);
        cornerParm.topMargin = y + height - (cornerParm.height - CORNER_WIDTH);
        mButtons[3].setLayoutParams(cornerParm);

        mCropView.requestLayout();

    }

    /**
     * This four-argument RelativeLayout constructor exists only from API level 21.
     */
    public CropView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView(context);
    }

    /**
     * A rectangle filled with a bottom-to-top gradient of three colours, with a stroke of the
     * given width and colour and the given corner radius.
     */
    public static class BackgroundDrawable extends GradientDrawable {
        public BackgroundDrawable(int pStartColor, int pCenterColor, int pEndColor, int pStrokeWidth, int pStrokeColor,
                                  float pCornerRadii) {
            super(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                    pStartColor,
                    pCenterColor,
                    pEndColor});

            this.setStroke(pStrokeWidth, pStrokeColor);
            this.setShape(RECTANGLE);
            this.setCornerRadius(pCornerRadii);
        }
    }
}

/*
 * Base card view that slides in from the bottom of the screen and can be dragged or animated
 * between its default height and the usable screen height. A touch listener accumulates vertical
 * drags in the scroll field, clamped to the expandable range. scaleHeight turns that value into
 * the root's height, margins and padding, and passes a 0-to-1 progress to handleChildViews for
 * subclasses. On release, or when the scale image is tapped, moveTo animates to the collapsed or
 * expanded end. On devices with a navigation bar, the bar turns white once the card is expanded
 * and transparent when it collapses or hides.
 */
package com.xiaomi.lens.ocr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.R;
import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.utils.UiUtils;
import com.xiaomi.lens.widget.ARViewContainer;

import miui.app.Activity;

public abstract class CardBaseView extends FrameLayout {

    private static final int CARD_MOVE_TIME = 300;
    /**
     * Collapsed card height in pixels, resolved from the dimension id given to the constructor.
     */
    private int mDefaultHeight;
    private int mDefaultMargin;
    private ImageView mScaleImage;
    private FrameLayout root;
    private FrameLayout.LayoutParams layoutParams;

    /**
     * Accumulated drag offset: 0 when collapsed, negative as the card grows, never below
     * -(screenHeight - mDefaultHeight).
     */
    private int scroll = 0;
    /**
     * Raw Y of the previous touch event, reset on every MOVE so each MOVE adds only its own delta.
     */
    private int downY = 0;
    private int lastMoveY;
    private boolean click;

    /**
     * Top padding grows from 0 to mFinalTopPadding - mTopMargin as the card expands.
     */
    private int mTopMargin;
    private int mFinalTopPadding;
    /**
     * Usable screen height, reduced in the constructor by status and navigation bars; minus
     * mDefaultHeight it gives the expandable range.
     */
    private int screenHeight;

    public CardBaseView(@NonNull Context context, int layoutId) {
        this(context, layoutId, R.dimen.dp_size_318);
    }

    public CardBaseView(@NonNull Context context, int layoutId,int defaultHeight) {
        super(context);
        LayoutInflater.from(context).inflate(layoutId, this);
        root = findViewById(R.id.card_root);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (canToFullScreen()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downY = (int) event.getRawY();
                            // click stays true if no MOVE follows DOWN. Then UP neither expands
                            // nor collapses. Each gesture starts with no direction of its own.
                            click = true;
                            lastMoveY = 0;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            click = false;
                            // Dragging up gives a negative delta, making scroll more negative and
                            // the card taller. Example: with screenHeight 2000 and mDefaultHeight
                            // 600, dragging up 300 px leaves scroll at -300, and a further 1200 px
                            // up is clamped to -1400.
                            int moveY = (int) (event.getRawY() - downY);
                            scroll += moveY;
                            downY = (int) event.getRawY();
                            if (scroll > 0) {
                                scroll = 0;
                            }
                            if (-scroll > screenHeight - mDefaultHeight) {
                                scroll = -(screenHeight - mDefaultHeight);
                            }
                            scaleHeight(-scroll);
                            if (moveY != 0) {
                                // Only non-zero deltas are remembered, so the direction of the
                                // gesture's last real movement decides the snap on release.
                                lastMoveY = moveY;
                                // Any downward movement restores the transparent navigation bar at
                                // once, before the card settles.
                                if (moveY > 0) {
                                    changeNavigation(false);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!click) {
                                // A last movement upward expands and any other collapses; a drag
                                // whose moves were all zero keeps lastMoveY at 0 and collapses.
                                moveTo(lastMoveY < 0);
                            }
                            break;
                    }
                }
                // The event is consumed in every case, even when canToFullScreen returns false and
                // the card is not resized.
                return true;
            }
        });

        // Subclass setup runs before the dimension fields below are read, so initView must not
        // rely on them.
        initView();
        mDefaultHeight = context.getResources().getDimensionPixelSize(defaultHeight);
        mDefaultMargin = context.getResources().getDimensionPixelSize(R.dimen.dp_size_9_33);
        mFinalTopPadding = context.getResources().getDimensionPixelSize(R.dimen.dp_size_28_67);
        mTopMargin = context.getResources().getDimensionPixelSize(R.dimen.dp_size_12_67);
        // A non-zero value of this global setting is treated as full-screen mode, where only notch
        // phones lose the status bar height. Otherwise, with a navigation bar, its fixed height is
        // removed, plus the status bar height on notch phones.
        boolean isFullScreen = Settings.Global.getInt(getContext().getContentResolver(), "force_fsg_nav_bar", 0) != 0;
        int statusBarHeight = UiUtils.getStatusBarHeight();
        boolean isLiuhaiPhone = UiUtils.isNotchPhone();
        screenHeight = Constants.screenHeight;
        if (isFullScreen) {
            if (isLiuhaiPhone) {
                screenHeight = screenHeight - statusBarHeight;
            }
        } else {
            if (UiUtils.hasNativageBar) {
                int navigationHeight = getResources().getDimensionPixelSize(R.dimen.dp_size_43);
                if (isLiuhaiPhone) {
                    screenHeight = screenHeight - statusBarHeight - navigationHeight;
                } else {
                    screenHeight = screenHeight - navigationHeight;
                }
            }
        }
    }

    boolean canToFullScreen() {
        return true;
    }

    private void addOrShowScaleImage() {
        // Created and added on the right edge only once; later calls just make it visible again.
        // Tapping it collapses the card and resets the navigation bar.
        if (mScaleImage == null) {
            mScaleImage = new ImageView(getContext());
            int scaleImageVPadding = getResources().getDimensionPixelSize(R.dimen.dp_size_7_33);
            int scaleImageHPadding = getResources().getDimensionPixelSize(R.dimen.dp_size_12);
            mScaleImage.setPadding(scaleImageHPadding, scaleImageVPadding, scaleImageHPadding, scaleImageVPadding);
            mScaleImage.setScaleType(ImageView.ScaleType.FIT_XY);
            int scaleImageW = getResources().getDimensionPixelSize(R.dimen.dp_size_46);
            int scaleImageH = getResources().getDimensionPixelSize(R.dimen.dp_size_36_67);
            mScaleImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeNavigation(false);
                    moveTo(false);
                }
            });
            mScaleImage.setImageResource(R.drawable.card_scale);
            LayoutParams layoutParams = new LayoutParams(scaleImageW, scaleImageH);
            layoutParams.gravity = Gravity.RIGHT;
            addView(mScaleImage, layoutParams);
        }
        mScaleImage.setVisibility(VISIBLE);
    }

    private void moveTo(boolean toFullScreen) {
        int finalY = 0;
        if (toFullScreen) {
            finalY = screenHeight - mDefaultHeight;
        }
        // animatorChange must run before scroll is updated, because it starts the animation from
        // the current -scroll. scroll then takes the target value right away, so a drag during the
        // animation continues from the target.
        animatorChange(finalY, toFullScreen);
        scroll = -finalY;
    }

    private void animatorChange(int finalY, final boolean toFullScreen) {
        // Animates the extra height from its current value to finalY. The listener's local scroll
        // shadows the field, which it leaves untouched.
        ValueAnimator fieldAnimator = ValueAnimator.ofInt(-scroll, finalY);
        fieldAnimator.setDuration(CARD_MOVE_TIME);
        fieldAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int scroll = (int) animation.getAnimatedValue();
                scaleHeight(scroll);
            }
        });
        fieldAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only expansion ends with the flat background, the scale image and a white
                // navigation bar; collapse keeps what the last scaleHeight frame set.
                if (toFullScreen) {
                    root.setBackgroundResource(R.drawable.bg_white_f2);
                    addOrShowScaleImage();
                    changeNavigation(true);
                }
            }
        });
        fieldAnimator.start();
    }

    private void changeNavigation(boolean toWhiteMode) {
        // Acts only on devices that are not full-screen and have a navigation bar, and the view's
        // context must be an Activity of the imported type for the cast to succeed.
        if (!EyesApplication.getInstance().isFullScreenDevice() && UiUtils.hasNativageBar) {
            Window window = ((Activity) getContext()).getWindow();
            if (window != null) {
                int color = window.getNavigationBarColor();
                // Skips the flag changes when the bar already has the target color.
                if ((toWhiteMode && color != Color.WHITE) || (!toWhiteMode && color != Color.TRANSPARENT)) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    int flag = SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    if (!toWhiteMode) {
                        window.setNavigationBarColor(Color.TRANSPARENT);
                        // Transparent mode also lets the layout extend under the navigation bar.
                        flag = flag | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    } else {
                        window.setNavigationBarColor(Color.WHITE);
                    }
                    window.getDecorView().setSystemUiVisibility(flag);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                }
            }
        }
    }

    private void scaleHeight(int scroll) {
        // The first call caches the root's layout params and replaces mDefaultMargin with the
        // root's actual left margin, so later margins shrink from that value.
        if (layoutParams == null) {
            layoutParams = (LayoutParams) root.getLayoutParams();
            mDefaultMargin = layoutParams.leftMargin;
        }
        int h = mDefaultHeight + scroll;
        h = Math.max(h, mDefaultHeight);
        layoutParams.height = h;
        // progress runs from 0 when collapsed to 1 at the full range. Example: a range of 1400 and
        // extra height 700 give 0.5, so a 28 px default margin becomes 14 px of margin and 14 px
        // of side padding.
        float progress = (scroll * 1.0f / (screenHeight - mDefaultHeight));
        handleChildViews(progress);
        int margin = (int) (mDefaultMargin * (1 - progress));
        layoutParams.leftMargin = layoutParams.rightMargin = layoutParams.topMargin = layoutParams.bottomMargin = margin;
        root.setLayoutParams(layoutParams);
        // Each frame resets the rounded background and hides the scale image; the expanded look
        // returns only at the end of an expand animation.
        root.setBackgroundResource(R.drawable.bg_60px_white_f2);
        if (mScaleImage != null) {
            mScaleImage.setVisibility(GONE);
        }
        int padding = (int) ((mFinalTopPadding - mTopMargin) * progress);
        int hPadding = (int) (mDefaultMargin * progress);
        root.setPadding(hPadding, padding, hPadding, 0);
    }

    void handleChildViews(float progress) {

    }

    private void showAnim() {
        // Starts one screen height below its place and slides up, becoming visible when the
        // animation starts.
        ObjectAnimator ctrTran = ObjectAnimator.ofFloat(this, "translationY", Constants.screenHeight, 0);
        ctrTran.setDuration(CARD_MOVE_TIME);
        ctrTran.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setVisibility(VISIBLE);
            }
        });
        ctrTran.start();
    }

    private void hideAnim(boolean removeView) {
        // The navigation bar returns to transparent before the slide-down begins.
        changeNavigation(false);
        ObjectAnimator ctrTran = ObjectAnimator.ofFloat(this, "translationY", 0, Constants.screenHeight);
        ctrTran.setDuration(CARD_MOVE_TIME);
        ctrTran.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(GONE);
                // When removal is requested, the card leaves its parent only if that parent is an
                // ARViewContainer; otherwise it just stays hidden.
                if (removeView && getParent() instanceof ARViewContainer) {
                    ((ARViewContainer) getParent()).removeView(CardBaseView.this);
                }
            }
        });
        ctrTran.start();
    }

    public void hideAndRemoveSelf() {
        hideAnim(true);
    }

    public void hideView() {
        hideAnim(false);
    }

    public void showView() {
        showAnim();
    }

    protected void copy() {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds whatever textForCopy returns, so the default empty string still replaces
        // the clipboard contents and shows the copied toast.
        ClipData mClipData = ClipData.newPlainText(null, textForCopy());
        cm.setPrimaryClip(mClipData);
        MLToast.showInCamera(R.string.copy_done);
    }

    String textForCopy(){
        //需要重写
        return "";
    }

    /**
     * Called from the CardBaseView constructor after the layout is inflated and the touch listener
     * set, so findViewById works but the subclass's own constructor body has not run yet.
     */
    abstract void initView();

}

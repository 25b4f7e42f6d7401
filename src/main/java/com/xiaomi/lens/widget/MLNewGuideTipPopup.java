/*
 * Shows a guide tip as a full-screen dialog, with a bubble and an arrow placed next to an anchor
 * view. Each static show method reads a shared-preferences flag, then posts a Runnable to the
 * anchor so the anchor's size and layout params are read after layout. The Runnable computes a top
 * coordinate and passes the arrow mode, position and anchor size through setters before calling
 * show(). The flag is written false straight after posting, so each tip is shown at most once
 * while the flag stays false. onCreate reads those fields, so the setters must run before the
 * dialog is first shown.
 */
package com.xiaomi.lens.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.R;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.utils.UiUtils;

public class MLNewGuideTipPopup extends Dialog {


    private String text;
    private static final String HOME_CHANGE_MODE = "ChangeAppMode";
    private static final String OCR_COPY_TIP = "ocrCopyTip";

    private int arrowMode; // 0: arrow below the tip, 1: arrow above the tip
    /**
     * Vertical reference point of the anchor in window pixels, set by setMargin; onCreate turns it
     * into the bubble's top margin according to arrowMode.
     */
    private int top;
    private int left;
    /**
     * Anchor height and width, set by setAthorSize; the height offsets the bubble below the anchor
     * and the width centres it.
     */
    private int athorHeight;
    private int athorWidth;

    public MLNewGuideTipPopup(Context context) {
        super(context);
    }

    public void setArrowMode(int arrowMode) {
        this.arrowMode = arrowMode;
    }

    public MLNewGuideTipPopup(@NonNull Context context, int themeResId, String tip) {
        super(context, themeResId);
        this.text = tip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_guide_pop_view, null);
        setContentView(root);
        View contentPop = root.findViewById(R.id.content_pop);
        ImageView topArrow = root.findViewById(R.id.top_arrow);
        ImageView bottomArrow = root.findViewById(R.id.bottom_arrow);
        // The pivot is placed at the centre of the arrow's dimensions, so the 180° rotation flips
        // the arrow in place to point down at an anchor below the bubble.
        bottomArrow.setPivotY(getContext().getResources().getDimensionPixelOffset(R.dimen.dp_size_7_67) / 2);
        bottomArrow.setPivotX(getContext().getResources().getDimensionPixelOffset(R.dimen.dp_size_8) / 2);
        bottomArrow.setRotation(180);
        int marginTop = 0;
        // Mode 0 puts the bubble 40dp above the anchor's top, and mode 1 puts it directly under
        // the anchor. Any other value leaves marginTop at 0 and neither arrow is made visible
        // here.
        if (arrowMode == 0) {
            bottomArrow.setVisibility(View.VISIBLE);
            marginTop = top - getContext().getResources().getDimensionPixelOffset(R.dimen.dp_size_40);
        } else if(arrowMode == 1){
            topArrow.setVisibility(View.VISIBLE);
            marginTop = top + athorHeight;
        }
        LinearLayout.LayoutParams topArrowLayoutParams = (LinearLayout.LayoutParams) topArrow.getLayoutParams();
        LinearLayout.LayoutParams bottomArrowLayoutParams = (LinearLayout.LayoutParams) bottomArrow.getLayoutParams();


        TextView textView = root.findViewById(R.id.tv_text);
        textView.setText(text);
        int textLength = getTextLength(textView);
        // Centres the bubble over the anchor, for example left 100, anchor width 200 and bubble
        // width 300 give 100 + 100 - 150 = 50.
        int margintLeft = left + athorWidth/2 - textLength/2;
        if(margintLeft < 0 ){
            topArrowLayoutParams.leftMargin = Math.max(topArrowLayoutParams.leftMargin + margintLeft,  -(textLength / 2));
            bottomArrowLayoutParams.leftMargin = Math.max(bottomArrowLayoutParams.leftMargin + margintLeft, -(textLength / 2));
        }else if( margintLeft > Constants.screenWidth - textLength) {
            bottomArrowLayoutParams.leftMargin = (int) Math.min(bottomArrowLayoutParams.leftMargin + margintLeft + textLength - Constants.screenWidth, textLength / 2.3f);
            topArrowLayoutParams.leftMargin = (int) Math.min(topArrowLayoutParams.leftMargin + margintLeft + textLength - Constants.screenWidth, textLength / 2.3f);
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentPop.getLayoutParams();
        // Clamps the bubble into [0, screenWidth - textLength]; a bubble wider than the screen
        // ends up at 0 because the max is applied last.
        layoutParams.leftMargin = Math.max(Math.min(margintLeft, Constants.screenWidth - textLength), 0);
        layoutParams.topMargin = marginTop;
        contentPop.setLayoutParams(layoutParams);
        // The window fills the screen, so margins count from its origin and a tap anywhere
        // dismisses the tip.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The bubble width is the tip text measured with the TextView's typeface and size, plus the
     * fixed dp_size_33 dimension. This width drives both the centring and the clamping above.
     */
    private int getTextLength(TextView textView) {
        Paint paint = new Paint();
        paint.setTypeface(textView.getTypeface());
        paint.setTextSize(textView.getTextSize());
        float textWidth = paint.measureText(text);
        return (int) (getContext().getResources().getDimensionPixelSize(R.dimen.dp_size_33) + textWidth);
    }

    public static void showChangeModeTip(View athor, Activity activity) {
        // A missing key reads as true, so the tip shows the first time.
        boolean show = (boolean) SPUtil.getInstant().getFromSp(HOME_CHANGE_MODE, true);
        if (show) {
            athor.post(new Runnable() {
                @Override
                public void run() {
                    MLNewGuideTipPopup popup = new MLNewGuideTipPopup(activity, R.style.TranNaviFullDialog, "侧滑切换模式");
                    popup.setArrowMode(0);
                    // The cast requires the anchor to sit in a FrameLayout-compatible parent;
                    // other params types throw ClassCastException inside the posted Runnable.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) athor.getLayoutParams();
                    popup.setAthorSize(athor.getMeasuredHeight(),athor.getWidth());
                    boolean isFullScreen = Settings.Global.getInt(activity.getContentResolver(), "force_fsg_nav_bar", 0) != 0;
                    // The anchor's top is derived from its bottom margin, for example screen
                    // height 2000, bottomMargin 100 and height 150 give 1750.
                    int top = Constants.screenHeight - layoutParams.bottomMargin - athor.getMeasuredHeight();
                    // Subtracts 47dp when the global setting reads 0 and UiUtils reports a
                    // navigation bar, and subtracts the status bar height on notch phones.
                    if(!isFullScreen && UiUtils.hasNativageBar){
                        top -=  activity.getResources().getDimensionPixelOffset(R.dimen.dp_size_47);
                    }
                    if(UiUtils.isNotchPhone()){
                        top -= UiUtils.getStatusBarHeight();
                    }
                    popup.setMargin(top, layoutParams.leftMargin);
                    popup.show();
                }
            });
            // The flag is saved before the posted Runnable runs, so the tip counts as shown even
            // if the dialog never appears.
            SPUtil.getInstant().saveToSp(HOME_CHANGE_MODE, false);
        }
    }

    public static void showOcrCopyTip(OcrTextView athor, Context context) {
        boolean show = (boolean) SPUtil.getInstant().getFromSp(OCR_COPY_TIP, true);
        if (show) {
            athor.post(new Runnable() {
                @Override
                public void run() {
                    MLNewGuideTipPopup popup = new MLNewGuideTipPopup(context, R.style.TranNaviFullDialog, "点击高亮文字，可复制、翻译内容");
                    popup.setArrowMode(1);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) athor.getLayoutParams();
                    // Lowest allowed reference point, so that a bubble placed below the anchor
                    // stays above the bottom 40dp of the screen.
                    int top =  Constants.screenHeight - athor.getMeasuredHeight() - context.getResources().getDimensionPixelOffset(R.dimen.dp_size_40);
                    boolean isFullScreen = Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) != 0;
                    if(!isFullScreen && UiUtils.hasNativageBar){
                        top -=  context.getResources().getDimensionPixelOffset(R.dimen.dp_size_47);
                    }
                    if(UiUtils.isNotchPhone()){
                        top -= UiUtils.getStatusBarHeight();
                    }
                    // Takes the smaller of the anchor's topMargin and that limit; onCreate then
                    // adds the anchor height in mode 1.
                    popup.setMargin(Math.min(layoutParams.topMargin,top), layoutParams.leftMargin);
                    popup.setAthorSize(athor.getMeasuredHeight(),athor.getWidth());
                    popup.show();
                }
            });
            SPUtil.getInstant().saveToSp(OCR_COPY_TIP, false);
        }
    }

    /**
     * Only stores values; they take effect when onCreate runs on the first show().
     */
    private void setMargin(int top, int leftMargin) {
        this.top = top;
        left = leftMargin;
    }

    public void setAthorSize(int athorHeight, int width) {
        this.athorHeight = athorHeight;
        this.athorWidth = width;
    }
}

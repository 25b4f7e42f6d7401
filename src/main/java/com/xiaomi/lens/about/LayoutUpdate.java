/*
 * A RelativeLayout that inflates the about button and its new-version marker, adjusts their
 * placement for some device types, and opens AboutActivity when tapped. It is registered on the
 * default EventBus only while attached to a window. An UpdateEvent shows or hides the marker, and
 * for a version that has not been ignored it also opens the update dialog from the host activity.
 */
package com.xiaomi.lens.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.xiaomi.lens.MessageEvent;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.update.UpdateDialog;
import com.xiaomi.lens.update.UpdateModel;
import com.xiaomi.lens.utils.UiUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LayoutUpdate extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "Upgrade";

    private View imgInfoNew;

    /**
     * All constructors chain to the three-argument one, which inflates and sets up the views.
     */
    public LayoutUpdate(Context context) {
        this(context, null);
    }

    public LayoutUpdate(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutUpdate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        // With attachToRoot true, the layout's children go straight into this view, so
        // findViewById on this finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_update, this, true);
        // The whole layout is one click target, and onClick acts only when the clicked view is
        // this.
        setOnClickListener(this);

           imgInfoNew = findViewById(R.id.imgInfoNew);

        // Notch screens: the button shrinks to 85% and gets a 12 dp right margin. Its top margin
        // is half a dp upward on E2 and half a dp downward otherwise. The marker is not moved
        // here.
        if (UiUtils.isLiuHaiScreen()) {
            View aboutButton = UiUtils.findImage(this, R.id.btn_about, null, null);
            aboutButton.setScaleX(0.85f);
            aboutButton.setScaleY(0.85f);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) aboutButton.getLayoutParams();
            int offsetTop = (UiUtils.isE2Phone()?-UiUtils.dpToPixel(0.5f):UiUtils.dpToPixel(0.5f));
            int offsetRight =  UiUtils.dpToPixel(12.0f);
            lp.setMargins(0, offsetTop, offsetRight, 0);
            aboutButton.setLayoutParams(lp);
        } else if (UiUtils.isE6Phone() ||
                (UiUtils.IS_C3C || UiUtils.IS_C3D)) {
            View aboutButton = this.findViewById(R.id.btn_about);
            // This scale is about 0.885.
            float ratio = (float) (23.0 / 26.0);
            aboutButton.setScaleX(ratio);
            aboutButton.setScaleY(ratio);

            int top = UiUtils.getCameraTopBarHeight();
            int right = 89;
            // 66*0.885 = 58.38, and the +0.5 rounds it to 58.
            int btnWidth = (int) (66 * ratio + 0.5);
            int btnHeight = (int) (66 * ratio + 0.5);
            // Centers the button in the top bar height and in an 89 px right strip. For example,
            // offsetRight = (89-58+1)/2 = 16, and a 100 px bar gives offsetTop = (100-58+1)/2 =
            // 21.
            int offsetTop = (top - btnHeight + 1) / 2;
            int offsetRight = (right - btnWidth + 1) / 2;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) aboutButton.getLayoutParams();
            lp.setMargins(lp.leftMargin, offsetTop, offsetRight, lp.bottomMargin);
            lp.width = btnWidth;
            lp.height = btnHeight;
            aboutButton.setLayoutParams(lp);

            lp = (RelativeLayout.LayoutParams) imgInfoNew.getLayoutParams();
            // The marker sits 20*ratio (17.7) below the button's top and 30*ratio-0.5 (26.04) past
            // its right margin, and the int casts truncate. With the values above this gives a top
            // of 38 and a right of 42.
            lp.setMargins(lp.leftMargin, (int)(offsetTop+20*ratio), (int)(offsetRight+30*ratio-0.5), lp.bottomMargin);
            // The marker is a fixed 7x7 px.
            lp.width = 7;
            lp.height = 7;
            imgInfoNew.setLayoutParams(lp);
        } else{
            // D1S only shifts the button down 10 px from its layout margins.
            if(UiUtils.IS_D1S) {
                View aboutButton = this.findViewById(R.id.btn_about);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) aboutButton.getLayoutParams();
                lp.setMargins(lp.leftMargin, lp.topMargin+10, lp.rightMargin, lp.bottomMargin);
                aboutButton.setLayoutParams(lp);

                RelativeLayout.LayoutParams newLp = (RelativeLayout.LayoutParams)imgInfoNew.getLayoutParams();
                // The marker keeps its own margins and moves down by the same 10px.
                newLp.setMargins(newLp.leftMargin, newLp.topMargin+10,newLp.rightMargin, newLp.bottomMargin);
                imgInfoNew.setLayoutParams(newLp);
            }
        }


    }

    //设置新版本标记
    private void setHasNewVersion(boolean hasNew) {
        // GONE rather than INVISIBLE, so a hidden marker takes no layout space.
        if (hasNew){
            imgInfoNew.setVisibility(VISIBLE);
        }else {
            imgInfoNew.setVisibility(GONE);
        }
    }

    /**
     * MAIN_ORDERED delivers the event on the main thread through a queue, so the views and the
     * dialog are handled there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onUpdateNewVersion(MessageEvent.UpdateEvent event){
        // A null event counts as no new version.
        boolean hasNew = event == null ? false : event.isHasNew();
        setHasNewVersion(hasNew);

        //有新版
        if(hasNew && (getContext() instanceof Activity)){
            //如果不是忽略该版本
            boolean isIgonred = UpdateModel.instance.ignoreThisVersionAutoUpdate();
            // The dialog needs the host Activity and is skipped once that activity is destroyed.
            Activity activity = (Activity)getContext();
            if (!isIgonred && !activity.isDestroyed()){
                UpdateDialog.showUpdateDialog(activity);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows window attachment and is undone on detach, so events arrive only
        // while the view is on screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    private void startAboutActivity() {
        Intent intent = new Intent(getContext(), AboutActivity.class);
        getContext().startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view == this) {
            // Records a statistics event before opening the about screen.
            Statistics.event("About");
            startAboutActivity();
        }
    }

    /**
     * Sends touches on a group to the layout handler and other views to the view handler.
     * Returning false leaves the event unconsumed so click handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v instanceof  ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            UiUtils.layoutCommonTouch(vg, event);
        } else {
            UiUtils.viewCommonTouch(v, event);
        }
        return false;
    }
}

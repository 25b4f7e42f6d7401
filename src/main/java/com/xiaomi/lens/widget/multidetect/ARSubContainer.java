/*
 * Shows realtime translation results over the camera view and hosts child views whose positions
 * follow image tracking. Instances built with one or two arguments create a
 * RealtimeTranslateDrawer and subscribe to EventBus. Translation result events hand text lines to
 * the drawer, and each repaint draws them on the canvas. Tracking updates shift each child by a
 * perspective transform of its margin point. Touch events on empty areas toggle visibility, and
 * leaving app mode 2 or calling clear erases the drawn text.
 */
package com.xiaomi.lens.widget.multidetect;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.history.HistoryRecordsModel;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.model.RealtimeTranslateDrawer;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.utils.OpenCVUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ARSubContainer extends FrameLayout implements View.OnClickListener {
    private RealtimeTranslateDrawer mDrawer;

    public ARSubContainer(@NonNull Context context) {
        this(context, null, -1);
        initView(context);
    }

    public ARSubContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
        initView(context);
    }


    /**
     * Only the one- and two-argument constructors call this, after the three-argument constructor
     * has run.
     */
    public void initView(Context context) {
        mDrawer = new RealtimeTranslateDrawer();
        // FrameLayout skips onDraw by default, so without this the drawer's text would never be
        // painted.
        setWillNotDraw(false);
        // Registered at construction, so events before the first attach are received too. The
        // matching unregister is in onDetachedFromWindow, and onAttachedToWindow registers again.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The text is drawn in the container's own onDraw, which runs before the children are
        // drawn, so child views appear on top of it.
        mDrawer.drawTranslateText(canvas);
        super.onDraw(canvas);
    }

    /**
     * Creates no drawer and does not register, so clearTranslate's null check covers views built
     * this way.
     */
    public ARSubContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view taken out of its parent and added back was unregistered at the detach. A view
        // from the three-argument constructor has no drawer and stays unregistered.
        if (mDrawer != null && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Flips between VISIBLE and GONE, so an INVISIBLE container becomes VISIBLE on the first
     * toggle.
     */
    private void toggleView() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(GONE);
        } else{
            setVisibility(VISIBLE);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTouchEmptyAreaEvent(Events.TouchEmptyAreaEvent event){

        if (Constants.gIsRecordModel) {
            if (HistoryRecordsModel.instance().isIsTranslateRecord()) {
                toggleView();
            }
        }else {
            if(MiLensModel.instance().isDetailState() && MiLensModel.instance().getAppMode() == 2){
                toggleView();
            }
        }
    }

    /**
     * Does nothing unless OpenCV is enabled and the app mode is 0. Every child must carry
     * FrameLayout.LayoutParams, or the cast fails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Events.EImageTrackUpdated event) {
        if (Constants.gEnableOpenCV) {
            if (MiLensModel.instance().getAppMode() != 0) {
                return;
            }
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View v = getChildAt(i);
                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                // The margins stay as the fixed reference point and only the translation changes.
                // Margins of (100, 200) mapped to (110, 190) give a translation of (10, -10), and
                // this is recomputed each update rather than added up.
                float src[] = new float[2];
                src[0] = lp.leftMargin;
                src[1] = lp.topMargin;
                float[] dst = OpenCVUtils.perspectiveTransformPoints(src, getWidth(), getHeight());
                // When the transform returns null, the child keeps whatever translation it had
                // before.
                if (dst != null) {
                    v.setTranslationX(dst[0] - src[0]);
                    v.setTranslationY(dst[1] - src[1]);
                }
            }
            requestLayout();
        }
    }

    /**
     * 静止状态下的翻译结果处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Events.RealtimeTranslateResultEvent event){
        Log.i("收到静止状态下的实时翻译结果");
        if (event.isValid){
            onSubDrawer(event.lines);
        }else {
            MLToast.showToast("翻译失败,请返回重试");
        }

    }

    public void onSubDrawer(ArrayList<Events.RealtimeTranslateResultEvent.LineInfo> lines){
        mDrawer.setLines(lines);
        // postInvalidate may be called from any thread, and the redraw runs onDraw with the new
        // lines.
        postInvalidate();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Events.AppModeChanged event) {
        // Any mode other than 2 clears the drawn text. Children and visibility are left as they
        // are.
        if (event.appMode != 2) {
            clearTranslate();
        }
    }

    @Override
    public void onClick(View view) {

    }


    /**
     * Makes the container visible again, since toggleView may have hidden it. It also drops
     * children and text, and clears the stored result in MiLensModel.
     */
    public void clear() {
        clearTranslate();
        removeAllViews();
        setVisibility(VISIBLE);
        MiLensModel.instance().clearTranslateResult();
    }

    private void clearTranslate() {
        if (mDrawer != null) {
            mDrawer.setLines(null);
            postInvalidate();
        }
    }
}

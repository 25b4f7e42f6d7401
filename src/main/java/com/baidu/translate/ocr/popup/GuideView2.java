/*
 * Shows a guide overlay by adding an inflated layout into a parent ViewGroup, and removes it on
 * any tap on that layout. show attaches the view only when it has no parent and marks it visible;
 * dismiss hides it, detaches it and notifies the listener. isShowing reports a flag kept by these
 * two calls rather than the view's own state.
 */
package com.baidu.translate.ocr.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.baidu.translate.ocr.R;

/**
 * 引导页2弹框
 */
public class GuideView2 implements View.OnClickListener {

    private View rootView;

    private boolean showing;
    private PopupWindow.OnDismissListener dismissListener;


    public GuideView2(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.bdtrans_layout_ocr_guide, null);
        rootView.setOnClickListener(this);
    }

    public void show(ViewGroup parent) {
        if (this.rootView.getParent() == null) {
            parent.addView(this.rootView);
        }

        this.rootView.setVisibility(View.VISIBLE);
        showing = true;
    }
    
    /**
     * Runs fully even when nothing is showing, so the dismiss listener fires on every call.
     */
    public void dismiss() {
        if (rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.GONE);
        }
        if (rootView.getParent() != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        showing = false;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

}

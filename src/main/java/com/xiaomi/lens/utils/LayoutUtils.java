/*
 * Helpers that detach views, test their visibility and change their size or margins through layout
 * params. Each setter reads the view's current params, changes one field and passes them back
 * through setLayoutParams, because that call makes the view lay out again and changing the field
 * alone would not.
 */
package com.xiaomi.lens.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class LayoutUtils {

    /**
     * True when the view is attached to a parent and visible.
     */
    public static boolean isShow(View view) {
        // A detached view has a null parent and counts as hidden even when VISIBLE; INVISIBLE and
        // GONE give false. The parents' visibility is not checked.
        return view != null && view.getParent() != null && view.getVisibility() == View.VISIBLE;
    }

    public static ViewGroup.LayoutParams getGroupMatchParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static void removeView(View view) {
        ViewParent parent = view.getParent();
        // Only a ViewGroup parent can remove a child; a view without a parent is left as it is.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    public static void setLeftMargin(View view, int px) {
        // The margin setters need the parent's layout to give MarginLayoutParams; any other params
        // type throws ClassCastException at this cast.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.leftMargin = px;
        view.setLayoutParams(lp);
    }

    public static void setRightMargin(View view, int px) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.rightMargin = px;
        view.setLayoutParams(lp);
    }

    public static void setTopMargin(View view, int px) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.topMargin = px;
        view.setLayoutParams(lp);
    }

    public static void setBottomMargin(View view, int px) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.bottomMargin = px;
        view.setLayoutParams(lp);
    }

    public static void setViewHeight(View view, int px) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = px;
        view.setLayoutParams(lp);
    }

    public static void setViewHeightMP(View view) {
        // MATCH_PARENT is -1, which the height field reads as "fill the parent", not as a pixel
        // count.
        setViewHeight(view, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}

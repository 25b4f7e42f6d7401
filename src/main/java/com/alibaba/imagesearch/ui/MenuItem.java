/*
 * Pairs a menu entry's title with the listener run when it is clicked.
 */
package com.alibaba.imagesearch.ui;

import android.view.View;

public class MenuItem {

    public String title;

    public View.OnClickListener onClickListener;
}

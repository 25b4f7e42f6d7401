package com.xiaomi.lens.history.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.xiaomi.lens.R;

/**
 * The "loading more" row at the end of the history grid, spanning the full width.
 */
public class FooterView extends TextView {

    public FooterView(Context context) {
        super(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.history_footer_padding);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setText(R.string.history_load_more);
    }
}

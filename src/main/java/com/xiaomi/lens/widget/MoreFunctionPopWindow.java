/*
 * Drop-down menu with history and about entries, shown under an anchor view. show() builds a new
 * window on each call, and showDot chooses the about icon's variant. A click closes the menu, logs
 * a statistics event, then opens the matching activity.
 */
package com.xiaomi.lens.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.about.AboutActivity;
import com.xiaomi.lens.history.HistoryActivity;

public class MoreFunctionPopWindow extends PopupWindow implements View.OnClickListener {

    private Context context;

    public static void show(boolean showDot, View athor) {
        MoreFunctionPopWindow popWindow = new MoreFunctionPopWindow(athor.getContext(), showDot);
        // Zero offsets place the menu at the anchor's bottom-left corner.
        popWindow.showAsDropDown(athor, 0, 0);
    }

    public MoreFunctionPopWindow(Context context, boolean showDot) {
        super(context);
        setOutsideTouchable(true);
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.more_function_content_view, null);
        TextView aboutText = contentView.findViewById(R.id.tv_about);
        aboutText.setOnClickListener(this);
        Drawable drawable = showDot ? context.getDrawable(R.drawable.update_new) : context.getDrawable(R.drawable.update);
        aboutText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        contentView.findViewById(R.id.tv_history).setOnClickListener(this);
        setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        // The window is closed before the new activity starts.
        dismiss();
        // Clicks from any other view id only dismiss the menu.
        switch (v.getId()) {
            case R.id.tv_history:
                Statistics.event("TVHistory");
                HistoryActivity.toHistory(context);
                break;
            case R.id.tv_about:
                Statistics.event("TVAbout");
                AboutActivity.startAboutActivity(context);
                break;
        }
    }
}

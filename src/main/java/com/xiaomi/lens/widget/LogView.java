/*
 * A debug overlay that prints each Statistics event as a line of magenta text, with its parameters
 * when given, in a 500 by 500 pixel scrolling TextView. A LogListener is registered while the view
 * is attached. Each event is appended on the UI thread, and the text scrolls up once it passes the
 * bottom.
 */
package com.xiaomi.lens.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.utils.UiUtils;

import java.util.Map;

public class LogView extends RelativeLayout {
    TextView logs;
    private final LogListener listener = new LogListener();

    public LogView(Context context) {
        this(context, null);
    }

    public LogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }


    protected void initView(Context context) {
        TextView tv = new TextView(context);
        // The size is in raw pixels, not scaled for screen density.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(500, 500);
        addView(tv, lp);
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv.setTextColor(Color.MAGENTA);
        logs = tv;
    }

    // Each instance's listener is registered only while the view is attached, so a detached view
    // is neither kept alive by Statistics nor fed more events.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Statistics.add(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Statistics.remove(listener);
    }

    private void add(final String log) {
        // Posting to the UI thread lets events reported from any thread update the TextView.
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logs.append("\n"+log);
                // Keeps the last line visible: with 30 lines of height 20 and a view 500 high, the
                // offset 600 exceeds 460, so the view scrolls to 140.
                int offset = logs.getLineCount() * logs.getLineHeight();
                if (offset > logs.getHeight() - logs.getLineHeight() - 20) { // 如果文字超过输入区域，则自动向上滚动
                    logs.scrollTo(0, offset - logs.getHeight() + logs.getLineHeight() + 20);
                }
            }
        });
    }

    private class LogListener extends Statistics.Listener {
        @Override
        public void event(String key) {
            add(key);
        }

        @Override
        public void event(String key, Map<String, String> params) {
            // Parameters are shown with the map's toString, after the key and a colon.
            add(key + ":" + params.toString());
        }
    }
}

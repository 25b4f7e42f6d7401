package com.xiaomi.lens.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.xiaomi.lens.R;

/**
 * description：数字轮训的自定义view 用于展示请求等待的动画
 */

@SuppressLint("AppCompatCustomView")
public class PoingWaitingView extends TextView {
    int number = 1;

    int textNumber;

    String str;

    UpdateHandler updateHandler;

    public PoingWaitingView(Context context) {
        super(context);
        initView(context);
    }

    public PoingWaitingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PoingWaitingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public PoingWaitingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * The text_number resource is parsed as an int and used as a string id. The resulting format
     * needs exactly one %s slot for the dots.
     */
    private void initView(Context context) {
        textNumber = Integer.parseInt(getResources().getString(R.string.text_number));
        str =  context.getString(textNumber);
        // Handler() binds to the looper of the constructing thread, so the view must be created on
        // a looper thread such as the UI thread. The dots run only while the view is attached.
        updateHandler = new UpdateHandler();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateHandler.removeCallbacksAndMessages(null);
    }

    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int tPosition = msg.what;
            // number cycles 1→2→3→1, showing ".", "..", "..." one step every 400 ms, so a full
            // cycle takes 1.2 s.
            if (number % 3 == 1) {
                setText(String.format(str, "."));
                number++;
            } else if (number % 3 == 2) {
                setText(String.format(str, ".."));
                number++;
            } else {
                setText(String.format(str, "..."));
                number=1;
            }
            // Each message reposts itself with the same what value, which keeps the animation
            // running until onDetachedFromWindow removes it.
            sendEmptyMessageDelayed(tPosition, 400);
        }
    }

}

/*
 * Shows a reminder box inside the layout rather than in a Dialog window, for two cases: a network
 * error that offers retry (mode 0) and a recognition failure that offers help (mode 1).
 * showRetryState or showRecognizeError fills the texts and picks which buttons show; showIn then
 * adds the box to a container. onClick routes button taps by mode to the ReminderCallback, and a
 * tap does nothing while no callback is set. Retry removes the box and calls onTimeout 100 ms
 * later through TaskScheduler, and cancel can still stop that call.
 */
package com.baidu.translate.ocr.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.translate.ocr.R;
import com.baidu.translate.ocr.task.TaskScheduler;
import com.baidu.translate.ocr.stats.ClickStats;
import com.baidu.translate.ocr.util.DimenUtil;

/**
 * 网络错误与识别失败提醒弹框
 */
public class ReminderDialog implements View.OnClickListener {

    public interface ReminderCallback {
        void onCancel();
        void onHelp();
        void onTimeout();
    }

    private Context context;
    private View contentView;

    private TextView titleText;
    private TextView msgText;
    private TextView cancelButton;
    private TextView okButton;
    private TextView midButton;

    private ReminderCallback callback;
    /**
     * 0 is the retry layout and 1 the recognition-error layout; it starts at 0, and only
     * showRetryState and showRecognizeError change it.
     */
    private int mode;
    private PopupWindow.OnDismissListener dismissListener;
    /**
     * Posted by the retry button; when it fires it calls scheduleDismiss(0), which leads to
     * onTimeout.
     */
    private Runnable autoDismissRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleDismiss(0);
        }
    };

    public ReminderDialog(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.bdtrans_layout_ocr_reminder_dialog, null);
        titleText = (TextView) rootView.findViewById(R.id.bdtrans_ocr_dialog_reminder_title_text);
        msgText = (TextView) rootView.findViewById(R.id.bdtrans_ocr_dialog_reminder_msg_text);
        cancelButton = (TextView) rootView.findViewById(R.id.bdtrans_ocr_dialog_reminder_cancel_btn);
        okButton = (TextView) rootView.findViewById(R.id.bdtrans_ocr_dialog_reminder_ok_btn);
        midButton = (TextView) rootView.findViewById(R.id.bdtrans_ocr_dialog_reminder_mid_btn);

        // The box's own root listens too, so taps on its background are consumed; onClick has no
        // branch for it.
        rootView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        midButton.setOnClickListener(this);

        setContentView(rootView);
    }

    @Override
    public void onClick(View v) {
        if (callback == null) return;

        // Cancel only reports onCancel and leaves the box in place for the callback to close; OK
        // removes the box at once and schedules onTimeout 100 ms later.
        if (mode == 0) { // retry mode
            if (v == cancelButton) {
                callback.onCancel();
            } else if (v == okButton) {
                dismissView();
                scheduleDismiss(100L);
            }
        } else if (mode == 1) {
            // In this mode the left button is labelled help and the middle one closes; okButton is
            // hidden and has no branch here.
            if (v == cancelButton) {
                callback.onHelp();
                ClickStats.logClick("name=noregtip_link");
            } else if (v == midButton) {
                callback.onCancel();
            }
        }
    }

    private void scheduleDismiss(long delay) {
        // scheduleDismiss(100) posts autoDismissRunnable; 100 ms later it runs scheduleDismiss(0),
        // which calls onTimeout only if a callback is still set at that moment.
        if (callback != null) {
            if (delay <= 0) {
                callback.onTimeout();
            } else {
                TaskScheduler.postDelayed(autoDismissRunnable, delay);
            }
        }
    }

    public void setCallback(ReminderCallback callback) {
        this.callback = callback;
    }

    public void showRetryState() {
        mode = 0;
        titleText.setText(R.string.bdtrans_ocr_prompt);
        msgText.setText(R.string.bdtrans_ocr_result_network_error_retry);
        cancelButton.setText(R.string.bdtrans_ocr_cancel);
        okButton.setText(R.string.bdtrans_ocr_retry);
        okButton.setVisibility(View.VISIBLE);
        midButton.setVisibility(View.GONE);
    }

    public void showRecognizeError() {
        mode = 1;
        titleText.setText(R.string.bdtrans_ocr_result_recognize_error);
        msgText.setText(R.string.bdtrans_ocr_result_recognize_error_note);
        cancelButton.setText(R.string.bdtrans_ocr_help);
        midButton.setText(R.string.bdtrans_ocr_i_known);
        midButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);
    }

    private void setContentView(View view) {
        contentView = view;
    }

    private void dismissView() {
        // Detaches the box if it is attached, and fires the dismiss listener in every case, even
        // when nothing was showing.
        if (contentView != null && contentView.getParent() != null) {
            ((ViewGroup)contentView.getParent()).removeView(contentView);
        }
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public void cancel() {
        // Drops any pending retry timeout first, so onTimeout does not arrive after cancelling.
        TaskScheduler.removeCallbacks(autoDismissRunnable);
        dismissView();
    }

    public boolean isShowing() {
        // Visible and attached; dismissView detaches the box, so this turns false after a dismiss.
        return contentView != null &&
                contentView.getVisibility() == View.VISIBLE &&
                contentView.getParent() != null;
    }

    /**
     * A shown reminder belongs to a request made with the previous languages.
     */
    public boolean needsRefresh() {
        return isShowing();
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void showIn(View rootView) {
        if (rootView == null || !(rootView instanceof ViewGroup)) return;

        // The box size is fixed at 300 by 165 dp, converted to pixels for this context.
        int width = DimenUtil.dpToPx(context, 300);
        int height = DimenUtil.dpToPx(context, 165);

        ViewGroup.LayoutParams params;
        // Centering needs layout params of the container's own type; any other ViewGroup gets
        // plain params with no centering.
        if (rootView instanceof FrameLayout) {
            params = new FrameLayout.LayoutParams(width, height);
            ((FrameLayout.LayoutParams)params).gravity = Gravity.CENTER;
        } else if (rootView instanceof RelativeLayout) {
            params = new RelativeLayout.LayoutParams(width, height);
            ((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params = new ViewGroup.LayoutParams(width, height);
        }
        // The box is added when unattached, moved when it sits under another parent, and only made
        // visible when already in this container.
        if (contentView.getParent() == null) {
            ((ViewGroup)rootView).addView(contentView, params);
        } else if (contentView.getParent() != rootView) {
            ((ViewGroup)contentView.getParent()).removeView(contentView);
            ((ViewGroup)rootView).addView(contentView, params);
        } else {
            contentView.setVisibility(View.VISIBLE);
        }
    }

}

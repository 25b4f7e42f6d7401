/*
 * Full-screen consent dialog that shows an HTML notice and reports the user's choice to a
 * LensCTAManager.CTAListener. onCreate inflates the layout, wires the exit and OK button layouts
 * to this click listener and fills the message text. The back key is swallowed, so the only way
 * out is through the two buttons. The listener must be set with setCtaListener before the user
 * taps, because without it neither button does anything.
 */
package com.xiaomi.lens.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.manager.LensCTAManager;
import com.xiaomi.lens.utils.UiUtils;

public class CtaDialog extends Dialog implements View.OnClickListener {
    private RelativeLayout layoutExit;
    private RelativeLayout layoutOk;
    private TextView tvMessage;
    /**
     * Receives accept or reject; while null, button taps are ignored.
     */
    private LensCTAManager.CTAListener ctaListener;

    public CtaDialog(@NonNull Context context) {
        super(context);
    }

    public CtaDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setCtaListener(LensCTAManager.CTAListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = View.inflate(getContext(), R.layout.dialog_cta, null);
        setContentView(root);
        // Stretches the dialog window to the full width and height of the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Both button layouts get this dialog as their click target, and onClick tells them apart
        // by identity.
        layoutExit = UiUtils.findRelativeLayout(
                root, R.id.btnLayoutCtaExit, this, null);
        layoutOk = UiUtils.findRelativeLayout(
                root, R.id.btnLayoutCtaOk, this, null);
        tvMessage = (TextView) root.findViewById(R.id.tvMessage);

        // Runs last because it writes into tvMessage, which is assigned on the line above.
        setUrlColor();
    }

    private void setUrlColor() {
        // The message is HTML markup with anchor tags, line breaks and bold runs, so it is parsed
        // below rather than shown as raw text.
        String message = "\u9009\u62e9\u4e0b\u65b9\u7684\u201c\u6211\u540c\u610f\u201d\u8868\u793a\u60a8\u540c\u610f\u4e0b\u8ff0\u5185\u5bb9\u548c\u793a\u4f8b\u516c\u53f8\u7684<font color='#32b4ff'><a href='http://privacy.example/doc/cn.html' style='color:#ff32b4ff;'>\u300a\u9690\u79c1\u653f\u7b56\u300b</a></font>\uff0c\u5e76\u540c\u610f\u5728\u4f7f\u7528\u8fc7\u7a0b\u4e2d\u8fde\u63a5\u7f51\u7edc\u3002<br><br><b> - \u9690\u79c1\u653f\u7b56\uff1a\u4fe1\u606f\u7684\u6536\u96c6\u3001\u4f7f\u7528\u548c\u4fdd\u62a4</b><br>\u4e3a\u4e86\u5b9e\u73b0\u672c\u670d\u52a1\u7684\u57fa\u672c\u529f\u80fd\uff08\u7528\u4e8e\u8bc6\u522b\u3001\u641c\u7d22\u548c\u8d2d\u7269\u7684\u8bf7\u6c42\u548c\u7ed3\u679c\u5c55\u793a\uff09\uff0c\u60a8\u540c\u610f\u793a\u4f8b\u516c\u53f8\u6536\u96c6\u3001\u5904\u7406\u548c\u4f7f\u7528\u60a8\u7684\u4e2a\u4eba\u4fe1\u606f\uff0c\u5305\u62ec\u64cd\u4f5c\u7cfb\u7edf\u3001\u5e94\u7528\u7248\u672c\u53f7\u3001\u56fe\u7247\u5185\u5bb9\u3001\u8bc6\u522b\u7ed3\u679c\uff0c\u4ee5\u53ca\u63d0\u4f9b\u90e8\u5206\u529f\u80fd\u670d\u52a1\u7684\u7b2c\u4e09\u65b9\u5c06\u6536\u96c6\u60a8\u7684\u8bbe\u5907\u53f7\u3001\u56fe\u7247\u5185\u5bb9\u3001\u8bc6\u522b\u7ed3\u679c\u3002<br><font color='#32b4ff'><a href='http://privacy.example/doc/cn.html' style='color:#ff32b4ff;'>\u300a\u9690\u79c1\u653f\u7b56\u300b</a></font>\u4e2d\u8bf4\u660e\u4e86\u6211\u4eec\u4f1a\u5982\u4f55\u5904\u7406\u60a8\u7684\u4fe1\u606f\u3002<br><b> - \u8d28\u91cf\u58f0\u660e\u4e0e\u7ea0\u7eb7\u5904\u7406</b><br>\u7531\u4e8e\u56fe\u7247\u62cd\u6444\u89d2\u5ea6\u3001\u5149\u7ebf\u3001\u6e05\u6670\u5ea6\uff0c\u4ee5\u53ca\u8bc6\u522b\u670d\u52a1\u7684\u4e0d\u5b8c\u5584\u3001\u7b2c\u4e09\u65b9\u8bc6\u522b\u7ed3\u679c\u51c6\u786e\u6027\u7b49\u539f\u56e0\uff0c\u667a\u80fd\u8bc6\u7269\u4e0d\u5bf9\u6240\u63d0\u4f9b\u7684\u5305\u62ec\u4f46\u4e0d\u9650\u4e8e\u8bc6\u522b\u7ed3\u679c\u540d\u79f0\u3001\u7b80\u4ecb\u3001\u56fe\u7247\u3001\u641c\u56fe\u3001\u8d2d\u7269\u3001\u89c6\u9891\u3001\u97f3\u4e50\u7b49\u670d\u52a1\u505a\u51fa\u8d28\u91cf\u4fdd\u969c\u548c\u627f\u8bfa\uff0c\u5efa\u8bae\u7528\u6237\u4ec5\u4f9b\u53c2\u8003\u3002";
        tvMessage.setText(Html.fromHtml(message));
        // LinkMovementMethod makes the anchors produced by fromHtml respond to taps; without it
        // the links would render but not open.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Left empty so the back key cannot dismiss the dialog.
     */
    @Override
    public void onBackPressed() {
        // Not allowed to press BACK key
    }

    /**
     * Reject leaves the dialog on screen and lets the listener decide what follows; accept
     * notifies the listener first and then dismisses.
     */
    @Override
    public void onClick(View v) {
        if (v == layoutExit) {
            if (ctaListener != null) {
                ctaListener.onReject();
            }
        } else if (v == layoutOk) {
            if (ctaListener != null) {
                ctaListener.onAccept();
                dismiss();
            }
        }
    }

    /**
     * Span that underlines its text, colors it with cta_blue and opens its url through an
     * ACTION_VIEW intent when tapped.
     */
    private static class MyClickableSpan extends ClickableSpan {
        private Context context;
        private String url;

        public MyClickableSpan(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
            // Context.getColor requires API level 23 or higher.
            ds.setColor(context.getColor(R.color.cta_blue));
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            context.startActivity(intent);
        }
    }
}

/*
 * Shows the first URL from an OCR result and offers two actions, open and copy, each of which also
 * logs a Statistics event. setData fills the text view, and open and textForCopy both read the
 * link back from that view, so the displayed text is the only state they share.
 */
package com.xiaomi.lens.ocr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.resultbaike.LensJsonBean;
import com.xiaomi.lens.view.TextCustomButton;

public class OcrUrlView extends OcrBaseView implements View.OnClickListener {
    private TextView mContent;

    public OcrUrlView(Context context) {
        super(context, R.id.stub_urls);
    }

    @Override
    protected void initView() {
        // 打开
        ((TextCustomButton) findViewById(R.id.open_url)).setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                open();
                Statistics.event("OcrUrlOpen");
            }
        });
        // 复制
        ((TextCustomButton) findViewById(R.id.copy)).setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                copy();
                Statistics.event("OcrUrlCopy");
            }
        });

        mContent = (TextView) findViewById(R.id.content);
    }

    /**
     * The bean must carry at least one URL; only the first is displayed and later ones are
     * ignored.
     */
    public void setData(LensJsonBean.OcrBean ocrBean) {
        mContent.setText(ocrBean.getUrls()[0]);
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * 打开
     */
    private void open() {
        String url = mContent.getText().toString();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Checking for a handling app first avoids the ActivityNotFoundException that
        // startActivity would throw; with no such app the user sees a toast instead.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        } else {
            Toast.makeText(getContext(), R.string.can_not_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    String textForCopy() {
        // Returns an empty string if initView has not yet set mContent.
        return mContent != null ? mContent.getText().toString() : "";
    }
}

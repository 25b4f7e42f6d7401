/*
 * Shows general OCR text in an OcrContentView, with copy, search and translate buttons routed
 * through one click handler. updateView pushes a new result into the content view and sets the
 * translate button's visibility, and isTranslatable later reads that visibility back, so it
 * reflects the most recent updateView call.
 */
package com.xiaomi.lens.ocr;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.TranslateActivity;
import com.xiaomi.lens.resultbaike.LensJsonBean;
import com.xiaomi.lens.widget.OcrContentView;

public class OcrView extends OcrBaseView implements View.OnClickListener {
    private OcrContentView ocrContentView;
    private Button ocrTranslate;

    public OcrView(Context context) {
        super(context, R.id.stub_ocr);
    }

    @Override
    void initView() {
        ocrContentView = (OcrContentView) findViewById(R.id.ocr_content_view);
        ocrTranslate = (Button) findViewById(R.id.ocr_translate);
        ocrTranslate.setOnClickListener(this);
        findViewById(R.id.ocr_copy).setOnClickListener(this);
        findViewById(R.id.ocr_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ocr_copy:
                copy();
                break;
            case R.id.ocr_translate:
                // Translation opens TranslateActivity with only a context; no text from this view
                // is passed along.
                TranslateActivity.show(getContext());
                break;
            case R.id.ocr_search:
                // Search sends whatever text the content view shows at the moment of the click.
                MiLensWebActivity.search(getContext(), getContent());
                break;
        }
    }

    private String getContent() {
        return ocrContentView.getTextString();
    }

    @Override
    String textForCopy() {
        return getContent();
    }

    public void updateView(LensJsonBean.OcrBean ocr) {
        ocrContentView.updateView(ocr);
        // The translate button shows only for a result with translatable == 1; any other result
        // hides it again.
        if (ocr != null && ocr.translatable == 1) {
            ocrTranslate.setVisibility(View.VISIBLE);
        } else {
            ocrTranslate.setVisibility(View.GONE);
        }
    }

    public boolean isTranslatable() {
        // Before the first updateView this reports whatever visibility the button already has.
        return ocrTranslate.getVisibility() == View.VISIBLE;
    }
}

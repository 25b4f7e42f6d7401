/*
 * Card showing OCR text in an OcrContentView, with copy, search and translate buttons that each
 * act on the text the view currently holds. The content view's height follows the card's expansion
 * through handleChildViews, between the normal and full heights read in initView.
 */
package com.xiaomi.lens.ocr;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.model.TranslateModel;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.widget.OcrContentView;

public class OcrCardView extends CardBaseView implements View.OnClickListener {
    private OcrContentView ocrContentView;
    private int fullHeight, normalHeight;
    private FrameLayout.LayoutParams ocrContentLayoutParams;

    public OcrCardView(Context context) {
        super(context, R.layout.layout_ocr);
    }

    @Override
    void initView() {
        ocrContentView = (OcrContentView) findViewById(R.id.ocr_content_view);
        // The params object is kept and edited in place on each resize.
        ocrContentLayoutParams = (FrameLayout.LayoutParams) ocrContentView.getLayoutParams();

        Button ocrTranslate = (Button) findViewById(R.id.ocr_translate);
        ocrTranslate.setOnClickListener(this);

        findViewById(R.id.ocr_copy).setOnClickListener(this);
        findViewById(R.id.ocr_search).setOnClickListener(this);

        TextView typeView = (TextView) findViewById(R.id.object_type_id);
        ImageView typeIcon = (ImageView) findViewById(R.id.recognize_card_icon);
        typeView.setText(R.string.ocr_text);
        typeIcon.setImageResource(R.drawable.ocr_icon_logo);
        normalHeight = getResources().getDimensionPixelSize(R.dimen.dp_size_228_33);
        fullHeight = getResources().getDimensionPixelSize(R.dimen.dp_size_570_67);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ocr_copy: //复制
                copy();
                break;
            case R.id.ocr_search: //搜索
                MiLensWebActivity.search(getContext(), getContent());
                break;
            case R.id.ocr_translate: //翻译
                translate();
                break;
        }
    }

    /**
     * Same language choice as the floating bar: the stored target, or else a default derived from
     * the detected source when cached OCR info exists. Languages that are not found stay as empty
     * strings.
     */
    private void translate() {
        String desLang = (String) SPUtil.getInstant().getFromSp("translateLangKey", "");
        String srcLang = "";
        MLResponse.MLOcrInfo ocrInfo = MiLensModel.instance().getCacheOcrInfo();
        if (ocrInfo != null) {
            srcLang = TranslateModel.instance.getSrcLangCode(ocrInfo.srcLang);
            if (FP.isEmpty(desLang)) {
                desLang = TranslateModel.instance.getDefaultDesLang(srcLang);
            }
        }
        TranslateModel.instance.postTranslate(getContent(), desLang, srcLang);
    }

    private String getContent() {
        return ocrContentView.getTextString();
    }

    @Override
    String textForCopy() {
        return getContent();
    }

    public void updateView(MLResponse.MLOcrInfo ocrBean) {
        ocrContentView.updateView(ocrBean);
    }

    @Override
    void handleChildViews(float scaleHeight) {
        // Linear interpolation by scaleHeight, where 0 gives normalHeight and 1 gives fullHeight.
        // For example, 600 and 1500 px at 0.5 give 1050 px, with the result truncated to an int.
        int height = (int) ((fullHeight - normalHeight) * scaleHeight + normalHeight);
        ocrContentLayoutParams.height = height;
        ocrContentView.setLayoutParams(ocrContentLayoutParams);
    }
}

/*
 * Shows one OCR result as a card: the recognized source text, its translation, and a language bar
 * for switching or picking languages. initView looks up the child views and caches their layout
 * params and pixel heights. handleChildViews later interpolates those heights as the card expands.
 * updateView stores the latest translation info. The click callbacks read that info to send a new
 * translate request through TranslateModel, passing the text first, then the destination code,
 * then the source code.
 */
package com.xiaomi.lens.ocr;

import android.content.Context;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.dialog.TranslateSelectLangDialog;
import com.xiaomi.lens.model.HttpStatisticManager;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.TranslateModel;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.widget.LangView;

public class OcrTranslateCardView extends CardBaseView implements View.OnClickListener, LangView.LangViewClick {

    /**
     * Latest info passed to updateView; null until the first non-null update, and read by every
     * translate-request path below.
     */
    private MLResponse.MLTranslateInfo translateInfo;

    private LangView langView;

    private TextView srcWord;

    private TextView translateWord;

    private ImageView imageCover;

    public OcrTranslateCardView(Context context) {
        super(context, R.layout.layout_ocr_translate);
    }

    @Override
    void initView() {
        langView = findViewById(R.id.lang_view);
        srcWord = findViewById(R.id.tv_src_words);
        translateWord = findViewById(R.id.tv_translate_words);
        imageCover = findViewById(R.id.iv_translate_cover);

        // Lets long text scroll inside the fixed heights that handleChildViews assigns.
        srcWord.setMovementMethod(new ScrollingMovementMethod());
        translateWord.setMovementMethod(new ScrollingMovementMethod());

        langView.setLangViewClick(this);

        translateWord.setOnClickListener(this);
        findViewById(R.id.back_translate).setOnClickListener(this);
        // Text is made selectable only on Android O (API 26) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            translateWord.setTextIsSelectable(true);
            srcWord.setTextIsSelectable(true);
        }
        // These casts assume both text views sit in a LinearLayout; the cached params are mutated
        // in place by handleChildViews.
        srcLayoutParams = (LinearLayout.LayoutParams) srcWord.getLayoutParams();
        desLayoutParams = (LinearLayout.LayoutParams) translateWord.getLayoutParams();

        // Collapsed heights come first; both expanded heights use the same 260dp dimension.
        normalSrcHeight = getResources().getDimensionPixelOffset(R.dimen.dp_size_82);
        normalDesHeight = getResources().getDimensionPixelOffset(R.dimen.dp_size_94_33);
        fullSrcHeight = getResources().getDimensionPixelSize(R.dimen.dp_size_260);
        fullDesHeight = getResources().getDimensionPixelSize(R.dimen.dp_size_260);
    }

    public void updateView(MLResponse.MLTranslateInfo info) {
        if (info != null) {
            translateInfo = info;
            langView.updateLang(info.srcLangCode, info.desLangCode);
            // Empty source or translated text leaves the previously shown text in place.
            if (!FP.isEmpty(info.text)) {
                srcWord.setText(info.text);
            }
            if (!FP.isEmpty(info.translateText)) {
                // Gravity is reset to top-left on every update so a centered status message from
                // an earlier call does not carry over; only the translating and failed states are
                // centered.
                translateWord.setGravity(Gravity.LEFT | Gravity.TOP);
                if (info.status == MLResponse.kTranslating || info.status == MLResponse.kTranslateFail) {
                    translateWord.setGravity(Gravity.CENTER);
                }
                translateWord.setText(info.translateText);
                // The cover image is shown once the translation wraps to more than five lines.
                imageCover.setVisibility(translateWord.getLineCount() > 5 ? View.VISIBLE : View.GONE);
            }
        }
    }

    private LinearLayout.LayoutParams srcLayoutParams;
    private LinearLayout.LayoutParams desLayoutParams;

    private int normalSrcHeight;
    private int normalDesHeight;

    private int fullSrcHeight;
    private int fullDesHeight;

    @Override
    void handleChildViews(float scaleHeight) {
        // 最大值，最小值
        srcLayoutParams.height = (int) (scaleHeight * (fullSrcHeight - normalSrcHeight) + normalSrcHeight);
        srcWord.setLayoutParams(srcLayoutParams);

        desLayoutParams.height = (int) (scaleHeight * (fullDesHeight - normalDesHeight) + normalDesHeight);
        translateWord.setLayoutParams(desLayoutParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_translate_words:
                // Tapping the translation retries only when the last request failed; in other
                // states the tap does nothing here.
                if (translateInfo != null && translateInfo.status == MLResponse.kTranslateFail) {
                    TranslateModel.instance.postTranslate(translateInfo.text, translateInfo.desLangCode, translateInfo.srcLangCode);
                }
                break;
            case R.id.back_translate:
                this.setVisibility(GONE);
                break;
        }
    }

    @Override
    public void onConvertClick(String newSrc, String newDes) {
        if (Constants.gIsRecordModel) {
            Statistics.event("HistoryRecognizeOcronConvertClick");
        } else {
            Statistics.event("RecognizeOcronConvertClick");
        }
        // The local event name depends on record mode, but the HTTP statistic always uses the
        // non-history name.
        HttpStatisticManager.getInstance().sentStatisticRequest("RecognizeOcronConvertClick");
        // The swapped codes come from LangView; the language bar itself is updated here only when
        // a later updateView arrives.
        TranslateModel.instance.postTranslate(translateInfo.text, newDes, newSrc);
    }

    @Override
    public void onSelectClick() {
        if (Constants.gIsRecordModel) {
            Statistics.event("HistoryRecognizeOcronSelectClick");
        } else {
            Statistics.event("RecognizeOcronSelectClick");
        }
        HttpStatisticManager.getInstance().sentStatisticRequest("RecognizeOcronSelectClick");
        TranslateSelectLangDialog.showDialog(getContext(), translateInfo, new TranslateSelectLangDialog.ConfirmClick() {
            @Override
            public void onConfirmClick(String selectSrc, String selectDes) {
                // The chosen destination language is saved as a preference only when it differs
                // from the current one; the request and the language bar update run either way.
                if (translateInfo != null && selectDes != null && !selectDes.equals(translateInfo.desLangCode)) {
                    SPUtil.getInstant().saveToSp("translateLangKey", selectDes);
                }
                TranslateModel.instance.postTranslate(translateInfo.text, selectDes, selectSrc);
                langView.updateLang(selectSrc, selectDes);
            }
        });
    }


}

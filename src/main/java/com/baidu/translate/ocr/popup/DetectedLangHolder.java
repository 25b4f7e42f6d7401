/*
 * Shows a hint strip above an OCR translation result about the language pair, and turns a tap on
 * it into a new language choice. bind picks one of three states from a TranslateResult: hidden, an
 * offer to translate with the pair as given when hitAb is 1, or a suggestion built from
 * detectedLang; each state logs a display stat. bind stores the pair to offer in fromCode and
 * toCode, and onClick hands that stored pair to the ResultActionListener and logs the click, so
 * bind must run before either link can be tapped.
 */
package com.baidu.translate.ocr.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.translate.ocr.R;
import com.baidu.translate.ocr.data.model.TranslateResult;
import com.baidu.translate.ocr.stats.ClickStats;
import com.baidu.translate.ocr.util.LangNameResolver;

/**
 * 识别语言的提示层控制
 */
class DetectedLangHolder implements View.OnClickListener {
    private Context context;

    private View layout;
    private TextView shownText;
    private View alsoTransLayout;
    private TextView alsoTransText;
    private View maybeLayout;
    private TextView maybeText;
    private View exchangeText;
    /**
     * Language pair that either link passes to onLangSelected; only bind writes it, and only in
     * the two visible states.
     */
    private String fromCode;
    private String toCode;
    /**
     * Last result bound in a visible state; the hidden branch leaves it unchanged, and onClick
     * reads its codes for the click stats.
     */
    private TranslateResult data;
    private ResultPopup.ResultActionListener listener;

    DetectedLangHolder(View rootView) {
        context = rootView.getContext();

        layout = rootView.findViewById(R.id.bdtrans_ocr_result_detected_lang_layout);
        shownText = (TextView) rootView.findViewById(R.id.bdtrans_ocr_result_detected_lang_shown_text);
        alsoTransLayout = rootView.findViewById(R.id.bdtrans_ocr_result_detected_lang_also_trans_layout);
        alsoTransText = (TextView) rootView.findViewById(R.id.bdtrans_ocr_result_detected_lang_also_trans_from_to_text);
        maybeLayout = rootView.findViewById(R.id.bdtrans_ocr_result_detected_lang_maybe_layout);
        maybeText = (TextView) rootView.findViewById(R.id.bdtrans_ocr_result_detected_lang_maybe_text);
        exchangeText = rootView.findViewById(R.id.bdtrans_ocr_result_detected_lang_maybe_exchange_text);

        // Only these two views are wired to onClick.
        alsoTransText.setOnClickListener(this);
        exchangeText.setOnClickListener(this);
    }

    void setListener(ResultPopup.ResultActionListener listener) {
        this.listener = listener;
    }

    void bind(TranslateResult data) {
        // 未命中AB实验,且未识别出语种时，隐藏提示层
        if (data.hitAb != 1 && TextUtils.isEmpty(data.detectedLang)) {
            layout.setVisibility(View.GONE);

            // ori_from=xx&ori_to=xx
            ClickStats.logResultShow(String.format("name=result_show&fix_show=none&ori_from=%s&ori_to=%s&imgkey=%s",
                    data.sourceText, data.targetText, ClickStats.getImageKey()));
        } else {
            // Saved here and not above, so a hidden result never replaces the data the last
            // visible hint used.
            this.data = data;
            layout.setVisibility(View.VISIBLE);

            if (data.hitAb == 1) { // AB实验的灰度流量
                shownText.setVisibility(View.VISIBLE);
                alsoTransLayout.setVisibility(View.VISIBLE);
                maybeLayout.setVisibility(View.GONE);

                // sourceText and targetText go to the name resolver and into the stats as language
                // codes, so here they hold codes, not text.
                String from = LangNameResolver.getDisplayName(context, data.sourceText);
                String to = LangNameResolver.getDisplayName(context, data.targetText);
                // The shown string gets the names as (to, from) and the also-translate string as
                // (from, to); the resource formats decide how each reads.
                shownText.setText(context.getString(R.string.bdtrans_ocr_result_detected_lang_shown, to, from));
                String alsoText = context.getString(R.string.bdtrans_ocr_result_detected_lang_also_trans_from_to, from, to);
                alsoTransText.setText(alsoText);
                // The offered pair is the original one, unchanged; only the stats below fill
                // rer_from and rer_to from targetText and sourceText.
                this.fromCode = data.sourceText;
                this.toCode = data.targetText;

                // fix_show=auto&ori_from=xx&ori_to=xx&rer_from=xx&rer_to=xx
                ClickStats.logResultShow(String.format("name=result_show&fix_show=auto&ori_from=%s&ori_to=%s&rer_from=%s&rer_to=%s&imgkey=%s",
                        data.sourceText, data.targetText,
                        data.targetText, data.sourceText, // 替换语种
                        ClickStats.getImageKey())
                );
            } else if (!TextUtils.isEmpty(data.detectedLang)) {
                // With hitAb not 1, the outer else is entered only when detectedLang is non-empty,
                // so this branch then always runs.
                shownText.setVisibility(View.GONE);
                alsoTransLayout.setVisibility(View.GONE);
                maybeLayout.setVisibility(View.VISIBLE);

                String maybeFrom = LangNameResolver.getDisplayName(context, data.detectedLang);
                // The target stays as requested unless it equals the detected language, in which
                // case it becomes the original source: source en, target zh, detected zh gives zh
                // to en; detected ja gives ja to zh.
                String maybeTo = data.targetText;
                if (data.detectedLang.equals(data.targetText)) {
                    maybeTo = data.sourceText;
                }
                String maybeText = context.getString(R.string.bdtrans_ocr_result_detected_lang_maybe, maybeFrom);
                this.maybeText.setText(maybeText);
                this.fromCode = data.detectedLang;
                this.toCode = maybeTo;

                // fix_show=manual&ori_from=xx&ori_to=xx&rer_from=xx&rer_to=xx
                ClickStats.logResultShow(String.format("name=result_show&fix_show=manual&ori_from=%s&ori_to=%s&rer_from=%s&rer_to=%s&imgkey=%s",
                        data.sourceText, data.targetText,
                        data.detectedLang, maybeTo, // 替换语种
                        ClickStats.getImageKey())
                );
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both links send the pair saved by bind; they differ only in the stats line, which reads
        // data's fields.
        if (v == alsoTransText) {
            if (listener != null) {
                listener.onLangSelected(fromCode, toCode);
            }

            // name=tip_auto_repair_clk_ori&ori_from=xx&ori_to=xx&rer_from=xx&rer_to=xx
            ClickStats.logClick(String.format("name=tip_auto_repair_clk_ori&ori_from=%s&ori_to=%s&rer_from=%s&rer_to=%s", data.sourceText, data.targetText, data.targetText, data.sourceText));
        } else if (v == exchangeText) {
            if (listener != null) {
                listener.onLangSelected(fromCode, toCode);
            }
            // name=tip_manual_repair_clk_rer&ori_from=xx&ori_to=xx&rer_from=xx&rer_to=xx
            ClickStats.logClick(String.format("name=tip_manual_repair_clk_rer&ori_from=%s&ori_to=%s&rer_from=%s&rer_to=%s", data.sourceText, data.targetText, data.detectedLang, toCode));
        }
    }
}

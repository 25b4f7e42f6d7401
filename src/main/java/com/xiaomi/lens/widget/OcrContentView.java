/*
 * Shows recognized text with coloured clickable spans over detected items. updatePersonCard builds
 * "name : value" lines from business card items and marks the values of selected item types.
 * updateView joins OCR lines with spaces and marks values from the OCR type info, first mapping
 * each OCR type to a card item type via changeType. Spans are placed by string search in the built
 * text, and a click opens OcrActionDialog with the type and the value. LinkMovementMethod is set
 * before the text so the spans receive clicks.
 */
package com.xiaomi.lens.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.lens.R;
import com.xiaomi.lens.dialog.OcrActionDialog;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.resultbean.MLBusinessCardInfo;
import com.xiaomi.lens.utils.FP;

import java.util.ArrayList;
import java.util.List;

public class OcrContentView extends FrameLayout {

    private TextViewWithSpannable textViewWithSpannable;

    public OcrContentView(@NonNull Context context) {
        this(context, null, -1);
    }

    public OcrContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public OcrContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_ocr_content, this);
        textViewWithSpannable = findViewById(R.id.ocr_text_content);
        // Text selection is enabled only on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26) {
            textViewWithSpannable.setTextIsSelectable(true);
        }
    }

    public void updatePersonCard(MLBusinessCardInfo cardInfos) {
        // Null or empty card info leaves the currently shown text unchanged.
        if (cardInfos != null && cardInfos.hasCardInfo()) {
            String text = getStringFromCard(cardInfos.BusinessCardItems);
            SpannableStringBuilder stringBuffer = new SpannableStringBuilder(text);
            for (MLBusinessCardInfo.CardItemInfo temp : cardInfos.BusinessCardItems) {
                if (hasCanClick(temp.ItemType)) {
                    addItemClickListenerAndColor(temp.ItemValue, temp.ItemType, stringBuffer,text);
                }
            }
            textViewWithSpannable.setMovementMethod(LinkMovementMethod.getInstance());
            textViewWithSpannable.setText(stringBuffer);
        }
    }

    /**
     * Card item types listed here get clickable spans; all others stay plain text.
     */
    private boolean hasCanClick(int type) {
        return type == 15 || type == 14 || type == 2 || type == 4
                || type == 18 || type == 17 || type == 3;
    }

    /**
     * Two items give "A : x\nB : y", with no trailing newline.
     */
    private String getStringFromCard(List<MLBusinessCardInfo.CardItemInfo> items) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            MLBusinessCardInfo.CardItemInfo cardItemInfo = items.get(i);
            stringBuilder.append(cardItemInfo.ItemName).append(" : ").append(cardItemInfo.ItemValue);
            if (i != items.size() - 1) {
                stringBuilder.append("\n");
            }
        }
        return stringBuilder.toString();
    }



    /**
     * Wraps the single value so both update paths share the list-based span logic.
     */
    private void addItemClickListenerAndColor(String temp, int type, SpannableStringBuilder stringBuffer ,String orgText) {
        List<String> list = new ArrayList<>();
        list.add(temp);
        addItemClickListenerAndColor(list,type,stringBuffer, orgText);

    }

    private void addItemClickListenerAndColor(List<String> temp, int type, SpannableStringBuilder stringBuffer, String orgText) {

        for (String item :temp) {
            // Only the first and last occurrences are spanned, for example "12" in "12 a 12 b 12"
            // marks offsets 0 and 10 but not 5. The search covers the whole text, item names
            // included.
            int startIndex = orgText.indexOf(item);
            int lastIndex = orgText.lastIndexOf(item);
            if (startIndex >= 0) {
                int endIndex = startIndex + item.length();
                // EXCLUSIVE_INCLUSIVE lets text inserted at the span's end join the span, while
                // text inserted at its start does not.
                stringBuffer.setSpan(new CustomClickSpannable(new OcrClickBean(type, item)),
                        startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                if (startIndex != lastIndex && lastIndex >= 0) {
                    endIndex = lastIndex + item.length();
                    stringBuffer.setSpan(new CustomClickSpannable(new OcrClickBean(type, item)),
                            lastIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }


    }

    public String getTextString() {
        return textViewWithSpannable.getText().toString();
    }

    /**
     * ocrInfo must be non-null; ocrTypes may be empty, giving plain text.
     */
    public void updateView(MLResponse.MLOcrInfo ocrInfo) {
        String text = getString(ocrInfo.lines);
        SpannableStringBuilder stringBufferText = new SpannableStringBuilder(text);
        if (!FP.isEmpty(ocrInfo.ocrTypes)) {
            for (MLResponse.MLOcrTypeInfo ocrTypeInfo : ocrInfo.ocrTypes) {
                addItemClickListenerAndColor(ocrTypeInfo.values, changeType(ocrTypeInfo.type),stringBufferText, text);
            }
        }

        textViewWithSpannable.setMovementMethod(LinkMovementMethod.getInstance());
        textViewWithSpannable.setText(stringBufferText);
    }

    // maps an OCR type to the matching business card item type
    private int changeType(int type) {
        switch (type) {
            case 1:
                type = 4;
                break;
            case 2:
                type = 2;
                break;
            case 3:
                type = 14;
                break;
            case 4:
                type = 18;
                break;
            case 5:
                type = 17;
                break;
            // Unknown OCR types map to -1, and their values are still spanned with that type.
            default:
                type =-1;
                break;
        }
        return type;
    }

    /**
     * Every line is followed by one space, so "a" and "b" give "a b ", and null or empty lines
     * give "".
     */
    private String getString(List<MLResponse.MLOcrLineInfo> lines) {
        StringBuilder builder = new StringBuilder();
        if (!FP.isEmpty(lines)) {
            for (MLResponse.MLOcrLineInfo lineInfo : lines) {
                builder.append(lineInfo.text).append(" ");
            }
        }
        return builder.toString();
    }

    /**
     * Carries the item type and the matched text to the action dialog on click.
     */
    public static class OcrClickBean {
        public OcrClickBean(int type, String text) {
            this.type = type;
            this.text = text;
        }

        public int type;
        public String text;
    }

    private class CustomClickSpannable extends ClickableSpan {

        private OcrClickBean ocrClickBean;

        public CustomClickSpannable(OcrClickBean ocrClickBean) {
            this.ocrClickBean = ocrClickBean;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setLinearText(false);
            ds.setColor(getContext().getColor(R.color.blue_ocr_click));
        }

        @Override
        public void onClick(View widget) {
            if (ocrClickBean != null) {
                OcrActionDialog.showOcrActionDialog(getContext(),ocrClickBean);
            }
        }
    }
}

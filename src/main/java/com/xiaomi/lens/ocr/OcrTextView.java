/*
 * Plain-text result card: setData joins the recognized lines into two text views that hold the
 * same text, and tapping either one hides it and shows the other. The search, copy and translate
 * buttons act on that text, and textForCopy reads whichever view is visible. The translate
 * button's visibility, set from the data's translatable flag, also serves as the hasTranslation
 * state.
 */
package com.xiaomi.lens.ocr;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.TranslateActivity;
import com.xiaomi.lens.resultbaike.LensJsonBean;
import com.xiaomi.lens.view.TextCustomButton;

public class OcrTextView extends OcrBaseView implements View.OnClickListener {

    private static String TAG = "OcrTextView";

    private TextView ocrText;
    private TextCustomButton mTranslate;
    private TextView ocrHigherText;

    public OcrTextView(Context context) {
        super(context, R.id.stub_text);
    }

    @Override
    protected void initView() {
        TextCustomButton searchAddress = (TextCustomButton) findViewById(R.id.search_addr);
        searchAddress.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                // Searches with ocrText's text even while the other view is shown; both hold the
                // same string after setData.
                MiLensWebActivity.search(getContext(), ocrText.getText().toString());
                Statistics.event("OcrTextSearch");
            }
        });

        TextCustomButton copyAddress = (TextCustomButton) findViewById(R.id.copy_addr);
        copyAddress.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                copy();
                Statistics.event("OcrTextCopy");
            }
        });

        mTranslate = (TextCustomButton) findViewById(R.id.translate);
        mTranslate.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                translate();
                Statistics.event("OcrTextTranslate");
            }
        });
        // Hidden until setData sees translatable data, so hasTranslation is false before then.
        mTranslate.setVisibility(GONE);

        ocrText = (TextView) findViewById(R.id.ocr_text);
        ocrText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "addRessText is click");
                // Tapping hides this view and shows ocrHigherText; the listener below reverses it.
                ocrText.setVisibility(GONE);
                ocrHigherText.setVisibility(VISIBLE);
            }
        });

        ocrHigherText = (TextView) findViewById(R.id.ocr_higher_text);
        ocrHigherText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "ocrHigherText is click");
                ocrHigherText.setVisibility(GONE);
                ocrText.setVisibility(VISIBLE);
            }
        });
    }

    public void setData(LensJsonBean.OcrBean data){
        // Lines are joined with newlines, e.g. ["ab", "cd"] becomes "ab\ncd".
        ocrText.setText(TextUtils.join("\n", data.getText()));

        ocrHigherText.setText((TextUtils.join("\n", data.getText())));

        // The translate button shows only for data with translatable == 1; other data hides it
        // again.
        if (data.translatable == 1) {
            mTranslate.setVisibility(VISIBLE);
        } else {
            mTranslate.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

        }
    }

    void translate() {
        // Starts TranslateActivity with only a context; no text is passed from this view.
        TranslateActivity.show(getContext());
    }

    @Override
    String textForCopy() {
        // Picks the visible view so the copied text matches what is on screen.
        if (ocrText.getVisibility() == VISIBLE) {
            return ocrText != null ? ocrText.getText().toString() : "";
        } else {
            return ocrHigherText != null ? ocrHigherText.getText().toString() : "";
        }
    }

    /**
     * True only while the last setData received translatable data.
     */
    public boolean hasTranslation() {
        return mTranslate.getVisibility() == VISIBLE;
    }

}

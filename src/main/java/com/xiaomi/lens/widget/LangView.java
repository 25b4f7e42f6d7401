/*
 * A language bar with a source label, a target label and a swap button. updateLang stores the two
 * codes and shows their names, looked up through TranslateModel. The swap button swaps the stored
 * codes and reports the new pair, and a click on either label reports a selection request; both go
 * through the optional LangViewClick.
 */
package com.xiaomi.lens.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.model.TranslateModel;

/**
 * The layout comes from the langLayout attribute or from setLayoutId, and must contain tv_src_lang,
 * tv_des_lang and convert_lang.
 */
public class LangView extends LinearLayout implements View.OnClickListener {
    private String srcCode;
    private String desCode;
    private TextView srcLang;
    private TextView desLang;
    private ImageView convertLang;
    private LangViewClick langViewClick;

    public void setLangViewClick(LangViewClick langViewClick) {
        this.langViewClick = langViewClick;
    }

    public LangView(Context context) {
        this(context, null, -1);
    }

    public LangView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LangView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LangView);
        int layoutId = typedArray.getResourceId(R.styleable.LangView_langLayout, 0);
        typedArray.recycle();
        setLayoutId(layoutId);
    }

    /**
     * With an id of 0 nothing is inflated and the child fields stay null, so no clicks arrive and
     * updateLang only stores the codes.
     */
    public void setLayoutId(int layoutId) {
        if (layoutId != 0) {
            LayoutInflater.from(getContext()).inflate(layoutId, this);
            srcLang = findViewById(R.id.tv_src_lang);
            desLang = findViewById(R.id.tv_des_lang);
            convertLang = findViewById(R.id.convert_lang);
            srcLang.setOnClickListener(this);
            desLang.setOnClickListener(this);
            convertLang.setOnClickListener(this);
        }
    }

    public void updateLang(String src, String des) {
        srcCode = src;
        desCode = des;
        // Checking srcLang alone relies on setLayoutId finding both labels in the same step.
        if(srcLang!=null) {
            srcLang.setText(TranslateModel.instance.getLangFromCode(src));
            desLang.setText(TranslateModel.instance.getLangFromCode(des));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.convert_lang:
                // updateLang swaps the fields first, so the callback receives the new order: with
                // source "en" and target "zh", it gets ("zh", "en").
                updateLang(desCode, srcCode);
                if (langViewClick != null) {
                    langViewClick.onConvertClick(srcCode, desCode);
                }
                break;
            case R.id.tv_src_lang:
            case R.id.tv_des_lang:
                if (langViewClick != null) {
                    langViewClick.onSelectClick();
                }
                break;

        }
    }

    public interface LangViewClick {
        void onConvertClick(String newSrc, String newDes);

        void onSelectClick();
    }
}

/*
 * Card that lists cookbook entries: the constructor inflates the layout and attaches a
 * CookbookAdapter to its list, and updateView hands a Cookbook's cookBooks items to that adapter.
 */
package com.xiaomi.lens.card;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.card.adapter.CookbookAdapter;
import com.xiaomi.lens.card.bean.Cookbook;

/**
 * 食谱的卡片。
 */
public class CookbookView extends FrameLayout implements View.OnClickListener {

    private CookbookAdapter mCookbookAdapter;
    private Cookbook mCookbook;

    public CookbookView(Context context) {
        // All constructors funnel into the three-argument one with defStyleAttr -1, so inflation
        // and adapter setup happen exactly once.
        this(context, null, -1);
    }

    public CookbookView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CookbookView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_cookbook, this);

        ListView gridView = (ListView) findViewById(R.id.list);
        mCookbookAdapter = new CookbookAdapter(context);
        gridView.setAdapter(mCookbookAdapter);
    }


    @Override
    public void onClick(View v) {
    }

    /**
     * cookbook must not be null, because its cookBooks field is read whenever the adapter exists.
     */
    public void updateView(Cookbook cookbook) {
        mCookbook = cookbook;
        if (mCookbookAdapter != null) {
            mCookbookAdapter.setItems(cookbook.cookBooks);
        }
    }
}

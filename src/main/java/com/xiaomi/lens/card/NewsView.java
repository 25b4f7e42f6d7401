/*
 * Card that lists news results: the constructor inflates the layout and binds a NewsAdapter to its
 * list, and updateView passes an MLNewsList's newsResults to that adapter.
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
import com.xiaomi.lens.card.adapter.NewsAdapter;
import com.xiaomi.lens.card.bean.MLNewsList;

/**
 * 新闻的卡片。
 */
public class NewsView extends FrameLayout implements View.OnClickListener {

    private NewsAdapter mNewsAdapter;
    private MLNewsList mlNewsList;

    public NewsView(Context context) {
        // Every constructor chains into the three-argument form, which does the inflation and
        // adapter binding.
        this(context, null, -1);
    }

    public NewsView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public NewsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_news, this);

        ListView gridView = (ListView) findViewById(R.id.list);
        mNewsAdapter = new NewsAdapter(context);
        gridView.setAdapter(mNewsAdapter);
    }


    @Override
    public void onClick(View v) {
    }

    /**
     * mlNewsList must not be null, because newsResults is read from it whenever the adapter
     * exists.
     */
    public void updateView(MLNewsList mlNewsList) {
        this.mlNewsList = mlNewsList;

        if (mNewsAdapter != null) {
            mNewsAdapter.setItems(mlNewsList.newsResults);
        }
    }
}

/*
 * Shows one guide page: the constructor inflates the item layout into this view and keeps its two
 * text views and image view, and updateView copies a GuideBean's text and image into them.
 */
package com.xiaomi.lens.guide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.lens.R;

public class GuideItemView extends RelativeLayout{

    private TextView title;
    private TextView subTitle;
    private ImageView content;
    public GuideItemView(@NonNull Context context) {
        // Both shorter constructors pass -1 as defStyleAttr to the full one, so inflation happens
        // in one place.
        this(context, null, -1);
    }

    public GuideItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public GuideItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_guide_item, this);
        title = findViewById(R.id.tv_guide_item_title);
        subTitle = findViewById(R.id.tv_guide_item_sub_title);
        content = findViewById(R.id.iv_guide_content);
    }

    public void updateView(GuideBean bean) {
        // A null bean leaves the previous text and image in place.
        if (bean != null) {
            title.setText(bean.getTitle());
            subTitle.setText(bean.getSubTitle());
            content.setImageResource(bean.getResId());
        }
    }
}

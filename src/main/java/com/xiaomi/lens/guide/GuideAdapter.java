/*
 * Feeds a ViewPager with guide pages. setItems replaces the list contents and notifies the pager.
 * Each page is a new GuideItemView filled from its bean, added to the container when created and
 * removed when destroyed.
 */
package com.xiaomi.lens.guide;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * One GuideItemView page per GuideBean.
 */
public class GuideAdapter extends PagerAdapter {

    private final List<GuideBean> items = new ArrayList<>();

    /**
     * Passing null leaves the adapter empty instead of failing.
     */
    public void setItems(List<GuideBean> beans) {
        items.clear();
        if (beans != null) {
            items.addAll(beans);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        GuideItemView itemView = new GuideItemView(container.getContext());
        itemView.updateView(items.get(position));
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}

/*
 * Shows news results as list rows with a Glide-loaded image, a title and a line joining source and
 * date, and opens a tapped item's url in MiLensWebActivity. Rows reuse the cook_item_logo,
 * cook_count and foodtitle view ids inside layout_news_item. A ViewHolder tag caches those views,
 * and its row position is rewritten on each bind. A tap records a detail-page event and opens the
 * page, then reports the one-based position under the "CookClick" name to Statistics and
 * HttpStatisticManager.
 */
package com.xiaomi.lens.card.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xiaomi.lens.Constants;
import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.card.bean.NewsItemBean;
import com.xiaomi.lens.model.HttpStatisticManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
    private Context mContext;
    private List<NewsItemBean> items = new ArrayList<NewsItemBean>();

    public NewsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Stores the given list by reference and redraws; a null list shows no rows.
     */
    public void setItems(List<NewsItemBean> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        ImageView logo;//新闻图片
        TextView date;//来源和时间
        TextView title;//标题
        String url;//跳转URL
        int position;//当前绑定的行
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_news_item, null);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.cook_item_logo);
            viewHolder.date = (TextView) convertView.findViewById(R.id.cook_count);
            viewHolder.title = (TextView) convertView.findViewById(R.id.foodtitle);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any exception from the lookup or the page launch is printed, and the
                        // click is still reported below.
                        handleClick(items.get(viewHolder.position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    HashMap<String,String> params = new HashMap<>();
                    params.put("Position", String.valueOf(viewHolder.position + 1));
                    Statistics.event("CookClick",params);
                    HttpStatisticManager.getInstance().sentStatisticRequest("CookClick",params);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Updated on each bind so the listener, attached only at inflation, follows the recycled
        // row.
        viewHolder.position = position;

        NewsItemBean bean = items.get(position);
        if (bean != null) {
            // news_recipe shows while loading, and the empty-item logo shows if the load fails.
            Glide.with(convertView.getContext()).load(bean.image)
                    .placeholder(R.drawable.news_recipe)
                    .error(R.drawable.people_card_empty_item_logo)
                    .into(viewHolder.logo);
            viewHolder.title.setText(bean.title);
            // Source and date are separated by three spaces, so "X" and "Y" become "X   Y"; a null
            // field prints as "null".
            String text = bean.source + "   " + bean.date;
            viewHolder.date.setText(text);
        }
        return convertView;
    }

    /**
     * Does nothing when url is null; otherwise logs HistoryNewsDetailPage or NewsDetailPage
     * depending on Constants.gIsRecordModel before opening the page.
     */
    private void handleClick(NewsItemBean item) {
        if (item.url != null) {
            //统计
            if(Constants.gIsRecordModel){
                Statistics.eventFromAndType("HistoryNewsDetailPage");
            }else {
                Statistics.eventFromAndType("NewsDetailPage");
            }
            MiLensWebActivity.show(mContext, item.url);
        }
    }
}

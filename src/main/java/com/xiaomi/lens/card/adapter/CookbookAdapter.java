/*
 * Shows cookbook results as list rows, each with a thumbnail loaded through Glide, a title, an
 * ingredient description and a cook count. getView inflates a row once, keeps its child views in a
 * ViewHolder stored as the row's tag, and rebinds that holder to the current position on every
 * call. A tap opens the item's murl in MiLensWebActivity through handleClick. It then reports the
 * one-based position as a "CookClick" event to both Statistics and HttpStatisticManager, even if
 * opening the page threw.
 */
package com.xiaomi.lens.card.adapter;

import android.content.Context;
import android.text.TextUtils;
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
import com.xiaomi.lens.card.bean.CookbookItem;
import com.xiaomi.lens.model.HttpStatisticManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CookbookAdapter extends BaseAdapter {
    /**
     * Used for the count string resource and to start the web page; rows are inflated from the
     * parent's context instead.
     */
    private Context mContext;
    /**
     * Starts empty; setItems may replace it with null, which getCount treats as zero rows.
     */
    private List<CookbookItem> items = new ArrayList<CookbookItem>();

    public CookbookAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the given list itself, so later changes to it reach the adapter but are drawn only on
     * the next notify.
     */
    public void setItems(List<CookbookItem> items) {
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

    /**
     * Caches the row's views so findViewById runs once per inflated row; position is rewritten on
     * each bind and read by the click listener.
     */
    public static class ViewHolder {
        ImageView logo;//食物图片
        TextView name;//食物名字
        TextView count;//被做次数
        TextView description;//描述
        int position;//当前绑定的行
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_cookbook_item, null);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.cook_item_logo);
            viewHolder.count = (TextView) convertView.findViewById(R.id.cook_count);
            viewHolder.name = (TextView) convertView.findViewById(R.id.foodtitle);
            viewHolder.description = (TextView) convertView.findViewById(R.id.description);
            // The listener is set only when the row is first inflated. It reads the row from the
            // holder, which every bind updates, so a recycled row opens its current item.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A failure here, such as a position past the list's end or a page that
                        // cannot open, is printed and swallowed so the statistics below still run.
                        handleClick(items.get(viewHolder.position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    HashMap<String,String> params = new HashMap<>();
                    // One-based: the first row is reported as "1".
                    params.put("Position", String.valueOf(viewHolder.position + 1));
                    Statistics.event("CookClick",params);
                    HttpStatisticManager.getInstance().sentStatisticRequest("CookClick",params);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.position = position;

        CookbookItem bean = items.get(position);
        if (bean != null) {
            Glide.with(convertView.getContext()).load(bean.thumbnail)
                    .placeholder(R.drawable.cook_recipe)
                    .error(R.drawable.people_card_empty_item_logo)
                    .into(viewHolder.logo);
            viewHolder.name.setText(bean.title);
            String desc = TextUtils.join("，", bean.major);
            String minor = TextUtils.join("，", bean.minor);
            // Ingredients are joined with a full-width comma: major [a, b] and minor [c] give
            // "a，b，c", an empty major gives "c", and an empty minor leaves "a，b".
            if (desc.length() > 0 && minor.length() > 0) {
                desc += ("，" + minor);
            } else if (minor.length() > 0) {
                desc = minor;
            }
            viewHolder.description.setText(desc);
            // A count of zero or less clears the text, so a recycled row does not keep the last
            // item's count.
            if(bean.cookcount >0 ){
                String text = String.format(mContext.getResources().getString(R.string.cook_count),bean.cookcount);
                viewHolder.count.setText(text);
            }else {
                viewHolder.count.setText("");
            }
        }
        return convertView;
    }

    /**
     * A null murl does nothing, not even the page statistic; otherwise the event name depends on
     * Constants.gIsRecordModel, with the History variant when it is set.
     */
    private void handleClick(CookbookItem item) {
        if (item.murl != null) {
            //统计
            if(Constants.gIsRecordModel){
                Statistics.eventFromAndType("HistoryCookDetailPage");
            }else {
                Statistics.eventFromAndType("CookDetailPage");
            }
            MiLensWebActivity.show(mContext, item.murl);
        }
    }
}

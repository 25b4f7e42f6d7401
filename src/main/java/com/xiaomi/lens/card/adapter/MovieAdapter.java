/*
 * Shows movie results as list rows with a Glide-loaded poster, a score, a name and a category, and
 * opens a tapped item's uri through an ACTION_VIEW intent. Rows are inflated once and reused
 * through a ViewHolder kept in the view's tag; each bind stores the current position in that
 * holder, which the click listener reads. After the attempt to open the link, the one-based
 * position is reported to Statistics as "VideoClick".
 */
package com.xiaomi.lens.card.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.card.bean.MovieItemBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MovieAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Empty until setItems; a null list from setItems counts as zero rows in getCount.
     */
    private List<MovieItemBean> items = new ArrayList<MovieItemBean>();

    public MovieAdapter(Context context) {
        mContext = context;
    }

    /**
     * Stores the caller's list, not a copy, and redraws all rows.
     */
    public void setItems(List<MovieItemBean> items) {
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
     * View lookups done once per inflated row; position holds the row last bound, which the click
     * listener uses.
     */
    public static class ViewHolder {
        ImageView logo;
        ImageView playBtn;
        TextView scoreView;
        TextView nameView;
        TextView categoryView;
        int position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_movie_item, null);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.movie_item_logo);
            viewHolder.playBtn = (ImageView) convertView.findViewById(R.id.movie_play_btn);
            viewHolder.scoreView = (TextView) convertView.findViewById(R.id.movie_score);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.movie_name);
            viewHolder.categoryView = (TextView) convertView.findViewById(R.id.category);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Exceptions from the lookup or from starting the activity are printed and
                        // swallowed, so the click is still counted below.
                        handleClick(items.get(viewHolder.position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    HashMap<String,String> params = new HashMap<>();
                    params.put("Position", String.valueOf(viewHolder.position + 1));
                    Statistics.event("VideoClick",params);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Must be updated on every bind, since the listener was attached only when the row was
        // first inflated.
        viewHolder.position = position;

        MovieItemBean bean = items.get(position);
        if (bean != null) {
            // The same empty-item logo serves as loading placeholder and as failure image.
            Glide.with(convertView.getContext()).load(bean.img_url)
                    .placeholder(R.drawable.people_card_empty_item_logo)
                    .error(R.drawable.people_card_empty_item_logo)
                    .into(viewHolder.logo);
            // Every field is set on every bind, empty ones too, so a recycled row never keeps the
            // previous item's text.
            viewHolder.nameView.setText(bean.name);
            viewHolder.scoreView.setText(bean.rating);
            viewHolder.categoryView.setText(bean.category);
        }
        return convertView;
    }

    //点击打开条目的链接
    private void handleClick(MovieItemBean movieItemBean) {
        // The link is whatever uri the item carries; when no app handles it, startActivity throws
        // ActivityNotFoundException, which reaches the catch in the click listener.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(movieItemBean.uri));
        mContext.startActivity(intent);
    }
}

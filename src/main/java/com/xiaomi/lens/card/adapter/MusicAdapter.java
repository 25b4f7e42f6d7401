/*
 * Shows music results as list rows with a Glide-loaded cover, a track name and a second line from
 * the item, and opens a tapped item's uri through an ACTION_VIEW intent. Each row is inflated once
 * and its views are cached in a ViewHolder tag. The holder's position is rewritten on each bind,
 * so the single click listener acts on the row now shown. After trying to open the link, the
 * listener reports the one-based position to Statistics as "MusicClick".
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
import com.xiaomi.lens.card.bean.MusicItemBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Empty until setItems; getCount reads a null list as zero rows.
     */
    private List<MusicItemBean> items = new ArrayList<MusicItemBean>();

    public MusicAdapter(Context context) {
        mContext = context;
    }

    public void setItems(List<MusicItemBean> items) {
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
     * Cached views of one row plus the position it is currently bound to.
     */
    public static class ViewHolder {
        ImageView logo;
        TextView singer;
        TextView musicName;
        int position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_music_item, null);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.music_item_logo);
            viewHolder.musicName = (TextView) convertView.findViewById(R.id.music_name);
            viewHolder.singer = (TextView) convertView.findViewById(R.id.singer);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Failures in the lookup or the activity start are printed and ignored, so
                        // the click event below is still sent.
                        handleClick(items.get(viewHolder.position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    HashMap<String, String> params = new HashMap<>();
                    // One-based: the row at index 2 is reported as "3".
                    params.put("Position", String.valueOf(viewHolder.position + 1));
                    Statistics.event("MusicClick", params);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.position = position;

        MusicItemBean bean = items.get(position);
        if (bean != null) {
            Glide.with(convertView.getContext()).load(bean.cover_url)
                    .placeholder(R.drawable.people_card_empty_item_logo)
                    .error(R.drawable.people_card_empty_item_logo)
                    .into(viewHolder.logo);
            // Name and second line come from the item's own methods rather than raw fields.
            viewHolder.musicName.setText(bean.name());
            viewHolder.singer.setText(bean.getSecondLine());
        }
        return convertView;
    }

    //点击打开条目的链接
    private void handleClick(MusicItemBean musicItemBean) {
        // startActivity needs an app that handles the parsed uri; otherwise the exception falls to
        // the listener's catch.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(musicItemBean.uri));
        mContext.startActivity(intent);
    }
}

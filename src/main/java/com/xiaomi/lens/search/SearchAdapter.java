/*
 * Feeds the picture grid: each cell loads its item's url as a bitmap through Glide and sizes
 * itself to the column width times the bitmap's height-to-width ratio. The constructor computes
 * the column width once, and each bind cancels the holder's earlier load before starting a new
 * one. The item list is read by reference, so its owner's changes show after a notify call.
 */
package com.xiaomi.lens.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.xiaomi.lens.R;
import com.xiaomi.lens.utils.UiUtils;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> {
    private Context context;
    private List<SearchItem> arrItem;
    private ViewGroup parent;

    public SearchAdapter(Context context, List<SearchItem> arrItem){
        this.context = context;
        this.arrItem = arrItem;
        // Screen width less three density units, halved with integer division: a 720-pixel screen
        // at density 2 gives (720 - 6) / 2 = 357.
        itemW = (UiUtils.getScreenWidth(context) - UiUtils.getDensity(context)*3)/2;
    }

    private int itemW;

    public class MyViewHolder extends RecyclerView.ViewHolder{
        public MyViewHolder(View itemView) {
            super(itemView);
            tvContent = (TextView) itemView.findViewById(R.id.tvContent);
            imgShow = (ImageView) itemView.findViewById(R.id.imgShow);
        }
        private TextView tvTitle;
        private TextView tvContent;
        private ImageView imgShow;
        /**
         * Glide target of this holder's current load, kept so the next bind can clear it.
         */
        private SimpleTarget<Bitmap> target;

        public void setTitle(String strTitle){
            tvTitle.setText(strTitle);
        }

        public void setContent(String strContent){
            tvContent.setText(strContent);
        }

        /**
         * Sizes the cell to the column width while keeping the image's aspect ratio. Example: a
         * 1000x1500 bitmap at itemW 535 gives rate 1.5 and h 802. The bitmap is set 50 ms after
         * the resize, through the image view's message queue. The holder's previous load is
         * cancelled first, so a rebound cell never gets the bitmap of the item it showed before.
         */
        public void setInfo(final SearchItem info){
            if (target != null) {
                Glide.clear(target);
            }
            target = Glide.with(context).load(info.picUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    // The 1.0f factor makes the division floating point; with integer division
                    // most ratios would collapse to 0 or 1.
                    float rate = 1.0f*bitmap.getHeight()/bitmap.getWidth();
                    final int h = (int)(itemW*rate);
                    // Both the cell and the image view get the new height so the staggered layout
                    // measures the cell at the picture's size.
                    UiUtils.setViewH(itemView, h);
                    UiUtils.setViewWH(imgShow, itemW, h);
                    imgShow.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imgShow.setImageBitmap(bitmap);
                        }
                    }, 50);
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parent = parent;
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        SearchItem info = arrItem.get(position);
        holder.setInfo(info);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        // Treats a null list as empty.
        return arrItem != null ? arrItem.size() : 0;
    }
}

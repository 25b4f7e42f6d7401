/*
 * Binds a list of image-search result items into RecyclerView rows. Each row shows the item's
 * thumbnail through Glide, its title, its id with its location, and its price. A tap on a row
 * opens the item's url in MiLensWebActivity. The list is held by reference and replaced through
 * setData, which does not notify the RecyclerView, so callers must notify it afterwards.
 */
package com.xiaomi.lens.pailitao;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.imagesearch.AuctionItem;
import com.bumptech.glide.Glide;
import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.utils.UiUtils;

import java.util.List;

public class PailitaoAdapter extends RecyclerView.Adapter<PailitaoAdapter.MyViewHolder>{
    private Context context;
    private List<AuctionItem> arrItem;
    private int itemW;
    private ViewGroup parent;

    public PailitaoAdapter(Context context, List<AuctionItem> arrItem) {
        this.context = context;
        this.arrItem = arrItem;
        // Half the screen width after subtracting three density units; for example, a 1080 px
        // screen with a density value of 3 gives (1080 - 9) / 2 = 535, because integer division
        // drops the fraction.
        itemW = ((UiUtils.getScreenWidth(context) - UiUtils.getDensity(context)*3) / 2);
    }

    /**
     * Only swaps the reference. PailitaoDialog follows it with notifyDataSetChanged so the rows
     * are redrawn.
     */
    public void setData(List<AuctionItem> arrItem) {
        this.arrItem = arrItem;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parent = parent;
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.pailitao_item, parent, false);
        return new MyViewHolder(root);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        AuctionItem item = arrItem.get(position);
        // The listener is set on every bind because holders are recycled. It calls showStore,
        // which reads the item last stored by setAuctionItem, so a tap always opens the row's
        // current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.showStore();
            }
        });
        holder.setAuctionItem(item);
    }

    @Override
    public int getItemCount() {
        // A null list, which setData accepts, yields zero rows instead of a NullPointerException.
        return (arrItem != null) ? arrItem.size() : 0;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgIcon;
        private TextView tvInfo;
        private TextView tvNameAddress;
        private TextView tvPrice;
        private AuctionItem aucionItem;

        public MyViewHolder(View itemView) {
            super(itemView);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            tvInfo = (TextView) itemView.findViewById(R.id.tvInfo);
            tvNameAddress = (TextView) itemView.findViewById(R.id.tvNameAddress);
            tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
        }

        /**
         * Keeps the item for showStore, then fills the views. Glide shows no_image until the
         * thumbnail arrives.
         */
        public void setAuctionItem(AuctionItem item) {
            aucionItem = item;
            Context context = itemView.getContext();
            Glide.with(context).load(aucionItem.thumbnail)
                    .placeholder(R.drawable.no_image).into(imgIcon);
            tvInfo.setText(aucionItem.title);
            // Id and location are joined with two spaces, so id 17 and location Paris read "17
            // Paris". A null field prints as the text "null".
            tvNameAddress.setText(aucionItem.itemId+"  "+aucionItem.location);
            tvPrice.setText("￥"+aucionItem.price);
        }

        public void showStore() {
            MiLensWebActivity.show(itemView.getContext(), aucionItem.url);
        }
    }
}

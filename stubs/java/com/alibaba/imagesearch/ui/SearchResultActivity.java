// Stand-in for the shopping SDK's result screen (com.alibaba.imagesearch.ui.SearchResultActivity),
// opened by Pailitao.searchImage. It lists the items Pailitao.predictSimilarAuctions computes for
// the picture cached in ISApplication; the UI is built in code.
package com.alibaba.imagesearch.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.imagesearch.Auction;
import com.alibaba.imagesearch.AuctionItem;
import com.alibaba.imagesearch.ISApplication;
import com.alibaba.imagesearch.Pailitao;

import java.util.ArrayList;
import java.util.List;

public class SearchResultActivity extends Activity {

    private TextView mHeader;
    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mHeader = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        mHeader.setPadding(pad, pad, pad, pad);
        mHeader.setTextSize(18);
        root.addView(mHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mList = new ListView(this);
        root.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        ArrayList<Auction> auctions = Pailitao.predictSimilarAuctions(ISApplication.getCachedImageBytes());
        final List<AuctionItem> items = new ArrayList<>();
        if (auctions != null) {
            for (Auction auction : auctions) {
                items.add(auction.auctionItem);
            }
        }
        mHeader.setText(items.isEmpty() ? "没有找到相似商品" : "找到 " + items.size() + " 件相似商品");
        mList.setAdapter(new ArrayAdapter<AuctionItem>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                AuctionItem item = items.get(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText("￥" + item.price + "  " + item.location);
                return row;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            ISApplication.releaseCachedImageBytes();
        }
    }
}

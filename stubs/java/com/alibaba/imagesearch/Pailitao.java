// Stand-in for the shopping SDK's image search (com.alibaba.imagesearch.Pailitao). There is no
// shopping service on the host: predictSimilarAuctions computes the items from the picture's
// bytes (how many, and every field, follow from a hash of the bytes), and searchImage opens the
// SDK's result screen (ui.SearchResultActivity), which lists them.
package com.alibaba.imagesearch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.alibaba.imagesearch.ui.SearchResultActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Pailitao {
    private static final String TAG = "Pailitao";
    private static final String[] GOODS = {"同款", "相似款", "热销款", "新款", "经典款"};
    private static final String[] LOCATIONS = {"北京", "上海", "杭州", "广州", "深圳", "成都", "武汉", "南京"};

    private static PailitaoSettings sSettings;

    public static void initialize(Application application, PailitaoSettings settings) {
        sSettings = settings;
    }

    /**
     * Blocks while it searches; call it off the UI thread. Null for no picture or before
     * initialize.
     */
    public static ArrayList<Auction> predictSimilarAuctions(byte[] imageBytes) {
        if (sSettings == null || imageBytes == null || imageBytes.length == 0) {
            return null;
        }
        int hash = Arrays.hashCode(imageBytes) & 0x7fffffff;
        int count = 3 + hash % 8;
        ArrayList<Auction> auctions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int h = mix(hash * 31 + i);
            AuctionItem item = new AuctionItem();
            item.itemId = String.valueOf(500000000000L + h);
            item.title = GOODS[h % GOODS.length] + " " + imageBytes.length + "字节图片 第" + (i + 1) + "件";
            item.price = String.format(Locale.US, "%d.%02d", 1 + (h >>> 8) % 2000, (h >>> 3) % 100);
            item.location = LOCATIONS[(h >>> 5) % LOCATIONS.length];
            // A solid picture in a colour from the hash and an item page, as served by the
            // stand-in server.
            item.thumbnail = String.format(Locale.US, "http://lens-service-dev.example/img/%06x.png", h & 0xffffff);
            item.url = "http://lens-service-dev.example/result/item/" + item.itemId;
            auctions.add(new Auction(item));
        }
        if (sSettings.logEnabled) {
            Log.d(TAG, "predicted " + count + " auctions for " + imageBytes.length + " bytes");
        }
        return auctions;
    }

    // Spreads the bits of a hash, so neighbouring inputs give unrelated values; never negative.
    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h & 0x7fffffff;
    }

    /**
     * Opens the result screen for the picture; nothing happens for no picture.
     */
    public static void searchImage(Activity activity, byte[] imageBytes) {
        if (imageBytes == null || imageBytes.length == 0) {
            return;
        }
        ISApplication.setCachedImageBytes(imageBytes);
        activity.startActivity(new Intent(activity, SearchResultActivity.class));
    }
}

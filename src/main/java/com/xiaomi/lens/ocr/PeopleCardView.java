/*
 * Shows recognition results for one object as a scrolling card. updateView builds the adapter
 * list: a header first, then optional news, video, music and cookbook sections in that order. For
 * each item in a section it logs a creation event. It also stores the similar-image and
 * result-page URLs, which the click handlers open later. The shopping button sends the current
 * object bitmap to an image-search SDK. handleChildViews interpolates the list height between a
 * collapsed and an expanded size.
 */
package com.xiaomi.lens.ocr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.imagesearch.Pailitao;
import com.xiaomi.lens.Constants;
import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.card.adapter.PeopleCardAdapter;
import com.xiaomi.lens.card.bean.BaseBean;
import com.xiaomi.lens.card.bean.CardTypeBean;
import com.xiaomi.lens.card.bean.ResultHeaderBean;
import com.xiaomi.lens.manager.MLTagManager;
import com.xiaomi.lens.manager.PailitaoManager;
import com.xiaomi.lens.model.HttpStatisticManager;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.utils.ImageUtils;
import com.xiaomi.lens.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PeopleCardView extends CardBaseView implements View.OnClickListener {

    private String TAG = "PeocleCardView";

    private ImageView objectTypeIcon;
    private TextView objectTypeView;

    private PeopleCardAdapter peopleCardAdapter;

    private View searchView;

    /**
     * Similar-image search URL opened by searchView; when it is null, setSearchURL makes
     * searchView unclickable.
     */
    private String mSearchURL;
    /**
     * Result page URL opened by the logo's click handler; taps are ignored while it is null.
     */
    private String mResultPageUrl;

    private FrameLayout.LayoutParams listParams;

    private int normalHeight;

    private int fullHeight;

    public PeopleCardView(Context context) {
        super(context, R.layout.layout_people_card);
    }

    @Override
    void initView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // This cast assumes the RecyclerView's parent is a FrameLayout; handleChildViews writes
        // its height into these cached params.
        listParams = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        peopleCardAdapter = new PeopleCardAdapter();
        recyclerView.setAdapter(peopleCardAdapter);
        objectTypeView = findViewById(R.id.object_type_id);
        objectTypeIcon = findViewById(R.id.recognize_card_icon);
        searchView = findViewById(R.id.people_search);
        searchView.setOnClickListener(this);
        findViewById(R.id.people_pailitao).setOnClickListener(this);

        // Collapsed and expanded list heights in pixels, used as the bounds of handleChildViews'
        // interpolation.
        normalHeight = getResources().getDimensionPixelSize(R.dimen.dp_size_228_33);
        fullHeight = getResources().getDimensionPixelSize(R.dimen.dp_size_570_67);
        ImageView baiduLogo = findViewById(R.id.iv_baidu_logo);
        baiduLogo.setVisibility(View.GONE);//默认隐藏
        baiduLogo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mResultPageUrl != null) {
                    if (Constants.gIsRecordModel) {
                        Statistics.eventFromAndType("HistoryBaiduResultPage");
                    } else {
                        Statistics.eventFromAndType("BaiduResultPage");
                    }
                    MiLensWebActivity.show(getContext(), mResultPageUrl);
                }
            }
        });
    }

    public void updateView(MLResponse.MLObjectInfo bean) {
        // A new list is built on every call, so a null bean hands the adapter an empty list, while
        // the header text, icon and URLs keep their earlier values.
        List<BaseBean> baseBeans = new ArrayList<>();

        if (bean != null) {
            // When no card type matches, the header title and icon keep whatever they showed
            // before.
            CardTypeBean objectType = CardTypeBean.getCardTypeName(new ResultHeaderBean(bean), getContext());
            if (objectType != null) {
                objectTypeView.setText(objectType.getCardType());
                objectTypeIcon.setImageDrawable(getContext().getResources().getDrawable(objectType.getImgCard()));
            }

            baseBeans.add(new ResultHeaderBean(bean));

            if (bean.hasNewCard()) {
                baseBeans.add(bean.news);
                // One event per item with a 1-based Position, so three news items send Position 1,
                // 2 and 3.
                int n = bean.news.newsResults.size();
                for (int position = 0; position < n; position++) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Position", String.valueOf(position + 1));
                    Statistics.event("NewsCreate", params);
                }
            }

            if (bean.hasMovieCard()) {
                baseBeans.add(bean.miavi);
                // The video count is read only when the list is non-null; otherwise no VideoCreate
                // events are sent.
                if (bean.miavi.videos != null) {
                    int n = bean.miavi.videos.size();
                    for (int position = 0; position < n; position++) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("Position", String.valueOf(position + 1));
                        Statistics.event("VideoCreate", params);
                    }
                }
            }

            if (bean.hasMusicCard()) {
                baseBeans.add(bean.music);
                int n = bean.music.songs.size();
                for (int position = 0; position < n; position++) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Position", String.valueOf(position + 1));
                    Statistics.event("MusicCreate", params);
                }
            }

            if (bean.hasCookbook()) {
                baseBeans.add(bean.cookbook);
                int n = bean.cookbook.cookBooks.size();
                for (int position = 0; position < n; position++) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Position", String.valueOf(position + 1));
                    Statistics.event("CookbookCreate", params);
                    // Cookbook items are the only section also reported to the HTTP statistics
                    // endpoint, with the same Position parameters.
                    HttpStatisticManager.getInstance().sentStatisticRequest("CookbookCreate", params);
                }
            }

            // 设置链接
            setSearchURL(bean.similarImage);
            // Both URLs are replaced only when the bean is non-null, and a null URL clears the
            // previous one.
            setResultPageUrlURL(bean.resultPageUrl);
        }

        // The adapter is created in initView, so this check matters only if updateView runs before
        // that.
        if (peopleCardAdapter != null) {
            peopleCardAdapter.setItems(baseBeans);
        }
    }

    public void setResultPageUrlURL(String url) {
        mResultPageUrl = url;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.people_search:
                if (mSearchURL != null) {
                    MiLensWebActivity.show(getContext(), mSearchURL);
                }
                break;
            case R.id.people_pailitao:
                Statistics.eventFromAndType("NameBuy");
                // getInstance is called before the search, and any Throwable from it or from the
                // search is logged and swallowed instead of propagating out of the click.
                try {
                    PailitaoManager.getInstance();
                    readBaikeResult();
                } catch (Throwable e) {
                    Log.i(TAG, "PailitaoManager" + e.toString());
                }
            default:
                break;
        }
    }

    /**
     * Picks the image to search: in multiple-object mode the current object's bitmap, otherwise
     * the processed image. It falls back to decoding the file at the image path, rotated and
     * scaled to UPLOAD_IMAGE_SIZE, and does nothing if both the bitmap and the path are null. The
     * context must be an Activity for the cast to succeed.
     */
    private void readBaikeResult() {
        String curPath = MiLensModel.instance().getImagePath();
        Log.i(TAG, "pailitao image path=" + curPath);
        Bitmap curBitmap;
        // Start and end timestamps bracket the bitmap fetch for timing in the log.
        Log.i(Constants.COST_TIMER_TAG, "getCurObjectBitmap start=" + System.currentTimeMillis());
        if (Constants.gIsMultipleObjectDetect) {
            curBitmap = MLTagManager.getInstance().getCurObjectBitmap();
        } else {
            curBitmap = MiLensModel.instance().getProcessImage();
        }
        Log.i(Constants.COST_TIMER_TAG, "getCurObjectBitmap end=" + System.currentTimeMillis());
        if (curBitmap != null) {
            byte[] byteBitmap = ImageUtils.getByteFromBitmap(curBitmap);
            Pailitao.searchImage((Activity) getContext(), byteBitmap);
        } else if (curPath != null){
            Bitmap cropBitmap = ImageUtils.rotateAndScaleImage(curPath, Constants.UPLOAD_IMAGE_SIZE);
            byte[] byteBitmap = ImageUtils.getByteFromBitmap(cropBitmap);
            Pailitao.searchImage((Activity) getContext(), byteBitmap);
        }
    }

    public void setSearchURL(String url) {
        mSearchURL = url;
        if (mSearchURL == null) {
            searchView.setClickable(false);
        } else {
            searchView.setClickable(true);
        }
    }

    @Override
    void handleChildViews(float scaleHeight) {
        // With 228px collapsed and 570px expanded, scaleHeight 0.25 gives 0.25 * 342 + 228 =
        // 313.5, truncated to 313px.
        float height = scaleHeight * (fullHeight - normalHeight) + normalHeight;
        listParams.height = (int) height;
    }
}

/*
 * Overlay view that sends the bitmap from EyesApplication.getSocketBitmap to an image search and
 * lists the similar items it returns. Construction inflates the layout, attaches an empty
 * PailitaoAdapter, then starts a worker thread. The worker posts its result back to the view's UI
 * queue, where the result replaces the adapter data and stops the spinner. Buttons toggle the card
 * between a compact layout and a full-page layout. openPailitaoDialog adds the view to an
 * Activity, and closePailitaoDialog finds it by a shared static id; both keep MiLensModel's shown
 * flag in step.
 */
package com.xiaomi.lens.pailitao;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.imagesearch.Auction;
import com.alibaba.imagesearch.AuctionItem;
import com.alibaba.imagesearch.Pailitao;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.R;
import com.xiaomi.lens.manager.PailitaoManager;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.utils.ImageUtils;
import com.xiaomi.lens.utils.LayoutUtils;
import com.xiaomi.lens.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class PailitaoDialog extends RelativeLayout implements View.OnClickListener {
    private RecyclerView recyclerBuy;
    private RelativeLayout layoutBtnBack;
    private ImageView imgLoading;
    private PailitaoAdapter adapter;
    private ObjectAnimator animatorLoading;
    private TextView tvShowDetail;
    private ImageView imgGradientMask;
    private RelativeLayout layoutDialog;
    private LinearLayout layoutContent;
    private ImageView imgZoomOut;

    /**
     * Generated once per process and given to every instance, so closePailitaoDialog can find the
     * overlay with findViewById without holding a reference to it.
     */
    private static int pailitaoId = View.generateViewId();

    public PailitaoDialog(Context context) {
        this(context, null);
    }

    public PailitaoDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PailitaoDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The order matters: updateInfo uses recyclerBuy, adapter, tvShowDetail and
        // imgGradientMask, which the two earlier calls assign.
        initView();
        initRecyclerView();
        updateInfo();
    }

    private void initView() {
        // attachToRoot is true, so the inflated children sit directly under this RelativeLayout
        // and the findViewById calls below can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.pailitao_dialog, this, true);
        this.setId(pailitaoId);
        recyclerBuy = (RecyclerView) findViewById(R.id.recyclerBuy);
        layoutBtnBack = (RelativeLayout) findViewById(R.id.layoutBtnBack);
        imgLoading = (ImageView) findViewById(R.id.imgLoading);
        tvShowDetail = (TextView) findViewById(R.id.tvShowDetail);
        imgGradientMask= (ImageView) findViewById(R.id.imgGradientMask);
        layoutDialog = (RelativeLayout) findViewById(R.id.layoutDialog);
        layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
        imgZoomOut = (ImageView) findViewById(R.id.imgZoomOut);
        layoutBtnBack.setOnClickListener(this);
        tvShowDetail.setOnClickListener(this);
        imgZoomOut.setOnClickListener(this);
    }

    private AuctionItem createItem() {
        AuctionItem item = new AuctionItem();
        item.thumbnail = "http://g.search2.alicdn.com/img/bao/uploaded/i4/TB2Q8u5aGi5V1BjSspnXXa.3XXa_!!2856590518.jpg_320x320.jpg";
        item.price = "2345";
        item.url = "http://a.m.taobao.com/i538396145571.htm?&ttid=2014_0_YOUR_APP_KEY%40baichuan_android_3.1.1.24&v=1.0&sid=YOUR_SESSION_ID";
        item.location = "北京";
        item.itemId = "0001";
        item.title = "10套包邮 爱国者有线键盘鼠标套装 商务键鼠套装 全黑 宽大键盘";
        return item;
    }

    private void initRecyclerView() {
        List<AuctionItem> arrItem = new ArrayList<>();
        // Starts empty, so getItemCount is zero and no rows show while the search runs.
        adapter = new PailitaoAdapter(getContext(), arrItem);
        recyclerBuy.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        // With nested scrolling off, the list passes no nested scroll events to a scrolling
        // parent.
        recyclerBuy.setNestedScrollingEnabled(false);
        recyclerBuy.setAdapter(adapter);
    }

    /**
     * Returns null for a null input. Otherwise the output keeps the input's order and count, and
     * each element is the Auction's auctionItem field taken as is.
     */
    private static List<AuctionItem> createAuctionItemList(List<Auction> auctions) {
        if (auctions == null)
            return null;
        List<AuctionItem> items = new ArrayList<>();
        for (Auction auction : auctions) {
            items.add(auction.auctionItem);
        }
        return items;
    }

    // Searches similar auctions for the current bitmap in the background and shows them when done.
    private void updateInfo() {
        // Called only for its side effect; the returned instance is discarded.
        PailitaoManager.getInstance();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetching the bitmap, converting it to bytes and running the search all happen on
                // this worker thread, not the UI thread.
                Bitmap curBitmap = EyesApplication.getSocketBitmap();
                byte[] byteBitmap = ImageUtils.getByteFromBitmap(curBitmap);
                ArrayList<Auction> auctions = Pailitao.predictSimilarAuctions(byteBitmap);
                if (auctions != null) {
                    UiUtils.Log("size:" + auctions.size());
                    for (Auction auction : auctions) {
                        UiUtils.Log(auction.toString());
                    }
                    final List<AuctionItem> arrAuctionItem = createAuctionItemList(auctions);
                    // View.post moves the result onto the UI thread, where the adapter and views
                    // must be touched. When updateInfo runs on the UI thread, this runnable cannot
                    // run before the startLoading call below, so the spinner is started before it
                    // is stopped.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setData(arrAuctionItem);
                            adapter.notifyDataSetChanged();
                            stopLoading();
                            tvShowDetail.setVisibility(VISIBLE);
                            imgGradientMask.setVisibility(VISIBLE);
                        }
                    });
                }
                else
                    UiUtils.Log("auctions null!");
            }
        }).start();

        // These lines run as soon as the thread is started, on the calling thread. They hide the
        // detail link and mask until results arrive.
        startLoading();
        tvShowDetail.setVisibility(GONE);
        imgGradientMask.setVisibility(GONE);
    }

    private void startLoading() {
        // Cancelling any earlier animator first keeps two animators from driving the same view.
        if (animatorLoading != null)
            animatorLoading.cancel();

        imgLoading.setVisibility(VISIBLE);
        // One full turn per second, repeated until stopLoading or a later startLoading cancels it.
        animatorLoading = ObjectAnimator.ofFloat(imgLoading, "rotation", 0f, 360f);
        animatorLoading.setDuration(1000);
        animatorLoading.setRepeatCount(ObjectAnimator.INFINITE);
        animatorLoading.start();
    }

    private void stopLoading() {
        if (animatorLoading != null)
            animatorLoading.cancel();
        imgLoading.setVisibility(GONE);
    }

    /**
     * Expands the card to full height with no side or bottom margins and an ARGB white at alpha
     * 0xe6 (230 of 255). It moves the content and back button, hides the detail link and mask, and
     * shows the zoom-out button. showDialog sets the same views back.
     */
    private void showBigPage() {
        LayoutUtils.setViewHeightMP(layoutDialog);
        LayoutUtils.setLeftMargin(layoutDialog, 0);
        LayoutUtils.setRightMargin(layoutDialog, 0);
        LayoutUtils.setBottomMargin(layoutDialog, 0);
        layoutDialog.setBackgroundColor(0xe6ffffff);
        LayoutUtils.setTopMargin(layoutContent, getResources().getDimensionPixelSize(R.dimen.pailitao_page_content_margin_top));
        LayoutUtils.setTopMargin(layoutBtnBack, getResources().getDimensionPixelSize(R.dimen.pailitao_page_back_margin_top));
        tvShowDetail.setVisibility(GONE);
        imgGradientMask.setVisibility(GONE);
        imgZoomOut.setVisibility(VISIBLE);
    }

    /**
     * Restores the compact card from dimension resources and swaps button visibility the other
     * way. The back button keeps the same top margin in both layouts.
     */
    private void showDialog() {
        LayoutUtils.setViewHeight(layoutDialog, getResources().getDimensionPixelSize(R.dimen.pailitao_dialog_height));
        LayoutUtils.setLeftMargin(layoutDialog, getResources().getDimensionPixelSize(R.dimen.pailitao_dialog_margin_left));
        LayoutUtils.setRightMargin(layoutDialog, getResources().getDimensionPixelSize(R.dimen.pailitao_dialog_margin_right));
        LayoutUtils.setBottomMargin(layoutDialog, getResources().getDimensionPixelSize(R.dimen.pailitao_dialog_margin_bottom));
        layoutDialog.setBackgroundResource(R.drawable.pailitao_page_bg);
        LayoutUtils.setTopMargin(layoutContent, getResources().getDimensionPixelSize(R.dimen.pailitao_dialog_content_margin_top));
        LayoutUtils.setTopMargin(layoutBtnBack, getResources().getDimensionPixelSize(R.dimen.pailitao_page_back_margin_top));
        tvShowDetail.setVisibility(VISIBLE);
        imgGradientMask.setVisibility(VISIBLE);
        imgZoomOut.setVisibility(GONE);
    }

    /**
     * Must be called while the view is attached, because the parent is cast and used directly.
     * Clearing the flag keeps MiLensModel in step with the removal.
     */
    public void closeDialog() {
        ViewGroup parent = (ViewGroup) this.getParent();
        parent.removeView(this);
        MiLensModel.instance().setPailitaoShow(false);
    }

    @Override
    public void onClick(View v) {
        // Compares by identity against the three views given this listener; any other view is
        // ignored.
        if (layoutBtnBack == v)
            closeDialog();
        else if (tvShowDetail == v)
            showBigPage();
        else if (imgZoomOut == v)
            showDialog();
    }

    public static void openPailitaoDialog(Context context) {
        // Building the view starts its search thread before the Activity check below runs.
        PailitaoDialog pailitaoView = new PailitaoDialog(context);
        RelativeLayout.MarginLayoutParams params = new RelativeLayout.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pailitaoView.setLayoutParams(params);
        // addContentView lays the full-size overlay over the Activity's existing content. The
        // shown flag is set only when this happens.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.addContentView(pailitaoView, params);
            MiLensModel.instance().setPailitaoShow(true);
        }
    }

    public static void closePailitaoDialog(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Returns null when no overlay is attached, and then nothing happens.
            PailitaoDialog dialog = (PailitaoDialog) activity.findViewById(pailitaoId);
            if (dialog != null)
                dialog.closeDialog();
        }
    }
}

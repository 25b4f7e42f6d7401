/*
 * Robolectric tests for the shopping search, the shopping overlay, the web page screen and the
 * picture search screen. Each test drives real activity launches through Host, or replays intents
 * taken from shadowOf(...).getNextStartedActivity(). Controllers kept in started are torn down in
 * reverse order after each test. Work on other threads is awaited with Host.settle and
 * settleUntil. Expected item lists come from Pailitao.predictSimilarAuctions on the same picture
 * bytes the screen used, so the assertions compare sizes and first rows, not fixed values.
 */
package com.xiaomi.lens.pailitao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.imagesearch.Auction;
import com.alibaba.imagesearch.ISApplication;
import com.alibaba.imagesearch.Pailitao;
import com.alibaba.imagesearch.ui.SearchResultActivity;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.Host;
import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.google.gson.Gson;
import com.xiaomi.lens.history.HistoryRecordsModel;
import com.xiaomi.lens.history.RecordDetailActivity;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.ocr.ObjectCardView;
import com.xiaomi.lens.ocr.PeopleCardView;
import com.xiaomi.lens.search.PicSearchActivity;
import com.xiaomi.lens.utils.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs S1-S4: shopping search, the shopping overlay, the web page screen and the picture search screen. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

    /**
     * Written into the replayed record's similarImage field. s3 expects the card link to pass it
     * on unchanged as the "url" extra and the WebView to load it.
     */
    private static final String SIMILAR_URL = "https://lens-service.example/similar?name=cup";

    /**
     * Holds activities started through launch, launchReady or start. startController alone does
     * not add here, so tests that call it directly destroy their own controller.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // Statics survive from earlier tests: start from the live preview with no picture and no overlay.
        Host.freshStart();
        // Clears the photo a previous test may have left, so an overlay opened without taking a
        // picture finds none.
        EyesApplication.setSocketBitmap(null);
    }

    @After
    public void tearDown() {
        // Walks backwards so a screen started on top of another, such as a web or result screen
        // over the launched host, is destroyed before the one beneath it.
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.get(i);
            controller.pause().stop().destroy();
        }
        // Runs work posted while the activities were destroyed, before the next test's setUp
        // resets the statics.
        Host.settle();
    }

    // ---- jobs ----

    @Test
    public void s1_shoppingButtonOnObjectCardOpensSdkResultWithItemsFromThePicture() throws Exception {
        Activity activity = launchReady();
        ObjectCardView card = photoCard(activity);
        card.findViewById(R.id.pailitao).performClick();
        // Robolectric only records the started intent. The test builds the result screen itself
        // from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        // Uses the processed image, the same bytes the button hands to the search (the replay test
        // checks this via getCachedImageBytes), so the expected count matches what the list shows.
        List<Auction> expected = Pailitao.predictSimilarAuctions(
                ImageUtils.getByteFromBitmap(MiLensModel.instance().getProcessImage()));

        // Not added to started, because this test destroys it itself.
        ActivityController<Activity> result = startController(intent);
        ListView list = find(result.get().getWindow().getDecorView(), ListView.class);
        assertEquals(expected.size(), list.getAdapter().getCount());

        // The user leaves the app: the shopping screen is closed, not left in the stack.
        setForeground(false);
        result.pause().stop();
        assertTrue(result.get().isFinishing());
        result.destroy();
    }

    @Test
    public void s2_overlayListsItemsSwitchesDetailRowOpensWebAndBackCloses() throws Exception {
        Activity activity = launchReady();
        // The overlay searches the socket bitmap, which the shutter press sets. Without it the
        // list stays empty, as the overlay-without-picture test shows.
        takePhoto(activity);

        PailitaoDialog dialog = openOverlay(activity);
        final RecyclerView list = dialog.findViewById(R.id.recyclerBuy);
        // The adapter fills asynchronously. Wait for one item, then lay the list out so
        // getChildAt(0) is a real row.
        settleUntil(() -> list.getAdapter().getItemCount() > 0);
        layout(list);
        List<Auction> expected = Pailitao.predictSimilarAuctions(
                ImageUtils.getByteFromBitmap(EyesApplication.getSocketBitmap()));
        assertEquals(expected.size(), list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(expected.get(0).auctionItem.title, text(row, R.id.tvInfo));
        // The price text is the item's price with a full-width currency sign in front, e.g. price
        // 25 shows as "￥25".
        assertEquals("￥" + expected.get(0).auctionItem.price, text(row, R.id.tvPrice));
        assertEquals(View.GONE, dialog.findViewById(R.id.imgLoading).getVisibility());

        View detail = dialog.findViewById(R.id.tvShowDetail);
        View layoutDialog = dialog.findViewById(R.id.layoutDialog);
        View zoomOut = dialog.findViewById(R.id.imgZoomOut);
        // Expanding makes the panel full height, hides the detail link and shows zoom-out.
        // Zoom-out restores the pailitao_dialog_height dimension and the link.
        detail.performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layoutDialog.getLayoutParams().height);
        assertEquals(View.VISIBLE, zoomOut.getVisibility());
        assertEquals(View.GONE, detail.getVisibility());
        zoomOut.performClick();
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.pailitao_dialog_height),
                layoutDialog.getLayoutParams().height);
        assertEquals(View.VISIBLE, detail.getVisibility());

        // A row tap opens the web screen with that item's own url.
        row.performClick();
        assertEquals(expected.get(0).auctionItem.url, nextWebUrl(activity));

        // Back removes the overlay and clears the model's show flag, but leaves the activity open.
        activity.onBackPressed();
        assertNull(overlay(activity));
        assertFalse(MiLensModel.instance().getPailitaoShow());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void s3_cardLinkOpensWebScreenLoadingItsUrl() throws Exception {
        // Uses a replayed record rather than the camera, so the card carries SIMILAR_URL.
        Activity detail = replayObjectRecord();
        find(detail.getWindow().getDecorView(), ObjectCardView.class).findViewById(R.id.tcb_text_button).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(SIMILAR_URL, intent.getStringExtra("url"));
        WebView view = start(intent).findViewById(R.id.webview);
        // The shadow reports the last URL passed to loadUrl. A WebViewClient must also be set, so
        // pages load inside the view.
        assertEquals(SIMILAR_URL, shadowOf(view).getLastLoadedUrl());
        assertNotNull(shadowOf(view).getWebViewClient());
    }

    @Test
    public void s4_picSearchShowsGridFromAssetData() throws Exception {
        Activity activity = launch();
        PicSearchActivity.show(activity);
        Activity search = start(shadowOf(activity).getNextStartedActivity());
        RecyclerView grid = search.findViewById(R.id.recyclerView);
        // The grid is filled synchronously with six items on start, before any layout.
        assertEquals(6, grid.getAdapter().getItemCount());
        layout(grid);
        // Glide decodes the asset pictures on its threads; each cell gets its bitmap 50 ms later.
        final ImageView cell = grid.getChildAt(0).findViewById(R.id.imgShow);
        settleUntil(() -> cell.getDrawable() instanceof BitmapDrawable);
        assertTrue(cell.getDrawable() instanceof BitmapDrawable);

        // The screen's own back button finishes it.
        search.findViewById(R.id.btnLayoutBack).performClick();
        assertTrue(search.isFinishing());
    }

    // ---- rules and branches ----

    @Test
    public void shoppingResultStaysWhenStoppedWhileAppInForeground() throws Exception {
        Activity detail = replayObjectRecord();
        find(detail.getWindow().getDecorView(), ObjectCardView.class).findViewById(R.id.pailitao).performClick();
        ActivityController<Activity> result = startController(shadowOf(detail).getNextStartedActivity());
        // Reported foreground: the same stop that finishes the result screen in s1 must leave it
        // alive here.
        setForeground(true);
        result.pause().stop();
        assertFalse(result.get().isFinishing());
        result.destroy();
    }

    @Test
    public void shoppingFromReplayedRecordUsesItsPictureThenItsFileThenNothing() throws Exception {
        Activity detail = replayObjectRecord();
        View button = find(detail.getWindow().getDecorView(), ObjectCardView.class).findViewById(R.id.pailitao);
        button.performClick();
        assertEquals(SearchResultActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The bytes handed to the search must equal the processed image's bytes.
        assertArrayEquals(ImageUtils.getByteFromBitmap(MiLensModel.instance().getProcessImage()),
                ISApplication.getCachedImageBytes());

        // No processed picture: the record's file is read instead.
        MiLensModel.instance().setProcessImage(null);
        button.performClick();
        assertEquals(SearchResultActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Neither: nothing opens.
        MiLensModel.instance().setImagePath(null);
        button.performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void peopleCardShoppingButtonSearchesThePictureToo() throws Exception {
        // A record whose card is a PeopleCardView. Its own shopping button, people_pailitao, must
        // search the processed picture like the object card.
        Activity detail = replayRecord("{\"name\":\"歌手\",\"category\":5,\"resultStatus\":1,\"music\":"
                + "{\"resultCode\":1,\"songs\":[{\"name\":\"歌\",\"artist_name\":\"歌手\",\"uri\":\"https://lens-service.example/song/1\"}]}}");
        find(detail.getWindow().getDecorView(), PeopleCardView.class).findViewById(R.id.people_pailitao).performClick();
        assertEquals(SearchResultActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(ImageUtils.getByteFromBitmap(MiLensModel.instance().getProcessImage()),
                ISApplication.getCachedImageBytes());
    }

    @Test
    public void overlayWithoutPictureKeepsSpinningWithNoRowsAndBackButtonCloses() throws Exception {
        // Plain launch and no photo, so the overlay has nothing to search.
        Activity activity = launch();
        PailitaoDialog dialog = openOverlay(activity);
        // Empty list, spinner still visible and detail link hidden. Opening alone sets the model's
        // show flag.
        assertEquals(0, ((RecyclerView) dialog.findViewById(R.id.recyclerBuy)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imgLoading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tvShowDetail).getVisibility());
        assertTrue(MiLensModel.instance().getPailitaoShow());

        // The overlay's back button closes it the same way system back does.
        dialog.findViewById(R.id.layoutBtnBack).performClick();
        assertNull(overlay(activity));
        assertFalse(MiLensModel.instance().getPailitaoShow());
    }

    @Test
    public void searchCutsLongTextAndOpensNothingForEmptyTextOrOffline() throws Exception {
        Activity activity = launch();
        // One hundred digits cycling 0 to 9. The search query must keep only the first 76
        // characters.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            text.append(i % 10);
        }
        MiLensWebActivity.search(activity, text.toString());
        // nextWebUrl checks that the intent targets MiLensWebActivity before reading its url
        // extra.
        Uri uri = Uri.parse(nextWebUrl(activity));
        assertEquals("www.baidu.com", uri.getAuthority());
        assertEquals(text.substring(0, 76), uri.getQueryParameter("wd"));

        // Empty text starts no activity.
        MiLensWebActivity.search(activity, "");
        assertNull(shadowOf(activity).getNextStartedActivity());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: nothing starts and the network_exception string is shown as a toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        MiLensWebActivity.search(activity, "苹果");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private Activity launch() throws Exception {
        // Plain launch: the app as first opened, without the terms and permissions that
        // launchReady assumes.
        ActivityController<Activity> controller = Host.launch();
        started.add(controller);
        return controller.get();
    }

    /** Terms accepted and permissions granted earlier: the camera runs once the surface comes. */
    private Activity launchReady() throws Exception {
        ActivityController<Activity> controller = Host.launchReady();
        started.add(controller);
        return controller.get();
    }

    private static void takePhoto(Activity activity) {
        // Settling after the shutter lets the capture and the recognition request run.
        Host.pressShutter(activity);
        Host.settle();
    }

    /** Starts the activity an intent names, as the system does, and keeps it to destroy later. */
    private Activity start(Intent intent) throws Exception {
        ActivityController<Activity> controller = startController(intent);
        started.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> startController(Intent intent) throws Exception {
        // The component name is turned back into a class, so any screen named by a captured intent
        // can be built. The cast is unchecked because forName returns Class<?>.
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, and makes it visible in one
        // go.
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs work the new screen posted while it started.
        Host.settle();
        return controller;
    }

    /** Takes a photo; the stand-in server recognises it and the object card comes up. */
    private static ObjectCardView photoCard(Activity activity) {
        takePhoto(activity);
        final View root = activity.getWindow().getDecorView();
        // The card appears only after recognition returns. The assert after the loop catches a
        // timeout, since settleUntil returns quietly.
        settleUntil(() -> find(root, ObjectCardView.class) != null);
        ObjectCardView card = find(root, ObjectCardView.class);
        assertNotNull(card);
        return card;
    }

    /** Opens a stored record of one object as HistoryActivity does: its picture file and its result JSON. */
    private Activity replayRecord(String object) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A real 64x48 grey PNG in the cache dir, so the file fallback in the shopping button has
        // something to read.
        File file = new File(app.getCacheDir(), "record.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Wraps the single object JSON in a response envelope. The parsed response is stored in
        // HistoryRecordsModel before start runs the screen's whole startup.
        String json = "{\"resultCode\":1,\"uri\":106,\"requestId\":\"r1\",\"objects\":[" + object + "]}";
        HistoryRecordsModel.instance().setMlResponse(new Gson().fromJson(json, MLResponse.class));
        return start(new Intent(app, RecordDetailActivity.class).putExtra("imagePath", file.getPath()));
    }

    private Activity replayObjectRecord() throws Exception {
        Activity detail = replayRecord("{\"name\":\"水杯\",\"category\":3,\"resultStatus\":1,\"similarImage\":\""
                + SIMILAR_URL + "\"}");
        // Fails early if the record did not produce an object card, instead of a null pointer
        // later.
        assertNotNull(find(detail.getWindow().getDecorView(), ObjectCardView.class));
        return detail;
    }

    /** Whether the system reports this app's process as the foreground one. */
    private static void setForeground(boolean foreground) {
        Context app = RuntimeEnvironment.getApplication();
        // One process entry with this app's process name and pid, so a lookup of the current
        // process finds it.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getApplicationInfo().processName, android.os.Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the whole reported process list with that single entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    /**
     * Depth-first search in child order. Returns the view itself if it matches, else the first
     * matching descendant, else null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Settles, letting the clock run on, until the condition holds or about ten seconds have passed. */
    private static void settleUntil(BooleanSupplier condition) {
        // Each round settles, then moves the main looper clock 50 ms. Forty rounds add two seconds
        // of main-looper time beyond what Host.settle advances. The condition is checked before
        // each round, so an already-true condition costs nothing.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Host.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String nextWebUrl(Activity activity) {
        // getNextStartedActivity consumes the intent. A second call returns the one after it, or
        // null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiLensWebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    private static PailitaoDialog openOverlay(Activity activity) {
        // The overlay is added as a child of the activity's content view, which is where overlay()
        // looks for it.
        PailitaoDialog.openPailitaoDialog(activity);
        Host.settle();
        PailitaoDialog dialog = overlay(activity);
        assertNotNull(dialog);
        return dialog;
    }

    private static PailitaoDialog overlay(Activity activity) {
        // Only direct children of android.R.id.content are checked. Null means the overlay is
        // gone.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof PailitaoDialog) {
                return (PailitaoDialog) content.getChildAt(i);
            }
        }
        return null;
    }

    /** Lays the list out at a phone's size, so its rows exist as views. */
    private static void layout(View view) {
        // Exact 1080x1920 specs force a full measure and layout, so the RecyclerView creates rows
        // for the visible positions.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static String text(View row, int id) {
        // Assumes the id names a TextView inside the row. Any other view type throws
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void s4_cellReboundBeforeItsPictureCameShowsItsNewItem() throws Exception {
        Activity activity = launch();
        PicSearchActivity.show(activity);
        Activity search = start(shadowOf(activity).getNextStartedActivity());
        RecyclerView grid = search.findViewById(R.id.recyclerView);
        layout(grid);
        // Waits for position 1 to show its loaded picture, so 2.png is already decoded before the
        // rebinding below.
        final ImageView shown = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgShow);
        settleUntil(() -> shown.getDrawable() instanceof BitmapDrawable); // 2.png (60x40) is loaded

        // A cell scrolled onto a picture that is still loading, then on again to one already loaded.
        File tall = new File(search.getCacheDir(), "tall.png");
        try (FileOutputStream out = new FileOutputStream(tall)) {
            Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<com.xiaomi.lens.search.SearchItem> items = new ArrayList<>();
        items.add(new com.xiaomi.lens.search.SearchItem(tall.getPath()));
        items.add(new com.xiaomi.lens.search.SearchItem("file:///android_asset/search/2.png"));
        com.xiaomi.lens.search.SearchAdapter adapter = new com.xiaomi.lens.search.SearchAdapter(search, items);
        com.xiaomi.lens.search.SearchAdapter.MyViewHolder cell =
                (com.xiaomi.lens.search.SearchAdapter.MyViewHolder) grid.findViewHolderForAdapterPosition(0);
        // Binding to the tall picture and then at once to the 60x40 asset leaves the first load in
        // flight.
        adapter.onBindViewHolder(cell, 0);
        adapter.onBindViewHolder(cell, 1);
        // Ten rounds of settling plus 100 ms each give both loads time to finish in either order.
        for (int i = 0; i < 10; i++) {
            Host.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ImageView image = cell.itemView.findViewById(R.id.imgShow);
        // Height 40 means the cell shows its latest item. A height of 90 would mean the earlier,
        // slower load overwrote it.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }
}

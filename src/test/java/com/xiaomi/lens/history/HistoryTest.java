/*
 * Robolectric tests drive the history grid, the older records list, the record detail screen and
 * the single picture screen by touching their views, then check both the screens and the two
 * record stores. Records are seeded through HistoryRecordsModel and DbUtils, which answer through
 * callbacks, so helpers call Host.settle in bounded loops until the callbacks arrive. Every
 * activity these tests start is kept in one shared list, and tearDown destroys them in reverse
 * order. setUp clears the static model state, so a reply or store left by an earlier test cannot
 * reach the next one.
 */
package com.xiaomi.lens.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.Host;
import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.RecordsActivity;
import com.xiaomi.lens.ShowSinglePictureActivity;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.Message;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.resultbean.LensJsonBean;
import com.xiaomi.lens.stubserver.LensStubServer;
import com.xiaomi.lens.utils.DbUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs H1-H3: the history grid, the older records screen and the single picture screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Holds the controllers from start and launchReady. finish removes an entry early so that
     * tearDown does not destroy the same activity twice.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // Statics survive from earlier tests: live object mode, and a history store in this test's data dir.
        Host.freshStart();
        // Clearing the static manager keeps this test from reusing one that an earlier test left
        // in place.
        HistoryRecordsModel.mRecordManager = null;
        // The held reply and older-format bean are also static.
        // olderFormatRecordReplaysItsOwnResultNotTheOneOpenedBefore depends on neither carrying
        // over between tests.
        HistoryRecordsModel.instance().setMlResponse(null);
        HistoryRecordsModel.instance().setLensJsonBean(null);
        // h1 counts web socket requests, so the stub server's log starts empty.
        LensStubServer.clearRequests();
    }

    @After
    public void tearDown() {
        // Reversing the list destroys the screens opened last, such as a detail screen, before the
        // screens that launched them.
        Collections.reverse(started);
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        // Runs the looper work that destruction queued, so none of it spills into the next test.
        Host.settle();
    }

    // ---- jobs ----

    @Test
    public void h1_recognisedPhotoIsListedPagedReplayedAndDeleted() throws Exception {
        Activity main = launchReady();
        // One ACTION_DOWN on the capture button is enough to take and recognise a photo. The reply
        // becomes the first stored record, which waitForStored(1) polls for.
        main.findViewById(R.id.take_photo).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5, 0));
        RecordBean recognised = waitForStored(1).get(0);
        assertEquals(app().getString(R.string.tag_obj), recognised.getName());
        assertTrue(new File(recognised.getImgPath()).isFile());
        // The stored JSON parses as an MLResponse. Its first object's name is the text the
        // replayed detail screen must show later.
        MLResponse reply = new Gson().fromJson(recognised.getRecordJson(), MLResponse.class);
        String objectName = reply.objects.get(0).name;
        // Timestamps 1000 to 1020 make all 21 records older than the photo. That gives 22 records:
        // a first page of 21 and a second page holding only "旧0".
        for (int i = 0; i < 21; i++) { // older records, saved the way MiLensModel saves a reply
            save("旧" + i, reply, null, 1000 + i);
        }

        // Reaches history the way a user does: the more button, then the popup's history entry,
        // then the activity that the main screen started.
        main.findViewById(R.id.more_btn).performClick();
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_history).performClick();
        HistoryActivity history = start(shadowOf(main).getNextStartedActivity(), HistoryActivity.class);
        RecyclerView grid = history.findViewById(R.id.load_more_refresh);
        // The count is 21 record cells plus one footer row. After the drag at 114 the count is
        // still 22, but now it is 22 records with no footer.
        assertEquals(22, grid.getAdapter().getItemCount()); // 21 newest + the "load more" row
        assertEquals(recognised.getName(), titleAt(grid, 0));

        scrollToEnd(grid);
        assertEquals(22, grid.getAdapter().getItemCount()); // all 22 records, no footer
        assertEquals("旧0", titleAt(grid, 21));

        // Clearing the log first lets the zero count at 125 prove the detail came from stored JSON
        // with no server call.
        LensStubServer.clearRequests();
        scrollTo(grid, 0);
        cell(grid, 0).performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(recognised.getImgPath(), open.getStringExtra("imagePath"));
        RecordDetailActivity detail = start(open, RecordDetailActivity.class);
        assertTrue(Host.texts(detail).contains(objectName));
        assertEquals(0, LensStubServer.requests(LensStubServer.WS_PATH).size()); // replayed from the stored JSON
        finish(detail);

        // A long click enters delete mode with this cell already checked. The settle lets the
        // delete button appear before its visibility is checked.
        cell(grid, 0).performLongClick(); // delete mode with this cell selected
        Host.settle();
        assertEquals(View.VISIBLE, history.findViewById(R.id.delete_btn).getVisibility());
        confirmDelete(history);
        assertEquals(21, grid.getAdapter().getItemCount());
        // The store is polled separately from the grid, so the test checks both the screen and
        // what was persisted.
        assertEquals(21, waitForStored(21).size());
        assertFalse(titles(grid).contains(recognised.getName()));

        // Delete mode has ended, so a long click is needed to enter it again before select all.
        scrollTo(grid, 0);
        cell(grid, 0).performLongClick();
        history.findViewById(R.id.tv_function).performClick(); // select all
        confirmDelete(history);
        assertEquals(View.VISIBLE, history.findViewById(R.id.empty_history).getVisibility());
        assertEquals(0, waitForStored(0).size());
    }

    @Test
    public void h2_recordsScreenListsStoredRecordsNewestFirstAndOpensOne() throws Exception {
        // MiLensModel's DbUtils is the older store, and removeAll drops anything an earlier test
        // left in it.
        DbUtils store = MiLensModel.instance().getDbUtil();
        store.removeAll();
        String old = picture(Color.RED, "old.png");
        store.addRecord(message(old, 1, "杯子,器皿"));
        // ImageView.setImageURI decodes a file through ImageDecoder, which Robolectric's legacy graphics
        // (the only mode on Linux Arm) can't do, so the record opened here has no picture left on disk.
        store.addRecord(message(new File(old).getParent() + "/gone.png", 2, "猫,动物"));

        RecordsActivity records = start(new Intent(app(), RecordsActivity.class), RecordsActivity.class);
        ListView list = records.getListView();
        // The list's adapter fills asynchronously. Up to 40 settles are allowed for both rows to
        // appear.
        for (int i = 0; i < 40 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Host.settle();
        }
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the record with time 2 ("猫,动物") comes before the one with time 1.
        assertEquals("猫,动物", ((Message) list.getAdapter().getItem(0)).content);
        Host.settle();
        // Row 1 is the record whose picture exists on disk. The extra settle comes before its icon
        // is read.
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.record_item_icon)).getDrawable());

        // A row click opens the large result layer over the list instead of a new activity.
        shadowOf(list).performItemClick(0);
        View layer = records.findViewById(R.id.result_big_layer);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertTrue(Host.texts(records).contains("猫,动物"));

        // The wiki URL uses only the text before the first comma: "猫,动物" gives ".../item/猫".
        records.findViewById(R.id.search_in_wiki).performClick();
        Intent web = shadowOf(records).getNextStartedActivity();
        assertEquals(MiLensWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://baike.baidu.com/item/猫", web.getStringExtra("url"));

        // With the layer open, back only hides the layer and does not finish the screen.
        records.onBackPressed();
        assertEquals(View.GONE, layer.getVisibility());
        assertFalse(records.isFinishing());
    }

    @Test
    public void h3_singlePictureShowsTheGivenPictureAndHandsItBackForRecognition() throws Exception {
        String path = picture(Color.GREEN, "single.png");
        Intent intent = new Intent(app(), ShowSinglePictureActivity.class).putExtra(Constants.GALLERY_IMG_PATH, path);
        ShowSinglePictureActivity screen = start(intent, ShowSinglePictureActivity.class);
        // The shown bitmap must keep the file's 64x48 size, which shows the given picture was
        // decoded at full size.
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.bigImageShow)).getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());

        // Recognition hands the path back to the caller with result code 202 under "imagePath" and
        // closes the screen, rather than recognising the picture here.
        screen.findViewById(R.id.recognize_gallery).performClick();
        assertEquals(202, shadowOf(screen).getResultCode());
        assertEquals(path, shadowOf(screen).getResultIntent().getStringExtra("imagePath"));
        assertTrue(screen.isFinishing());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void pagesShow21RecordsWithTheLoadMoreRowOnlyWhileMoreRemain() {
        // Exactly 21 records fill one page with none left over, so no footer row is added.
        seed(0, 21);
        HistoryActivity history = openHistory();
        RecyclerView grid = history.findViewById(R.id.load_more_refresh);
        assertEquals(21, grid.getAdapter().getItemCount()); // exactly one page: no footer
        finish(history);

        // Adds r21 to r42, all newer than r0 to r20, for 43 in all: pages of 21, 21 and 1.
        seed(21, 22); // 43 records: pages of 21, 21 and 1
        history = openHistory();
        grid = history.findViewById(R.id.load_more_refresh);
        assertEquals(22, grid.getAdapter().getItemCount());
        // The footer cell must be laid out before its text can be read, so the grid is scrolled to
        // it first.
        scrollTo(grid, 21);
        assertEquals(app().getString(R.string.history_load_more), ((TextView) cell(grid, 21)).getText().toString());
        // Returning to the top first makes every drag in scrollToEnd start from the first row.
        scrollTo(grid, 0);
        scrollToEnd(grid);
        assertEquals(43, grid.getAdapter().getItemCount()); // 43 records, each once, newest first
        // Timestamps are 1000 + i, so newest first runs r42 down to r0.
        List<String> expected = new ArrayList<>();
        for (int i = 42; i >= 0; i--) {
            expected.add("r" + i);
        }
        assertEquals(expected, titles(grid));
    }

    @Test
    public void deleteRemovesTheSelectedRecordsWhileSelectAllAlsoRemovesPagesNotLoaded() {
        // With 22 records, the first page shows r21 to r1 plus the footer, and r0 stays unloaded.
        seed(0, 22);
        HistoryActivity history = openHistory();
        RecyclerView grid = history.findViewById(R.id.load_more_refresh);
        cell(grid, 0).performLongClick();
        Host.settle();
        // In delete mode a plain click toggles a cell's check, so this click leaves nothing
        // selected.
        cell(grid, 0).performClick(); // unchecks it again: nothing selected
        history.findViewById(R.id.delete_btn).performClick();
        // The toast uses a custom view, so its text is read from tvContent. No confirm dialog may
        // open.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tvContent);
        assertEquals("没有选择要删除的记录", toast.getText().toString());
        assertEquals(null, ShadowDialog.getLatestDialog());

        history.findViewById(R.id.tv_function).performClick(); // select all ...
        Host.settle();
        cell(grid, 0).performClick(); // ... but the newest
        // With one cell unchecked, only the loaded records r20 to r1 are deleted. r0, on the
        // unloaded page, survives, so the grid shows r21 and the footer.
        confirmDelete(history);
        assertEquals(2, grid.getAdapter().getItemCount()); // r21 and the "load more" row
        List<RecordBean> left = waitForStored(2);
        assertEquals("r21", left.get(0).getName());
        assertEquals("r0", left.get(1).getName());

        // This time everything is selected, so deletion reaches r0 as well, though it was never
        // shown.
        cell(grid, 0).performLongClick();
        history.findViewById(R.id.tv_function).performClick();
        confirmDelete(history);
        assertEquals(View.VISIBLE, history.findViewById(R.id.empty_history).getVisibility());
        assertEquals(0, waitForStored(0).size()); // r0 too, though it was never shown
    }

    @Test
    public void olderFormatRecordReplaysItsOwnResultNotTheOneOpenedBefore() throws Exception {
        String picture = picture(Color.GRAY, "shelf.png");
        // Time 2 makes this MLResponse record the newer one, so it sits at cell 0.
        save("新", reply("红色杯子"), picture, 2);
        // The older record stores LensJsonBean JSON instead of an MLResponse, and both records
        // share one picture.
        LensJsonBean older = new LensJsonBean();
        older.setName("蓝色台灯");
        older.setStatus(1);
        older.ObjectType = 3;
        LensJsonBean.BaikeRes baike = new LensJsonBean.BaikeRes();
        baike.setBaikeSummary("一盏台灯");
        older.setBaike(baike);
        RecordBean bean = new RecordBean();
        bean.setName("旧");
        bean.setImgPath(picture);
        bean.setRecordJson(new Gson().toJson(older));
        bean.setTimeStamp(1);
        HistoryRecordsModel.instance().addRecord(bean);

        HistoryActivity history = openHistory();
        RecyclerView grid = history.findViewById(R.id.load_more_refresh);
        cell(grid, 0).performClick();
        RecordDetailActivity detail = start(shadowOf(history).getNextStartedActivity(), RecordDetailActivity.class);
        assertTrue(Host.texts(detail).contains("红色杯子"));
        finish(detail);

        // The older-format record must show its own name, "蓝色台灯", and none of the reply opened
        // just before it.
        cell(grid, 1).performClick();
        detail = start(shadowOf(history).getNextStartedActivity(), RecordDetailActivity.class);
        String shown = Host.texts(detail);
        assertTrue(shown, shown.contains("蓝色台灯"));
        assertFalse(shown.contains("红色杯子"));
    }

    @Test
    public void olderRecordStoreAndHistoryStoreWorkSideBySide() {
        // Seeding first opens the history store in this data dir. A fresh DbUtils on the same
        // application must still work beside it.
        seed(0, 1); // the history store is open in this data dir
        DbUtils older = new DbUtils(EyesApplication.getInstance(), EyesApplication.uiHandler);
        // The path need not exist, because only the stored row is read back.
        older.addRecord(message("/sdcard/Lens/a.jpg", 1, "杯子"));
        final List<List<Message>> found = new ArrayList<>();
        older.queryAllRecords(new DbUtils.IDbResult() {
            @Override
            public void onResult(List<Message> results) {
                found.add(results);
            }
        });
        for (int i = 0; i < 40 && found.isEmpty(); i++) {
            Host.settle();
        }
        assertEquals(1, found.get(0).size());
        assertEquals("杯子", found.get(0).get(0).content);
        // After the older store is used, the history store must still return its own record.
        assertEquals("r0", waitForStored(1).get(0).getName());
    }

    @Test
    public void recordsClearEmptiesTheOlderStoreAndItsGalleryFolderOnlyWhenConfirmed() throws Exception {
        DbUtils store = MiLensModel.instance().getDbUtil();
        store.removeAll();
        // A real file under the external Lens folder lets the test see the clear action delete it.
        File saved = new File(Environment.getExternalStorageDirectory(), "Lens/a.jpg");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        store.addRecord(message(saved.getAbsolutePath(), 1, "杯子"));
        RecordsActivity records = start(new Intent(app(), RecordsActivity.class), RecordsActivity.class);
        for (int i = 0; i < 40 && records.getListAdapter() == null; i++) {
            Host.settle();
        }

        // Cancelling the dialog through its negative button must leave the record in place.
        records.findViewById(R.id.clear).performClick();
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals(1, records.getListAdapter().getCount());

        // Confirming clears the adapter to null, deletes the file and empties the store. The store
        // is read back through its callback.
        records.findViewById(R.id.clear).performClick();
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(null, records.getListAdapter());
        assertFalse(saved.exists());
        final List<List<Message>> left = new ArrayList<>();
        store.queryAllRecords(new DbUtils.IDbResult() {
            @Override
            public void onResult(List<Message> results) {
                left.add(results);
            }
        });
        for (int i = 0; i < 40 && left.isEmpty(); i++) {
            Host.settle();
        }
        assertEquals(0, left.get(0).size());
    }

    @Test
    public void singlePictureStaysOpenWithoutNetwork() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(network).setActiveNetworkInfo(null);
        Intent intent = new Intent(app(), ShowSinglePictureActivity.class)
                .putExtra(Constants.GALLERY_IMG_PATH, picture(Color.GREEN, "single.png"));
        ShowSinglePictureActivity screen = start(intent, ShowSinglePictureActivity.class);

        screen.findViewById(R.id.recognize_gallery).performClick();
        // Offline, recognition only shows the network toast. The screen stays open and sets no
        // result.
        assertEquals(app().getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(null, shadowOf(screen).getResultIntent());
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private Activity launchReady() throws Exception {
        // Host.launchReady builds the main screen. Its controller is tracked here so tearDown
        // destroys it.
        ActivityController<Activity> controller = Host.launchReady();
        started.add(controller);
        return controller.get();
    }

    private <T extends Activity> T start(Intent intent, Class<T> type) {
        // A wrong target fails here instead of at a later cast. setup() runs create, start and
        // resume before the settle.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        Host.settle();
        return controller.get();
    }

    private void finish(Activity activity) {
        // The break after remove ends the loop at once, so the list is not iterated after it has
        // been changed.
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                started.remove(controller);
                break;
            }
        }
        Host.settle();
    }

    private HistoryActivity openHistory() {
        // Settles first, because the seeding helpers add records without waiting for them.
        Host.settle();
        return start(new Intent(app(), HistoryActivity.class), HistoryActivity.class);
    }

    /** Records r{from}..r{from+count-1}, each newer than the one before. */
    private static void seed(int from, int count) {
        // seed(21, 22) gives r21 to r42 with timestamps 1021 to 1042.
        for (int i = from; i < from + count; i++) {
            save("r" + i, reply("物体" + i), null, 1000 + i);
        }
    }

    /** A detail reply with one object, as the server sends it. */
    private static MLResponse reply(String name) {
        MLResponse reply = new MLResponse();
        reply.uri = 106;
        reply.resultCode = 1;
        MLResponse.MLObjectInfo object = new MLResponse.MLObjectInfo();
        object.name = name;
        object.category = 3;
        object.resultStatus = 1;
        object.baikeInfo = new MLResponse.MLBaikeInfo();
        object.baikeInfo.summary = name + "的介绍";
        reply.objects = new ArrayList<>();
        reply.objects.add(object);
        return reply;
    }

    /** Saves a record as MiLensModel.saveRecordToDb does after a reply. */
    private static void save(String name, MLResponse reply, String imgPath, long time) {
        RecordBean bean = new RecordBean();
        bean.setName(name);
        // With no path given, the bean's image path is left unset.
        if (imgPath != null) {
            bean.setImgPath(imgPath);
        }
        bean.setRecordJson(new Gson().toJson(reply));
        bean.setTimeStamp(time);
        HistoryRecordsModel.instance().addRecord(bean);
    }

    /** The stored records, newest first (first page), once there are {@code count} of them. */
    private static List<RecordBean> waitForStored(int count) {
        final List<List<RecordBean>> out = new ArrayList<>();
        // Reads page 0 up to 100 times and stops once it holds count records. Only the first page
        // is read, so a count above its size never matches, and the last result is returned after
        // 100 tries.
        for (int i = 0; i < 100; i++) {
            out.clear();
            HistoryRecordsModel.instance().queryLimitRecords(new HistoryRecordsModel.IDbResult() {
                @Override
                public void onResult(List<RecordBean> result) {
                    out.add(result);
                }
            }, 0);
            Host.settle();
            if (!out.isEmpty() && out.get(0).size() == count) {
                break;
            }
        }
        return out.get(0);
    }

    private static View cell(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition finds only laid-out positions, so callers scroll to a
        // position first.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void scrollTo(RecyclerView grid, int position) {
        ((LinearLayoutManager) grid.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        Host.settle();
    }

    private static String titleAt(RecyclerView grid, int position) {
        scrollTo(grid, position);
        return ((TextView) cell(grid, position).findViewById(R.id.tv_history_title)).getText().toString();
    }

    private static List<String> titles(RecyclerView grid) {
        // Every row is read through tv_history_title, so this is used only where all rows are
        // records.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            out.add(titleAt(grid, i));
        }
        return out;
    }

    /** Drags the grid upwards, as a finger does, until no more pages come. */
    private static void scrollToEnd(RecyclerView grid) {
        // Eight rounds, each with one press near the bottom, ten moves and a release near the top.
        // With h = 1000, the moves go from y = 995 to 995 − 99·step, ending at 5 after step 10.
        for (int i = 0; i < 8; i++) {
            int h = grid.getHeight();
            int x = grid.getWidth() / 2;
            long t = 0;
            grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, h - 5, t));
            for (int step = 1; step <= 10; step++) {
                grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, h - 5 - step * (h - 10) / 10, t + step * 100));
            }
            grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, 5, t + 2000));
            // Idling 600 ms lets the fling and any page load finish before the next drag.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Host.settle();
        }
    }

    private static MotionEvent touch(int action, float x, float y, long offset) {
        long now = SystemClock.uptimeMillis();
        // Down time is now and event time is now plus offset, so the move timestamps increase
        // along a drag.
        return MotionEvent.obtain(now, now + offset, action, x, y, 0);
    }

    private static void confirmDelete(HistoryActivity history) {
        // Presses delete, then the dialog's positive button, so this only works when something is
        // selected.
        history.findViewById(R.id.delete_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private static Message message(String imgPath, long time, String content) {
        Message m = new Message();
        m.imgPath = imgPath;
        m.time = time;
        m.content = content;
        return m;
    }

    /** A 64x48 picture of one colour in the gallery folder, as the camera saves one. */
    private static String picture(int colour, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(colour);
        // The picture goes in the external Milens folder. h2 places a missing gone.png in the same
        // folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "Milens");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void recordWhosePictureFileIsGoneStillReplays() {
        // The picture path is in the cache dir and is never written, so the file is absent when
        // the record opens.
        save("无图", reply("绿色台灯"), new File(app().getCacheDir(), "gone.png").getPath(), 1);
        HistoryActivity history = openHistory();
        cell(history.findViewById(R.id.load_more_refresh), 0).performClick();
        RecordDetailActivity detail = start(shadowOf(history).getNextStartedActivity(), RecordDetailActivity.class);
        assertTrue(Host.texts(detail).contains("绿色台灯"));
    }

    @Test
    public void pageAppendedToAListWithoutLoadMoreRowKeepsEveryRecord() {
        com.xiaomi.lens.history.adapter.HistoryAdapter adapter = new com.xiaomi.lens.history.adapter.HistoryAdapter();
        List<com.xiaomi.lens.history.data.HistoryItemBean> page = new ArrayList<>();
        page.add(new com.xiaomi.lens.history.data.HistoryItemBean(new RecordBean()));
        page.add(new com.xiaomi.lens.history.data.HistoryItemBean(new RecordBean()));
        // With false passed on both calls, the appended item joins the two already set: 2 + 1 = 3.
        adapter.setItems(page, false);
        adapter.addItems(Collections.singletonList(new com.xiaomi.lens.history.data.HistoryItemBean(new RecordBean())), false);
        assertEquals(3, adapter.getItemCount());
    }
}

/*
 * Robolectric tests that drive the main camera screen from a shutter press, or from a hand-fed
 * reply, through to what it shows. The nested Camera subscriber repaints each captured picture
 * with a synthetic scene before the app reads it, and LensStubServer answers and records what was
 * sent. Assertions look at several places: the cards placed directly in arview_container, the
 * intents the activity started, the WS frames the server recorded, the saved history rows and the
 * text an overlay draws. Global state is shared through static Constants flags, the MiLensModel
 * and HistoryRecordsModel singletons and the default EventBus, so setUp and tearDown reset it
 * around every test. Host.settle runs queued work and must follow most actions before anything is
 * checked.
 */
package com.xiaomi.lens.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.ResultActivity;
import com.xiaomi.lens.dialog.FeedbackDialogFragment;
import com.xiaomi.lens.history.RecordDetailActivity;
import com.xiaomi.lens.widget.LangView;
import com.xiaomi.lens.widget.OcrTextView;
import com.xiaomi.lens.widget.multidetect.MultiDetectTag;
import com.xiaomi.lens.ocr.CopyFunctionView;
import com.xiaomi.lens.ocr.OcrTranslateCardView;
import com.xiaomi.lens.ocr.OcrCardView;
import com.xiaomi.lens.widget.wheel.WheelPicker;
import org.robolectric.shadows.ShadowToast;
import com.xiaomi.lens.dialog.OcrActionDialog;
import com.xiaomi.lens.history.RecordBean;
import com.xiaomi.lens.ocr.BusinessCardView;
import com.xiaomi.lens.ocr.ErrorResultView;
import com.xiaomi.lens.ocr.ObjectCardView;
import com.xiaomi.lens.ocr.PeopleCardView;
import com.xiaomi.lens.stubserver.RecordedCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.Host;
import com.xiaomi.lens.R;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.stubserver.LensStubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs R1-R8: a photo from the main screen, the stand-in server's answer, the result cards. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    /**
     * Every controller a test launches, in launch order; tearDown destroys them newest first, so a
     * detail or full-size activity goes before the main screen that opened it.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * JUnit builds a new test instance per test, so each test starts with a fresh Camera holding
     * default fields; it only paints once setUp has registered it.
     */
    private final Camera camera = new Camera();

    /**
     * What the back camera sees. Under Robolectric the TextureView's frame is blank, so this stands
     * in for the lens: it paints the test's scene onto the captured picture as CameraEngine hands it
     * on (same size), before any subscriber reads it. A scene may also be held back, like a slow
     * camera/server, until released.
     */
    public static class Camera {
        /**
         * Fill colour for the whole picture, opaque dark grey by default; tests change it to steer
         * which reply comes back.
         */
        int background = 0xFF404040;
        /**
         * Colour of the painted block (or stripes); with the default background this gives a light
         * block on dark grey.
         */
        int ink = 0xFFF0F0F0;
        /**
         * When set, the block is cut into horizontal bands 12 rows high with 12-row gaps, which
         * the app reads as lines of text.
         */
        boolean stripes;
        /**
         * A positive value makes the picture a size x size square instead of the incoming frame
         * size; zero keeps the frame size.
         */
        int size;
        /**
         * Count of one: after a single countDown every later await returns at once, so releasing
         * once frees the current and any later held picture.
         */
        final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        /**
         * When set, onImage blocks until release is counted down, so no answer can arrive and the
         * timeout paths can be tested.
         */
        boolean hold;

        /**
         * POSTING runs the handler on the posting thread as part of post(), and priority 100 puts
         * it ahead of default-priority subscribers. That order matters because the handler swaps
         * event.bitmap, and later subscribers must read the painted picture, not the blank frame.
         */
        @Subscribe(threadMode = ThreadMode.POSTING, priority = 100)
        public void onImage(Events.CameraImage event) throws InterruptedException {
            // tearDown always counts the latch down, so a handler left waiting here is freed even
            // when a test fails before releasing it.
            if (hold) {
                release.await();
            }
            // With size 8 both w and h are 8 whatever the frame was; with size 0 a 320x568 frame
            // stays 320x568.
            int w = size > 0 ? size : event.bitmap.getWidth();
            int h = size > 0 ? size : event.bitmap.getHeight();
            Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            picture.eraseColor(background);
            // The row is half the picture wide and is pasted starting at w/4, so the block covers
            // the middle half; for 320 wide that is 160 px, x 80 to 239.
            int[] row = new int[w / 2];
            java.util.Arrays.fill(row, ink);
            // Rows h/4 up to but not including 3h/4: for 568 high that is y 142 to 425, 284 rows,
            // which with the 160 px row gives the 160x284 box that r1 expects.
            for (int y = h / 4; y < 3 * h / 4; y++) {
                // In stripe mode a row is painted only when y/12 is even, e.g. y 142-143 (11) are
                // skipped, 144-155 (12) painted, 156-167 skipped, so each line is 160x12.
                if (!stripes || (y / 12) % 2 == 0) {
                    picture.setPixels(row, 0, row.length, w / 4, y, row.length, 1);
                }
            }
            // Replacing the event's bitmap is what hands the painted scene to the subscribers that
            // run after this one.
            event.bitmap = picture;
            // The application-level socket bitmap is set to the same painted picture, so it
            // matches what the event now carries.
            com.xiaomi.lens.EyesApplication.setSocketBitmap(picture);
        }
    }

    @Before
    public void setUp() {
        Host.freshStart();
        // Baseline language pair; the r5 frame assertions expect zh-chs in and en out before any
        // swap.
        MiLensModel.instance().updateTranslateLang("zh-chs", "en");
        // These flags are static and outlive a test, so both start off here; tests that switch
        // them on rely on this and on tearDown.
        Constants.gIsMultipleObjectDetect = false;
        Constants.gEnableOpenCV = false;
        EventBus.getDefault().register(camera);
        // Clears what the server recorded earlier, so frames().get(0) is this test's first frame.
        LensStubServer.clearRequests();
    }

    @After
    public void tearDown() {
        // Released first, so a picture still held in onImage can finish before the activities are
        // torn down.
        camera.release.countDown();
        Constants.gIsMultipleObjectDetect = false;
        Constants.gEnableOpenCV = false;
        // Undoes the static response r6 sets, so a later RecordDetailActivity does not see it.
        com.xiaomi.lens.history.HistoryRecordsModel.instance().setMlResponse(null);
        // Reverse order: activities started later, on top of the main screen, are destroyed before
        // it.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        // Runs the work that pause, stop and destroy queued, before the camera stops painting.
        Host.settle();
        // Without this, each earlier test's Camera would stay on the default bus and keep
        // repainting later tests' pictures.
        EventBus.getDefault().unregister(camera);
    }

    // ---- jobs ----

    @Test
    public void r1_photoGoesOutAs105AndComesBackAsObjectCardWithLinksStillFrameAndRecord() throws Exception {
        Activity activity = launchReady();
        takePhoto(activity);
        View card = awaitCard(activity, ObjectCardView.class);

        // The first WS frame recorded since setUp, that is the photo's recognition request.
        RecordedCall sent = frames().get(0);
        assertTrue(sent.body, sent.body.startsWith("{\"uri\":105,"));
        String shown = Host.texts(activity);
        assertTrue(shown, shown.contains("白色物体"));           // name from the painted scene
        // Worked number: the 320x568 frame's block is 160 wide (w/2) and 284 high (h/2).
        assertTrue(shown, shown.contains("160x284 像素"));        // info: the box, half of 320x568
        assertTrue(shown, shown.contains("主色 #"));              // summary
        // assertSame checks identity: the result screen shows the very bitmap the model processed,
        // not a copy.
        assertSame(MiLensModel.instance().getProcessImage(), drawnBitmap(activity.findViewById(R.id.imageView)));

        // Each click below starts one activity, and webUrl or getNextStartedActivity takes it off
        // the queue, so click and check must stay paired in this order.
        card.findViewById(R.id.object_header).performClick();
        assertTrue(webUrl(activity).startsWith("https://lens-service.example/baike/"));
        card.findViewById(R.id.tcb_text_button).performClick();
        assertTrue(webUrl(activity).startsWith("https://lens-service.example/similar?color="));
        // The third button starts an external image-search activity, checked only by its class
        // name, after a settle lets it start.
        card.findViewById(R.id.pailitao).performClick();
        Host.settle();
        assertEquals("com.alibaba.imagesearch.ui.SearchResultActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The newest history row must belong to this recognition: its JSON holds the current
        // request id and an image path was saved.
        RecordBean last = lastRecord();
        assertTrue(last.getRecordJson().contains(MLRequest.getRequestId()));
        assertNotNull(last.getImgPath());
    }

    @Test
    public void r2_personAndDishShowPeopleCardRowsThatOpenTheirPages() throws Exception {
        Activity activity = launchReady();
        // Changing only the colours of the scene changes the reply: green on white gives a person
        // card, and red ink later gives a dish card.
        camera.background = Color.WHITE;
        camera.ink = 0xFF20C020;
        takePhoto(activity);
        View card = awaitCard(activity, PeopleCardView.class);
        RecyclerView list = card.findViewById(R.id.recycler_view);
        // The RecyclerView must be measured and laid out before its row views exist for
        // findViewById to find.
        layout(list);
        // header, news, videos, songs
        assertEquals(4, list.getAdapter().getItemCount());
        // Inner lists are AdapterViews; clickRow builds row 0 from the adapter and clicks it. News
        // opens the app's web activity, while video and music start an intent whose data URI is
        // checked.
        clickRow(list.findViewById(R.id.list), 0);
        assertTrue(webUrl(activity).contains("/news/"));
        clickRow(list.findViewById(R.id.movie_list), 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("/video/"));
        clickRow(list.findViewById(R.id.music_list), 1);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("/music/"));

        // Back returns to the camera screen so the next shutter press starts a new recognition.
        back(activity);
        camera.ink = 0xFFD02020;
        takePhoto(activity);
        card = awaitCard(activity, PeopleCardView.class);
        list = card.findViewById(R.id.recycler_view);
        layout(list);
        // Worked count: a dish reply gives a header plus one recipes row, 2 items, against 4 for
        // the person.
        assertEquals(2, list.getAdapter().getItemCount()); // header, recipes
        clickRow(list.findViewById(R.id.list), 1);
        assertTrue(webUrl(activity).contains("/cookbook/"));
    }

    @Test
    public void r3_businessCardValuesOpenTheirActionsAndAddContact() throws Exception {
        Activity activity = launchReady();
        camera.background = Color.WHITE;
        camera.ink = 0xFF2040D0;
        takePhoto(activity);
        View card = awaitCard(activity, BusinessCardView.class);
        TextView text = card.findViewById(R.id.ocr_text_content);
        assertTrue(text.getText().toString(), text.getText().toString().contains("手机 : 13"));

        // Parallel arrays: span i, once sorted by position, must open the dialog button actions[i]
        // and start an intent whose data begins with expected[i].
        int[] actions = {R.id.call_anyone, R.id.send_mail, R.id.search_gps, R.id.open_url, R.id.new_schedule};
        String[] expected = {"tel:", "mailto:", "geo:", "https:", "content:"};
        // Installed before the clicks, so VIEW and INSERT intents for these schemes resolve to an
        // activity.
        installHandlerApps();
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(5, spans.length);
        // Sorting by span start makes the span order follow the text, so it lines up with the
        // arrays above.
        java.util.Arrays.sort(spans, (a, b) -> ((Spanned) text.getText()).getSpanStart(a) - ((Spanned) text.getText()).getSpanStart(b));
        for (int i = 0; i < spans.length; i++) {
            spans[i].onClick(text);
            Host.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof OcrActionDialog);
            dialog.findViewById(actions[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Some actions wrap their intent in a chooser; the real target is read from
            // EXTRA_INTENT before its data is checked.
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                started = started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertTrue(started.getDataString(), started.getDataString().startsWith(expected[i]));
            // Each dialog is closed before the next span opens its own, so getLatestDialog always
            // refers to the new one.
            dialog.dismiss();
        }

        card.findViewById(R.id.new_contact_card).performClick();
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        // The phone number passed to the contact insert matches the "手机 : 13" value shown on the
        // card.
        assertTrue(contact.getStringExtra(ContactsContract.Intents.Insert.PHONE).startsWith("13"));
    }

    @Test
    public void r4_failedReplyShowsErrorCard() throws Exception {
        Activity activity = launchReady();
        camera.size = 8; // too small to read: the server answers resultCode 0
        takePhoto(activity);
        awaitCard(activity, ErrorResultView.class);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.loading_ani)).getChildCount()); // loading ended
    }

    @Test
    public void r4_noAnswerWithin15SecondsShowsErrorCard() throws Exception {
        Activity activity = launchReady();
        // With the picture held, the request never completes, so only the timeout can end the
        // loading.
        camera.hold = true;
        Host.pressShutter(activity);
        // Worked timing: at 14 s no error card yet, one more second (15 s) and it shows, so the
        // limit lies in that last second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNull(findCard(activity, ErrorResultView.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(findCard(activity, ErrorResultView.class));
        camera.release.countDown(); // the late picture still goes out; its answer is not awaited
        Host.settle();
    }

    @Test
    public void r5_photoTranslationDrawsLinesTapTogglesAndLanguageBarResends() throws Exception {
        Activity activity = launchReady();
        // Switches to photo translation mode before the shutter, which changes the request sent.
        activity.findViewById(R.id.translate_tag).performClick();
        Host.settle();
        photographDocument(activity, 0xFFE0C060);
        View overlay = activity.findViewById(R.id.ar_sub_container);
        Host.await(() -> !drawnTexts(overlay).isEmpty());
        // Frame 0 carries the setUp pair, zh-chs to en, ahead of the uri.
        assertTrue(frames().get(0).body, frames().get(0).body.startsWith(
                "{\"inboundLanguage\":\"zh-chs\",\"outboundLanguage\":\"en\",\"uri\":29,"));
        // The stub's translation begins with the target code in brackets, so the first drawn
        // string shows which direction was used.
        assertTrue(drawnTexts(overlay).get(0), drawnTexts(overlay).get(0).startsWith("[en] blue "));

        // A tap on an empty area toggles the overlay: the first tap hides it, the second shows it
        // again.
        tapEmptyArea(activity);
        assertEquals(View.GONE, overlay.getVisibility());
        tapEmptyArea(activity);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        LangView bar = findCard(activity, LangView.class);
        // Swapping languages resends the photo; the redrawn text starting with [zh-chs] and frame
        // 1 reversing the pair both show the swap.
        bar.findViewById(R.id.convert_lang).performClick();
        Host.await(() -> !drawnTexts(overlay).isEmpty() && drawnTexts(overlay).get(0).startsWith("[zh-chs] "));
        assertTrue(frames().get(1).body.startsWith("{\"inboundLanguage\":\"en\",\"outboundLanguage\":\"zh-chs\","));

        bar.findViewById(R.id.tv_des_lang).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelPicker target = dialog.findViewById(R.id.des_lang_wheel);
        // Calls the picker's change listener directly with the index of the 日语 label, the choice
        // that must give outboundLanguage ja in frame 2.
        target.onValueChange(target, 0, java.util.Arrays.asList(target.getDisplayedValues()).indexOf("日语"));
        dialog.findViewById(R.id.confirm).performClick();
        Host.await(() -> !drawnTexts(overlay).isEmpty() && drawnTexts(overlay).get(0).startsWith("[ja] "));
        assertTrue(frames().get(2).body.startsWith("{\"inboundLanguage\":\"en\",\"outboundLanguage\":\"ja\","));
    }

    @Test
    public void r6_topBarFeedbackBackAndRecordSave() throws Exception {
        Activity activity = launchReady();
        takePhoto(activity);
        awaitCard(activity, ObjectCardView.class);
        activity.findViewById(R.id.container_feedback).performClick();
        Host.settle();
        // The feedback dialog is a fragment found under the tag "dialog"; it is dismissed before
        // going back so it does not cover the screen.
        assertTrue(activity.getFragmentManager().findFragmentByTag("dialog") instanceof FeedbackDialogFragment);
        ((FeedbackDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).dismiss();
        Host.settle();

        back(activity);
        // After back no object card is visible and the camera controls show again.
        assertNull(findCard(activity, ObjectCardView.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_bottom).getVisibility());

        // The saved record, opened from history, offers the save-to-gallery button.
        RecordBean record = lastRecord();
        // The detail activity reads its response from this static model, so it is filled from the
        // saved record's JSON; tearDown sets it back to null.
        com.xiaomi.lens.history.HistoryRecordsModel.instance().setMlResponse(
                new com.google.gson.Gson().fromJson(record.getRecordJson(), MLResponse.class));
        // Added to started so tearDown destroys the detail activity before the main screen.
        ActivityController<RecordDetailActivity> detail = org.robolectric.Robolectric.buildActivity(RecordDetailActivity.class,
                new Intent(activity, RecordDetailActivity.class).putExtra("imagePath", record.getImgPath())).setup();
        started.add(detail);
        Host.settle();
        View save = detail.get().findViewById(R.id.container_download);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // The confirmation toast uses a custom view, so its text is read from the tvContent view.
        assertEquals("已成功保存至相册", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvContent)).getText());
        String[] saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "智能识物").list();
        // Exactly one file in the gallery folder shows the click saved once.
        assertEquals(1, saved.length);
    }

    @Test
    public void r8_thumbnailOpensTheRecognisedPhotoFullSize() throws Exception {
        Activity activity = launchReady();
        takePhoto(activity);
        View card = awaitCard(activity, ObjectCardView.class);
        // The thumbnail opens ResultActivity; the intent it started is then used to build that
        // activity for real.
        card.findViewById(R.id.small_image_view).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ResultActivity> full = org.robolectric.Robolectric.buildActivity(ResultActivity.class, intent).setup();
        started.add(full);
        // The full-size screen's content root holds the photo as its first child, and it must be
        // the same processed bitmap as the thumbnail.
        ImageView photo = (ImageView) ((ViewGroup) full.get().findViewById(android.R.id.content)).getChildAt(0);
        assertSame(MiLensModel.instance().getProcessImage(), drawnBitmap(photo));
    }

    @Test
    public void r7_multiObjectTagTapReadsTextBoxesToCopyAndTranslate() throws Exception {
        Activity activity = launchReady();
        List<OcrTextView> boxes = readTextAfterTagTap(activity);
        List<RecordedCall> sent = frames();
        // Frame 0 is the freeze recognition (uri 103), frame 1 the text request (uri 11) after the
        // tag tap.
        assertTrue(sent.get(0).body.startsWith("{\"uri\":103,"));
        assertTrue(sent.get(1).body.startsWith("{\"uri\":11,"));
        // The text request ends with the current request id, so it is tied to the same recognition
        // as the freeze.
        assertTrue(sent.get(1).body.endsWith("\"requestId\":\"" + MLRequest.getRequestId() + "\"}")); // same request
        assertNotNull(findCard(activity, ObjectCardView.class));                  // the tapped tag's card
        // 160x12 is the first stripe's size, so the first box is the first painted line.
        assertEquals("白色 160x12 第1行", boxText(boxes.get(0)));

        // A tap selects the box and opens the copy bar; the copied clip is trimmed because the
        // selection ends with a space.
        boxes.get(0).performClick();
        CopyFunctionView bar = findCard(activity, CopyFunctionView.class);
        bar.findViewById(R.id.tv_copy).performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("白色 160x12 第1行", clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());

        // The box is tapped again, selecting it anew, before the bar's translate button is used.
        boxes.get(0).performClick();
        bar.findViewById(R.id.tv_translate).performClick();
        OcrTranslateCardView card = awaitCard(activity, OcrTranslateCardView.class);
        TextView translated = card.findViewById(R.id.tv_translate_words);
        Host.await(() -> translated.getText().toString().startsWith("[en] white 160x12 line 1"));
        // Text translation goes over HTTP, not the socket, so it is checked by the recorded
        // request path.
        assertEquals("/api/v1/lens/translation/text", LensStubServer.requests("/api/v1/lens/translation").get(0).path);
    }

    @Test
    public void r7_documentPhotoShowsTextBoxesAndOcrCardThatTranslates() throws Exception {
        // Set before launch so the screen starts in multi-object mode; the document photo then
        // yields the OCR card and text boxes.
        Constants.gIsMultipleObjectDetect = true;
        Activity activity = launchReady();
        photographDocument(activity, Color.WHITE);
        OcrCardView card = awaitCard(activity, OcrCardView.class);
        String text = ((TextView) card.findViewById(R.id.ocr_text_content)).getText().toString();
        assertTrue(text, text.startsWith("蓝色 160x12 第1行 w160h12@lens.example "));
        // More than one child in the OCR container means one box per painted line, not a single
        // box.
        assertTrue(((ViewGroup) activity.findViewById(R.id.ocr_container)).getChildCount() > 1);

        card.findViewById(R.id.ocr_translate).performClick();
        OcrTranslateCardView translation = awaitCard(activity, OcrTranslateCardView.class);
        TextView translated = translation.findViewById(R.id.tv_translate_words);
        Host.await(() -> translated.getText().toString().startsWith("[en] blue 160x12 line 1"));
    }

    // ---- rules and branches ----

    @Test
    public void typedTextValuesOfferTheirOwnAction() throws Exception {
        Activity activity = launchReady();
        List<OcrTextView> boxes = readTextAfterTagTap(activity);
        installHandlerApps();
        CopyFunctionView bar;

        // Boxes are in reverse child order (see readTextAfterTagTap): index 1 holds an email, 2 a
        // phone number, 3 a URL.
        boxes.get(1).performClick();                                              // email
        bar = findCard(activity, CopyFunctionView.class);
        bar.findViewById(R.id.tv_special_function).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The mail action goes through a chooser, so the mailto address is read from the wrapped
        // intent.
        assertEquals("mailto:" + boxText(boxes.get(1)),
                ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString().trim()); // selection ends with a space

        boxes.get(2).performClick();                                              // phone
        // Only a phone value shows the call button; its other action adds a contact with the
        // number as the PHONE extra.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.tv_play_phone).getVisibility());
        bar.findViewById(R.id.tv_play_phone).performClick();
        assertEquals("tel:" + boxText(boxes.get(2)), shadowOf(activity).getNextStartedActivity().getDataString().trim());
        // Each action closes the selection, so the box is tapped again before the next button.
        boxes.get(2).performClick();
        bar.findViewById(R.id.tv_special_function).performClick();
        assertEquals(boxText(boxes.get(2)), shadowOf(activity).getNextStartedActivity()
                .getStringExtra(ContactsContract.Intents.Insert.PHONE).trim());

        boxes.get(3).performClick();                                              // URL
        // A URL offers no translate button, and its special action views the URL itself.
        assertEquals(View.GONE, bar.findViewById(R.id.tv_translate).getVisibility());
        bar.findViewById(R.id.tv_special_function).performClick();
        assertEquals(boxText(boxes.get(3)), shadowOf(activity).getNextStartedActivity().getDataString().trim());
    }

    @Test
    public void repliesPickTheirCardByCategoryAndAnswerWithoutObjectsIsAnError() throws Exception {
        Activity activity = launchReady();
        // reply() hands responses straight to onHandleResult, bypassing the shutter, so the
        // model's state is set by hand first.
        MiLensModel.instance().setState(3);
        // Category 0 yields neither a card nor an error: the screen stays as it was.
        reply("{\"uri\":106,\"resultCode\":1,\"objects\":[{\"name\":\"?\",\"category\":0}]}");
        assertNull(findCard(activity, ObjectCardView.class));    // category 0 shows no card
        assertNull(findCard(activity, ErrorResultView.class));
        reply("{\"uri\":106,\"resultCode\":1,\"objects\":[{\"name\":\"菜\",\"resultStatus\":1,\"category\":4}]}");
        // A dish reply with no cookbook falls back to the object card showing just the name.
        assertEquals("菜", shownName(activity));                  // a dish without two recipes: object card
        // Music with resultCode 0 counts as no usable media, so the person also falls back to the
        // object card.
        reply("{\"uri\":106,\"resultCode\":1,\"objects\":[{\"name\":\"人\",\"resultStatus\":1,\"category\":5,"
                + "\"music\":{\"resultCode\":0,\"songs\":[{\"name\":\"x\"}]}}]}");
        assertEquals("人", shownName(activity));                  // a person without usable media: object card
        // resultCode 1 with neither objects nor text is treated as an error.
        reply("{\"uri\":106,\"resultCode\":1}");
        assertNotNull(findCard(activity, ErrorResultView.class)); // no objects, no text
    }

    @Test
    public void olderRecordFormatKeepsItsBusinessCard() {
        // An older-format record is converted by the MLResponse constructor: business card info
        // becomes an object of category 11 that keeps its item values.
        MLResponse old = new MLResponse(new com.google.gson.Gson().fromJson("{\"Name\":\"名片\",\"Status\":0,"
                + "\"businessCardInfo\":{\"BusinessCardItems\":[{\"ItemType\":2,\"ItemName\":\"手机\",\"ItemValue\":\"138\"}]}}",
                com.xiaomi.lens.resultbean.LensJsonBean.class));
        assertEquals(11, old.objects.get(0).category);
        assertEquals("138", old.objects.get(0).businessCard.BusinessCardItems.get(0).ItemValue);
    }

    @Test
    public void replyToAnOlderSequenceIsDropped() throws Exception {
        Activity activity = launchReady();
        MiLensModel.instance().setState(3);
        String object = "\"uri\":106,\"resultCode\":1,\"objects\":[{\"name\":\"灯\",\"resultStatus\":1,\"category\":3}]}";
        ServerConnectionManager socket = MiLensModel.instance().getServerConnectionManager();
        // A message whose sequenceId is one below the current one is ignored, and the same message
        // with the current id is shown; the socket argument is not needed here.
        socket.onMessage(null, "{\"sequenceId\":" + (MLRequest.getSequenceId() - 1) + "," + object);
        Host.settle();
        assertNull(findCard(activity, ObjectCardView.class));
        socket.onMessage(null, "{\"sequenceId\":" + MLRequest.getSequenceId() + "," + object);
        Host.settle();
        assertNotNull(findCard(activity, ObjectCardView.class));
    }

    // ---- helpers ----

    private static String shownName(Activity activity) {
        // Reads the name from the visible object card; a NullPointerException follows when no such
        // card shows.
        return ((TextView) findCard(activity, ObjectCardView.class).findViewById(R.id.result_text)).getText().toString();
    }

    /** Takes a photo of a document: dark blue lines on the given background. */
    private void photographDocument(Activity activity, int background) {
        camera.background = background;
        // Dark blue stripes (stripes on) give several 160x12 lines that the server reads as text
        // lines.
        camera.ink = 0xFF2030A0;
        camera.stripes = true;
        takePhoto(activity);
    }

    /**
     * Multi-object mode: the phone held still starts a freeze recognition (uri 103), the frame
     * comes from the camera, the tags show; a tap on the tag asks for the text (uri 11) and
     * returns the text boxes over the photo.
     */
    private List<OcrTextView> readTextAfterTagTap(Activity activity) {
        // Both flags stay on until tearDown clears them; OpenCV is needed because freeze
        // recognition runs on the tracking preview.
        Constants.gIsMultipleObjectDetect = true;
        Constants.gEnableOpenCV = true; // freeze recognition runs on the tracking preview
        camera.stripes = true;
        // PhoneFreeze starts the freeze recognition; the settle lets it ask for a frame before one
        // is posted.
        EventBus.getDefault().post(new Events.PhoneFreeze());
        Host.settle();
        // A blank 320x568 frame is posted; the Camera subscriber paints the stripes onto it before
        // the app reads it.
        EventBus.getDefault().post(new Events.CameraImage(Bitmap.createBitmap(320, 568, Bitmap.Config.ARGB_8888)));
        ViewGroup tags = activity.findViewById(R.id.ar_sub_container);
        // Tags appear only once the uri 103 answer arrives; the first child must be a tag, and
        // clicking it asks for the text.
        Host.await(() -> tags.getChildCount() > 0);
        assertTrue(tags.getChildAt(0) instanceof MultiDetectTag);
        tags.getChildAt(0).performClick();
        ViewGroup text = activity.findViewById(R.id.ocr_container);
        Host.await(() -> text.getChildCount() > 0);
        List<OcrTextView> boxes = new ArrayList<>();
        for (int i = 0; i < text.getChildCount(); i++) {
            // Inserting at index 0 reverses the children, so boxes.get(0) is the container's last
            // child, which is the first painted line.
            boxes.add(0, (OcrTextView) text.getChildAt(i)); // each line goes in at index 0
        }
        // One more settle so work queued after the boxes appeared finishes before the test clicks
        // them.
        Host.settle();
        return boxes;
    }

    private static String boxText(OcrTextView box) {
        return box.getTextView().getText().toString();
    }

    /** A reply from the socket with the current sequence id. */
    private static void reply(String json) {
        MLResponse response = new com.google.gson.Gson().fromJson(json, MLResponse.class);
        // The current sequence id is written in so the reply is not dropped as stale, as
        // replyToAnOlderSequenceIsDropped shows a stale one would be.
        response.sequenceId = MLRequest.getSequenceId();
        MiLensModel.instance().onHandleResult(response);
        Host.settle();
    }

    private static RecordBean lastRecord() {
        // Loads every saved row and takes the last; an empty table makes get(-1) throw
        // IndexOutOfBoundsException.
        List<RecordBean> records = com.xiaomi.lens.history.HistoryRecordsModel.getDaoSession().getRecordBeanDao().loadAll();
        return records.get(records.size() - 1);
    }

    private static void tapEmptyArea(Activity activity) {
        View container = activity.findViewById(R.id.arview_container);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (300, 60) in the container; r5 shows that this alone is
        // enough to toggle the overlay.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 60, 0);
        container.dispatchTouchEvent(down);
        down.recycle();
        Host.settle();
    }

    /** The texts a view draws, as a canvas records them. */
    private static List<String> drawnTexts(View view) {
        final List<String> texts = new ArrayList<>();
        // Only the drawText(String, x, y, Paint) overload is overridden, so text drawn through
        // other overloads is not recorded; the strings come back in drawing order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 568, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
        };
        view.draw(canvas);
        return texts;
    }

    private Activity launchReady() throws Exception {
        ActivityController<Activity> controller = Host.launchReady();
        started.add(controller);
        Activity activity = controller.get();
        // Launching can leave a dialog showing, and dismissing it lets clicks reach the screen.
        dismissDialog();
        return activity;
    }

    /** A browser, maps and calendar app on the device, as a phone has. */
    private static void installHandlerApps() {
        // One made-up activity answers VIEW and INSERT in the default category for the http,
        // https, geo and content schemes.
        android.content.ComponentName apps = new android.content.ComponentName("com.example.apps", "com.example.apps.Handler");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(apps);
        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addAction(Intent.ACTION_VIEW);
        filter.addAction(Intent.ACTION_INSERT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : new String[]{"http", "https", "geo", "content"}) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(apps, filter);
    }

    private static void dismissDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is already gone, or none at all, is left alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static void takePhoto(Activity activity) {
        Host.pressShutter(activity);
        Host.settle();
    }

    private static void back(Activity activity) {
        activity.findViewById(R.id.container_back).performClick();
        Host.settle();
    }

    /** Settles until a card of the type shows (the stand-in answered), failing after ~10 s. */
    private static <T extends View> T awaitCard(Activity activity, Class<T> type) {
        // Up to 40 settles; when the card appears it settles once more so the card's pending work
        // finishes before it is returned.
        for (int i = 0; i < 40; i++) {
            T card = findCard(activity, type);
            if (card != null) {
                Host.settle();
                return card;
            }
            Host.settle();
        }
        // The failure lists every recorded request and the screen's texts, so a missing reply can
        // be told from a missing card.
        throw new AssertionError("no " + type.getSimpleName() + " on screen; requests " + LensStubServer.requests()
                + "\n" + Host.texts(activity));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T findCard(Activity activity, Class<T> type) {
        // Only direct children of arview_container are searched, and only VISIBLE ones count; the
        // first match wins, otherwise null.
        ViewGroup container = activity.findViewById(R.id.arview_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (type.isInstance(child) && child.getVisibility() == View.VISIBLE) {
                return (T) child;
            }
        }
        return null;
    }

    private static List<RecordedCall> frames() {
        List<RecordedCall> out = new ArrayList<>();
        for (RecordedCall call : LensStubServer.requests()) {
            // Keeps only socket frames, in recorded order, so HTTP calls such as the text
            // translation never shift the indexes.
            if ("WS".equals(call.method)) {
                out.add(call);
            }
        }
        return out;
    }

    private static void layout(View view) {
        // Exactly 320 wide and at most 4000 high, enough for every row of the card to be laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 320, view.getMeasuredHeight());
        Host.settle();
    }

    /** A tap on a row: the row view the list's adapter makes, clicked. */
    private static void clickRow(AdapterView<?> list, int position) {
        // A null convertView makes the adapter build a new row view for that position.
        list.getAdapter().getView(position, null, list).performClick();
        Host.settle();
    }

    private static String webUrl(Activity activity) {
        // Takes the next started activity off the queue, so each call checks a different intent,
        // and fails unless it is the app's web activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiLensWebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    private static Bitmap drawnBitmap(ImageView view) {
        // Throws ClassCastException if the image view holds anything but a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void r2_rowRecycledForAnotherItemOpensAndShowsThatItem() throws Exception {
        Activity activity = launchReady();
        MiLensModel.instance().setState(3);
        // Each list has two items, and the first video has a rating and a category while the
        // second has neither.
        reply("{\"uri\":106,\"resultCode\":1,\"objects\":[{\"name\":\"人\",\"resultStatus\":1,\"category\":5,"
                + "\"news\":{\"resultCode\":1,\"newsResults\":[{\"title\":\"甲\",\"url\":\"https://a.example/news/1\"},"
                + "{\"title\":\"乙\",\"url\":\"https://a.example/news/2\"}]},"
                + "\"miavi\":{\"resultCode\":1,\"videos\":[{\"name\":\"甲\",\"rating\":\"9.0\",\"category\":\"电影\","
                + "\"uri\":\"https://a.example/video/1\"},{\"name\":\"乙\",\"uri\":\"https://a.example/video/2\"}]},"
                + "\"music\":{\"resultCode\":1,\"songs\":[{\"name\":\"甲\",\"uri\":\"https://a.example/music/1\"},"
                + "{\"name\":\"乙\",\"uri\":\"https://a.example/music/2\"}]}}]}");
        RecyclerView list = awaitCard(activity, PeopleCardView.class).findViewById(R.id.recycler_view);
        layout(list);
        List<String> seen = new ArrayList<>();
        // Every recycled row must open and show item 2; reused views must not keep item 1's URL,
        // score or category.
        clickRecycledRow(list.findViewById(R.id.list));
        seen.add(webUrl(activity));
        View movie = clickRecycledRow(list.findViewById(R.id.movie_list));
        seen.add(shadowOf(activity).getNextStartedActivity().getDataString());
        seen.add("score:" + ((TextView) movie.findViewById(R.id.movie_score)).getText());
        seen.add("category:" + ((TextView) movie.findViewById(R.id.category)).getText());
        clickRecycledRow(list.findViewById(R.id.music_list));
        seen.add(shadowOf(activity).getNextStartedActivity().getDataString());

        reply("{\"uri\":106,\"resultCode\":1,\"objects\":[{\"name\":\"菜\",\"resultStatus\":1,\"category\":4,"
                + "\"cookbook\":{\"resultState\":1,\"cookBooks\":[{\"title\":\"甲\",\"major\":[\"蛋\"],\"minor\":[],"
                + "\"murl\":\"https://a.example/cookbook/1\"},{\"title\":\"乙\",\"major\":[\"蛋\"],\"minor\":[],"
                + "\"murl\":\"https://a.example/cookbook/2\"}]}}]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the person card slides away
        list = awaitCard(activity, PeopleCardView.class).findViewById(R.id.recycler_view);
        layout(list);
        clickRecycledRow(list.findViewById(R.id.list));
        seen.add(webUrl(activity));
        // Score and category must be empty for the second video: the row rebuilt from the first
        // video's view must clear the 9.0 rating and category text.
        assertEquals(java.util.Arrays.asList("https://a.example/news/2", "https://a.example/video/2", "score:",
                "category:", "https://a.example/music/2", "https://a.example/cookbook/2"), seen);
    }

    /** A list scrolled on: the first row's view is handed back for the second item, then tapped. */
    private static View clickRecycledRow(AdapterView<?> list) {
        // getView(0) builds a row for item 0, then hands it back as convertView for item 1, as a
        // scrolled list does.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        row.performClick();
        Host.settle();
        return row;
    }

    @Test
    public void r7_selectionStartingPastTheLettersOfALineSelectsNothingOfIt() {
        // On this host a line's letters fill its box, so the box here is drawn wider than its text.
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        android.widget.FrameLayout root = new android.widget.FrameLayout(activity);
        activity.setContentView(root);
        // The box is 200 wide at x 20 to 220 and y 100 to 130, while the text is only two letters.
        android.graphics.RectF box = new android.graphics.RectF(20, 100, 220, 130);
        OcrTextView line = new OcrTextView(activity, box);
        android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder("ab");
        line.setText(text);
        // The text is kept as the view's tag as well as set as its text.
        line.setTag(text);
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(-2, -2);
        params.leftMargin = 20;
        params.topMargin = 100;
        root.addView(line, params);
        List<com.xiaomi.lens.translate.CopyBean> beans = new ArrayList<>();
        beans.add(new com.xiaomi.lens.translate.CopyBean(box, line));
        new com.xiaomi.lens.widget.CopySelectingView(root, beans).initSelectPosition(line, "");
        // Child 0 is the line itself, so child 1 is the first handle the selecting view added.
        View left = root.getChildAt(1);                      // the left handle, added first
        long now = SystemClock.uptimeMillis();
        // Down at x 100, then move and up at x 230, with y 100 throughout, drag the left handle
        // past the letters.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 130}, {MotionEvent.ACTION_UP, 130}}) {
            MotionEvent event = MotionEvent.obtain(now, now, step[0], 100 + step[1], 100, 0);
            left.dispatchTouchEvent(event);              // the selection now starts at x 150
            event.recycle();
        }
        Spanned shown = (Spanned) line.getText();
        for (android.text.style.BackgroundColorSpan span : shown.getSpans(0, shown.length(), android.text.style.BackgroundColorSpan.class)) {
            // Any highlight span left on the line must be empty; with no span at all the check
            // also passes.
            assertEquals(shown.getSpanStart(span), shown.getSpanEnd(span));
        }
    }

    @Test
    public void r4_aNewRecognitionBeforeTheEndGetsItsOwnFifteenSeconds() throws Exception {
        Activity activity = launchReady();
        camera.hold = true;
        Host.pressShutter(activity);
        // Worked timing: the restart comes at 10 s; at 16 s (6 s after it) no error shows, and at
        // 26 s (16 s after it) the error shows, so the 15 s window counts from the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ((com.xiaomi.lens.MLMainActivity) activity).startLoadingAnim(null); // a new recognition starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(findCard(activity, ErrorResultView.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotNull(findCard(activity, ErrorResultView.class));
        camera.release.countDown();
        Host.settle();
    }

    @Test
    public void r5_overlayTakenOutAndPutBackStillDrawsTheTranslation() throws Exception {
        Activity activity = launchReady();
        activity.findViewById(R.id.translate_tag).performClick();
        Host.settle();
        View overlay = activity.findViewById(R.id.ar_sub_container);
        // The overlay is taken out and put back at the same index before the photo, and it must
        // still draw the translated text.
        ViewGroup parent = (ViewGroup) overlay.getParent();
        int index = parent.indexOfChild(overlay);
        parent.removeView(overlay);
        parent.addView(overlay, index);
        photographDocument(activity, 0xFFE0C060);
        Host.await(() -> !drawnTexts(overlay).isEmpty());
    }

    @Test
    public void cropOfAPhotoDrawnBelowTheBoxTopKeepsThePhotoPart() {
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        com.xiaomi.lens.widget.CropView crop = new com.xiaomi.lens.widget.CropView(activity,
                org.robolectric.Robolectric.buildAttributeSet().build());
        // A 640x240 picture in a 320x470 view, moved down 250 px by its image matrix.
        Bitmap picture = Bitmap.createBitmap(640, 240, Bitmap.Config.ARGB_8888);
        ImageView photo = new ImageView(activity);
        photo.setImageBitmap(picture);
        photo.setScaleType(ImageView.ScaleType.MATRIX);
        photo.layout(0, 0, 320, 470);
        android.graphics.Matrix drawn = new android.graphics.Matrix();
        drawn.setTranslate(0, 250);                          // the box starts at 200 (screen 320 wide)
        photo.setImageMatrix(drawn);
        crop.readImageOfffset(photo);
        Bitmap cut = crop.getCropBitmap(picture);
        // Each screen pixel covers two picture pixels here, so the box's 252 px become 504.
        assertEquals(504, cut.getWidth());                   // the box's 252 px, twice
        assertEquals(240, cut.getHeight());                  // the whole photo height lies in the box
    }

    @Test
    public void textReadAfterANewPhotoIsSavedWithoutTheEarlierFreezeResult() throws Exception {
        Activity activity = launchReady();
        // The freeze result arrives first; the later photo and its text reply must replace it in
        // the saved record.
        MiLensModel.instance().setState(2);
        reply("{\"uri\":104,\"resultCode\":1,\"objects\":[{\"name\":\"旧台灯\",\"resultStatus\":1,\"category\":3}]}");
        takePhoto(activity);
        awaitCard(activity, ObjectCardView.class);
        reply("{\"uri\":12,\"resultCode\":1,\"ocrInfo\":{\"lines\":[{\"text\":\"新的一行\",\"position\":"
                + "[{\"x\":10,\"y\":10},{\"x\":100,\"y\":10},{\"x\":100,\"y\":30},{\"x\":10,\"y\":30}]}]}}");
        String saved = lastRecord().getRecordJson();
        assertTrue(saved, saved.contains("新的一行"));
        assertTrue(saved, !saved.contains("旧台灯"));
    }

    @Test
    public void textTranslationOfflineOffersRetry() throws Exception {
        Constants.gIsMultipleObjectDetect = true;
        Activity activity = launchReady();
        photographDocument(activity, Color.WHITE);
        OcrCardView card = awaitCard(activity, OcrCardView.class);
        // The phone goes offline: no host name resolves any more.
        java.lang.reflect.Field client = com.xiaomi.lens.utils.HttpUtils.class.getDeclaredField("sDefaultClient");
        client.setAccessible(true);
        okhttp3.OkHttpClient online = com.xiaomi.lens.utils.HttpUtils.getDefaultClient();
        client.set(null, online.newBuilder().dns(host -> {
            throw new java.net.UnknownHostException(host);
        }).build());
        try {
            card.findViewById(R.id.ocr_translate).performClick();
            OcrTranslateCardView translation = awaitCard(activity, OcrTranslateCardView.class);
            TextView translated = translation.findViewById(R.id.tv_translate_words);
            // The translation card shows the retry text instead of a translation.
            Host.await(() -> "点击重试".equals(translated.getText().toString()));
        } finally {
            client.set(null, online);
        }
    }

    @Test
    public void smallObjectNearTheRightEdgeIsSearchedAsAWholeSquare() throws Exception {
        Constants.gIsMultipleObjectDetect = true;
        Activity activity = launchReady();
        Bitmap photo = Bitmap.createBitmap(320, 568, Bitmap.Config.ARGB_8888);
        // The processed and socket images are set by hand because this reply skips the camera.
        MiLensModel.instance().setProcessImage(photo);
        com.xiaomi.lens.EyesApplication.setSocketBitmap(photo);
        MiLensModel.instance().setState(2);
        reply("{\"uri\":104,\"resultCode\":1,\"objects\":[{\"name\":\"杯子\",\"resultStatus\":1,\"category\":3,"
                + "\"position\":{\"left\":260,\"top\":250,\"right\":300,\"bottom\":290}}]}");
        ViewGroup tags = activity.findViewById(R.id.ar_sub_container);
        Host.await(() -> tags.getChildCount() > 0);
        tags.getChildAt(0).performClick();
        // The object card's third button caches the crop's bytes, which are decoded to check its
        // size.
        awaitCard(activity, ObjectCardView.class).findViewById(R.id.pailitao).performClick();
        byte[] searched = com.alibaba.imagesearch.ISApplication.getCachedImageBytes();
        Bitmap crop = android.graphics.BitmapFactory.decodeByteArray(searched, 0, searched.length);
        assertEquals(200, crop.getWidth());
        assertEquals(200, crop.getHeight());
    }

    @Test
    public void translatedLineReachingPastTheLeftEdgeIsStillDrawn() throws Exception {
        Activity activity = launchReady();
        activity.findViewById(R.id.translate_tag).performClick();
        Host.settle();
        camera.background = 0xFFE0C060;
        takePhoto(activity);
        View overlay = activity.findViewById(R.id.ar_sub_container);
        Host.await(() -> !drawnTexts(overlay).isEmpty());
        // The line runs from x -2, left of the photo, to the last pixel of the narrower of screen
        // and photo.
        int right = Math.min(Constants.screenWidth, MiLensModel.instance().getProcessImage().getWidth()) - 1;
        reply("{\"uri\":30,\"resultCode\":1,\"ocrInfo\":{\"lines\":[{\"text\":\"边\",\"translateText\":\"edge\",\"position\":"
                + "[{\"x\":-2,\"y\":100},{\"x\":" + right + ",\"y\":100},{\"x\":" + right + ",\"y\":120},{\"x\":-2,\"y\":120}]}]}}");
        // Exactly one drawn string, so the new line replaced the earlier translation and was drawn
        // despite starting off screen.
        assertEquals("[edge]", drawnTexts(overlay).toString());
    }

    @Test
    public void closedConnectionReportsNoErrorFromItsCancelledSocket() throws Exception {
        // Copy-on-write lists, because the connection's callbacks may arrive on another thread.
        final List<MLResponse> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        final List<String> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        ServerConnectionManager connection = new ServerConnectionManager(new ServerConnectionManager.IConnectionCallback() {
            @Override
            public void onHandleResult(MLResponse result) {
                results.add(result);
            }

            @Override
            public void onError(String msg) {
                errors.add(msg);
            }
        });
        // One real request through the server; the close follows only after a result has arrived.
        connection.sendRequest(connection.packData(Bitmap.createBitmap(320, 568, Bitmap.Config.ARGB_8888), 105));
        Host.await(() -> !results.isEmpty());
        connection.onClose();
        // Half a second for any late callback, after which not one error may have been reported.
        Thread.sleep(500);
        assertEquals("[]", errors.toString());
    }

    @Test
    public void galleryLookupWithoutACursorFindsNoPicture() throws Exception {
        Activity activity = launchReady();
        // The media provider is unavailable: its query gives no cursor.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY,
                new android.content.ContentProvider() {
                    @Override public boolean onCreate() { return true; }
                    @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
                    @Override public String getType(android.net.Uri uri) { return null; }
                    @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
                    @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
                    @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
                });
        assertNull(com.xiaomi.lens.manager.ArMediaStoreManager.getInstance().getArCameraUri("/sdcard/DCIM/Camera/", activity));
    }
}

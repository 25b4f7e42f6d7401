/*
 * Robolectric tests of the OCR translation screen's language-pair panel, its result list's speech
 * and its help page. Each test starts TransOcrActivity through its static show method by replaying
 * the intent that method sends, and settles through Host after every action. The pair tests open
 * the panel with the show button, move its two wheels by tapping rows, then commit, cancel or
 * swap. They check both the pair stored in LangPrefs and the labels in the top bar. The speech and
 * help tests drive ResultListAdapter and HelpView directly, against Robolectric's TextToSpeech and
 * WebView shadows.
 */
package com.baidu.translate.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.translate.ocr.adapter.ResultListAdapter;
import com.baidu.translate.ocr.data.model.TextPair;
import com.baidu.translate.ocr.popup.HelpView;
import com.baidu.translate.ocr.util.LangPrefs;
import com.xiaomi.lens.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TransOcrTest {

    /**
     * Set by show. tearDown ends this activity so that the next test starts without it.
     */
    private ActivityController<TransOcrActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** T1: the pair in the top bar, a new pair picked on the wheels and committed, swapped, and back. */
    @Test
    public void showPicksNewPairOnWheelsCommitsSwapsAndGoesBack() {
        // Without a config, the top bar shows en first and zh second.
        Activity activity = show(null);
        assertEquals(name("en") + name("zh"), labels(activity));

        PopupWindow panel = openPanel(activity);
        // While the panel is open, commit is shown and back is hidden; after a commit, back is
        // shown again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bdtrans_ocr_lang_commit_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bdtrans_ocr_back_btn).getVisibility());
        // The to wheel stands on 中文; the next row is 日语, since 英语 (the from language) is not listed.
        tapRow(panel, R.id.bdtrans_ocr_lang_right_wheelview, 1);
        click(activity, R.id.bdtrans_ocr_lang_commit_btn);
        assertFalse(panel.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bdtrans_ocr_back_btn).getVisibility());
        assertPair(activity, "en", "jp");

        // The swap changes both the stored pair and the labels.
        click(activity, R.id.bdtrans_ocr_lang_exchange_btn);
        assertPair(activity, "jp", "en");

        click(activity, R.id.bdtrans_ocr_back_btn);
        assertTrue(activity.isFinishing());
    }

    /** The same language on both sides is refused with the reminder; cancel closes and keeps the stored pair. */
    @Test
    public void samePairIsRefusedAndCancelKeepsStoredPair() {
        // A config with zh on both sides, so committing the untouched panel hits the same-language
        // rule.
        Activity activity = show(config("zh", "zh"));
        PopupWindow panel = openPanel(activity);

        // The refused commit leaves the panel showing and puts the lang_choose_error text in the
        // reminder.
        click(activity, R.id.bdtrans_ocr_lang_commit_btn);
        TextView reminder = activity.findViewById(R.id.bdtrans_ocr_reminder_text);
        assertEquals(View.VISIBLE, reminder.getVisibility());
        assertEquals(activity.getString(R.string.bdtrans_ocr_lang_choose_error), reminder.getText().toString());
        assertTrue(panel.isShowing());

        // The to wheel is moved and then cancel is pressed, which must store nothing: the pair
        // stays zh to zh.
        tapRow(panel, R.id.bdtrans_ocr_lang_right_wheelview, 1);
        click(activity, R.id.bdtrans_ocr_lang_cancel_btn);
        assertFalse(panel.isShowing());
        assertPair(activity, "zh", "zh");
    }

    /** A new from language re-lists the to wheel without it (中文, 英语, 韩语... for 日语). */
    @Test
    public void newFromLanguageRelistsToWheelWithoutIt() {
        Activity activity = show(null);
        PopupWindow panel = openPanel(activity);
        // The from wheel moves one row to jp. The to wheel is then re-listed without jp, so one
        // row down lands on en.
        tapRow(panel, R.id.bdtrans_ocr_lang_left_wheelview, 1);
        tapRow(panel, R.id.bdtrans_ocr_lang_right_wheelview, 1);
        click(activity, R.id.bdtrans_ocr_lang_commit_btn);
        assertPair(activity, "jp", "en");
    }

    /** The panel opens on the stored pair, also a swapped one deep in the lists, so an untouched commit keeps it. */
    @Test
    public void swappedPairSurvivesUntouchedPanelCommit() {
        Activity activity = show(config("en", "jp"));
        // Swapping first stores jp to en, a pair whose positions lie further down both lists than
        // the default pair.
        click(activity, R.id.bdtrans_ocr_lang_exchange_btn);
        assertPair(activity, "jp", "en");

        openPanel(activity);
        // Committing without touching the wheels must store exactly the pair the panel opened on.
        click(activity, R.id.bdtrans_ocr_lang_commit_btn);
        assertPair(activity, "jp", "en");
    }

    // Starts the screen through TransOcrActivity.show, with the intent it sends.
    private Activity show(TransOcrConfig config) {
        Application app = RuntimeEnvironment.getApplication();
        // show only sends an intent. The shadow application records it, and the controller builds
        // the activity from that same intent, so whatever show put into it reaches the activity.
        TransOcrActivity.show(app, config);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(TransOcrActivity.class, intent).setup();
        // Lets work posted during setup run before the test reads the screen.
        Host.settle();
        return controller.get();
    }

    // A config as a host hands it over: parcelled.
    private static TransOcrConfig config(String from, String to) {
        // The writes follow the order in which TransOcrConfig.CREATOR reads: from, to, then two
        // empty strings and a null string list for its remaining fields.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeString(from);
        parcel.writeString(to);
        parcel.writeString("");
        parcel.writeString("");
        parcel.writeStringList(null);
        // Rewinds to the first write; without it, CREATOR would start reading at the end of the
        // data.
        parcel.setDataPosition(0);
        TransOcrConfig config = TransOcrConfig.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after the config has been built from it.
        parcel.recycle();
        return config;
    }

    private static PopupWindow openPanel(Activity activity) {
        click(activity, R.id.bdtrans_ocr_lang_show_btn);
        // The latest popup is the panel that the show button has just opened.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        return panel;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Lets the click's posted work run, such as dismissing the panel or storing the pair.
        Host.settle();
    }

    // Taps the wheel's row `rows` below the middle one and lets the wheel scroll there.
    private static void tapRow(PopupWindow panel, int wheelId, int rows) {
        View wheel = panel.getContentView().findViewById(wheelId);
        // The tap position is computed from the height, so an unlaid-out wheel would receive every
        // tap at y 0.
        assertTrue(wheel.getHeight() > 0);
        // A row counts as a third of the wheel's height. For a 300 px wheel and one row, y = 150 +
        // 100 = 250.
        float y = wheel.getHeight() / 2f + rows * wheel.getHeight() / 3f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
        // Advances the main looper by one second, so the wheel's scroll and value change finish
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
    }

    private static String name(String code) {
        Application app = RuntimeEnvironment.getApplication();
        // Looks the label up by resource name: code jp reads bdtrans_ocr_lang_jp.
        return app.getString(app.getResources().getIdentifier("bdtrans_ocr_lang_" + code, "string", app.getPackageName()));
    }

    private static String labels(Activity activity) {
        return ((TextView) activity.findViewById(R.id.bdtrans_ocr_lang_from_text)).getText().toString()
                + ((TextView) activity.findViewById(R.id.bdtrans_ocr_lang_to_text)).getText();
    }

    private static void assertPair(Activity activity, String from, String to) {
        // Joining both sides with an arrow compares the whole pair in one assertion, so a mismatch
        // shows both languages at once.
        assertEquals(from + "→" + to, LangPrefs.getFromLang(activity) + "→" + LangPrefs.getToLang(activity));
        assertEquals(name(from) + name(to), labels(activity));
    }

    // ---- the result list's speech and the help page ----

    /** Stopping playback while the source is read ends it there: the translation is not read after it. */
    @Test
    public void stopPlaybackWhileSourceIsReadSkipsTranslation() {
        Activity activity = show(null);
        ResultListAdapter adapter = new ResultListAdapter(activity);
        TextPair pair = new TextPair();
        pair.src = "hello";
        pair.dst = "你好";
        // One source/translation pair with languages en and zh; the false flag is passed through
        // as the adapter expects it.
        adapter.setResults(Collections.singletonList(pair), "en", "zh", false);
        View row = adapter.getView(0, null, new FrameLayout(activity));
        // Both locales are made available so the shadow engine accepts the source language and the
        // translation language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        row.findViewById(R.id.bdtrans_ocr_result_tts_btn).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test delivers a successful onInit itself; reading then begins with the source text.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hello", shadowOf(tts).getLastSpokenText());

        adapter.stopPlayback();
        Host.settle();
        // Only the source appears in the spoken list: stopping during it kept the translation from
        // ever being spoken.
        assertEquals(Collections.singletonList("hello"), shadowOf(tts).getSpokenTextList());
    }

    /** A failed picture leaves the loaded help page up; only a failed page shows the no-network view. */
    @Test
    public void helpPageStaysWhenOnlyAPictureFails() {
        Activity activity = show(null);
        View root = activity.findViewById(R.id.bdtrans_ocr_result_container);
        // showIn places the help views under root, which is where the lookups below find them.
        new HelpView(activity).showIn(root);
        WebView web = root.findViewById(R.id.bdtrans_ocr_help_webview);
        View offline = root.findViewById(R.id.bdtrans_ocr_help_no_network);
        // Taking the client from the shadow lets the test feed HTTP errors in directly, without
        // any page loading.
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A 404 on a request that is not the main frame stands for a failed picture.
        client.onReceivedHttpError(web, request(false), new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());

        // A 500 on the main-frame request is a failed page, which must show the no-network view.
        client.onReceivedHttpError(web, request(true), new WebResourceResponse("text/html", null, 500, "Server Error", null, null));
        assertEquals(View.VISIBLE, offline.getVisibility());
    }

    private static WebResourceRequest request(final boolean page) {
        return new WebResourceRequest() {
            // Only the URL and isForMainFrame depend on page; the other methods return fixed
            // values.
            public Uri getUrl() { return Uri.parse(page ? "https://help.example/page/helpguide" : "https://help.example/logo.png"); }
            public boolean isForMainFrame() { return page; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

/*
 * Robolectric tests drive the app from its launcher screen through the about screen, the update
 * dialog and download, the feedback dialog, the terms dialog, statistics and config loading. They
 * then check what the app did through shadow state (toasts, shown dialogs, started intents,
 * DownloadManager requests) and through the requests LensStubServer recorded. Helpers build on
 * each other: launchPastGuide starts the main screen, launchReady also grants permissions, accepts
 * the terms and waits for the start-up update check, and openAbout goes on to the about screen.
 * Static state outlives a test, so setUp and tearDown reset the update model, server choice, stub
 * log, update URL and preferences.
 */
package com.xiaomi.lens.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.Host;
import com.xiaomi.lens.MLMainActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.dialog.CtaDialog;
import com.xiaomi.lens.dialog.FeedbackDialogFragment;
import com.xiaomi.lens.model.HttpDownloadConfigModel;
import com.xiaomi.lens.model.HttpStatisticManager;
import com.xiaomi.lens.stubserver.LensStubServer;
import com.xiaomi.lens.stubserver.RecordedCall;
import com.xiaomi.lens.update.UpdateDialog;
import com.xiaomi.lens.update.UpdateModel;
import com.xiaomi.lens.utils.DownloadManagerUtils;
import com.xiaomi.lens.utils.DownloadUtils;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Jobs A1-A4: about, update, feedback, statistics and config, run from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Granted up front by launchReady and the terms test, so the main screen starts without asking
     * for any of these three.
     */
    private static final String[] ALL = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Snapshot of the URL before any test rewrites Constants.UPDATE_URL, so tearDown can put it
     * back for the next test.
     */
    private static final String UPDATE_URL = Constants.UPDATE_URL;

    /**
     * Every activity controller a test opened, in opening order; tearDown and closeAll destroy
     * them newest first.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Statics survive from earlier tests: a fresh update model, production server, clean log.
        Constructor<UpdateModel> fresh = UpdateModel.class.getDeclaredConstructor();
        // setAccessible lets the test build a new instance even if the constructor is not public,
        // so no earlier test's check result is seen.
        fresh.setAccessible(true);
        UpdateModel.instance = fresh.newInstance();
        EyesApplication.setServerEvn(0);
        // Host's own per-test reset runs before the stub log is cleared.
        Host.freshStart();
        // Cleared so each requests(...).get(0) below is a request made by this test.
        LensStubServer.clearRequests();
    }

    @After
    public void tearDown() {
        // Reverse order destroys a screen opened over the main screen, such as the about screen,
        // before the main screen itself.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        // Lets work posted during destroy run before the shared statics are restored.
        Host.settle();
        Constants.UPDATE_URL = UPDATE_URL;
        // Preference flags such as accepted terms or an ignored version would otherwise carry into
        // the next test.
        SPUtil.getInstant().clearSp();
    }

    // ---- jobs ----

    @Test
    public void a1_aboutShowsVersionNewVersionMarkerAndRows() throws Exception {
        // The version shown is the app's own, 1.0.80, matching versionCode=80 in the update URL.
        AboutActivity about = openAbout(launchReady());
        assertEquals("1.0.80", ((TextView) about.findViewById(R.id.tvCurVersion)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.imgNewShow).getVisibility()); // the stand-in offers 81

        // The privacy row opens a browser VIEW intent; only the prefix is checked because the
        // region parameter varies.
        about.findViewById(R.id.btnLayoutPrivacy).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().startsWith("http://www.privacy.example/res/doc/privacy.html?region="));

        about.findViewById(R.id.btnAddshortcut).performClick();
        // Settle lets the pin request and its toast run before the pinned shortcut list is read.
        Host.settle();
        android.content.pm.ShortcutInfo pinned = about.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("milens", pinned.getId());
        assertEquals(MLMainActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
        assertEquals("已添加，可到桌面查看", ShadowToast.getTextOfLatestToast());

        // The update row opens the update dialog because the check answered with the newer 81.
        about.findViewById(R.id.btnLayoutUpdate).performClick();
        Host.settle();
        assertNotNull(shown(UpdateDialog.class));
    }

    @Test
    public void a2_updateCheckDialogDownloadAndInstallThroughFileProvider() throws Exception {
        Activity main = launchReady();
        UpdateDialog dialog = awaitUpdateDialog();
        // The first update request recorded at start carries the app's versionCode as a query
        // parameter.
        RecordedCall check = LensStubServer.requests(LensStubServer.UPDATE_PATH).get(0);
        assertEquals("80", check.queryParameter("versionCode"));
        assertEquals("发现新版本 1.0.81", text(dialog, R.id.dialog_update_version));
        assertTrue(text(dialog, R.id.dialog_update_content).startsWith("版本 1.0.81\n"));

        // Confirming closes the dialog and queues exactly one platform download, whose id the app
        // stores in preferences under "downloadId".
        dialog.findViewById(R.id.dialog_update_ok).performClick();
        Host.settle();
        assertFalse(dialog.isShowing());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The default -1L makes getFromSp return a Long, so the cast holds even when nothing was
        // saved.
        long id = (Long) SPUtil.getInstant().getFromSp("downloadId", -1L);
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals("http://lens-service-dev.example/file/lens-81.apk", shadowOf(request).getUri().toString());

        // The host's DownloadManager writes the file (this app's package, same signer) and reports it.
        File apk = new File(shadowOf(request).getDestination().getPath());
        assertEquals("lens-81.apk", apk.getName());
        // Marks the download successful and sends the completion broadcast, after which the app
        // tries to install.
        downloadCompletes(request, apk, id);
        // Installs from unknown sources are not yet allowed here, so the app opens that settings
        // screen first.
        Intent permission = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());

        // The user allows installs from this app and comes back: the install is tried again.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // started.get(0) is the main screen; pausing and resuming it makes the app retry the
        // install once permission exists.
        started.get(0).pause().resume();
        Host.settle();
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a FileProvider content URI rather than a file path.
        assertEquals("content://com.xiaomi.lens.fileProvider/apk/lens-81.apk", install.getDataString());
        // Without the read grant the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void a3_feedbackFromAboutIsPostedAndThanked() throws Exception {
        AboutActivity about = openAbout(launchReady());
        about.findViewById(R.id.btnLayoutCommit).performClick();
        Host.settle();
        AlertDialog dialog = feedbackDialog(about);
        typeFeedback(dialog, "识别结果不准");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The post runs off the main thread, so the test waits until the stub records it.
        Host.await(() -> !LensStubServer.requests(LensStubServer.FEEDBACK_PATH).isEmpty());
        RecordedCall post = LensStubServer.requests(LensStubServer.FEEDBACK_PATH).get(0);
        assertEquals("POST", post.method);
        // Server environment 0, set in setUp, sends feedback to this host.
        assertEquals("lens-service.example", post.host);
        assertEquals("识别结果不准", post.bodyFields().get("feedback"));
        assertEquals("80", post.bodyFields().get("versionCode"));
        // The thank-you toast appears only after the reply arrives, so it is awaited rather than
        // read at once.
        Host.await(() -> "提交成功，感谢您的反馈".equals(latestToastText()));
    }

    @Test
    public void a4_acceptingTermsStartsStatisticsAndConfigDownload() throws Exception {
        // Makes the process look as if statistics were never started, so accepting the terms has
        // to start them.
        forgetStatisticsStart();
        // Nulled so the await below only passes once a fresh config download has been parsed.
        HttpDownloadConfigModel.mConfigBean = null;
        shadowOf(app()).grantPermissions(ALL);
        Activity main = launchPastGuide();
        Host.giveSurface(main.findViewById(R.id.texture));
        // Record count before the click, so only events logged after accepting are searched.
        int before = MiStatInterface.getRecords().size();

        shown(CtaDialog.class).findViewById(R.id.btnLayoutCtaOk).performClick();
        Host.settle();
        List<String> records = MiStatInterface.getRecords();
        assertTrue(records.subList(before, records.size()).contains("event default/AppStart"));
        Host.await(() -> HttpDownloadConfigModel.mConfigBean != null);
        assertFalse(LensStubServer.requests(LensStubServer.CONFIG_PATH).isEmpty());

        // Taking a photo logs DetailTimes locally and sends the same event to the statistics
        // server.
        takePhoto(main);
        assertTrue(MiStatInterface.getRecords().contains("event default/DetailTimes"));
        Host.await(() -> !LensStubServer.requests(LensStubServer.STATISTIC_PATH).isEmpty());
        RecordedCall stat = LensStubServer.requests(LensStubServer.STATISTIC_PATH).get(0);
        assertEquals("GET", stat.method);
        // The statistics GET carries its event as a JSON string in the data query parameter.
        JSONObject data = new JSONObject(stat.queryParameter("data"));
        assertEquals("DetailTimes", data.getString("key"));
        assertEquals("TakePhoto", data.getJSONObject("addition").getString("from"));
    }

    // ---- rules ----

    @Test
    public void sameVersionIsNoUpdateAndNewerThanIgnoredShowsAgain() throws Exception {
        // The stub offers one version above the URL's versionCode, so 79 yields 80, equal to the
        // app's own, and no update is shown.
        Constants.UPDATE_URL = UPDATE_URL.replace("versionCode=80", "versionCode=79"); // the server offers 80
        AboutActivity about = openAbout(launchReady());
        assertFalse(UpdateModel.instance.isNewVersion());
        assertNull(shown(UpdateDialog.class));
        assertEquals(View.GONE, about.findViewById(R.id.imgNewShow).getVisibility());
        about.findViewById(R.id.btnLayoutUpdate).performClick();
        assertEquals("已是最新版本", latestToastText());
        // Closing everything also clears dialogs and recorded requests, so the next launch starts
        // fresh.
        closeAll();

        Constants.UPDATE_URL = UPDATE_URL; // 81: shown, and "ignore" (cancel) remembers it
        launchReady();
        // Cancel counts as ignoring this version, and the app remembers it in preferences.
        awaitUpdateDialog().cancel();
        closeAll();
        launchReady();
        // The check answers 81 again, so isNewVersion becomes true, yet the ignored version shows
        // no dialog.
        Host.await(() -> UpdateModel.instance.isNewVersion());
        assertNull(shown(UpdateDialog.class));

        // Raising the URL to 81 makes the stub offer 82, which is newer than the ignored 81, so
        // the dialog returns.
        Constants.UPDATE_URL = UPDATE_URL.replace("versionCode=80", "versionCode=81"); // 82 is not ignored
        closeAll();
        launchReady();
        assertEquals("发现新版本 1.0.82", text(awaitUpdateDialog(), R.id.dialog_update_version));
    }

    @Test
    public void feedbackTextIsCutAtTheLimitWithAHint() throws Exception {
        AboutActivity about = openAbout(launchReady());
        about.findViewById(R.id.btnLayoutCommit).performClick();
        Host.settle();
        AlertDialog dialog = feedbackDialog(about);
        // The limit comes from a resource, so the test follows it rather than a fixed length.
        int max = about.getResources().getInteger(R.integer.commit_max_length);
        // One character under the limit gives no hint toast.
        typeFeedback(dialog, repeat('a', max - 1));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Typing max+5 characters leaves max in the field and shows the limit hint; the post
        // carries exactly max.
        typeFeedback(dialog, repeat('b', max + 5));
        assertEquals("已达到字数上限", ShadowToast.getTextOfLatestToast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> !LensStubServer.requests(LensStubServer.FEEDBACK_PATH).isEmpty());
        assertEquals(repeat('b', max), LensStubServer.requests(LensStubServer.FEEDBACK_PATH).get(0).bodyFields().get("feedback"));
    }

    @Test
    public void resultTopBarFeedbackNeedsTextAndOfflineGivesNetworkToast() throws Exception {
        Activity main = launchReady();
        // The start-up update dialog is dismissed first, so the test goes on with the main screen
        // alone.
        dismissShown(UpdateDialog.class);
        takePhoto(main);
        main.findViewById(R.id.container_feedback).performClick();
        Host.settle();
        AlertDialog dialog = feedbackDialog(main);
        assertEquals(main.getString(R.string.content_indictor), ((EditText) dialog.findViewById(R.id.etContent)).getHint().toString());
        // The send button is enabled only while the field holds text, and is disabled again once
        // it is emptied.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        typeFeedback(dialog, "x");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        typeFeedback(dialog, "");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        typeFeedback(dialog, "没有网络");
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("网络异常，请检查网络设置", latestToastText());
        // Offline, the app shows the network toast and sends nothing.
        assertTrue(LensStubServer.requests(LensStubServer.FEEDBACK_PATH).isEmpty());
    }

    @Test
    public void statisticsAreDroppedUntilTermsAreAccepted() throws Exception {
        forgetStatisticsStart();
        // Runs the application's start-up set-up while the terms are still unaccepted.
        EyesApplication.getInstance().initData(); // the start's set-up, terms not accepted
        Activity main = launchPastGuide();
        Host.giveSurface(main.findViewById(R.id.texture));
        Dialog cta = shown(CtaDialog.class);
        int before = MiStatInterface.getRecords().size();
        // Both the local event and the server request are tried before accepting, and both must be
        // dropped.
        Statistics.event("Early");
        HttpStatisticManager.getInstance().sentStatisticRequest("Early");
        Host.settle();
        assertEquals(before, MiStatInterface.getRecords().size());
        assertTrue(LensStubServer.requests(LensStubServer.STATISTIC_PATH).isEmpty());

        // After accepting, the same two calls go through.
        cta.findViewById(R.id.btnLayoutCtaOk).performClick();
        Host.settle();
        Statistics.event("Late");
        HttpStatisticManager.getInstance().sentStatisticRequest("Late");
        assertTrue(MiStatInterface.getRecords().contains("event default/Late"));
        Host.await(() -> !LensStubServer.requests(LensStubServer.STATISTIC_PATH).isEmpty());
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private Activity launchPastGuide() throws Exception {
        // Marking the splash guide as seen makes the launch open the main screen directly.
        SPUtil.getInstant().saveToSp(Constants.KEY_SHOWED_SPLASH_GUIDE, true);
        ActivityController<Activity> controller = Host.launch();
        started.add(controller);
        return controller.get();
    }

    /** Terms accepted and permissions granted earlier; the update check runs at start. */
    private Activity launchReady() throws Exception {
        // With permissions granted and the terms accepted, no dialog stands between launch and the
        // update check.
        shadowOf(app()).grantPermissions(ALL);
        SPUtil.getInstant().saveToSp(Constants.KEY_CTA_ACCEPTED, true);
        Activity main = launchPastGuide();
        // The texture view gets a surface, as on a device, before waiting on the start.
        Host.giveSurface(main.findViewById(R.id.texture));
        // Waits for the start-up update request, then settles so its reply is handled, for
        // instance by showing the update dialog.
        Host.await(() -> !LensStubServer.requests(LensStubServer.UPDATE_PATH).isEmpty());
        Host.settle();
        return main;
    }

    private void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        started.clear();
        Host.settle();
        // Resetting the shadow's dialog list keeps shown() from finding dialogs of screens closed
        // above.
        ShadowDialog.reset();
        LensStubServer.clearRequests();
    }

    /** "More" menu → about, as the user opens it; the about screen's own update check answers. */
    private AboutActivity openAbout(Activity main) {
        // Dismissed so a later shown(UpdateDialog.class) finds only the dialog opened from the
        // about screen.
        dismissShown(UpdateDialog.class);
        main.findViewById(R.id.more_btn).performClick();
        // The latest popup is the More menu just opened by the click.
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_about).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Other started intents are skipped until the one for AboutActivity is reached.
        while (intent != null && !AboutActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        // Cleared before the about screen starts, so the await below waits for that screen's own
        // update request.
        LensStubServer.clearRequests();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class, intent).setup();
        started.add(about);
        Host.await(() -> !LensStubServer.requests(LensStubServer.UPDATE_PATH).isEmpty());
        Host.settle();
        return about.get();
    }

    private static UpdateDialog awaitUpdateDialog() {
        // The dialog is shown only after the asynchronous check answers, hence the wait.
        Host.await(() -> shown(UpdateDialog.class) != null);
        return (UpdateDialog) shown(UpdateDialog.class);
    }

    private static void dismissShown(Class<? extends Dialog> type) {
        Dialog dialog = shown(type);
        // No-op when no dialog of the type is showing.
        if (dialog != null) {
            dialog.dismiss();
            Host.settle();
        }
    }

    private static void downloadCompletes(DownloadManager.Request request, File apk, long id) throws Exception {
        // Writes a small file at the path the download was given.
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        PackageManager pm = app().getPackageManager();
        Signature signer = new Signature(new byte[]{1, 2, 3, 4});
        // The app's own package and the downloaded archive get the same package name and signer,
        // so the app treats the file as its own update.
        shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[]{signer};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        archive.signatures = new Signature[]{signer};
        shadowOf(pm).setPackageArchiveInfo(apk.getCanonicalPath(), archive);
        // Status and broadcast together match what the platform sends when a download ends
        // successfully.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.settle();
    }

    private static AlertDialog feedbackDialog(Activity activity) {
        // The feedback dialog is the fragment added under the tag "dialog"; the assert fails if
        // another fragment took that tag.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(fragment instanceof FeedbackDialogFragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void typeFeedback(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.etContent)).setText(text);
        // Settle lets any reaction to the change, such as the limit toast or the button state, run
        // before asserts.
        Host.settle();
    }

    private static void takePhoto(Activity activity) {
        Host.pressShutter(activity);
        Host.settle();
    }

    /**
     * Statistics start once per process (EyesApplication.initData); the sandbox keeps that start
     * from earlier tests, so forget it to see the app as first started without accepted terms.
     */
    private static void forgetStatisticsStart() throws Exception {
        // Nulling the static singleton makes the next getInstance build a new manager that reads
        // the current terms state.
        Field manager = HttpStatisticManager.class.getDeclaredField("httpStatisticManager");
        manager.setAccessible(true);
        manager.set(null, null);
        // Listeners kept from earlier tests would still receive events, so they are cleared too.
        Field listeners = Statistics.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        EyesApplication.isStasticInit = false;
    }

    private static String latestToastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown since the shadow was reset.
        if (toast == null) {
            return null;
        }
        // A toast with a custom layout keeps its text in tvContent; a plain toast's text is read
        // from the shadow.
        if (toast.getView() != null && toast.getView().findViewById(R.id.tvContent) != null) {
            return ((TextView) toast.getView().findViewById(R.id.tvContent)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        // For n of 0 or less the loop does not run and the result is empty.
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    private static Dialog shown(Class<? extends Dialog> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shadow's list, so only one still showing is returned;
            // otherwise null.
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    // ---- update from the store, downloads, system settings, config ----

    @Test
    public void storeOnlyUpdateIsDownloadedFromTheStoresApk() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network is kept so it can be restored after the offline start.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // offline at start: only the store answers
        shadowOf(app()).grantPermissions(ALL);
        SPUtil.getInstant().saveToSp(Constants.KEY_CTA_ACCEPTED, true);
        Activity main = launchPastGuide();
        Host.giveSurface(main.findViewById(R.id.texture));
        Host.settle();
        // A store response for 82, built as if the store had answered.
        com.xiaomi.market.sdk.UpdateResponse store = new com.xiaomi.market.sdk.UpdateResponse();
        store.versionCode = 82;
        store.versionName = "1.0.82";
        store.updateLog = "版本 1.0.82";
        store.path = "http://lens-service-dev.example/file/lens-82.apk";
        // Reflection reaches the listener the app registered with the store SDK, so the test can
        // deliver the response directly.
        Field listener = com.xiaomi.market.sdk.XiaomiUpdateAgent.class.getDeclaredField("sUpdateListener");
        listener.setAccessible(true);
        ((com.xiaomi.market.sdk.XiaomiUpdateListener) listener.get(null)).onUpdateReturned(0, store);
        // Back online, so the about screen's own server check can run.
        shadowOf(cm).setActiveNetworkInfo(online);

        AboutActivity about = openAbout(main); // the server's 81 is older: the store's 82 stays
        about.findViewById(R.id.btnLayoutUpdate).performClick();
        Host.settle();
        shown(UpdateDialog.class).findViewById(R.id.dialog_update_ok).performClick();
        Host.settle();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The store's path, not the server's 81, is what the one queued download fetches.
        long id = (Long) SPUtil.getInstant().getFromSp("downloadId", -1L);
        assertEquals(store.path, shadowOf(downloads.getRequest(id)).getUri().toString());
        // The download ends (here it fails), which lets go of the completion receiver.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.settle();
    }

    @Test
    public void booleanSystemSettingsReadAsStored() {
        android.content.ContentResolver cr = app().getContentResolver();
        // "0" and "false" both read as false even with a true default; "1" reads as true over a
        // false default.
        Settings.System.putString(cr, "lens_flag", "0");
        assertEquals(false, SPUtil.getInstant().getLastSettings(app(), "lens_flag", true));
        Settings.System.putString(cr, "lens_flag", "false");
        assertEquals(false, SPUtil.getInstant().getLastSettings(app(), "lens_flag", true));
        Settings.System.putString(cr, "lens_flag", "1");
        assertEquals(true, SPUtil.getInstant().getLastSettings(app(), "lens_flag", false));
    }

    @Test
    public void downloadHelpersReportErrorsAsFailuresOnTheMainThreadAndLetGoOfTheirReceivers() throws Exception {
        File dir = new File(app().getCacheDir(), "dl");
        String missing = "http://lens-service.example/file/missing.apk";
        // A copy-on-write list, because callbacks may arrive on worker threads while the test
        // thread reads.
        List<String> ui = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A missing file fails on the main thread and leaves no partial file behind.
        DownloadUtils.downloadFileAsynUi(missing, new File(dir, "ui.apk").getPath(), 0, recorder(ui));
        Host.await(() -> !ui.isEmpty());
        assertEquals("[failed on main]", ui.toString());
        assertFalse(new File(dir, "ui.apk").exists());

        List<String> offline = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A connection that cannot be made also reports failure on the main thread.
        DownloadUtils.downloadFileAsynUi("http://127.0.0.1:9/lens.apk", new File(dir, "off.apk").getPath(), 0, recorder(offline));
        Host.await(() -> !offline.isEmpty());
        assertEquals("[failed on main]", offline.toString());

        List<String> plain = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The plain variant may call back off the main thread, so only the start of the event is
        // checked.
        DownloadUtils.downloadFileAsyn(missing, new File(dir, "plain.apk").getPath(), 0, recorder(plain));
        Host.await(() -> !plain.isEmpty());
        assertTrue(plain.get(0).startsWith("failed"));
        assertFalse(new File(dir, "plain.apk").exists());

        List<String> found = new java.util.concurrent.CopyOnWriteArrayList<>();
        // An existing image downloads, reports success on the main thread, and leaves a non-empty
        // file.
        DownloadUtils.downloadFileAsynUi("http://lens-service.example/img/ff0000.png", new File(dir, "red.png").getPath(), 0, recorder(found));
        Host.await(() -> !found.isEmpty());
        assertEquals("[success on main]", found.toString());
        assertTrue(new File(dir, "red.png").length() > 0);

        // Through the platform DownloadManager: a failed download is not reported as done.
        List<String> managed = new java.util.concurrent.CopyOnWriteArrayList<>();
        DownloadUtils.downloadFileByManager(app(), missing, new File(dir, "managed.apk").getPath(), 0, recorder(managed));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        // Takes the newest request to be count-1, which holds while the shadow numbers requests
        // from 0 in order.
        long id = downloads.getRequestCount() - 1;
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.settle();
        assertEquals("[failed on main]", managed.toString());

        // DownloadManagerUtils lets go of its receiver once its download ends: a later completion is not handled.
        new DownloadManagerUtils(app()).downloadFile(missing, new File(dir, "older.apk").getPath());
        long olderId = downloads.getRequestCount() - 1;
        shadowOf(downloads.getRequest(olderId)).setStatus(DownloadManager.STATUS_FAILED);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, olderId);
        // The first completion for a failed download shows the failure toast.
        app().sendBroadcast(done);
        Host.settle();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // A second identical broadcast shows no new toast, because the receiver is already
        // unregistered.
        app().sendBroadcast(done);
        Host.settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private static DownloadUtils.DownloadListener recorder(final List<String> events) {
        // Records each callback as "success" or "failed" plus where it ran, so tests can assert
        // the thread.
        return new DownloadUtils.DownloadAdapter() {
            @Override
            public void onDownloadSuccess() {
                events.add("success" + where());
            }

            @Override
            public void onDownloadFailed(String error) {
                events.add("failed" + where());
            }

            private String where() {
                // Comparing loopers tells the main thread apart; any other thread is named.
                return android.os.Looper.myLooper() == android.os.Looper.getMainLooper() ? " on main" : " on " + Thread.currentThread().getName();
            }
        };
    }

    @Test
    public void configLongerThanAPageIsParsedCachedAndKeptByItsMd5() throws Exception {
        // The describe field of 3000 characters makes the body longer than a single read of the
        // response.
        String body = "{\"milenstext\":{\"camera\":{\"title\":\"t\",\"describe\":\"" + repeat('d', 3000) + "\"}}}";
        okhttp3.mockwebserver.MockWebServer server = new okhttp3.mockwebserver.MockWebServer();
        server.enqueue(new okhttp3.mockwebserver.MockResponse().addHeader("content-md5", "md5-long").setBody(body));
        // Port 0 lets the system choose a free port on the loopback address.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        try {
            HttpDownloadConfigModel.mConfigBean = null;
            // An empty saved md5 cannot match the header, so the config is downloaded and stored.
            SPUtil.getInstant().saveToSp("contentMd5", "");
            HttpDownloadConfigModel.downloadConfigFile(server.url(LensStubServer.CONFIG_PATH).toString(), app());
            assertNotNull(HttpDownloadConfigModel.mConfigBean);
            // The content-md5 header value is saved so later downloads can compare against it.
            assertEquals("md5-long", SPUtil.getInstant().getFromSp("contentMd5", ""));
            // The cached config.json must hold the exact body, with no part lost across reads.
            assertEquals(body, new String(java.nio.file.Files.readAllBytes(
                    new File(app().getCacheDir(), "config.json").toPath()), "UTF-8"));
        } finally {
            // Shut down in finally so a failed assert does not leave the server running.
            server.shutdown();
        }
    }
}

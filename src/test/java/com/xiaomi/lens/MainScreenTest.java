/*
 * Robolectric tests of the main camera screen, from the launcher start onwards: the first-start
 * guide, the terms dialog, the permission requests, camera opening, flash, focus, mode switching,
 * the shutter, the more menu and new intents. Each test begins at Host.freshStart and reaches its
 * state by writing SPUtil keys and granting permissions before launching, then handing the preview
 * a surface. Camera opens are counted from Events.CameraOpened posts on EventBus. The camera works
 * on its own thread, so assertOpens settles repeatedly until the count is reached. Mode and flash
 * values are read from the MiLensModel singleton, which outlives each test.
 */
package com.xiaomi.lens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.lens.about.AboutActivity;
import com.xiaomi.lens.dialog.CtaDialog;
import com.xiaomi.lens.dialog.PermissionCameraDialog;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.history.HistoryActivity;
import com.xiaomi.lens.manager.LensCTAManager;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.update.UpdateModel;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.widget.MLNewGuideTipPopup;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import java.util.List;

import miui.cta.CTAManager;

/** Jobs M1-M8: the start and the main camera screen, run from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The camera and both storage permissions, granted together by grantAll so that no permission
     * request interrupts a test.
     */
    private static final String[] ALL = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The activity under test. relaunch replaces it, and tearDown destroys whichever activity is
     * current.
     */
    private ActivityController<Activity> controller;
    /**
     * A new counter for each test instance, registered in setUp and unregistered in tearDown.
     * Counts therefore start at zero and never include another test's opens.
     */
    private final OpenedCounter opened = new OpenedCounter();

    /** Counts the camera opens CameraEngine reports (session configured, preview running). */
    public static class OpenedCounter {
        int count;

        /**
         * Delivered on the main thread, so the count only rises while the test idles the main
         * looper.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onOpened(Events.CameraOpened event) {
            count++;
        }
    }

    @Before
    public void setUp() {
        // Statics survive from earlier tests: start from a closed camera, mode 0, live state.
        Host.freshStart();
        // Flash is reset to mode 0 because a flash test can leave the singleton at 3.
        MiLensModel.instance().setFlashMode(0);
        EventBus.getDefault().register(opened);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is destroyed and then settled, so its closing work runs before the next
            // test starts.
            controller.pause().stop().destroy();
            Host.settle();
        }
        EventBus.getDefault().unregister(opened);
        SPUtil.getInstant().clearSp(); // SPUtil keeps the first test's preferences for the whole JVM
    }

    // ---- jobs ----

    @Test
    public void m1_launcherOpensMainScreenUnderEyesApplication() throws Exception {
        // Starting through the launcher intent checks the application class and the first activity
        // in a single step.
        Activity activity = launch();
        assertTrue(app() instanceof MiuiApplication);
        assertTrue(activity instanceof MLMainActivity);
        // EyesApplication got the lifecycle: it tracks the resumed activity.
        assertEquals(activity, EyesApplication.getInstance().getCurrentActivity());
    }

    @Test
    public void m2_splashGuideShowsThreePagesOnceAndStartResumesIntoTerms() throws Exception {
        Activity activity = launch();
        View guide = activity.findViewById(R.id.guide_view);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The guide's pager holds three pages.
        assertEquals(3, ((ViewPager) guide.findViewById(R.id.view_page)).getAdapter().getCount());
        // The surface arrives while the guide is still up, and the terms dialog must not appear
        // yet.
        surface(activity);
        assertNull(shown(CtaDialog.class)); // the terms wait behind the guide

        guide.findViewById(R.id.btn_use).performClick();
        Host.settle();
        assertEquals(View.GONE, guide.getVisibility());
        assertNotNull(shown(CtaDialog.class)); // MainResumeEvent -> onResume -> terms

        // A fresh activity must not show the guide again, because seeing it was stored.
        relaunch();
        assertEquals(View.GONE, controller.get().findViewById(R.id.guide_view).getVisibility());
    }

    @Test
    public void m3_acceptingTermsStartsStatisticsAndOpensCamera() throws Exception {
        // Permissions are granted first, so accepting the terms is the only step left before the
        // camera opens.
        grantAll();
        Activity activity = launchPastGuide();
        surface(activity);
        Dialog cta = shown(CtaDialog.class);
        // No open may happen while the terms dialog is waiting.
        assertOpens(0);
        // MiStatInterface records pile up over the whole run, so only the records added after this
        // count are checked.
        int before = MiStatInterface.getRecords().size();

        cta.findViewById(R.id.btnLayoutCtaOk).performClick();
        Host.settle();
        assertFalse(cta.isShowing());
        assertTrue(LensCTAManager.getInstance().isAccepted());
        assertTrue(CTAManager.getInstance().isAccepted());
        List<String> records = MiStatInterface.getRecords();
        records = records.subList(before, records.size());
        // The first new record must be the initialize call, and an AppStart event must follow
        // among the new records.
        assertTrue(records.get(0).startsWith("initialize"));
        assertTrue(records.contains("event default/AppStart"));
        // Accepting the terms opens the camera exactly once.
        assertOpens(1);
    }

    @Test
    public void m3_exitingTermsLeavesTheApp() throws Exception {
        grantAll();
        Activity activity = launchPastGuide();
        surface(activity);
        Dialog cta = shown(CtaDialog.class);

        // The exit button closes the dialog and finishes the activity. Neither manager marks the
        // terms accepted, and the camera never opens.
        cta.findViewById(R.id.btnLayoutCtaExit).performClick();
        Host.settle();
        assertFalse(cta.isShowing());
        assertTrue(activity.isFinishing());
        assertFalse(LensCTAManager.getInstance().isAccepted());
        assertFalse(CTAManager.getInstance().isAccepted());
        assertOpens(0);
    }

    @Test
    public void m4_cameraThenStoragePermissionsAskedWithCodesOneAndTwo() throws Exception {
        // Terms are accepted but nothing is granted. The surface triggers the camera request,
        // which carries code 1 and the camera alone.
        Activity activity = launchAccepted();
        surface(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // Once the camera is granted, a second request with code 2 asks for two more permissions.
        // The camera stays closed until that request is answered.
        answer(request, PackageManager.PERMISSION_GRANTED);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        assertOpens(0);

        answer(request, PackageManager.PERMISSION_GRANTED);
        // The single open comes only after both requests are granted.
        assertOpens(1);
    }

    @Test
    public void m5_previewOpensOnBackCameraClosesOnPauseReopensOnResume() throws Exception {
        Activity activity = launchReady();
        // Mode 0 is the object mode that freshStart set.
        assertEquals(0, MiLensModel.instance().getAppMode());

        // Pausing closes the camera and resuming opens it again, hence the second open.
        controller.pause();
        Host.settle();
        controller.resume();
        assertOpens(2); // closed on pause, so opened again
        assertEquals(View.VISIBLE, activity.findViewById(R.id.texture).getVisibility());
    }

    @Test
    public void m6_flashFocusTipAndModeSwitch() throws Exception {
        Activity activity = launchReady();
        // First run with the camera: the "swipe to change mode" tip.
        shown(MLNewGuideTipPopup.class).dismiss();

        // One click moves flash from 0 to 3 and shows light_always; flashTogglesBackOff checks
        // that a second click returns it to 0.
        ImageView flash = activity.findViewById(R.id.flash_btn);
        flash.performClick();
        Host.settle();
        assertEquals(3, MiLensModel.instance().getFlashMode());
        assertEquals(R.drawable.light_always, shadowOf(flash.getDrawable()).getCreatedFromResId());

        View texture = activity.findViewById(R.id.texture);
        // A tap, meaning down and up at the same point, on the preview shows the iv_focus
        // indicator.
        touch(texture, MotionEvent.ACTION_DOWN, 100, 200);
        touch(texture, MotionEvent.ACTION_UP, 100, 200);
        Host.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_focus).getVisibility());

        // translate_tag switches to mode 2 and replaces the guide text with the translate tip.
        activity.findViewById(R.id.translate_tag).performClick();
        Host.settle();
        assertEquals(2, MiLensModel.instance().getAppMode());
        assertEquals(activity.getString(R.string.translate_take_tip), guideText(activity));
    }

    @Test
    public void m7_takePhotoHandsRequestOnWithLoadingThenBackToPreview() throws Exception {
        Activity activity = launchReady();
        // Kept so the new picture can be detected by identity, since it arrives from another
        // thread.
        Bitmap before = MiLensModel.instance().getProcessImage();
        // A bare ACTION_DOWN takes the picture, and the loading animation has its views already,
        // before any settle.
        touch(activity.findViewById(R.id.take_photo), MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(((ViewGroup) activity.findViewById(R.id.loading_ani)).getChildCount() > 0);
        // The TextureView's picture comes from a worker thread as Events.CameraImage; the model
        // keeps it and sends it as request 105.
        for (int i = 0; i < 20 && MiLensModel.instance().getProcessImage() == before; i++) {
            Host.settle();
        }
        // After at most 20 settles the model must hold a new bitmap. It must be the same object
        // that EyesApplication keeps, with the screen in detail state and the bottom bar gone.
        assertNotSame(before, MiLensModel.instance().getProcessImage());
        assertSame(EyesApplication.getSocketBitmap(), MiLensModel.instance().getProcessImage());
        assertTrue(MiLensModel.instance().isDetailState());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_bottom).getVisibility());

        // container_back leaves the detail state: the loading views are removed and the bottom bar
        // comes back.
        activity.findViewById(R.id.container_back).performClick();
        Host.settle();
        assertFalse(MiLensModel.instance().isDetailState());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.loading_ani)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_bottom).getVisibility());
    }

    @Test
    public void m7_moreMenuOpensHistoryAndAboutWithNewVersionDot() throws Exception {
        Activity activity = launchReady(); // the update URL answers a newer version
        Host.await(() -> UpdateModel.instance.isNewVersion()); // the answer comes on OkHttp's thread
        // Empties the queue of started activities, so the next getNextStartedActivity returns only
        // what the menu starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // nothing started before the menu counts
        }
        PopupWindow menu = openMoreMenu(activity);
        TextView about = menu.getContentView().findViewById(R.id.tv_about);
        // The about item carries the update_new drawable because the update check reported a newer
        // version.
        assertEquals(R.drawable.update_new, shadowOf(about.getCompoundDrawables()[0]).getCreatedFromResId());
        menu.getContentView().findViewById(R.id.tv_history).performClick();
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Choosing history closes the menu, so the menu is opened again for the about item.
        assertFalse(menu.isShowing());

        menu = openMoreMenu(activity);
        menu.getContentView().findViewById(R.id.tv_about).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void m8_cameraIntentResetsModeToObject() throws Exception {
        launchReady();
        switchToTranslate();

        // An intent carrying from=camera brings mode 2 back to object mode 0.
        newIntent(new Intent("android.media.action.XIAOAI_CONTROL").putExtra("from", "camera"));
        assertEquals(0, MiLensModel.instance().getAppMode());
    }

    // ---- rules and branches ----

    @Test
    public void termsAcceptedOnceAreNotAskedAgain() throws Exception {
        grantAll();
        Activity activity = launchPastGuide();
        surface(activity);
        shown(CtaDialog.class).findViewById(R.id.btnLayoutCtaOk).performClick();
        Host.settle();

        // The relaunch replaces the activity, but the counter is kept across it.
        relaunch();
        surface(controller.get());
        assertNull(shown(CtaDialog.class));
        // Two opens in all, one per launch, and no terms dialog on the second launch.
        assertOpens(2);
    }

    @Test
    public void deniedCameraGoesToPermissionDialogWhoseOkAsksAgainAndCancelLeaves() throws Exception {
        Activity activity = launchAccepted();
        surface(activity);
        // A denied camera request leads to PermissionCameraDialog.
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        Dialog dialog = shown(PermissionCameraDialog.class);

        // Its OK button closes it and asks for the camera again, with code 1.
        dialog.findViewById(R.id.btnLayoutPermissionOk).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        // After a second denial, its cancel button finishes the activity.
        shown(PermissionCameraDialog.class).findViewById(R.id.btnLayoutPermissionCancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedStorageAlsoShowsPermissionDialog() throws Exception {
        Activity activity = launchAccepted();
        surface(activity);
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_GRANTED);
        // With the camera granted and storage denied, the same dialog shows and the camera never
        // opens.
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertNotNull(shown(PermissionCameraDialog.class));
        assertOpens(0);
    }

    @Test
    public void rationaleShowsPermissionDialogBeforeAsking() throws Exception {
        // The rationale flag is set before launch, so the dialog shows in place of a request and
        // no request is recorded.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Activity activity = launchAccepted();
        surface(activity);
        assertNotNull(shown(PermissionCameraDialog.class));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void flashTogglesBackOff() throws Exception {
        Activity activity = launchReady();
        ImageView flash = activity.findViewById(R.id.flash_btn);
        flash.performClick();
        Host.settle();
        flash.performClick();
        Host.settle();
        // Two clicks bring flash back to 0 with the plain flash drawable.
        assertEquals(0, MiLensModel.instance().getFlashMode());
        assertEquals(R.drawable.flash, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changeModeTipShownOnlyOnce() throws Exception {
        launchReady();
        shown(MLNewGuideTipPopup.class).dismiss();
        // After the tip was dismissed once, a new launch with a surface must not show it.
        relaunch();
        surface(controller.get());
        assertNull(shown(MLNewGuideTipPopup.class));
    }

    @Test
    public void swipeOnPreviewSwitchesToTranslateAndTapBackToObject() throws Exception {
        Activity activity = launchReady();
        View texture = activity.findViewById(R.id.texture);
        // A horizontal drag of 290 px across the preview switches to translate mode 2.
        touch(texture, MotionEvent.ACTION_DOWN, 10, 300);
        touch(texture, MotionEvent.ACTION_MOVE, 300, 300);
        touch(texture, MotionEvent.ACTION_UP, 300, 300);
        Host.settle();
        assertEquals(2, MiLensModel.instance().getAppMode());

        // mult_obj_tag returns to mode 0 and puts back the object guide text.
        activity.findViewById(R.id.mult_obj_tag).performClick();
        Host.settle();
        assertEquals(0, MiLensModel.instance().getAppMode());
        assertEquals(activity.getString(R.string.multi_object_tobe_middle), guideText(activity));
    }

    @Test
    public void backPressLeavesResultFirstThenTheApp() throws Exception {
        Activity activity = launchReady();
        takePhoto(activity);

        // The first back leaves the result only: the detail state ends, the activity keeps
        // running, the preview is visible and imageView is invisible.
        activity.onBackPressed();
        Host.settle();
        assertFalse(MiLensModel.instance().isDetailState());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.texture).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView).getVisibility());

        // The second back, with no result showing, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonFinishes() throws Exception {
        Activity activity = launchReady();
        activity.findViewById(R.id.finish_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newIntentWithExtrasKeepsModeButNoExtrasResets() throws Exception {
        launchReady();
        switchToTranslate();
        // An intent with a from extra that is not camera keeps mode 2.
        newIntent(new Intent(Intent.ACTION_VIEW).putExtra("from", "other"));
        assertEquals(2, MiLensModel.instance().getAppMode());

        // An intent with no extras resets the mode to 0.
        newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, MiLensModel.instance().getAppMode());
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private Activity launch() throws Exception {
        controller = Host.launch();
        return controller.get();
    }

    private void relaunch() throws Exception {
        // The old activity is destroyed and settled before the new launch, so its closing work is
        // processed. Resetting ShadowDialog drops its dialogs, so shown finds only the new
        // activity's dialogs.
        controller.pause().stop().destroy();
        Host.settle();
        ShadowDialog.reset();
        launch();
    }

    private Activity launchPastGuide() throws Exception {
        // Marks the guide as seen, so the launch goes straight to the terms step.
        SPUtil.getInstant().saveToSp(Constants.KEY_SHOWED_SPLASH_GUIDE, true);
        return launch();
    }

    private Activity launchAccepted() throws Exception {
        // Marks the terms as accepted, then continues through launchPastGuide, which also marks
        // the guide as seen.
        SPUtil.getInstant().saveToSp(Constants.KEY_CTA_ACCEPTED, true);
        return launchPastGuide();
    }

    /** Terms accepted and permissions granted earlier: the camera opens once the surface comes. */
    private Activity launchReady() throws Exception {
        grantAll();
        Activity activity = launchAccepted();
        surface(activity);
        // Every caller starts from exactly one open.
        assertOpens(1);
        return activity;
    }

    private void surface(Activity activity) {
        Host.giveSurface(activity.findViewById(R.id.texture));
    }

    private static void grantAll() {
        shadowOf(app()).grantPermissions(ALL);
    }

    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        Host.answer(controller, request, result);
    }

    private void newIntent(Intent intent) {
        // The new intent is delivered between pause and resume, then settled, so the mode it sets
        // can be read right away.
        controller.pause();
        controller.newIntent(intent);
        controller.resume();
        Host.settle();
    }

    /** The camera thread works on its own: give it time to reach the expected count. */
    private void assertOpens(int expected) {
        // Settles once, then up to 20 more times while the count is below expected. The final
        // equality also fails on extra opens: expecting 1 and getting 2 fails.
        Host.settle();
        for (int i = 0; i < 20 && opened.count < expected; i++) {
            Host.settle();
        }
        assertEquals(expected, opened.count);
    }

    /** The showing dialog of that class, or null. */
    private static Dialog shown(Class<? extends Dialog> type) {
        // Returns the first still-showing dialog of that class among those shown since the last
        // reset; dismissed dialogs are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private static String guideText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.multi_detect_user_guide)).getText().toString();
    }

    private void switchToTranslate() {
        controller.get().findViewById(R.id.translate_tag).performClick();
        Host.settle();
        assertEquals(2, MiLensModel.instance().getAppMode());
    }

    private void takePhoto(Activity activity) {
        touch(activity.findViewById(R.id.take_photo), MotionEvent.ACTION_DOWN, 5, 5);
        Host.settle();
    }

    private static PopupWindow openMoreMenu(Activity activity) {
        activity.findViewById(R.id.more_btn).performClick();
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the event is recycled once it has
        // been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

package com.xiaomi.lens.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.xiaomi.lens.Constants;
import com.xiaomi.lens.Host;
import com.xiaomi.lens.R;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.poi.common.LocationModel;
import com.xiaomi.lens.poi.common.ResultItem;
import com.xiaomi.lens.poi.view.PoiLabel;
import com.xiaomi.lens.poi.view.PoiView;
import com.xiaomi.lens.poi.view.PoiView0;
import com.xiaomi.lens.poi.view.TagView;
import com.xiaomi.lens.utils.SPUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/** Job P1, the places mode, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    // The host's last fix. Around it the map's search finds 37 美食, 35 购物服务, 7 景点, 2 交通 and
    // no 酒店 (81 places for 全部).
    private static final double LAT = 39.9205;
    private static final double LON = 116.3905;
    private static final String[] CAMERA = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ActivityController<Activity> controller;
    private ActivityController<Activity> plain;
    private Sensor compass;
    private LocationModel model;

    @Before
    public void setUp() {
        // Statics survive from earlier tests: start in mode 0, live state.
        Host.freshStart();
        compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(compass);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (plain != null) {
            plain.pause().stop().destroy();
        }
        if (model != null) {
            model.onDestroy();
        }
        MiLensModel.instance().setAppMode(0);
        SPUtil.getInstant().clearSp(); // SPUtil keeps the first test's preferences for the whole JVM
        Host.settle();
    }

    // ---- the job ----

    @Test
    public void p1_placesModeShowsLabelsByCategoryAndCardCallsAndOpensMapPage() throws Exception {
        Activity activity = launchReady();
        PoiContainer places = activity.findViewById(R.id.poi_container);
        View modeBar = activity.findViewById(R.id.app_mode_change);
        enterPlaces();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6, ask.requestCode);
        answer(ask, PackageManager.PERMISSION_GRANTED);
        assertEquals(View.VISIBLE, places.getVisibility());

        pointAt(0);
        List<PoiLabel> labels = awaitLabels(places, "");
        assertTrue(labels.size() <= 10);

        chooseCategory(places, R.id.tvItem2); // 美食
        assertEquals(1, app().getSharedPreferences("spin_type", Context.MODE_PRIVATE).getInt("selectIndex", -1));
        labels = awaitLabels(places, "美食");

        PoiLabel label = withPhone(labels);
        label.performClick();
        pass(300);
        View card = places.findViewById(R.id.tagView);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(View.GONE, modeBar.getVisibility());
        ResultItem item = label.getResultItem();
        assertEquals(item.name.split("\\(")[0], ((TextView) card.findViewById(R.id.tvTitle)).getText().toString());

        card.findViewById(R.id.btnCall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + item.phone, dial.getDataString());
        card.findViewById(R.id.btnSearch).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://ditu.amap.com/detail/" + item.poiId + "/?src=mypage&callnative=0", page.getDataString());

        places.findViewById(R.id.imgTagMask).performClick();
        pass(300);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.VISIBLE, modeBar.getVisibility());

        activity.findViewById(R.id.mult_obj_tag).performClick(); // leave the mode
        pass(300);
        assertEquals(0, MiLensModel.instance().getAppMode());
        assertEquals(View.GONE, places.getVisibility());
        assertEquals(0, ((ViewGroup) places.findViewById(R.id.poiView)).getChildCount());
    }

    // ---- permission answers ----

    @Test
    public void refusedLocationShowsNoticeWhoseSetButtonLeadsToSettingsAndBack() throws Exception {
        Activity activity = launchReady();
        PoiContainer places = activity.findViewById(R.id.poi_container);
        enterPlaces();
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        View set = activity.findViewById(R.id.tvBtnSet);
        assertNotNull(set);
        assertEquals(View.GONE, places.getVisibility());

        // Asked before and no rationale offered: the notice's button opens the app's settings.
        set.performClick();
        assertNull(activity.findViewById(R.id.tvBtnSet));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(1300, settings.requestCode);

        // The user allows location there and comes back.
        controller.pause();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        Host.settle();
        assertEquals(View.VISIBLE, places.getVisibility());
        pointAt(0);
        awaitLabels(places, "");
    }

    // ---- category changes on screen (the two mended gaps) ----

    @Test
    public void labelSelectedBeforeCategoryChangeOpensCardAgainWhenTapped() throws Exception {
        PoiContainer places = placesWithLabels();
        // The farthest label goes back to the pool last among the shown, so it is reused first.
        PoiLabel label = null;
        for (PoiLabel shown : shownLabels(places)) {
            if (label == null || shown.getResultItem().distance > label.getResultItem().distance) {
                label = shown;
            }
        }
        label.performClick();
        pass(300);

        chooseCategory(places, R.id.tvItem2); // 美食
        View card = places.findViewById(R.id.tagView);
        assertEquals(View.GONE, card.getVisibility());
        List<PoiLabel> labels = awaitLabels(places, "美食");
        assertTrue("the pooled label is shown again", labels.contains(label));
        label.performClick();
        pass(300);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(label.getResultItem().name.split("\\(")[0],
                ((TextView) card.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void categoryWithNoPlacesClearsThePreviousLabels() throws Exception {
        PoiContainer places = placesWithLabels();
        chooseCategory(places, R.id.tvItem4); // 酒店: none around
        for (int i = 0; i < 100 && !shownLabels(places).isEmpty(); i++) {
            pass(50);
        }
        assertTrue(shownLabels(places).isEmpty());
        // The empty search ended the fetch, so the next category searches at once.
        chooseCategory(places, R.id.tvItem6); // 交通
        awaitLabels(places, "交通");
    }

    // ---- search: category mapping and paging ----

    @Test
    public void shoppingSearchesShoppingServicesAndStopsAtThirtyOnOnePage() throws Exception {
        List<ResultItem> found = search("购物");
        assertEquals(30, found.size()); // 35 around, one page of 30
        for (int i = 0; i < found.size(); i++) {
            assertTrue(found.get(i).name, found.get(i).name.startsWith("购物服务"));
            assertEquals(i + 1, found.get(i).number);
        }
    }

    @Test
    public void allSearchesEveryCategoryOverTwoPagesOfThirty() throws Exception {
        List<ResultItem> found = search("全部");
        assertEquals(60, found.size()); // 81 around, two pages of 30
        Set<String> kinds = new TreeSet<>();
        for (int i = 0; i < found.size(); i++) {
            assertEquals(i + 1, found.get(i).number);
            kinds.add(found.get(i).name.replaceAll("(购物服务|美食|酒店|景点|交通).*", "$1"));
        }
        // 购物 is searched as 购物服务; no 酒店 around.
        assertEquals("[交通, 景点, 美食, 购物服务]", kinds.toString());
        // Page 2 continues page 1, nearest first.
        assertTrue(found.get(29).distance <= found.get(30).distance);
    }

    // ---- labels: bearing against heading, slots ----

    @Test
    public void labelsSitByBearingAgainstHeadingWithinFortyDegrees() {
        PoiView view = poiView();
        List<ResultItem> items = new ArrayList<>();
        items.add(place(1, 0, 100));
        items.add(place(2, 30, 200));
        items.add(place(3, 330, 300));
        items.add(place(4, 90, 400));
        items.add(place(5, 180, 500));
        view.setCurAngle(10);
        view.setAllPoi(items);
        pass(50);
        assertEquals("[1, 2, 3]", names(shownLabels(view)));
        assertCentredAt(view, "1", -10);
        assertCentredAt(view, "2", 20);
        assertCentredAt(view, "3", -40);

        view.setCurAngle(60); // turn right: 2 and 4 in view
        view.updateAngle();
        assertEquals("[2, 4]", names(shownLabels(view)));
        assertCentredAt(view, "2", -30);
        assertCentredAt(view, "4", 30);
    }

    @Test
    public void atMostTenLabelsTakeRowsNearestLowest() {
        PoiView view = poiView();
        List<ResultItem> items = new ArrayList<>();
        int[] metres = {110, 100, 130, 120, 150, 140, 170, 160, 190, 180, 200, 210, 220};
        for (int i = 0; i < metres.length; i++) {
            items.add(place(metres[i], i * 3, metres[i]));
        }
        view.setCurAngle(18);
        view.setAllPoi(items);
        pass(50);
        List<PoiLabel> shown = shownLabels(view);
        assertEquals(10, shown.size());
        // The first ten of the list (the search's order) take rows by distance: the nearest lowest.
        float lastY = Float.MAX_VALUE;
        for (int m = 100; m <= 190; m += 10) {
            PoiLabel label = labelNamed(view, String.valueOf(m));
            assertTrue(m + " m sits above the nearer", label.getTranslationY() < lastY);
            lastY = label.getTranslationY();
        }
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Terms accepted, guide seen and camera granted earlier; the preview runs. */
    private Activity launchReady() throws Exception {
        shadowOf(app()).grantPermissions(CAMERA);
        SPUtil.getInstant().saveToSp(Constants.KEY_SHOWED_SPLASH_GUIDE, true);
        SPUtil.getInstant().saveToSp(Constants.KEY_CTA_ACCEPTED, true);
        controller = Host.launch();
        Activity activity = controller.get();
        Host.giveSurface(activity.findViewById(R.id.texture));
        return activity;
    }

    /**
     * The mode bar's change to the places item (AppModeBottomView.scrollEnd): its places tag is
     * INVISIBLE and a drag is clamped to the translate side, so no tap or swipe reaches it.
     */
    private static void enterPlaces() {
        EventBus.getDefault().post(new Events.PoiShowHide(true));
        MiLensModel.instance().setAppMode(1);
        Host.settle();
    }

    /** The places mode on screen with location allowed and labels of 全部 up. */
    private PoiContainer placesWithLabels() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        PoiContainer places = launchReady().findViewById(R.id.poi_container);
        enterPlaces();
        pointAt(0);
        awaitLabels(places, "");
        return places;
    }

    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        Host.answer(controller, request, result);
    }

    /** A few seconds on, the compass settles on the azimuth (it averages its last 5 readings). */
    private void pointAt(float azimuth) {
        pass(3000);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(compass, new float[]{azimuth, 0, 0}).build(), compass);
            pass(30);
        }
        // Readings that settle exactly on the last one count as a turn of under a degree.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(compass, new float[]{azimuth + 2, 0, 0}).build(), compass);
    }

    private static void chooseCategory(PoiContainer places, int item) {
        places.findViewById(R.id.layoutHead).performClick();
        pass(200);
        places.findViewById(item).performClick();
        pass(200);
    }

    /** Waits for shown labels whose names all start with the prefix. */
    private static List<PoiLabel> awaitLabels(ViewGroup places, String prefix) {
        for (int i = 0; i < 200; i++) {
            List<PoiLabel> labels = shownLabels(places);
            boolean all = !labels.isEmpty();
            for (PoiLabel label : labels) {
                all &= label.getText().toString().startsWith(prefix);
            }
            if (all) {
                return labels;
            }
            pass(50);
        }
        fail("no labels of " + prefix + ": " + names(shownLabels(places)));
        return null;
    }

    private static List<PoiLabel> shownLabels(View root) {
        List<PoiLabel> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<PoiLabel> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof PoiLabel) {
            out.add((PoiLabel) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String names(List<PoiLabel> labels) {
        List<String> names = new ArrayList<>();
        for (PoiLabel label : labels) {
            names.add(label.getText().toString());
        }
        java.util.Collections.sort(names);
        return names.toString();
    }

    private static PoiLabel withPhone(List<PoiLabel> labels) {
        for (PoiLabel label : labels) {
            if (!label.getResultItem().phone.isEmpty()) {
                return label;
            }
        }
        fail("no label with a phone");
        return null;
    }

    /** Runs the main looper and the clock for ms, giving the search thread time in between. */
    private static void pass(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** LocationModel's search for a category around the host's fix, as the container runs it. */
    private List<ResultItem> search(String category) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final AtomicReference<List<ResultItem>> found = new AtomicReference<>();
        model = new LocationModel(app());
        model.setPoiFetchListener(new LocationModel.PoiFetchListener() {
            @Override
            public void onPoiInfo(List<ResultItem> arrInfo, LatLonPoint centerPoint, int radius) {
                found.set(new ArrayList<>(arrInfo));
            }
        });
        model.setKeyword(category);
        model.getPoiList(0);
        for (int i = 0; i < 100 && found.get() == null; i++) {
            pass(50);
        }
        assertNotNull("no result for " + category, found.get());
        return found.get();
    }

    /** A PoiView 1000 x 1000 px around the host's fix. */
    private PoiView poiView() {
        plain = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = plain.get();
        FrameLayout root = new FrameLayout(activity);
        PoiView view = new PoiView(activity);
        root.addView(view, new FrameLayout.LayoutParams(1000, 1000));
        activity.setContentView(root);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        view.setLatLonPoint(new LatLonPoint(LAT, LON));
        view.setBoundRadius(1000);
        view.startPoi();
        return view;
    }

    /** A place named by its number at a bearing (degrees from north) and distance from the fix. */
    private static ResultItem place(int number, double bearing, int metres) {
        // MathUtils.getLatLngAngle's flat metres per degree, plus a hair so whole degrees survive.
        double rad = Math.toRadians(bearing + (bearing > 180 ? -0.2 : 0.2));
        LatLonPoint at = new LatLonPoint(LAT + metres * Math.cos(rad) / 111000, LON + metres * Math.sin(rad) / 84000);
        ResultItem item = new ResultItem(number, String.valueOf(number), at, metres, (int) bearing, 0);
        item.photos = new ArrayList<>();
        item.rate = "";
        return item;
    }

    private static PoiLabel labelNamed(View root, String name) {
        for (PoiLabel label : shownLabels(root)) {
            if (label.getText().toString().equals(name)) {
                return label;
            }
        }
        fail("no label " + name);
        return null;
    }

    /** The label's centre sits at the middle plus 80% of the width per 40 degrees off the heading. */
    private static void assertCentredAt(PoiView view, String name, float delta) {
        PoiLabel label = labelNamed(view, name);
        float centre = label.getTranslationX() + label.getMeasuredWidth() / 2f;
        assertEquals(name, 500 + 800 * delta / 40, centre, 2);
    }

    // ---- labels beyond ten, a label without a place, re-entry ----

    /** Labels hidden beyond ten take the slots of shown ones turned out of view, in PoiView and PoiView0. */
    @Test
    public void hiddenLabelsTakeSlotsFreedByATurn() {
        PoiView view = poiView();
        view.setCurAngle(0);
        view.setAllPoi(twelveInView());
        pass(50);
        assertEquals(10, shownLabels(view).size());
        view.setCurAngle(25); // 1-5 leave the view
        view.updateAngle();
        assertEquals("[10, 11, 12, 6, 7, 8, 9]", names(shownLabels(view)));

        PoiView0 older = new PoiView0(plain.get());
        ((ViewGroup) view.getParent()).addView(older, new FrameLayout.LayoutParams(1000, 1000));
        older.setLatLonPoint(new LatLonPoint(LAT, LON));
        older.setBoundRadius(1000);
        older.startPoi();
        older.setCurAngle(0);
        older.setAllPoi(twelveInView());
        pass(50);
        assertEquals(10, shownLabels(older).size());
        older.setCurAngle(25);
        older.updateAngle();
        assertEquals("[10, 11, 12, 6, 7, 8, 9]", names(shownLabels(older)));
    }

    /** A label with no place yet opens the card instead of crashing. */
    @Test
    public void labelWithoutPlaceOpensCard() {
        plain = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout root = new FrameLayout(plain.get());
        TagView card = new TagView(plain.get());
        root.addView(card, new FrameLayout.LayoutParams(1000, 300));
        plain.get().setContentView(root);
        card.setImageTagMask(new ImageView(plain.get()));
        card.setPoiLabel(new PoiLabel(plain.get()));
        assertEquals(View.VISIBLE, card.getVisibility());
    }

    /** Leaving the places mode and entering it again keeps one location model: its search thread replaces the old one. */
    @Test
    public void enteringPlacesAgainKeepsOneSearchThread() throws Exception {
        PoiContainer places = placesWithLabels();
        int threads = locationThreads(); // earlier tests' screens may still hold theirs
        controller.get().findViewById(R.id.mult_obj_tag).performClick(); // leave the mode
        pass(300);
        enterPlaces();
        assertEquals(View.VISIBLE, places.getVisibility());
        pass(300);
        assertEquals(threads, locationThreads());
    }

    private static int locationThreads() {
        int threads = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("location") && thread.isAlive()) {
                threads++;
            }
        }
        return threads;
    }

    /** 1-5 at 330 degrees, 6-10 at 0 and 11-12 at 30: all twelve in view at heading 0. */
    private static List<ResultItem> twelveInView() {
        List<ResultItem> items = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            items.add(place(i, i <= 5 ? 330 : i <= 10 ? 0 : 30, 100 + 10 * i));
        }
        return items;
    }
}

/*
 * Overlay layout that ties a point-of-interest view, a category spinner and a detail tag to the
 * orientation sensor and a LocationModel. startPoi creates the sensor once, replaces the
 * LocationModel with a new one and shows the view. Each sensor callback either rotates the labels
 * already loaded or, when none are loaded or ten seconds have passed, asks the model for a new
 * list. Results arrive through PoiFetchListener and reach PoiView on the UI thread. The spinner
 * callback uses locationModel, so it needs startPoi to have run first.
 */
package com.xiaomi.lens.poi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.xiaomi.lens.Constants;
import com.xiaomi.lens.R;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.poi.common.LocationModel;
import com.xiaomi.lens.poi.common.OrientationSensor;
import com.xiaomi.lens.poi.common.ResultItem;
import com.xiaomi.lens.poi.view.PoiView;
import com.xiaomi.lens.poi.view.SpinView;
import com.xiaomi.lens.poi.view.TagView;
import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.utils.NetWorkUtils;
import com.xiaomi.lens.utils.UiUtils;

import java.util.List;

public class PoiContainer extends RelativeLayout {
    private TextView tvAngle;
    private OrientationSensor mySensor;

    private SpinView spinType;
    /**
     * Latest smoothed heading from the sensor, read by the spinner and fetch callbacks so that
     * each search and display uses the current direction.
     */
    private float sensorAngle;
    private TagView tagView;
    private PoiView poiView;

    private LocationModel locationModel;
    /**
     * Three clocks throttle work: lastSearchTime limits fetch requests, lastAngleTime limits label
     * redraws and lastNetworkTime limits the network warning.
     */
    private long lastSearchTime = 0;
    /**
     * Heading at the last reaction; changes of less than one degree from it are ignored.
     */
    private float lastSearchAngle;
    private long lastAngleTime = 0;

    private long lastNetworkTime = 0;

    public PoiContainer(Context context) {
        this(context, null);
    }

    public PoiContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.poi_container, this, true);
        tvAngle = (TextView) findViewById(R.id.tvAngle);

        tagView = (TagView) findViewById(R.id.tagView);
        tagView.setImageTagMask((ImageView) findViewById(R.id.imgTagMask));

        poiView = (PoiView) findViewById(R.id.poiView);
        poiView.setTagView(tagView);

        spinType = (SpinView) findViewById(R.id.spinType);
        spinType.setItemSelectedListener(new SpinView.ItemSelectedListener() {
            @Override
            public void onItemSelected(int id) {
                // Changing the category rebuilds the model's query, fetches for the current
                // heading and clears any open tag label.
                locationModel.setKeyword(spinType.getCurTitle());
                locationModel.getPoiList(sensorAngle);
                tagView.setPoiLabel(null);
            }
        });
        spinType.setImageMask((ImageView) findViewById(R.id.imgSpinMask));
    }

    private void initSensor() {
        mySensor = new OrientationSensor(getContext());
        mySensor.setSensorChangeListener(new OrientationSensor.SensorChangeListener() {
            @Override
            public void onSensorChange(float angleX) {
                sensorAngle = angleX;
                tvAngle.setText("Angle:" + Math.round(sensorAngle));
                long curTime = System.currentTimeMillis();
                // Example: after a reaction at 89.8, a reading of 90.4 differs by 0.6 and is
                // ignored; a reading of 90.9 passes and becomes the new reference.
                if(Math.abs(sensorAngle - lastSearchAngle) >= 1) {
                    lastSearchAngle = sensorAngle;
                    // With no labels loaded, a heading change triggers a fetch at most once every
                    // 2 seconds; with labels loaded it only redraws them, at most once every 20
                    // ms.
                    if(poiView.getAllPoi() == null || poiView.getAllPoi().size() == 0){
                        if(curTime - lastSearchTime > 2000) {
                            lastSearchTime = curTime;
                            locationModel.getPoiList(sensorAngle);
                        }
                    }else if(curTime - lastAngleTime > 20 ){
                        lastAngleTime = curTime;
                        poiView.setCurAngle(lastSearchAngle);
                        poiView.updateAngle();
                    }

                }

                // A fetch is requested every 10 seconds even without turning, so the list
                // refreshes while the device stands still; getPoiList itself drops requests while
                // a fetch younger than 10 seconds is still marked as running.
                if(curTime - lastSearchTime > 10000){
                    lastSearchTime = curTime;
                    locationModel.getPoiList(sensorAngle);
                }
            }
        });
    }

    private void initLocationModel() {
        locationModel = new LocationModel(getContext());
        locationModel.setPoiFetchListener(new LocationModel.PoiFetchListener() {
            @Override
            public void onPoiInfo(final List<ResultItem> allInfos, LatLonPoint centerPoint, int boundRadius) {
                // onPoiInfo is called from LocationModel's handler thread, so the list and heading
                // are posted to the UI thread, while the centre and radius are set directly on the
                // calling thread.
                poiView.setLatLonPoint(centerPoint);
                poiView.setBoundRadius(boundRadius);
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        poiView.setCurAngle(sensorAngle);
                        poiView.setAllPoi(allInfos);
                    }
                });
            }
        });
        // The new model starts with the spinner's current category, so its first fetch searches
        // that category.
        locationModel.setKeyword(spinType.getCurTitle());
    }

    private void checkNetwork() {
        // When the network check fails, a warning toast is shown half a second later, at most once
        // per 2 seconds.
        if(!NetWorkUtils.checkWifiAndGPRS()) {
            long curTime = System.currentTimeMillis();
            if (curTime - lastNetworkTime > 2000) {
                lastNetworkTime = curTime;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MLToast.showInCamera(R.string.network_exception);
                    }
                }, 500);
            }
        }
    }


    public void startPoi() {
        // The sensor is reused across stop and start, but the location model is destroyed and
        // rebuilt on each start, which also quits the old model's handler thread.
        if(mySensor == null){
            initSensor();
        }
        mySensor.registerSensor();
        if (locationModel != null) {
            locationModel.onDestroy();
        }
        initLocationModel();
        setVisibility(VISIBLE);
        poiView.startPoi();
        checkNetwork();
    }

    public void stopPoi() {
        setVisibility(GONE);
        poiView.stopPoi();
        if(mySensor != null){
            mySensor.unregisterSensor();
        }
        if (locationModel != null) {
            locationModel.stopLocation();
        }
    }

    /**
     * Pausing stops updates but keeps the view and model; onResume re-registers only the sensor,
     * and location restarts with the next getPoiList call.
     */
    public void onPause() {
        if(mySensor != null){
            mySensor.unregisterSensor();
        }
        if (locationModel != null) {
            locationModel.stopLocation();
        }
    }

    public void onResume() {
        if(mySensor != null){
            mySensor.registerSensor();
        }
    }

    public void onDestroy() {
        // Hides the view and stops updates, then destroys the model's client and thread.
        stopPoi();
        if (locationModel != null) {
            locationModel.onDestroy();
        }
    }

    public void onBackPress() {
        // Back press closes an open tag by clearing its label; shouldCaptureBackEvent returns true
        // only in the POI app mode while that tag is visible.
        if(tagView.getVisibility() == VISIBLE){
            tagView.setPoiLabel(null);
        }
    }

    public boolean shouldCaptureBackEvent(){
        return (MiLensModel.instance().getAppMode() == Constants.APP_MODE_POI) && tagView.getVisibility() == VISIBLE;
    }
}

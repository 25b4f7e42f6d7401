/*
 * Finds points of interest around the device: getPoiList starts a one-shot location fix through
 * the AMap location client, and a successful fix starts a paged PoiSearch within a fixed radius.
 * Search results are processed on a private HandlerThread, converted into ResultItem entries
 * holding each item's bearing and its angle from the search heading, and gathered in arrAll across
 * pages. When the last wanted page is handled, fetchingData clears and the listener receives the
 * gathered list, centre and radius. setKeyword replaces the query and makes the next fix search
 * even if the position has not changed.
 */
package com.xiaomi.lens.poi.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.xiaomi.lens.R;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.MathUtils;
import com.xiaomi.lens.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationModel {
    public static final String TAG = "LocationModel1";
    private Context context;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    private PoiSearch poiSearch;
    private PoiSearch.Query query;
    /**
     * Background thread that converts results and delays follow-up page requests; onDestroy quits
     * it.
     */
    private HandlerThread poiThread;
    private Handler handler;

    private LatLonPoint curLocation;

    private PoiFetchListener poiFetchListener;

    private String keyword = "";

    /**
     * Heading passed to getPoiList; each result's deltaAngle is its bearing minus this value,
     * wrapped by getAngle180.
     */
    private float searchAngle;

    /**
     * fetchingData blocks new fetches while a fix or search is running; fetchingStartTime lets
     * getPoiList treat a fetch older than 10 seconds as abandoned.
     */
    private long fetchingStartTime;
    private boolean fetchingData;
    private int boundRadius = BOUND_RADIUS;
    public final static int BOUND_RADIUS = 1000;
    /**
     * 1-based page number of the current request; sendGetPoiRequest resets it to 1 and
     * searchNextPage increments it.
     */
    private int currentPage = 0;

    public final static int PAGE_SIZE = 30;

    /**
     * Cap on gathered results: 60 when the all-types category is selected, 30 otherwise, which
     * with PAGE_SIZE 30 means at most 2 pages or 1 page.
     */
    public final static int MAX_POI_NUM_ALL = 60;
    public final static int MAX_POI_NUM_COMMON = 30;
    public final static int MAX_DELTA_ANGLE = 40;
    private ArrayList<ResultItem> arrAll = new ArrayList<>();
    /**
     * isSelectKeyword is set by setKeyword and consumed by the next successful fix, which then
     * always searches; isSelectAllType selects the larger cap.
     */
    private boolean isSelectKeyword = false;
    private boolean isSelectAllType = false;

    public LocationModel(Context context) {
        this.context = context;
        initData();
        initLocation();
        initPoiSearch();
    }

    private void initData() {
        poiThread = new HandlerThread("location");
        poiThread.start();
        handler = new Handler(poiThread.getLooper());
    }

    private void initLocation() {
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setInterval(50000);
        // One-shot mode gives a single fix per startLocation call, so each accepted getPoiList
        // leads to at most one new search.
        locationOption.setOnceLocation(true);
        locationClient = new AMapLocationClient(context);
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Error code 0 means success; failures are only logged and leave fetchingData set
                // until the 10-second timeout in getPoiList clears it.
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    boolean isShouldGetPoi = true;
                    if(isSelectKeyword){
                        isSelectKeyword = false;
                        isShouldGetPoi = true;
                    }else if(curLocation != null){
                        double deltaLat = aMapLocation.getLatitude() - curLocation.getLatitude();
                        double deltaLng = aMapLocation.getLongitude() - curLocation.getLongitude();
                        Log.i(TAG, "deltaLat:" + deltaLat + ", deltaLng:" + deltaLng);
                        // skip the search when the position has barely moved
                        if(Math.abs(deltaLat) < 0.000005 && Math.abs(deltaLng) < 0.0000005){
                            isShouldGetPoi = false;
                        }
                    }

                    if(isShouldGetPoi) {
                        // curLocation changes only when a search is sent, so movement is measured
                        // against the last searched position rather than the last fix.
                        curLocation = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                        sendGetPoiRequest();
                    }else{
                        fetchingData = false;
                    }
                } else if (aMapLocation != null) {
                    UiUtils.Log("error:" + aMapLocation.getErrorCode());
                } else {
                    UiUtils.Log("error:null");
                }
            }
        });
    }

    private void initPoiSearch() {
        query = new PoiSearch.Query(keyword, "", "");
        query.setPageSize(PAGE_SIZE);
        poiSearch = new PoiSearch(context, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(final PoiResult result, int code) {
                // 1000 is the search success code. Other codes and missing results drop the page,
                // leaving fetchingData to the same timeout.
                if (code == 1000) {
                    if (result != null && result.getQuery() != null) {
                        handleResultAsyn(result);
                    }
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {
            }
        });
    }

    /**
     * Moves the result to the handler thread, so conversion and page scheduling run off the search
     * callback's thread.
     */
    private void handleResultAsyn(final PoiResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handlePoiResult(result);
            }
        });
    }

    /**
     * Joins province, city (only when it differs from the province), district and snippet with no
     * separators, so a city that equals its province appears once.
     */
    private String getAddress(PoiItem poiItem) {
        StringBuilder sb = new StringBuilder();
        sb.append(poiItem.getProvinceName());
        if (!poiItem.getProvinceName().equals(poiItem.getCityName())) {
            sb.append(poiItem.getCityName());
        }
        sb.append(poiItem.getAdName());
        sb.append(poiItem.getSnippet());
        return sb.toString();
    }

    private void handlePoiResult(PoiResult result) {

        final List<PoiItem> arrPoi = result.getPois();
        if (arrPoi != null) {

            PoiSearch.Query query = result.getQuery();
            int maxPoiNum;
            if (isSelectAllType) {
                maxPoiNum = MAX_POI_NUM_ALL;
            } else {
                maxPoiNum = MAX_POI_NUM_COMMON;
            }

            for (int i = 0; i < arrPoi.size(); i++) {
                PoiItem poi = arrPoi.get(i);
                // Bearing from the searched position to the item, later compared with searchAngle.
                int itemAngle = MathUtils.getLatLngAngle(curLocation, poi.getLatLonPoint());
                String title = poi.getTitle();
                // Labels run on across pages: page 2, index 4 gives (2 - 1) * 30 + 4 + 1 = 35.
                int itemLebal = (currentPage - 1) * query.getPageSize() + i + 1;
                float deltaAngle = MathUtils.getAngle180(itemAngle - searchAngle);
                ResultItem item = new ResultItem(itemLebal, title, poi.getLatLonPoint(), poi.getDistance(), itemAngle, deltaAngle);
                item.info = null;
                item.photos = poi.getPhotos();
                item.address = getAddress(poi);
                item.type = poi.getTypeDes();
                item.rate = poi.getPoiExtension().getmRating();
                item.phone = poi.getTel();
                item.poiId = poi.getPoiId();
                // Once arrAll reaches the cap, the rest of the page is dropped.
                if(arrAll.size() < maxPoiNum) {
                    arrAll.add(item);
                }else {
                    break;
                }
            }

            // Example: a cap of 60 gives (59) / 30 + 1 = 2 pages and a cap of 30 gives 29 / 30 + 1
            // = 1; pageCount is the smaller of this and the page count the search reports.
            final int maxPage = (maxPoiNum - 1) / query.getPageSize() + 1;
            int pageCount = Math.min(result.getPageCount(), maxPage);

            // the first page schedules the remaining pages
            if (query.getPageNum() == 1 && result.getPageCount() > 1) {
                // Follow-up pages are posted 100 ms apart (100, 200, ...) on the handler, and each
                // one increments currentPage before searching; with a cap of 30, pageCount is 1
                // and nothing is posted.
                for (int j = 1; j < pageCount; j++) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchNextPage();
                        }
                    }, j * 100);
                }
            }

            // Only the last wanted page ends the fetch and notifies the listener, so the listener
            // gets the gathered list rather than one call per page. With no results pageCount is 0,
            // and page 1 delivers the empty list so the previous labels are cleared.
            if (result.getQuery().getPageNum() >= pageCount) {
                fetchingData = false;
                if (poiFetchListener != null) {
                    poiFetchListener.onPoiInfo(arrAll, curLocation, boundRadius);
                }
            }
        }
    }

    /**
     * The bound is centred on curLocation, and the page is set on each call because the same query
     * object serves every page.
     */
    private void searchPoi() {
        poiSearch.setBound(new PoiSearch.SearchBound(curLocation, boundRadius, true));
        query.setPageNum(currentPage);
        poiSearch.setQuery(query);
        poiSearch.searchPOIAsyn();
    }

    private void searchNextPage() {
        currentPage++;
        searchPoi();
    }

    /**
     * A new fetch restarts at page 1 with an empty list and the default radius before searching.
     */
    private void sendGetPoiRequest() {
        currentPage = 1;
        arrAll.clear();
        boundRadius = BOUND_RADIUS;
        searchPoi();
    }

    private void sendGetLocationRequest() {
        locationClient.startLocation();
    }


    /**
     * Maps spinner titles to search keywords: one title is replaced, and the all-types title
     * expands to every ArrayPoiType entry after index 0, each mapped the same way and joined with
     * '|', so entries [x, A, B] give "A|B".
     */
    private String changeKeyword(String keyword){
        if(keyword.equals("购物")){
            keyword = "购物服务";
        }else if(keyword.equals("全部")){
            String[] arrTexts = context.getResources().getStringArray(R.array.ArrayPoiType);
            StringBuilder sb = new StringBuilder();
            for(int i = 1; i < arrTexts.length; i++){
                sb.append(changeKeyword(arrTexts[i]));
                if(i < arrTexts.length - 1){
                    sb.append("|");
                }
            }
            keyword = sb.toString();
        }
        return keyword;
    }

    public void setKeyword(String keyword) {
        // The raw title is checked before mapping, because the all-types title becomes a joined
        // list.
        if(keyword.equals("全部")){
            isSelectAllType = true;
        }else{
            isSelectAllType = false;
        }
        this.keyword = changeKeyword(keyword);
        isSelectKeyword = true;
        // A new query replaces the old one, so the next searchPoi uses the new keyword; the page
        // size is set again because the query is new.
        query = new PoiSearch.Query(this.keyword, "", "");
        query.setPageSize(PAGE_SIZE);
        poiSearch.setQuery(query);
    }

    /**
     * Example: a call at 0 s starts a fetch, a call at 3 s only updates searchAngle, and a call at
     * 12 s with fetchingData still set treats the old fetch as stale and requests a new fix;
     * results still in progress use the newest heading.
     */
    public void getPoiList(float angle) {
        searchAngle = angle;
        long curTime = System.currentTimeMillis();
        if(curTime - fetchingStartTime > 10000) {
            fetchingData = false;
        }
        if(!fetchingData) {
            fetchingStartTime = curTime;
            fetchingData = true;
            sendGetLocationRequest();
        }
    }

    public void setPoiFetchListener(PoiFetchListener listener) {
        poiFetchListener = listener;
    }

    public void stopLocation() {
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    /**
     * After this the handler thread has quit, so later posts to it do not run; PoiContainer builds
     * a fresh model on each startPoi.
     */
    public void onDestroy() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        if (poiThread != null) {
            poiThread.quit();
        }
    }

    public interface PoiFetchListener {
        void onPoiInfo(List<ResultItem> arrInfo, LatLonPoint centerPoint, int radius);
    }

}

// Stand-in for the map SDK's place search (com.amap.api.services.poisearch.PoiSearch). There is
// no place database on the host, so places are computed from the request: for every keyword of
// the query ("a|b|c" searches several), a number of places derived from the keyword and the
// centre's cell (possibly none), each at a bearing and distance inside the bound's radius around
// its centre, with names, type paths (some empty), phones, photos and ratings derived from a hash
// of keyword and index. All places are sorted by
// distance and paged (page numbers start at 1). The page is delivered asynchronously on the main
// looper with code 1000 (success).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PoiSearch {

    public static final int CODE_SUCCESS = 1000;

    // Keyword of a query that names none: a search for any kind of place.
    private static final String ANY_PLACE = "地点";
    private static final String[] NAME_PARTS = {"东门", "南街", "中心", "广场", "北路", "西苑", "新村", "大厦", "花园", "湖畔"};
    private static final String[] BRANCHES = {"旗舰", "一", "二", "体验", "总"};
    private static final String[] SUB_TYPES = {"综合", "连锁", "专营店", "特色", "老字号", "便民"};
    private static final double METRES_PER_DEGREE = 111320.0;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Query mQuery;
    private SearchBound mBound;
    private OnPoiSearchListener mListener;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private final String mQueryString;
        private final String mCategory;
        private final String mCity;
        private int mPageSize = 20;
        private int mPageNum = 1;

        public Query(String query, String category, String city) {
            mQueryString = query;
            mCategory = category;
            mCity = city;
        }

        private Query(Query other) {
            this(other.mQueryString, other.mCategory, other.mCity);
            mPageSize = other.mPageSize;
            mPageNum = other.mPageNum;
        }

        public String getQueryString() {
            return mQueryString;
        }

        public void setPageSize(int pageSize) {
            mPageSize = pageSize;
        }

        public int getPageSize() {
            return mPageSize;
        }

        public void setPageNum(int pageNum) {
            mPageNum = pageNum;
        }

        public int getPageNum() {
            return mPageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint mCenter;
        private final int mRadius;
        private final boolean mDistanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            mCenter = center;
            mRadius = radiusInMeters;
            mDistanceSort = isDistanceSort;
        }

        public LatLonPoint getCenter() {
            return mCenter;
        }

        public int getRange() {
            return mRadius;
        }

        public boolean isDistanceSort() {
            return mDistanceSort;
        }
    }

    public PoiSearch(Context context, Query query) {
        mContext = context;
        mQuery = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        mListener = listener;
    }

    public void setBound(SearchBound bound) {
        mBound = bound;
    }

    public void setQuery(Query query) {
        mQuery = query;
    }

    public void searchPOIAsyn() {
        // The query and bound are taken as they are now; the caller may change them afterwards.
        final Query query = new Query(mQuery);
        final SearchBound bound = mBound;
        final OnPoiSearchListener listener = mListener;
        final PoiResult result = search(query, bound);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(result, CODE_SUCCESS);
                }
            }
        });
    }

    private static PoiResult search(Query query, SearchBound bound) {
        List<PoiItem> all = new ArrayList<>();
        if (bound != null && bound.getCenter() != null) {
            String queryString = query.getQueryString() == null ? "" : query.getQueryString();
            for (String keyword : queryString.split("\\|")) {
                keyword = keyword.trim();
                all.addAll(placesFor(keyword.isEmpty() ? ANY_PLACE : keyword, bound));
            }
            if (bound.isDistanceSort()) {
                Collections.sort(all, new Comparator<PoiItem>() {
                    @Override
                    public int compare(PoiItem a, PoiItem b) {
                        return Integer.compare(a.getDistance(), b.getDistance());
                    }
                });
            }
        }
        int pageSize = Math.max(1, query.getPageSize());
        int pageCount = (all.size() + pageSize - 1) / pageSize;
        ArrayList<PoiItem> page = new ArrayList<>();
        int from = (query.getPageNum() - 1) * pageSize;
        for (int i = Math.max(0, from); i < Math.min(all.size(), from + pageSize); i++) {
            page.add(all.get(i));
        }
        return new PoiResult(query, page, pageCount);
    }

    private static List<PoiItem> placesFor(String keyword, SearchBound bound) {
        LatLonPoint center = bound.getCenter();
        int radius = Math.max(1, bound.getRange());
        // How many places of this kind there are depends on the kind and on the ~1 km cell of the
        // centre: none in some cells, more than one page of 30 in others.
        String cell = keyword + "@" + (long) Math.floor(center.getLatitude() * 100) + ","
                + (long) Math.floor(center.getLongitude() * 100);
        int count = Math.max(0, mix(cell.hashCode()) % 50 - 10);
        List<PoiItem> places = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int h = mix((keyword + "#" + i).hashCode());
            // Evenly spread bearings, turned by a keyword-dependent offset; the first place of each
            // keyword lies within 20 m, the others anywhere inside the radius.
            double bearing = Math.toRadians((i * 360.0 / count + Math.abs(keyword.hashCode() % 360)) % 360);
            double metres = i == 0 ? Math.min(radius, 5 + h % 15) : radius * (0.05 + 0.9 * ((h >>> 4) % 1000) / 1000.0);
            double lat = center.getLatitude() + metres * Math.cos(bearing) / METRES_PER_DEGREE;
            double lon = center.getLongitude()
                    + metres * Math.sin(bearing) / (METRES_PER_DEGREE * Math.cos(Math.toRadians(center.getLatitude())));
            LatLonPoint point = new LatLonPoint(lat, lon);

            String poiId = String.format(Locale.US, "B%09X", h);
            String title = keyword + NAME_PARTS[i % NAME_PARTS.length]
                    + (i < NAME_PARTS.length ? "" : String.valueOf(i / NAME_PARTS.length + 1));
            if (h % 4 == 1) {
                title += "(" + BRANCHES[(h >>> 3) % BRANCHES.length] + "店)";
            }
            PoiItem item = new PoiItem(poiId, point, title, (1 + (h >>> 5) % 300) + "号");
            item.setDistance((int) Math.round(distance(center, point)));
            item.setProvinceName(String.format(Locale.US, "%s%d°", center.getLatitude() >= 0 ? "北纬" : "南纬",
                    (int) Math.abs(center.getLatitude())));
            item.setCityName(String.format(Locale.US, "%s%d°", center.getLongitude() >= 0 ? "东经" : "西经",
                    (int) Math.abs(center.getLongitude())));
            item.setAdName("第" + (1 + (h >>> 7) % 9) + "街区");
            String sub = SUB_TYPES[(h >>> 2) % SUB_TYPES.length];
            String type = keyword + ";" + keyword + sub;
            if (h % 2 == 0) {
                type += "/" + SUB_TYPES[(h >>> 6) % SUB_TYPES.length];
            }
            item.setTypeDes(h % 7 == 3 ? "" : type);
            switch (h % 3) {
                case 0:
                    item.setTel("");
                    break;
                case 1:
                    item.setTel(phone(h));
                    break;
                default:
                    item.setTel(phone(h) + ";" + phone(h >>> 3));
                    break;
            }
            List<Photo> photos = new ArrayList<>();
            int photoCount = (h >>> 9) % 3;
            for (int p = 0; p < photoCount; p++) {
                // A solid picture in a colour from the hash, as served by the stand-in server.
                photos.add(new Photo(String.format(Locale.US, "http://lens-service-dev.example/img/%06x.png",
                        mix(h + p) & 0xffffff)));
            }
            item.setPhotos(photos);
            String rating = (h >>> 11) % 4 == 0 ? ""
                    : String.format(Locale.US, "%.1f", 1.0 + ((h >>> 13) % 41) / 10.0);
            item.setPoiExtension(new PoiItemExtension(rating));
            places.add(item);
        }
        return places;
    }

    // Spreads the bits of a hash, so neighbouring inputs give unrelated values; never negative.
    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h & 0x7fffffff;
    }

    private static String phone(int h) {
        return String.format(Locale.US, "010-%08d", h % 100000000);
    }

    // Metres between two points on a sphere of the earth's mean radius.
    private static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double s = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(s)));
    }
}

// Stand-in for the map SDK's place photo (com.amap.api.services.poisearch.Photo).
package com.amap.api.services.poisearch;

public class Photo {

    private final String mUrl;

    public Photo(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}

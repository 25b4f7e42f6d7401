// Stand-in for the map SDK's extra place data (com.amap.api.services.poisearch.PoiItemExtension):
// the rating, "" (none) or a decimal number of stars.
package com.amap.api.services.poisearch;

public class PoiItemExtension {

    private final String mRating;

    public PoiItemExtension(String rating) {
        mRating = rating;
    }

    public String getmRating() {
        return mRating;
    }
}

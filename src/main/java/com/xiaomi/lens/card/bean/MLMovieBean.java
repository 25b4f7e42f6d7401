/*
 * Card bean for a list of movie items, reported as the adapter's movie type; the constructor
 * stores the given list reference as-is.
 */
package com.xiaomi.lens.card.bean;

import com.xiaomi.lens.card.adapter.PeopleCardAdapter;

import java.util.List;

public class MLMovieBean extends BaseBean {
    public int resultCode;
    public String mv_target;
    public List<MovieItemBean> videos;

    @Override
    public int getType() {
        return PeopleCardAdapter.MOVIE_TYPE;
    }

    public MLMovieBean(List<MovieItemBean> videosData) {
        videos = videosData;
    }
}

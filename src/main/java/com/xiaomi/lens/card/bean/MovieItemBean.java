/*
 * Data holder for one movie entry; the constructor stores mTitle in name and leaves id at its
 * default of zero.
 */
package com.xiaomi.lens.card.bean;

public class MovieItemBean {
    public int id;
    public String rating;
    public String name;
    public String img_url;
    public String uri;
    public String category;

    public MovieItemBean(String mTitle, String mRating, String mImgUrl, String mUrl, String mCategory) {
        rating = mRating;
        name = mTitle;
        img_url = mImgUrl;
        uri = mUrl;
        category = mCategory;
    }
}

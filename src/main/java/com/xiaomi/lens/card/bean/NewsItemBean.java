/*
 * Data holder for one news entry, filled entirely through the constructor.
 */
package com.xiaomi.lens.card.bean;

public class NewsItemBean {

    public String date;
    public String title;
    public String summary;
    public String image;
    public String url;
    public String source;

    public NewsItemBean(String mDate, String mTitle, String mSummary, String mImage, String mUrl, String mSource) {
        date = mDate;
        title = mTitle;
        summary = mSummary;
        image = mImage;
        url = mUrl;
        source = mSource;
    }

    /**
     * Substitutes the empty string for a null title.
     */
    public String name() {
        return title == null ? "" : title;
    }
}

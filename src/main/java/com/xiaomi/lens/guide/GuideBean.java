/*
 * Holds one guide page's title, subtitle and image resource id; the title and subtitle getters
 * return an empty string in place of null.
 */
package com.xiaomi.lens.guide;

public class GuideBean {
    public String title;
    public String subTitle;
    public int resId;

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getSubTitle() {
        return subTitle == null ? "" : subTitle;
    }

    public int getResId() {
        return resId;
    }

    public GuideBean(String title, String subTitle, int resId) {
        this.title = title;
        this.subTitle = subTitle;
        this.resId = resId;
    }
}

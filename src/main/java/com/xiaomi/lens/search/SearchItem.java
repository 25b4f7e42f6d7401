/*
 * Holds the thumbnail url of one picture in the search grid.
 */
package com.xiaomi.lens.search;

public class SearchItem {
    public String picUrl;
    public SearchItem(String picUrl){
        this.picUrl = picUrl;
    }
}

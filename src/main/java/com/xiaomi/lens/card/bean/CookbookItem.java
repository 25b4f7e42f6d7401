/*
 * Plain data holder for one cookbook entry; every field is public and set directly.
 */
package com.xiaomi.lens.card.bean;

public class CookbookItem {
    public String[] major;
    public String[] minor;
    public String title;
    public int cookcount;
    public String murl;
    public String thumbnail;
}

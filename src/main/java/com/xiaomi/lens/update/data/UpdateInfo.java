/*
 * Public-field holder for one update's title, version name and codes, download URL and list of
 * update lines, with no logic of its own.
 */
package com.xiaomi.lens.update.data;

import java.util.List;

public class UpdateInfo {
    public String title;
    public String versionName;
    public int versionCode;
    public int minVersionCode;
    public String url;
    public List<String> updates;
}

/*
 * Data holder for one song that also builds a second display line from artist and album, cached
 * after the first call.
 */
package com.xiaomi.lens.card.bean;

import com.xiaomi.lens.utils.FP;

public class MusicItemBean {
    public int id;
    public String name;
    public String album_name;
    public String artist_name;
    public String uri;
    public String cover_url;
    private String secondLineOnUi;

    public MusicItemBean(String artistName, String songTitle, String albumName, String musicUri) {
        artist_name = artistName;
        name = songTitle;
        album_name = albumName;
        uri = musicUri;
    }

    public String name() {
        return name == null ? "" : name;
    }

    /**
     * Built on the first call and cached. The artist is appended when FP.isEmpty rejects it, then
     * the album, with " | " placed before the album only when the builder already holds text. An
     * empty result is cached too, so later edits to the public fields are not reflected.
     */
    public String getSecondLine() {
        if (secondLineOnUi == null) {
            StringBuilder builder = new StringBuilder();
            if (!FP.isEmpty(artist_name)) {
                builder.append(artist_name);
            }

            if (!FP.isEmpty(album_name)) {
                if (!FP.isEmpty(builder.toString())) {
                    builder.append(" | ");
                }
                builder.append(album_name);
            }

            secondLineOnUi = builder.toString();
        }

        return secondLineOnUi;
    }
}

/*
 * Card bean for a song list with a result code and uri, reported as the adapter's music type.
 */
package com.xiaomi.lens.card.bean;

import com.xiaomi.lens.card.adapter.PeopleCardAdapter;

import java.util.List;

public class MLMusicList extends BaseBean {
    public int resultCode;
    public String uri;
    public List<MusicItemBean> songs;

    @Override
    public int getType() {
        return PeopleCardAdapter.MUSIC_TYPE;
    }
}

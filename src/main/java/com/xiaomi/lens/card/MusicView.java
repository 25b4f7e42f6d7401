/*
 * Card that lists songs plus a more link. updateView stores the MLMusicList and gives its songs to
 * the MusicAdapter; clicking more opens the list's uri with an ACTION_VIEW intent and records a
 * MusicMore event.
 */
package com.xiaomi.lens.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.card.adapter.MusicAdapter;
import com.xiaomi.lens.card.bean.MLMusicList;
import com.xiaomi.lens.utils.Log;

public class MusicView extends FrameLayout implements View.OnClickListener {

    private MusicAdapter musicAdapter;
    private MLMusicList musicList;

    public MusicView(Context context) {
        this(context, null, -1);
    }

    public MusicView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MusicView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_music_view, this);
        findViewById(R.id.music_more).setOnClickListener(this);

        ListView gridView = (ListView) findViewById(R.id.music_list);
        musicAdapter = new MusicAdapter(context);
        gridView.setAdapter(musicAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.music_more:
                // Until updateView supplies a list no intent is sent, yet the event below is still
                // recorded.
                if (musicList != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(musicList.uri));
                        getContext().startActivity(intent);
                    } catch (Throwable e) {
                        Log.e("Music","error = "+e);
                    }
                }
                Statistics.event("MusicMore");
                break;
        }
    }

    /**
     * musicList must not be null, since songs is read from it; unlike the movie card, the more
     * button stays visible here.
     */
    public void updateView(MLMusicList musicList) {
        this.musicList = musicList;

        if (musicAdapter != null) {
            musicAdapter.setItems(musicList.songs);
        }
    }
}

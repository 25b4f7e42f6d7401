/*
 * Card that shows a grid of videos plus a more button. updateView stores the MLMovieBean, passes
 * its videos to the MovieAdapter and shows the more button only when mv_target is non-empty.
 * Clicking more opens mv_target with an ACTION_VIEW intent and always records a VideoMore event.
 */
package com.xiaomi.lens.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.card.adapter.MovieAdapter;
import com.xiaomi.lens.card.bean.MLMovieBean;
import com.xiaomi.lens.utils.Log;

/**
 * 电影的卡片。
 */
public class MovieView extends FrameLayout implements View.OnClickListener {

    private MovieAdapter movieAdapter;
    private MLMovieBean movieBean;
    private ImageView movieMore;

    public MovieView(Context context) {
        this(context, null, -1);
    }

    public MovieView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MovieView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_movie, this);

        movieMore = (ImageView) findViewById(R.id.movie_more);
        // The view listens to its own more button; onClick dispatches on the view id.
        movieMore.setOnClickListener(this);


        GridView gridView = (GridView) findViewById(R.id.movie_list);
        movieAdapter = new MovieAdapter(context);
        gridView.setAdapter(movieAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.movie_more:
                // Before updateView runs movieBean is null and no intent is sent, though the event
                // below is still recorded.
                if (movieBean != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(movieBean.mv_target));
                        getContext().startActivity(intent);
                    } catch (Throwable e) {
                        Log.e("Moview view error","error "+e);
                    }
                }
                // Recorded on every click, whether or not a target was opened.
                Statistics.event("VideoMore");
                break;
        }
    }

    /**
     * Argument must not be null.
     */
    public void updateView(MLMovieBean movieBean) {
        this.movieBean = movieBean;

        if (movieAdapter != null) {
            movieAdapter.setItems(movieBean.videos);
        }

        // Empty or null mv_target hides the button, so a click can only launch a non-empty target.
        if (!TextUtils.isEmpty(movieBean.mv_target)) {
            movieMore.setVisibility(View.VISIBLE);
        } else {
            movieMore.setVisibility(View.GONE);
        }
    }
}

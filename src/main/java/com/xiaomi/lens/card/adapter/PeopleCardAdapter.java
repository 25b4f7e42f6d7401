/*
 * Drives a RecyclerView of result cards of five kinds, each bean in the list naming its kind
 * through getType. getItemViewType passes that code to RecyclerView, and onCreateViewHolder builds
 * the matching card view and wraps it in a typed holder. onBindViewHolder casts the bean and the
 * holder by the same code and hands the bean to the view's updateView. A bean's code must match
 * its class, for example MOVIE_TYPE with MLMovieBean, or the cast fails. setItems replaces the
 * list and redraws; clearData empties it in place.
 */
package com.xiaomi.lens.card.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.xiaomi.lens.card.CookbookView;
import com.xiaomi.lens.card.MovieView;
import com.xiaomi.lens.card.MusicView;
import com.xiaomi.lens.card.NewsView;
import com.xiaomi.lens.card.ResultHeaderView;
import com.xiaomi.lens.card.bean.BaseBean;
import com.xiaomi.lens.card.bean.Cookbook;
import com.xiaomi.lens.card.bean.MLMovieBean;
import com.xiaomi.lens.card.bean.MLMusicList;
import com.xiaomi.lens.card.bean.MLNewsList;
import com.xiaomi.lens.card.bean.ResultHeaderBean;

import java.util.ArrayList;
import java.util.List;

public class PeopleCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes, compared against BaseBean.getType; PEOPLE_TYPE pairs with ResultHeaderView
     * and ResultHeaderBean.
     */
    public static final int MOVIE_TYPE = 1;
    public static final int MUSIC_TYPE = 2;
    public static final int PEOPLE_TYPE = 3;

    public static final int COOKBOOK_TYPE = 4;
    public static final int NEWS_TYPE = 5;

    /**
     * Shared by every method below; setItems swaps it out and clearData empties it.
     */
    private List<BaseBean> items = new ArrayList<BaseBean>();

    /**
     * 清除数据
     */
    public void clearData() {
        // Clears the list itself, so a list handed in through setItems is emptied for its caller
        // too, and no notify is sent, leaving drawn rows until the next change.
        if (null != items) {
            items.clear();
        }
    }

    /**
     * Each holder keeps its card view under its concrete type so binding needs no cast of
     * itemView; the other holders below follow the same shape.
     */
    public static class MovieHolder extends RecyclerView.ViewHolder {
        private MovieView movieView;

        public MovieHolder(MovieView itemView) {
            super(itemView);
            this.movieView = itemView;
        }

        public void updateView(MLMovieBean bean) {
            if (movieView != null) {
                movieView.updateView(bean);
            }
        }
    }

    public static class MusicHolder extends RecyclerView.ViewHolder {
        private MusicView musicView;

        public MusicHolder(MusicView itemView) {
            super(itemView);
            this.musicView = itemView;
        }

        public void updateView(MLMusicList bean) {
            if (musicView != null) {
                musicView.updateView(bean);
            }
        }
    }

    public static class PeopleHolder extends RecyclerView.ViewHolder {
        private ResultHeaderView resultHeaderView;

        public PeopleHolder(ResultHeaderView itemView) {
            super(itemView);
            this.resultHeaderView = itemView;
        }

        public void updateView(ResultHeaderBean bean) {
            if (resultHeaderView != null) {
                resultHeaderView.updateView(bean);
            }
        }
    }

    public static class CookbookHolder extends RecyclerView.ViewHolder {
        private CookbookView cookbookView;

        public CookbookHolder(CookbookView itemView) {
            super(itemView);
            this.cookbookView = itemView;
        }

        public void updateView(Cookbook bean) {
            if (cookbookView != null) {
                cookbookView.updateView(bean);
            }
        }
    }

    public static class NewsHolder extends RecyclerView.ViewHolder {
        private NewsView mNewsView;

        public NewsHolder(NewsView itemView) {
            super(itemView);
            this.mNewsView = itemView;
        }

        public void updateView(MLNewsList bean) {
            if (mNewsView != null) {
                mNewsView.updateView(bean);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any other code, including the -1 from getItemViewType, leaves this null.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == MOVIE_TYPE) {
            viewHolder = new MovieHolder(new MovieView(parent.getContext()));
        } else if (viewType == MUSIC_TYPE) {
            viewHolder = new MusicHolder(new MusicView(parent.getContext()));
        } else if (viewType == PEOPLE_TYPE) {
            viewHolder = new PeopleHolder(new ResultHeaderView(parent.getContext()));
        } else if (viewType == COOKBOOK_TYPE) {
            viewHolder = new CookbookHolder(new CookbookView(parent.getContext()));
        } else if (viewType == NEWS_TYPE) {
            viewHolder = new NewsHolder(new NewsView(parent.getContext()));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView only binds a holder to positions of the view type it was created for, so
        // the holder cast below matches whichever branch the bean's code selects; a code outside 1
        // to 5 binds nothing.
        if (items.get(position).getType() == MOVIE_TYPE) {
            MLMovieBean movieBean = (MLMovieBean) items.get(position);
            ((MovieHolder) holder).updateView(movieBean);
        } else if (items.get(position).getType() == PEOPLE_TYPE) {
            ResultHeaderBean resultHeaderBean = (ResultHeaderBean) items.get(position);
            ((PeopleHolder) holder).updateView(resultHeaderBean);
        } else if (items.get(position).getType() == MUSIC_TYPE) {
            MLMusicList musicBean = (MLMusicList) items.get(position);
            ((MusicHolder) holder).updateView(musicBean);
        } else if (items.get(position).getType() == COOKBOOK_TYPE) {
            Cookbook cookbook = (Cookbook) items.get(position);
            ((CookbookHolder) holder).updateView(cookbook);
        } else if (items.get(position).getType() == NEWS_TYPE) {
            MLNewsList mlNewsList = (MLNewsList) items.get(position);
            ((NewsHolder) holder).updateView(mlNewsList);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end map to -1 instead of throwing.
        return position < items.size() ? items.get(position).getType() : -1;
    }

    /**
     * Keeps the caller's list, not a copy, and redraws all rows.
     */
    public void setItems(List<BaseBean> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}

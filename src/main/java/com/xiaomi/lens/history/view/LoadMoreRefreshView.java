/*
 * A RecyclerView that asks a listener for more items once the user scrolls down to the last item.
 * onScrolled records whether the latest scroll moved toward the end. When scrolling stops,
 * onScrollStateChanged checks that flag and hasMore, and checks that the last completely visible
 * item is the final adapter item. It then posts onLoadMore to run 500 ms later on this view.
 * Callers stop further loads with setHasMore(false) once no data remains. The layout manager must
 * be a LinearLayoutManager, because it is cast on every state change.
 */
package com.xiaomi.lens.history.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class LoadMoreRefreshView extends RecyclerView {
    private boolean isScrollToEnd = false;
    private boolean hasMore = true;
    private LoadMoreListener loadMoreListener;
    private int mLastVisibleItemPosition;

    public LoadMoreRefreshView(Context context) {
        this(context, null, -1);
    }

    public LoadMoreRefreshView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LoadMoreRefreshView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.addOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Stored on every state change, but the load check below uses the last completely
                // visible position instead.
                mLastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                // Load more only when more data exists, the last scroll moved toward the end,
                // scrolling has come to rest, and a listener is set.
                if(hasMore && isScrollToEnd && newState == SCROLL_STATE_IDLE && loadMoreListener != null) {
                    int lastVisibleItem = mLayoutManager.findLastCompletelyVisibleItemPosition();
                    int totalItemCount = mLayoutManager.getItemCount();
                    // With 20 items, this passes only when item 19 is fully on screen.
                    if(lastVisibleItem == totalItemCount - 1) {
                        // Delaying by 500 ms lets the list settle before new items are requested.
                        LoadMoreRefreshView.this.postDelayed(new Runnable() {
                            public void run() {
                                loadMoreListener.onLoadMore();
                            }
                        }, 500L);
                    }
                }

            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Positive dy means the user scrolled toward the end. Any upward or zero scroll
                // clears the flag, so a load needs a downward scroll before the list comes to
                // rest.
                isScrollToEnd = dy > 0;
            }
        });
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}

package com.xiaomi.lens.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.xiaomi.lens.utils.UiUtils;

/**
 * Gaps of one density unit around the two columns: outer edges get a full unit and the middle gap
 * is split between both columns, three units across in all, as SearchAdapter sizes its cells.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public GridItemDecoration(Context context) {
        space = UiUtils.getDensity(context);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        boolean first = params.getSpanIndex() == 0;
        outRect.set(first ? space : space / 2, space, first ? space / 2 : space, 0);
    }
}

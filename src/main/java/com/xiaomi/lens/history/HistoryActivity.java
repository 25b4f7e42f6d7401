/*
 * Lists saved recognition records in a three-column grid that loads in pages, and lets the user
 * select and delete records. Each page is queried through HistoryRecordsModel on its database
 * thread; the result returns on the UI thread, is cut to 21 items and either replaces or extends
 * the adapter's list. A long press turns on delete mode, which shows the delete button and title
 * actions; cancelling, back, or a finished delete turns it off and clears selections. Tapping a
 * record parses its JSON into the shared model before opening the detail screen.
 */
package com.xiaomi.lens.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.history.adapter.HistoryAdapter;
import com.xiaomi.lens.history.data.HistoryItemBean;
import com.xiaomi.lens.history.view.LoadMoreRefreshView;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.resultbean.LensJsonBean;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.widget.MLTitle;

import java.util.ArrayList;
import java.util.List;

import miui.app.Activity;

public class HistoryActivity extends Activity implements View.OnClickListener{

    private final String TAG = "HistoryActivity";
    private MLTitle mlTitle;
    private LoadMoreRefreshView loadMoreRefreshView;
    private HistoryAdapter historyAdapter;

    /**
     * Opens this screen from any context; no extras are passed, so loading always starts from
     * offset 0.
     */
    public static void toHistory(Context context) {
        Intent intent = new Intent(context, HistoryActivity.class);
        context.startActivity(intent);
    }

    private View emptyView;
    private View deleteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        loadMoreRefreshView = findViewById(R.id.load_more_refresh);
        emptyView = findViewById(R.id.empty_history);
        deleteView = findViewById(R.id.delete_btn);
        deleteView.setOnClickListener(this);

        historyAdapter = new HistoryAdapter();
        loadMoreRefreshView.setLayoutManager(new GridLayoutManager(this, 3));
        loadMoreRefreshView.setAdapter(historyAdapter);
        loadMoreRefreshView.setLoadMoreListener(new LoadMoreRefreshView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Fired by the list when more rows are wanted; see loadMoreData for the offset.
                loadMoreData();
            }
        });

        // 点击条目回调
        historyAdapter.setOnHistoryClickListener(new HistoryAdapter.OnHistoryClickListener() {
            @Override
            public void onItemClick(HistoryItemBean historyItemBean) {
                try {
                    // The JSON is tried as MLResponse first. If that yields null, or neither
                    // objects nor ocrInfo is set, it is read again as LensJsonBean and the previous
                    // MLResponse is cleared, as the detail screen prefers it. A parse error is
                    // logged and the detail screen still opens.
                    MLResponse mlResponse = new Gson().fromJson(historyItemBean.getRecordBean().getRecordJson(), MLResponse.class);
                    if (mlResponse == null || (mlResponse.objects == null && mlResponse.ocrInfo == null)) { // generic json
                        Log.i(TAG, "HistoryRecordsModel json LensJsonBean");
                        HistoryRecordsModel.instance().setLensJsonBean(new Gson().fromJson(historyItemBean.getRecordBean().getRecordJson(), LensJsonBean.class));
                        HistoryRecordsModel.instance().setMlResponse(null);
                    }else { // mlResponse json
                        Log.i(TAG, "HistoryRecordsModel json MLResponse");
                        HistoryRecordsModel.instance().setMlResponse(mlResponse);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "HistoryRecordsModel json error");
                }
                // The image path is taken from the record whether or not parsing succeeded.
                final String imagePath = historyItemBean.getRecordBean().imgPath;
                startDetailActivity(imagePath);
            }

            @Override
            public void onItemLongClick(HistoryItemBean historyItem) {
                showDeleteView(true);
            }

            @Override
            public void onAllSelectedChangeClick(boolean isSelected) {
                // When every item is selected the right title text offers to deselect, otherwise
                // to select all.
                mlTitle.updateRightText(isSelected ? R.string.history_no_chose : R.string.history_chose_all);
            }

        });

        // The query is asynchronous, so its result arrives after onCreate finishes; mlTitle, found
        // below, is only used by click callbacks, which also run later.
        loadData( 0);

        mlTitle = findViewById(R.id.ml_title);
        mlTitle.setLeftText(R.string.history_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (historyAdapter != null) {
                    historyAdapter.editDeleteChange(false);
                }
                showDeleteView(false);
            }
        });
        mlTitle.setRightText(R.string.history_chose_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (historyAdapter != null) {
                    // The current state is read first and inverted: if all were selected, all are
                    // cleared and the label goes back to select all.
                    boolean allDeleteSeleted = historyAdapter.isAllDeleteSeleted();
                    historyAdapter.changeSelectedAll(!allDeleteSeleted);
                    int res = allDeleteSeleted ? R.string.history_chose_all :  R.string.history_no_chose;
                    mlTitle.updateRightText(res);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startDetailActivity(String imgPath) {
        Statistics.event("HistoryDetailEnter");
        Intent intent = new Intent(this, RecordDetailActivity.class);
        intent.putExtra("imagePath", imgPath);
        startActivity(intent);
    }



    private void loadMoreData() {
        // The next query starts at one less than the adapter's item count; for example, an item
        // count of 22 gives offset 21.
        int itemCount = historyAdapter.getItemCount();
        loadData(itemCount - 1);
    }

    private void showDeleteView(boolean show) {
        deleteView.setVisibility(show ? View.VISIBLE : View.GONE);
        mlTitle.showLeft(show);
        mlTitle.showRight(show);
        // Leaving delete mode also turns off edit mode and clears every selection in the adapter.
        if (!show && historyAdapter != null) {
            historyAdapter.editDeleteChange(false);
            historyAdapter.changeSelectedAll(false);
        }
    }

    private void loadData(final int offset) {
        // HistoryRecordsModel runs the query on its database thread and calls back on the UI
        // handler, so handleResult touches views on the UI thread.
        HistoryRecordsModel.instance().queryLimitRecords(new HistoryRecordsModel.IDbResult() {
            @Override
            public void onResult(List<RecordBean> result) {
                handleResult(result, offset);
            }
        }, offset);
    }

    private void handleResult(List<RecordBean> result, int offset) {
            List<HistoryItemBean> itemDatas = new ArrayList<>();
            boolean hasMore = false;
            // Example: 22 records give 21 items and hasMore true, 15 records give 15 items and
            // hasMore false; a null result gives no items and no more pages.
            if (result != null) {
                // 每次最多显示21条,多查一条用于判断是否还有更多
                int max = Math.min(21, result.size());
                for (int i=0 ;i<max; i++) {
                    RecordBean bean = result.get(i);
                    HistoryItemBean item = new HistoryItemBean(bean);
                    itemDatas.add(item);
                }
                hasMore = result.size() >= 22;
            }

            loadMoreRefreshView.setHasMore(hasMore);
            // Offset 0 replaces the adapter's list, which is how the first load fills it; any
            // other offset appends.
            if (offset == 0) {
                historyAdapter.setItems(itemDatas, hasMore);
            }else {
                historyAdapter.addItems(itemDatas, hasMore);
            }
            // Runs after every load so the empty view appears when the first page comes back with
            // no items.
            showContent();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_btn:
                Statistics.event("HistoryDelete");
                showDeleteTipDialog();
                break;
        }
    }

    private void showDeleteTipDialog() {
        // With nothing selected a toast is shown and no dialog opens.
        if (historyAdapter != null) {
            List<RecordBean> beans = historyAdapter.getAllSelectDatas();
            if (beans == null || beans.size() <= 0) {
                MLToast.showToast("没有选择要删除的记录");
                return;
            }
        }

        // The dialog cannot be dismissed by back or outside touch; only the positive button
        // deletes, the negative one does nothing.
        new AlertDialog.Builder(this).setTitle("删除")
                .setMessage("确定要删除识别记录吗?识别记录为本地存储,删除后将无法恢复")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteData();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setCancelable(false).create().show();

    }

    private void deleteData() {
        if (historyAdapter != null) {
            // 全选或者删除的数据为所有项
            if (historyAdapter.isAllDeleteSeleted()) {
                // The adapter is updated at once while the database delete is only posted to the
                // database thread, so the list changes before the rows are gone from storage.
                historyAdapter.deleteAll();
                HistoryRecordsModel.instance().removeAllRecords();
            }else {
                // The selected records are read before the adapter drops them, so the database
                // call receives the same records the list removed.
                List<RecordBean> recordBeans = historyAdapter.getAllSelectDatas();
                historyAdapter.deleteSelectedItems();
                HistoryRecordsModel.instance().removeRecords(recordBeans);
            }
            // Refreshes the empty view against the new item count, then leaves delete mode.
            showContent();
            showDeleteView(false);
        }
    }

    private void showContent() {
        boolean hasContent = historyAdapter != null && historyAdapter.getItemCount() > 0;
        emptyView.setVisibility(hasContent ? View.GONE : View.VISIBLE);
        loadMoreRefreshView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // In delete mode the back key only leaves that mode and is consumed; otherwise it reaches
        // the default handling, which normally closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && historyAdapter != null && historyAdapter.showDeleteView()) {
            historyAdapter.editDeleteChange(false);
            showDeleteView(false);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}

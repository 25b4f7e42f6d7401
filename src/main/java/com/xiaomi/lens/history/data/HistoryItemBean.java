/*
 * Wraps a RecordBean as one row of the history list, returning title, content, image path and type
 * with an empty-string or zero fallback when the row has no record. The public selected and
 * showEditDelete flags are per-row state that list code sets and reads.
 */
package com.xiaomi.lens.history.data;

import android.text.TextUtils;

import com.xiaomi.lens.history.RecordBean;
import com.xiaomi.lens.history.adapter.HistoryAdapter;

public class HistoryItemBean {
    private String timeStr = "";
    private String thumbnailImage = "";
    private RecordBean recordBean;

    public boolean selected;
    public boolean showEditDelete;
    public int viewType = -1;

    public HistoryItemBean(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Rows built from a record always get view type HISTORY; the int constructor is for rows that
     * carry no record.
     */
    public HistoryItemBean(RecordBean recordBean) {
        this.viewType = HistoryAdapter.HISTORY;
        this.recordBean = recordBean;
    }

    public RecordBean getRecordBean() {
        return recordBean;
    }

    public String getTitle() {
        if (recordBean != null && recordBean.getName() != null) {
            return recordBean.getName();
        }
        return "";
    }

    public String getContent() {

        if (recordBean != null) {
            // Joins the record's first and second lines with a newline, so the content always
            // spans two lines.
            return recordBean.getLineFirst() + "\n" + recordBean.getLineSeond();
        }
        return "";
    }

    public String getTime() {
        if (TextUtils.isEmpty(timeStr)) {
            if (recordBean != null) {
            }
        }
        return timeStr;
    }

    public String getHistoryImage() {
        // Caches the record's image path on the first non-empty lookup, so later calls keep
        // returning it even if the record's path changes.
        if (TextUtils.isEmpty(thumbnailImage)) {
            if (recordBean != null && !TextUtils.isEmpty(recordBean.getImgPath())) {
                thumbnailImage = recordBean.getImgPath();
            }
        }
        return thumbnailImage;
    }

    public int getType() {
        // Rows without a record report type 0.
        return recordBean != null ? recordBean.getType() : 0;
    }

}

/*
 * Backs a grid of history records in a RecyclerView, where each HistoryItemBean's viewType picks a
 * record cell or a full-width footer. setItems fills the list, addItems appends the next page, and
 * each appends a footer when more data is reported. Edit mode is a flag copied onto the beans
 * (showEditDelete) and selection lives in each bean's selected field, so every rebind reads its
 * state straight from the data. A long press enters edit mode and taps toggle the checkbox; the
 * listener hears when all entries become selected or when full selection is lost, and
 * getAllSelectDatas and deleteSelectedItems work on the selected beans.
 */
package com.xiaomi.lens.history.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xiaomi.lens.R;
import com.xiaomi.lens.history.RecordBean;
import com.xiaomi.lens.history.data.HistoryItemBean;
import com.xiaomi.lens.history.view.FooterView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter {

    /**
     * View type of the trailing load-more row, which holds no record and spans a whole grid row.
     */
    private static final int FOOTER = 1;
    public static final int HISTORY = 2;

    private OnHistoryClickListener onHistoryClickListener;
    private List<HistoryItemBean> items = new ArrayList<>();
    /**
     * True while all entries count as selected; addItems copies it into each appended bean, so a
     * new page joins an all-select.
     */
    private boolean selectedAllClick = false;
    private boolean showEdit = false;
    /**
     * Whether the last load reported more pages; while true the all-selected callback never fires,
     * because records not yet loaded can't be selected.
     */
    private boolean hasMoreData = false;


    public interface OnHistoryClickListener {
        void onItemClick(HistoryItemBean data);

        void onItemLongClick(HistoryItemBean data);

        void onAllSelectedChangeClick(boolean selected);
    }

    public void setOnHistoryClickListener(OnHistoryClickListener onHistoryClickListener) {
        this.onHistoryClickListener = onHistoryClickListener;
    }

    /**
     * Keeps the caller's list rather than a copy, so the footer added here and all later changes
     * act on that list; unlike addItems, beans keep their own edit and selection values.
     */
    public void setItems(List<HistoryItemBean> items, boolean hasMoreData) {
        this.items = items;
        this.hasMoreData = hasMoreData;
        if (hasMoreData) {
            this.items.add(new HistoryItemBean(FOOTER));
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the trailing footer from the previous load first, if there is one, so it does not end
     * up in the middle of the list.
     */
    public void addItems(List<HistoryItemBean> items, boolean hasMoreData) {
        // The size check keeps an empty list from being read at index -1.
        if (this.items.size() - 1 >= 0 && this.items.get(this.items.size() - 1).viewType == FOOTER) {
            this.items.remove(this.items.size() - 1);
        }
        this.hasMoreData = hasMoreData;
        for (HistoryItemBean data : items) {
            // Appended beans take on the current edit mode and all-select state so they match the
            // entries already shown.
            data.showEditDelete = this.showEdit;
            data.selected = this.selectedAllClick;
            this.items.add(data);
        }
        if (hasMoreData) {
            this.items.add(new HistoryItemBean(FOOTER));
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than FOOTER or HISTORY leaves the holder null.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == HistoryAdapter.FOOTER) {
            viewHolder = new FooterHolder(new FooterView(parent.getContext()));
        } else if (viewType == HistoryAdapter.HISTORY) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_history_item, null);
            viewHolder = new HistoryHolder(root);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Logs and leaves the holder unbound for a position past the list; footer holders need no
        // binding at all.
        if (position >= items.size()) {
            Log.e("HistoryAdapter", "onBindViewHolder error position >= items.size position = " + position);
            return;
        }
        final HistoryItemBean data = items.get(position);
        if (data.viewType == HISTORY) {
            handleHistoryItem(data, (HistoryHolder) holder, position);
        }
    }

    private void handleHistoryItem(final HistoryItemBean data, final HistoryHolder holder, int position) {
        holder.historyItemTitle.setText(data.getTitle());
        Glide.with(holder.historyImage.getContext()).load(data.getHistoryImage()).into(holder.historyImage);
        // The old listener must be removed first: holders are reused, and setChecked below would
        // otherwise run the previous bean's listener and overwrite its selection.
        holder.historySelect.setOnCheckedChangeListener(null);
        holder.historySelect.setVisibility(data.showEditDelete ? View.VISIBLE : View.GONE);
        holder.historySelect.setChecked(data.selected);
        // item 被点击
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.showEditDelete) {
                    // In edit mode a tap only flips the checkbox; its listener below then updates
                    // data.selected and the all-select state.
                    holder.historySelect.setChecked(!data.selected);
                } else if (onHistoryClickListener != null) {
                    onHistoryClickListener.onItemClick(data);
                }
            }
        });
        // item 被长按
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!data.showEditDelete) {
                    if (onHistoryClickListener != null) {
                        onHistoryClickListener.onItemLongClick(data);
                    }
                    // Marks the pressed record selected before switching every bean to edit mode;
                    // notifyDataSetChanged in editDeleteChange rebinds, so its checkbox appears
                    // checked.
                    data.selected = true;
                    editDeleteChange(true);
                }
                return true;
            }
        });
        holder.historySelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                data.selected = isChecked;
                if (isChecked) {
                    // Reported only when no page is pending and every entry is selected; for
                    // example, with 3 records and no footer, checking the third gives 3 == 3 and
                    // fires the callback.
                    if (!hasMoreData && getItemCount() == getAllSelectedCount()) {
                        if (onHistoryClickListener != null) {
                            onHistoryClickListener.onAllSelectedChangeClick(true);
                            selectedAllClick = true;
                        }
                    }
                } else {
                    // Unchecking after a full selection tells the listener once; otherwise
                    // unchecking only clears the flag.
                    if (onHistoryClickListener != null && selectedAllClick) {
                        onHistoryClickListener.onAllSelectedChangeClick(false);
                    }
                    selectedAllClick = false;
                }
            }
        });
    }


    /**
     * Turning edit mode off also drops the all-select flag, but the beans keep their selected
     * values.
     */
    public void editDeleteChange(boolean delete) {
        for (HistoryItemBean itemData : items) {
            itemData.showEditDelete = delete;
        }
        notifyDataSetChanged();
        if (!delete) {
            selectedAllClick = false;
        }
        showEdit = delete;

    }

    public List<RecordBean> getAllSelectDatas() {
        List<RecordBean> selectedItems = new ArrayList<>();
        if (items != null) {
            for (HistoryItemBean data : items) {
                if (data.selected) {
                    selectedItems.add(data.getRecordBean());
                }
            }
        }
        return selectedItems;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Only a GridLayoutManager gets the span lookup; any other manager keeps its own layout.
        if (manager instanceof GridLayoutManager) {

            final GridLayoutManager gridManager = ((GridLayoutManager) manager);

            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 通过判断,当item是FOOTER类型的时候,他占满一行,其他的item占一个位置
                    return (getItemViewType(position) == FOOTER) ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

    public int getAllSelectedCount() {
        int selectd = 0;
        if (items != null) {
            for (HistoryItemBean data : items) {
                if (data.selected) {
                    selectd++;
                }
            }
        }
        return selectd;
    }

    public boolean isAllDeleteSeleted() {
        return selectedAllClick;
    }

    /**
     * Reads the type stored in the bean, so the position must be inside the list.
     */
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sets every record entry (never the footer, which has no record to delete), then rebinds.
     */
    public void changeSelectedAll(boolean selected) {
        for (HistoryItemBean data : items) {
            data.selected = selected && data.viewType == HISTORY;
        }
        selectedAllClick = selected;
        notifyDataSetChanged();
    }

    public void deleteSelectedItems() {
        // Removes through the iterator so that removing an entry does not break the walk.
        Iterator<HistoryItemBean> iterator = items.iterator();
        while (iterator.hasNext()) {
            HistoryItemBean data = iterator.next();
            if (data.selected) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    public void deleteAll() {
        // Also removes the footer, leaving the list empty.
        items.clear();
        notifyDataSetChanged();
    }

    public boolean showDeleteView() {
        return showEdit;
    }

    public static class FooterHolder extends RecyclerView.ViewHolder {

        public FooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the cell's root, image, title and selection checkbox, looked up once when the cell is
     * inflated.
     */
    public static class HistoryHolder extends RecyclerView.ViewHolder {
        public View root;
        public ImageView historyImage;
        public TextView historyItemTitle;
        public CheckBox historySelect;

        public HistoryHolder(View itemView) {
            super(itemView);
            root = itemView;
            historyImage = itemView.findViewById(R.id.history_image);
            historyItemTitle = itemView.findViewById(R.id.tv_history_title);
            historySelect = itemView.findViewById(R.id.checkbox_selected);

        }
    }


}

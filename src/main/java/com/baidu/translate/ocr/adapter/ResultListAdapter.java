/*
 * List adapter that shows OCR text pairs, one row per source and translation, with an action panel
 * on the selected row for speech, search and copy. ResultViewHolder rows hand their clicks back to
 * the adapter. The adapter owns the shared state: which row is selected, which row is speaking,
 * and that row's icon and text views. Speech plays the source and then the translation through
 * TtsPlayer; its callbacks may arrive off the main thread, so the icon reset, error toast and list
 * refresh re-post themselves there. Search clicks turn the row into a JSON string for
 * OcrStats.onSearch.
 */
package com.baidu.translate.ocr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.translate.ocr.R;
import com.baidu.translate.ocr.callback.TtsCallback;
import com.baidu.translate.ocr.data.model.TextPair;
import com.baidu.translate.ocr.stats.ClickStats;
import com.baidu.translate.ocr.stats.OcrStats;
import com.baidu.translate.ocr.tts.TtsPlayer;
import com.baidu.translate.ocr.util.ClipboardUtil;
import com.baidu.translate.ocr.util.DimenUtil;
import com.baidu.translate.ocr.util.LangPrefs;
import com.baidu.translate.ocr.util.LogUtil;
import com.baidu.translate.ocr.util.NetworkUtil;
import com.baidu.translate.ocr.util.ThreadUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultListAdapter extends BaseAdapter {

    private Context context;
    // 结果集
    private List<TextPair> results;
    // 选中的结果索引
    private int selectedPosition = 0;
    // 当前正在播放结果索引
    private int playingPosition = -1;
    // TTS播放
    private TtsPlayer ttsPlayer;
    // 正在播放
    private ImageView playingIcon;
    /**
     * playingIcon and playingText point at the views of the row that is speaking, so that row can
     * be reset when another row starts or playback stops; they are null when nothing plays.
     */
    private TextView playingText;
    /**
     * The language pair given to setResults; used for speech and for the search parameters.
     */
    private String fromLang, toLang;
    /**
     * Image paths that only feed the search parameters; null is sent as an empty string.
     */
    private String imagePath;
    private String cropImagePath;
    //是否重新合并了
    private boolean merged;

    @Override
    public Object getItem(int position) {
        return getResult(position);
    }

    public ResultListAdapter(Context context) {
        this.context = context;
        // 初始化TTS
        ttsPlayer = new TtsPlayer(context);
    }

    private void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Replaces the data and selects the first row again. It does not call notifyDataSetChanged, so
     * callers refresh the list themselves.
     */
    public void setResults(List<TextPair> results, String fromLang, String toLang, boolean merged) {
        this.results = results;
        this.selectedPosition = 0;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.merged = merged;
        LogUtil.debug("isMerge = " + merged);
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setCropImagePath(String cropImagePath) {
        this.cropImagePath = cropImagePath;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be shown before setResults.
        return results == null ? 0 : results.size();
    }

    public TextPair getResult(int position) {
        // Throws if results is null or position is out of range; ListView stays within getCount.
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResultViewHolder viewHolder;
        // A holder is built only for a newly inflated row. Recycled rows reuse the holder stored
        // in the tag, and bind then overwrites every per-row value.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.bdtrans_item_ocr_result_list, parent, false);
            viewHolder = new ResultViewHolder(parent, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ResultViewHolder) convertView.getTag();
        }

        viewHolder.bind(getResult(position), position);

        return convertView;
    }

    /**
     * Chains two utterances: the source text in fromLang, then, on completion, the translation in
     * toLang. An error at either step stops the chain, resets the icon and shows a toast. The list
     * is refreshed only after the second step ends.
     */
    private void playTts(final int index, final ImageView icon, final TextView text) {
        showPlayingIcon(icon, text);

        // 先播放原文，再播放译文
        ttsPlayer.speak(results.get(index).src, fromLang,
                new TtsCallback() {
                    @Override
                    public void onComplete() {
                        // 更改播放图标
                        showPlayingIcon(icon, text);
                        ttsPlayer.speak(results.get(index).dst, toLang,
                                new TtsCallback() {
                                    @Override
                                    public void onComplete() {
                                        resetPlayingIcon(icon, text);
                                        refreshList();
                                    }

                                    @Override
                                    public void onError(int code, String msg) {
                                        resetPlayingIcon(icon, text);
                                        showTtsError(icon);
                                        refreshList();
                                    }
                                });
                    }

                    @Override
                    public void onError(int code, String msg) {
                        resetPlayingIcon(icon, text);
                        showTtsError(icon);
                    }
                });
    }

    private void showTtsError(final ImageView icon) {
        if (icon != null) {
            // Toasts must be shown on the main thread, so off it the call re-posts itself through
            // the icon's view. The message depends on whether the network is connected.
            if (ThreadUtil.isMainThread()) {
                if (!NetworkUtil.isConnected(icon.getContext())) {
                    Toast.makeText(context, R.string.bdtrans_ocr_result_tts_network_error, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.bdtrans_ocr_result_tts_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                icon.post(new Runnable() {
                    @Override
                    public void run() {
                        showTtsError(icon);
                    }
                });
            }
        }
    }

    // 拷贝
    public void copyText(TextView textView) {
        String text = textView.getText().toString();
        // 拷贝
        ClipboardUtil.copy(context, text);
        // 弹出气泡
        Toast.makeText(context, R.string.bdtrans_ocr_result_copy_success, Toast.LENGTH_SHORT).show();
    }

    // 显示播放图标
    private void showPlayingIcon(ImageView icon, TextView text) {
        icon.setImageResource(R.drawable.bdtrans_ocr_result_tts_playing);
    }

    /**
     * Stops speech and clears the playing state through the stored views of the speaking row.
     */
    public void stopPlayback() {
        if (ttsPlayer != null) {
            ttsPlayer.stop();
        }
        resetPlayingIcon(playingIcon, playingText);
    }

    private void resetPlayingIcon(final ImageView icon, final TextView text) {
        // The shared playing fields are only cleared on the main thread. Off it, the reset is
        // posted through the icon, and with a null icon nothing happens.
        if (ThreadUtil.isMainThread()) {
            if (icon != null) {
                icon.setImageResource(R.drawable.bdtrans_ocr_result_tts_normal);
            }
            if (text != null) {
                text.setTextColor(DimenUtil.getColor(context, R.color.bdtrans_ocr_result_src_text));
            }
            playingIcon = null;
            playingText = null;

            // -1 means no row is playing; bind compares this with each row's position to pick its
            // icon.
            playingPosition = -1;
        } else {
            if (icon != null) {
                icon.post(new Runnable() {
                    @Override
                    public void run() {
                        resetPlayingIcon(icon, text);
                    }
                });
            }
        }
    }

    private void refreshList() {
        // notifyDataSetChanged must run on the main thread, where ListView lays out its rows.
        if (ThreadUtil.isMainThread()) {
            notifyDataSetChanged();
        } else {
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * 协议:
     * <from|to|src|dst|isMerge|searchFlag|imagePath|cropImagePath>
     */
    private String buildSearchParams(TextPair textPair, int searchFlag, int isMerge) {
        // Example: a merged result searched by its source gives searchFlag 0 and isMerge 1, along
        // with from, to, src and dst. A JSONException is only logged, and the string built so far
        // is returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from", fromLang);
            jsonObject.put("to", toLang);
            jsonObject.put("src", textPair.src);
            jsonObject.put("dst", textPair.dst);
            //isMerge 表明是否采取重新合并模式，1为重新合并模式，0为之前的模式
            jsonObject.put("isMerge", isMerge);
            //searchFlag 表示是根据翻译出来的文字搜索还是识别出来的文字搜索，0是识别出来的文字搜索，1是翻译出来的文字搜索
            jsonObject.put("searchFlag", searchFlag);
            jsonObject.put("imagePath", imagePath == null ? "" : imagePath);
            jsonObject.put("cropImagePath", cropImagePath == null ? "" : cropImagePath);
        } catch (JSONException e) {
            LogUtil.error(e);
        }

        return jsonObject.toString();
    }

    // 列表项视图
    private class ResultViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * One holder per inflated row view, created in getView and kept in its tag. It keeps the
         * TextPair and position from the last bind so its click handlers act on the row it shows
         * now.
         */
        ImageView ttsButton;
        // 原文
        TextView srcText;
        // 译文
        TextView dstText;
        // 操作区域
        ViewGroup operateLayout;
        private ViewGroup searchLayout;
        private ImageView searchButton;
        private ViewGroup searchTextLayout;
        private TextView srcSearchText;
        private TextView dstSearchText;

        private ViewGroup copyTextLayout;
        private ImageView copyButton;
        private TextView srcCopyText;
        private TextView dstCopyText;
        private ImageView searchArrow;
        private ImageView copyArrow;

        private int position;

        /**
         * The list itself, used to scroll when the last row is selected.
         */
        private ViewGroup parent;

        private View itemView;

        private TextPair textPair;

        ResultViewHolder(ViewGroup parent, View convertView) {
            this.parent = parent;
            this.itemView = convertView;
            bindViews();
        }

        /**
         * Looks up the row's views once and routes all of their clicks to this holder. With search
         * turned off, the search area is hidden and the copy choices start expanded.
         */
        private void bindViews() {
            srcText = itemView.findViewById(R.id.bdtrans_ocr_result_src_text);
            dstText = itemView.findViewById(R.id.bdtrans_ocr_result_dst_text);
            operateLayout = itemView.findViewById(R.id.bdtrans_ocr_result_item_operate_layout);
            srcText.setTextColor(DimenUtil.getColor(context, R.color.bdtrans_ocr_result_src_text));
            ttsButton = itemView.findViewById(R.id.bdtrans_ocr_result_tts_btn);
            ttsButton.setImageResource(R.drawable.bdtrans_ocr_result_tts_normal);

            searchLayout = itemView.findViewById(R.id.bdtrans_ocr_result_search_layout);
            searchButton = itemView.findViewById(R.id.bdtrans_ocr_result_search_btn);
            searchArrow = itemView.findViewById(R.id.bdtrans_ocr_result_search_arrow);
            searchTextLayout = itemView.findViewById(R.id.bdtrans_ocr_result_search_text_layout);
            srcSearchText = itemView.findViewById(R.id.bdtrans_ocr_result_src_search_textview);
            dstSearchText = itemView.findViewById(R.id.bdtrans_ocr_result_dst_search_textview);

            copyButton = itemView.findViewById(R.id.bdtrans_ocr_result_copy_btn);
            copyArrow = itemView.findViewById(R.id.bdtrans_ocr_result_copy_arrow);
            copyTextLayout = itemView.findViewById(R.id.bdtrans_ocr_result_copy_text_layout);
            srcCopyText = itemView.findViewById(R.id.bdtrans_src_copy_textview);
            dstCopyText = itemView.findViewById(R.id.bdtrans_ocr_result_dst_copy_textview);

            itemView.setOnClickListener(this);
            ttsButton.setOnClickListener(this);
            searchButton.setOnClickListener(this);
            copyButton.setOnClickListener(this);

            srcSearchText.setOnClickListener(this);
            dstSearchText.setOnClickListener(this);

            srcCopyText.setOnClickListener(this);
            dstCopyText.setOnClickListener(this);

            if (OcrStats.isSearchEnabled()) {
                searchLayout.setVisibility(View.VISIBLE);
            } else {
                searchLayout.setVisibility(View.GONE);
                copyArrow.setVisibility(View.GONE);
                copyTextLayout.setVisibility(View.VISIBLE);
                //如果搜索模块被隐藏了，箭头和搜索文案保持原状
                searchArrow.setVisibility(View.VISIBLE);
                searchTextLayout.setVisibility(View.GONE);
            }

        }

        /**
         * The speaker icon follows playingPosition, so a recycled view shows the playing icon only
         * on the row that speaks.
         */
        void bind(TextPair pair, int position) {
            if (playingPosition == position) {
                ttsButton.setImageResource(R.drawable.bdtrans_ocr_result_tts_playing);
            } else {
                ttsButton.setImageResource(R.drawable.bdtrans_ocr_result_tts_normal);
            }
            if (pair != null) {
                // 语言为"it"时隐藏扬声器按钮
                String fromLang = LangPrefs.getFromLang(context);
                String toLang = LangPrefs.getToLang(context);
                if ("it".equals(fromLang) || "it".equals(toLang)) {
                    // INVISIBLE keeps the button's space, so the row layout does not shift.
                    ttsButton.setVisibility(View.INVISIBLE);
                } else {
                    ttsButton.setVisibility(View.VISIBLE);
                }
            }

            srcText.setTextColor(DimenUtil.getColor(context, R.color.bdtrans_ocr_result_src_text));


            // 保存index
            this.textPair = pair;
            // Kept with textPair because the holder is reused for other rows, and the click
            // handlers must act on the current one.
            this.position = position;
            if (pair != null) {
                srcText.setText(pair.src);
                dstText.setText(pair.dst);
            } else {
                // A null pair clears both texts, so a recycled view keeps no old text.
                srcText.setText("");
                dstText.setText("");
            }

            if (position == selectedPosition) {
                // 选中
                operateLayout.setVisibility(View.VISIBLE);
            } else {
                // 隐藏
                operateLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Views are matched by identity; a tap on the row itself selects it.
            if (v == ttsButton) {
                toggleTts();
            } else if (v == searchButton) {
                toggleSearch();
            } else if (v == copyButton) {
                toggleCopy();
            } else if (v == srcSearchText) {
                searchSource();
            } else if (v == dstSearchText) {
                searchTarget();
            } else if (v == srcCopyText) {
                copySource();
            } else if (v == dstCopyText) {
                copyTarget();
            } else if (v == itemView) {
                selectItem();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no further long-click handling runs.
            return true;
        }

        /**
         * notifyDataSetChanged rebinds the visible rows, so the old selection collapses and this
         * row's action panel opens.
         */
        private void selectItem() {
            // 选中本项
            setSelectedPosition(position);
            notifyDataSetChanged();
            // 选中最后一项时滚动到该项
            if (position == getCount() - 1 && parent instanceof ListView) {
                ((ListView) parent).setSelection(position);
            }
        }


        private void toggleTts() {
            // Tapping the speaking row stops it and keeps it selected. Tapping another row resets
            // the previous row's icon, starts playback here and records this row as the one
            // playing.
            if (playingPosition == position) {
                if (ttsPlayer != null) {
                    ttsPlayer.stop();
                }
                resetPlayingIcon(ttsButton, srcText);
                setSelectedPosition(position);
                notifyDataSetChanged();
            } else {
                setSelectedPosition(position);
                notifyDataSetChanged();
                if (playingIcon != null && playingIcon != ttsButton) {
                    resetPlayingIcon(playingIcon, playingText);
                }
                // The playing fields are set right after playback starts; they name this row's
                // views so that stopPlayback and later taps can reset it.
                playTts(position, ttsButton, srcText);
                playingIcon = ttsButton;
                playingText = srcText;
                playingPosition = position;
                ClickStats.logClick("name=speaker");
            }
        }

        private void toggleSearch() {
            // A visible arrow means the search choices are collapsed. Expanding them collapses the
            // copy choices and logs the click; collapsing leaves the copy panel as it is.
            if (searchArrow.getVisibility() == View.VISIBLE) {
                searchArrow.setVisibility(View.GONE);
                searchTextLayout.setVisibility(View.VISIBLE);
                copyArrow.setVisibility(View.VISIBLE);
                copyTextLayout.setVisibility(View.GONE);
                ClickStats.logClick("name=expandSearch");
            } else if (searchArrow.getVisibility() == View.GONE) {
                searchArrow.setVisibility(View.VISIBLE);
                searchTextLayout.setVisibility(View.GONE);
            }
        }

        private void toggleCopy() {
            // Mirrors toggleSearch: expanding the copy choices closes the search choices and logs
            // the click, while collapsing only hides the copy choices.
            if (copyArrow.getVisibility() == View.VISIBLE) {
                copyArrow.setVisibility(View.GONE);
                copyTextLayout.setVisibility(View.VISIBLE);
                searchArrow.setVisibility(View.VISIBLE);
                searchTextLayout.setVisibility(View.GONE);
                ClickStats.logClick("name=expandCopy");
            } else if (copyArrow.getVisibility() == View.GONE) {
                copyArrow.setVisibility(View.VISIBLE);
                copyTextLayout.setVisibility(View.GONE);
            }
        }

        private void searchSource() {
            String params;
            // searchFlag 0 marks a search by the recognized text; isMerge follows the merged flag
            // from setResults.
            if (merged) {
                params = buildSearchParams(textPair, 0, 1);
            } else {
                params = buildSearchParams(textPair, 0, 0);

            }
            LogUtil.debug("原文搜索：" + params);
            OcrStats.onSearch(0, params);
            ClickStats.logClick("name=fromSearch");
        }

        private void searchTarget() {
            String params;
            // Same as searchSource, but with searchFlag 1 for the translated text.
            if (merged) {
                params = buildSearchParams(textPair, 1, 1);
            } else {
                params = buildSearchParams(textPair, 1, 0);
            }
            LogUtil.debug("译文搜索：" + params);
            OcrStats.onSearch(1, params);
            ClickStats.logClick("name=toSearch");
        }

        private void copySource() {
            // copyText copies whatever the view shows, which bind set from the pair.
            copyText(srcText);
            ClickStats.logClick("name=fromCopy");
        }

        private void copyTarget() {
            copyText(dstText);
            ClickStats.logClick("name=toCopy");
        }
    }
}

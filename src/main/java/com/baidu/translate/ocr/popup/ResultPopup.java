/*
 * Shows an OCR translation result as a panel inside a FrameLayout, with a list of
 * source/translation pairs, a merge button, a zoom button and vertical dragging. The panel is
 * placed by translationY, and after each resize it is re-anchored so its bottom edge stays put,
 * then clamped to the container. Calls must come in this order: construct, set the image paths if
 * needed, bindResult, then attachTo. attachTo runs toggleMerged, which needs the adapter and
 * result from bindResult, and every sizing step needs the container from attachTo. The toggles,
 * the list caps and the zoom-button visibility all read the shared merged and collapsed flags.
 */
package com.baidu.translate.ocr.popup;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.translate.ocr.R;
import com.baidu.translate.ocr.adapter.ResultListAdapter;
import com.baidu.translate.ocr.compat.ViewOffsets;
import com.baidu.translate.ocr.data.model.TextPair;
import com.baidu.translate.ocr.data.model.TranslateResult;
import com.baidu.translate.ocr.screenshot.ScreenshotHelper;
import com.baidu.translate.ocr.stats.ClickStats;
import com.baidu.translate.ocr.util.DimenUtil;
import com.baidu.translate.ocr.util.LogUtil;
import com.baidu.translate.ocr.widget.MaxHeightListView;

import java.util.ArrayList;
import java.util.List;

/**
 * OCR 识别结果视图.
 */
public class ResultPopup implements View.OnClickListener, View.OnTouchListener {

    private View rootView;
    private MaxHeightListView listView;
    private TextView mergeButton, zoomButton;

    /**
     * Set by attachTo and null until then; toggling, positioning and dragging all read its size.
     */
    private ViewGroup container;
    private Context context;

    private ScreenshotHelper screenshotHelper;
    private ResultListAdapter adapter;

    /**
     * Raw screen Y of the last handled touch, so each move is applied as a delta.
     */
    private int lastTouchY;

    /**
     * One-element list from the summary texts; bindResult and the merge toggle show it instead of
     * result.items.
     */
    private List<TextPair> summaryItems;
    private TranslateResult result;
    private DetectedLangHolder resultHeader;

    private boolean dragging = false;
    private boolean merged = false;
    /**
     * When true, the list may grow to the container height minus the rest of the panel; when
     * false, it is capped at collapsedHeight or mergedHeight.
     */
    private boolean collapsed = false;

    private String imagePath, cropImagePath;

    /**
     * These are static, so each new popup overwrites them in initViews; the starting 282 and 446
     * equal 141 and 223 dp at a density of 2.
     */
    private static int collapsedHeight = 282;
    private static int mergedHeight = 446;

    public interface ResultActionListener {
        void onLangSelected(String from, String to);
    }

    public ResultPopup(final Context context) {
        this.context = context;
        screenshotHelper = new ScreenshotHelper(context);
        initViews();
    }

    @Override
    public void onClick(View view) {
        // The stat name is chosen from the state before the toggle flips it.
        if (view == mergeButton) {
            if (merged) {
                ClickStats.record("name=mergeFragment");
            } else {
                ClickStats.record("name=splitFragment");
            }
            toggleMerged();
        } else if (view == zoomButton) {
            if (collapsed) {
                ClickStats.record("name=collapseWindow");
            } else {
                ClickStats.record("name=expandWindow");
            }
            toggleCollapsed();

        }

    }

    /**
     * Kept so setupList can hand it to each new adapter; it is also forwarded to the current
     * adapter if one exists.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        if (adapter != null) {
            adapter.setImagePath(imagePath);
        }
    }

    public void setCropImagePath(String cropImagePath) {
        this.cropImagePath = cropImagePath;
        if (adapter != null) {
            adapter.setCropImagePath(cropImagePath);
        }
    }

    /**
     * 初始化界面元素
     */
    private void initViews() {
        collapsedHeight = DimenUtil.dpToPx(context, 141);
        mergedHeight = DimenUtil.dpToPx(context, 223);
        rootView = LayoutInflater.from(context).inflate(
                R.layout.bdtrans_layout_ocr_result_pop, null);
        listView = (MaxHeightListView) rootView
                .findViewById(R.id.bdtrans_ocr_result_listview);
        mergeButton = (TextView) rootView
                .findViewById(R.id.bdtrans_ocr_result_merge_btn);
        zoomButton = (TextView) rootView
                .findViewById(R.id.bdtrans_ocr_result_zoom_btn);
        mergeButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        rootView.setOnTouchListener(this);
        resultHeader = new DetectedLangHolder(rootView);
    }

    /**
     * Needs result.items to be non-null, which parse guarantees only when errorCode ends as 0.
     * Writes from and to into the result so toggleMerged can rebuild the labels, resets the list
     * cap to collapsedHeight and returns both toggles to their default look.
     */
    public void bindResult(TranslateResult result, String from, String to) {
        result.sourceText = from;
        result.targetText = to;
        this.result = result;
        resultHeader.bind(this.result);
        listView.setMaxHeight(collapsedHeight);
        summaryItems = buildSummaryItems(this.result);
        String originText, targetText;
        // A hitAb of 1 swaps which language labels the original and which labels the translation.
        if (this.result.hitAb == 1) {
            originText = to;
            targetText = from;
        } else {
            originText = from;
            targetText = to;
        }
        setupList(summaryItems, originText, targetText);
        // Merging is offered only when there are at least two lines.
        if (this.result.items.size() <= 1) {
            mergeButton.setVisibility(View.GONE);
        } else {
            mergeButton.setVisibility(View.VISIBLE);
        }
        resetState();
        updateZoomVisibility();
    }

    public void setActionListener(ResultActionListener listener) {
        resultHeader.setListener(listener);
    }

    /**
     * 关闭弹出窗口
     */
    public void dismiss() {
        // The parent check skips removal when the panel is not attached; the screenshot helper is
        // released either way.
        ViewParent parent = rootView.getParent();
        if (parent != null) {
            ViewGroup vg = (ViewGroup) parent;
            vg.removeView(rootView);
        }
        screenshotHelper.release();
    }

    public boolean isShowing() {
        ViewParent parent = rootView.getParent();
        return parent != null && rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * A shown result was translated with the previous languages, so it needs a refresh.
     */
    public boolean needsRefresh() {
        return isShowing();
    }

    /**
     * 恢复到默认状态
     */
    private void resetState() {
        merged = false;
        collapsed = false;
        setIconDrawable(mergeButton, R.drawable.bdtrans_ocr_result_merge_icon);
        mergeButton.setText(R.string.bdtrans_ocr_result_merge_trans);
        setIconDrawable(zoomButton, R.drawable.bdtrans_ocr_result_zoom_icon);
        zoomButton.setText(R.string.bdtrans_ocr_result_expand);
    }

    private void setIconDrawable(TextView textView, int resId) {
        // Before API 17 the icon goes on the left; from 17 on it goes on the start side, which
        // flips in right-to-left layouts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        } else {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0);
        }
    }

    /**
     * 根据列表高度确定是否显示展开合拢按钮
     */
    private void updateZoomVisibility() {
        int contentHeight = listView.getContentHeight();
        int maxHeight = listView.getMaxHeight();
        LogUtil.debug("contentHeight:" + contentHeight + " maxHeight:" + maxHeight);
        // With collapsed false, the button shows once the content reaches the current cap, for
        // example 300 px of content against a 282 px cap.
        if (!collapsed) {
            if (contentHeight < maxHeight) {
                zoomButton.setVisibility(View.GONE);
            } else {
                zoomButton.setVisibility(View.VISIBLE);
            }
        } else {
            // With collapsed true, it shows only if the content would overflow the cap for the
            // current merge state, for example merged with 500 px against a mergedHeight of 446.
            if (!(merged && contentHeight > mergedHeight)
                        && !(!merged && contentHeight > collapsedHeight)) {
                zoomButton.setVisibility(View.GONE);
            } else {
                zoomButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the given pairs and scrolls to the first row.
     */
    private void setupList(List<TextPair> list, String originText,
            String targetText) {
        // A fresh adapter per bind, so both paths are reapplied here.
        adapter = new ResultListAdapter(context);
        listView.setAdapter(adapter);
        adapter.setImagePath(imagePath);
        adapter.setCropImagePath(cropImagePath);
        adapter.setResults(list, originText, targetText, merged);
        adapter.notifyDataSetChanged();
        listView.setSelection(0);
    }

    private List<TextPair> buildSummaryItems(TranslateResult result) {
        List<TextPair> items = new ArrayList<TextPair>();
        TextPair item = new TextPair();
        // Unlike parsed lines, the summary pair is neither trimmed nor blank-checked.
        item.src = result.summarySrc;
        item.dst = result.summaryDst;
        items.add(item);
        return items;
    }

    /**
     * The old panel height is passed to positionAt after the cap changes, so the bottom edge stays
     * where it was.
     */
    private void toggleCollapsed() {
        int height = rootView.getMeasuredHeight();
        // top is the height of the panel minus its list, so the list can be sized to fill the rest
        // of the container.
        int top = height - listView.getMeasuredHeight();
        int maxHeight = merged ? mergedHeight : collapsedHeight;
        if (collapsed) {
            collapsed = false;
            setIconDrawable(zoomButton, R.drawable.bdtrans_ocr_result_zoom_icon);
            zoomButton.setText(R.string.bdtrans_ocr_result_expand);
            listView.setMaxHeight(maxHeight);
            positionAt(height);
        } else {
            collapsed = true;
            setIconDrawable(zoomButton, R.drawable.bdtrans_ocr_result_narrow_icon);
            zoomButton.setText(R.string.bdtrans_ocr_result_narrow);
            // For example, a 1000 px container with 200 px of non-list panel gives the list up to
            // 800 px.
            int suggestedHeight = container.getHeight() - top;
            listView.setMaxHeight(suggestedHeight);
            positionAt(height);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Swaps between result.items and the single summary pair, keeping the cap that matches
     * collapsed: the fill-container height when collapsed, otherwise mergedHeight or
     * collapsedHeight.
     */
    private void toggleMerged() {
        // Screenshot work and adapter playback are stopped before the list content changes.
        screenshotHelper.release();
        adapter.stopPlayback();
        final int top = rootView.getMeasuredHeight();
        final int listHeight = listView.getHeight();
        // Room for the list when the rest of the panel sits in the container, for example 1000 -
        // (500 - 300) = 800 px; top is the whole old panel height and is reused below to anchor
        // the bottom edge.
        final int height = container.getHeight() - (top - listHeight);
        String originText, targetText;
        // The same hitAb swap as bindResult, rebuilt from the texts it stored on the result.
        if (result.hitAb == 1) {
            originText = result.targetText;
        } else {
            originText = result.sourceText;
        }
        if (result.hitAb == 1) {
            targetText = result.sourceText;
        } else {
            targetText = result.targetText;
        }
        if (merged) {
            if (collapsed) {
                listView.setMaxHeight(height);
            } else {
                listView.setMaxHeight(collapsedHeight);
            }
            merged = false;
            setIconDrawable(mergeButton,
                    R.drawable.bdtrans_ocr_result_merge_icon);
            mergeButton.setText(R.string.bdtrans_ocr_result_merge_trans);
            adapter.setResults(result.items, originText, targetText, merged);
        } else {
            if (collapsed) {
                listView.setMaxHeight(height);
            } else {
                listView.setMaxHeight(mergedHeight);
            }
            merged = true;
            setIconDrawable(mergeButton,
                    R.drawable.bdtrans_ocr_result_separate_icon);
            mergeButton.setText(R.string.bdtrans_ocr_result_separate_trans);
            adapter.setResults(summaryItems, originText, targetText, merged);
        }
        adapter.notifyDataSetChanged();
        positionAt(top);
        // The content height changed, so the zoom button is checked again; toggleCollapsed does
        // not do this.
        updateZoomVisibility();
    }

    /**
     * top is the panel's previous height; adding it and subtracting the new measured height keeps
     * the bottom edge fixed, for example translation 600, old height 400 and new height 700 give
     * 300.
     */
    private void positionAt(int top) {
        final int cvHeight = measureHeight();
        final int windowHeight = container.getHeight();
        // 检查是否超出屏幕高度
        float moveY = ViewOffsets.getTranslationY(rootView) + top - cvHeight;
        // Clamp into the container: with a 900 px container, 300 + 700 > 900 moves the panel up to
        // 200, and a negative value becomes 0.
        if (moveY + cvHeight > windowHeight) {
            moveY = windowHeight - cvHeight;
        }
        if (moveY < 0) {
            moveY = 0;
        }
        ViewOffsets.setTranslationY(rootView, moveY);
    }

    public void attachTo(FrameLayout parent) {
        container = parent;
        // A visible attached panel is detached first, which also releases the screenshot helper.
        if (isShowing()) {
            dismiss();
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // After a dismiss the parent is null. A panel still in a parent is moved here, or only
        // made visible if the parent is already this one.
        if (rootView.getParent() == null) {
            container.addView(rootView, params);
        } else {
            if (rootView.getParent() != parent) {
                // remove from previous parent and add to the given parent
                ViewGroup viewGroup = (ViewGroup) rootView.getParent();
                viewGroup.removeView(rootView);
                container.addView(rootView, params);
            } else {
                rootView.setVisibility(View.VISIBLE);
            }
        }
        int cvHeight = measureHeight();
        int top = container.getHeight() - cvHeight;
        // Starts the panel flush with the container's bottom.
        ViewOffsets.setTranslationY(rootView, top);
        updateZoomVisibility();
        // After bindResult's reset, these flip merged and collapsed to true, so the panel opens
        // showing the summary pair in a list allowed to fill the container.
        toggleMerged();
        toggleCollapsed();
    }

    /**
     * 测量contentView的高度
     */
    private int measureHeight() {
        // Exact container width with unspecified height gives the panel's natural height, not
        // limited by the container.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                container.getWidth(), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        rootView.measure(widthSpec, heightSpec);
        int height = rootView.getMeasuredHeight();
        LogUtil.debug("cvHeight: " + height);
        return height;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw screen coordinates do not shift as the panel moves, so the deltas stay consistent.
        final int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragTo(y);
                break;
            case MotionEvent.ACTION_MOVE:
                dragTo(y);
                break;
            // This is recorded on every release, including a tap with no movement.
            case MotionEvent.ACTION_UP:
                dragging = false;
                ClickStats.record("name=moveWindow");
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Consuming every event keeps MOVE and UP coming to this listener.
        return true;
    }

    /**
     * The first event only records the start; later ones shift translationY by the change and
     * clamp it, for example translation 100 and a move of -150 give 0.
     */
    private void dragTo(int windowY) {
        if (!dragging) { // initial drag event
            lastTouchY = windowY;
            dragging = true;
        } else if (lastTouchY != windowY) {
            float moveY = 0;
            int offset = windowY - lastTouchY;
            int maxHeight = container.getHeight();
            int height = rootView.getHeight();
            moveY = ViewOffsets.getTranslationY(rootView) + offset;
            if (moveY < 0) {
                moveY = 0;
            } else if (moveY + height > maxHeight) {
                // The bottom edge may not pass the container's bottom.
                moveY = maxHeight - height;
            }
            ViewOffsets.setTranslationY(rootView, moveY);
            lastTouchY = windowY;
        }
    }
}

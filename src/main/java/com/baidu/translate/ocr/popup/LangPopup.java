/*
 * Drop-down popup with two language wheels, source on the left and target on the right, whose
 * current choices are kept in fromLang and toLang. The left wheel lists the fixed languages. The
 * right wheel uses a LangWheelAdapter that setSourceLanguage ties to the current source, so
 * changing the source can reset the target. Each wheel's changing listener acts only while that
 * wheel is not being scrolled, and its scroll listener acts when the scroll ends; both paths
 * update the fields and call syncWheels to move the wheels onto them.
 */
package com.baidu.translate.ocr.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.baidu.translate.ocr.R;
import com.baidu.translate.ocr.adapter.LangWheelAdapter;
import com.baidu.translate.ocr.util.LangPrefs;
import com.baidu.translate.ocr.util.LogUtil;
import com.baidu.translate.ocr.widget.wheelview.WheelChangedListener;
import com.baidu.translate.ocr.widget.wheelview.WheelScrollListener;
import com.baidu.translate.ocr.widget.wheelview.WheelView;

import java.util.List;

/**
 * 语言选择的弹框
 */
public class LangPopup extends PopupWindow implements View.OnClickListener {
    private Context context;
    private WheelView fromWheel;
    private WheelView toWheel;
    private View emptyView;

    /**
     * Set between scroll start and finish; while true, onChanged events for that wheel are ignored
     * and onScrollingFinished makes the update instead.
     */
    private boolean fromScrolling = false; // 是否左侧在拨动中
    private boolean toScrolling = false; // 是否右侧在拨动中

    private String fromLang; // 当前的翻译源语种
    private String toLang; // 当前的翻译目标语种

    private List<String> languages;
    /**
     * Adapter of the right wheel only; the left wheel has its own adapter over the same list, so
     * its indexes map straight into languages.
     */
    private LangWheelAdapter adapter;

    public LangPopup(Context context, List<String> languages) {
        super(context);
        this.context = context;
        this.languages = languages;
        initViews();
    }

    private void initViews() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.bdtrans_layout_ocr_lang_pop, null);
        fromWheel = (WheelView) rootView.findViewById(R.id.bdtrans_ocr_lang_left_wheelview);
        toWheel = (WheelView) rootView.findViewById(R.id.bdtrans_ocr_lang_right_wheelview);
        emptyView = rootView.findViewById(R.id.bdtrans_ocr_lang_pop_empty_view);
        emptyView.setOnClickListener(this);

        // 设置From 轮轴
        fromWheel.setVisibleItems(3);
        fromWheel.setShadowColor(0xaa000000, 0x55000000, 0);
        fromWheel.setViewAdapter(new LangWheelAdapter(context, languages));
        fromWheel.addChangingListener(new WheelChangedListener() {
            @Override
            public void onChanged(WheelView wheelView, int oldIndex, int newIndex) {
                if (!fromScrolling) {
                    fromLang = languages.get(newIndex);
                    LogUtil.debug("From: " + fromLang);
                    if (adapter != null) {
                        adapter.setSourceLanguage(fromLang);
                    }
                    // After the source changes, the right adapter may hold a different list; if
                    // the item under the right wheel is no longer toLang, the target falls back to
                    // the adapter's first entry.
                    if (!adapter.getLanguage(toWheel.getCurrentItem()).equals(toLang)) {
                        toWheel.setCurrentItem(0);
                        toLang = adapter.getLanguage(toWheel.getCurrentItem());
                    }
                    syncWheels();
                }
            }
        });
        fromWheel.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheelView) {
                fromScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheelView) {
                fromScrolling = false;
                fromLang = languages.get(fromWheel.getCurrentItem());
                LogUtil.debug("From: " + fromLang);
                if (adapter != null) {
                    adapter.setSourceLanguage(fromLang);
                }
                if (!adapter.getLanguage(toWheel.getCurrentItem()).equals(toLang)) {
                    toWheel.setCurrentItem(0);
                    toLang = adapter.getLanguage(toWheel.getCurrentItem());
                }
                syncWheels();
            }
        });

        // 设置To 轮轴
        toWheel.setVisibleItems(3);
        toWheel.setShadowColor(0xaa000000, 0x55000000, 0);
        adapter = new LangWheelAdapter(context, languages);
        toWheel.setViewAdapter(adapter);
        toWheel.addChangingListener(new WheelChangedListener() {
            @Override
            public void onChanged(WheelView wheelView, int oldIndex, int newIndex) {
                if (!toScrolling) {
                    // The target is read through the adapter, because its list follows the source
                    // and need not match languages.
                    toLang = adapter.getLanguage(toWheel.getCurrentItem());
                    syncWheels();
                }
            }
        });
        toWheel.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheelView) {
                toScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheelView) {
                toScrolling = false;
                toLang = adapter.getLanguage(toWheel.getCurrentItem());
                syncWheels();
            }
        });

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(rootView);

        setTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));

    }

    /**
     * Moves each wheel to the index of its stored language; a language missing from its list
     * (indexOf gives -1) leaves that wheel where it is.
     */
    private void syncWheels() {
        if (adapter != null) {
            int toIndex = adapter.indexOf(toLang);
            if (toIndex >= 0) {
                toWheel.setCurrentItem(toIndex);
            }
        }
        int fromIndex = languages.indexOf(fromLang);
        if (fromIndex >= 0) {
            fromWheel.setCurrentItem(fromIndex);
        }
    }

    /**
     * Sets both choices without passing the new source to the right adapter, so its list stays as
     * it was for the last source set.
     */
    public void setLanguages(String from, String to) {
        this.fromLang = from;
        this.toLang = to;
        syncWheels();
    }

    public void showAt(View anchor, int height) {
        // The popup takes the given height and opens straight below the anchor with no offset.
        setHeight(height);

        // The wheels open on the languages stored by LangPrefs, replacing whatever setLanguages or
        // earlier scrolling left in the fields.
        fromLang = LangPrefs.getFromLang(context);
        toLang = LangPrefs.getToLang(context);
        if (adapter != null) {
            adapter.setSourceLanguage(fromLang);
        }
        syncWheels();
        // update applies the new height before the popup is shown below the anchor.
        update();
        showAsDropDown(anchor, 0, 0);
    }

    public String getFromLang() {
        return fromLang;
    }

    public String getToLang() {
        return toLang;
    }

    /**
     * After this, methods that touch the wheels, such as syncWheels and showAt, must not be
     * called.
     */
    public void release() {
        fromWheel.release();
        toWheel.release();

        context = null;
        fromWheel = null;
        toWheel = null;
    }

    @Override
    public void onClick(View v) {
        // A tap on the empty area dismisses the popup and keeps the stored languages as they are.
        if (v == emptyView) {
            dismiss();
        }
    }




}

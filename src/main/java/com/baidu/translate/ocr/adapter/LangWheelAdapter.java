/*
 * Supplies WheelView rows, each a flag icon and a display name, from a list of language codes.
 * setSourceLanguage rebuilds the shown list from the full list without the given source, so a
 * target wheel never offers the chosen source. notifyDataSetChanged makes any registered WheelView
 * drop its cached rows and re-clamp its current index.
 */
package com.baidu.translate.ocr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.translate.ocr.R;
import com.baidu.translate.ocr.util.LangNameResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 语种轮轴的数据：国旗与语种名称。设置了源语种后，列表中去掉源语种，供目标语种轮轴使用。
 */
public class LangWheelAdapter extends BaseAdapter {

    /**
     * Only these codes have a flag; any other code is shown with the flag hidden.
     */
    private static final Map<String, Integer> FLAGS = new HashMap<String, Integer>();

    static {
        FLAGS.put("ara", R.drawable.bdtrans_ocr_flag_ara);
        FLAGS.put("de", R.drawable.bdtrans_ocr_flag_de);
        FLAGS.put("el", R.drawable.bdtrans_ocr_flag_el);
        FLAGS.put("en", R.drawable.bdtrans_ocr_flag_en);
        FLAGS.put("fra", R.drawable.bdtrans_ocr_flag_fra);
        FLAGS.put("it", R.drawable.bdtrans_ocr_flag_it);
        FLAGS.put("jp", R.drawable.bdtrans_ocr_flag_jp);
        FLAGS.put("kor", R.drawable.bdtrans_ocr_flag_kor);
        FLAGS.put("nl", R.drawable.bdtrans_ocr_flag_nl);
        FLAGS.put("pt", R.drawable.bdtrans_ocr_flag_pt);
        FLAGS.put("ru", R.drawable.bdtrans_ocr_flag_ru);
        FLAGS.put("spa", R.drawable.bdtrans_ocr_flag_spa);
        FLAGS.put("th", R.drawable.bdtrans_ocr_flag_th);
        FLAGS.put("wyw", R.drawable.bdtrans_ocr_flag_wyw);
        FLAGS.put("yue", R.drawable.bdtrans_ocr_flag_yue);
        FLAGS.put("zh", R.drawable.bdtrans_ocr_flag_zh);
    }

    private Context context;
    /**
     * The list passed to the constructor, kept by reference; setSourceLanguage always rebuilds
     * from it, so an earlier removal never compounds.
     */
    private List<String> allLanguages;
    // 当前显示的语种
    private List<String> languages;

    public LangWheelAdapter(Context context, List<String> languages) {
        this.context = context;
        this.allLanguages = languages;
        this.languages = new ArrayList<String>(languages);
    }

    /**
     * Example: full list [zh, en, jp] with source "en" gives [zh, jp], so "jp" moves from index 2
     * to 1; List.remove drops only the first match, and a code not in the list leaves it whole.
     */
    public void setSourceLanguage(String sourceLanguage) {
        languages = new ArrayList<String>(allLanguages);
        languages.remove(sourceLanguage);
        notifyDataSetChanged();
    }

    public String getLanguage(int index) {
        return languages.get(index);
    }

    /**
     * Returns -1 when the code is absent, for example the code just removed as the source.
     */
    public int indexOf(String language) {
        return languages.indexOf(language);
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return getLanguage(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no view is passed in for reuse; WheelView always passes
        // null.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bdtrans_item_ocr_wheelview, parent, false);
        }
        String language = getLanguage(position);
        ImageView flag = (ImageView) convertView.findViewById(R.id.bdtrans_ocr_lang_flag);
        Integer flagRes = FLAGS.get(language);
        if (flagRes != null) {
            flag.setImageResource(flagRes);
            flag.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the row takes no space for a missing flag.
            flag.setVisibility(View.GONE);
        }
        TextView text = (TextView) convertView.findViewById(R.id.bdtrans_ocr_lang_text);
        // Codes without a name resource are shown as the raw code.
        text.setText(LangNameResolver.getDisplayName(context, language));
        return convertView;
    }
}

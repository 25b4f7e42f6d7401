/*
 * Lets the user pick a source and a target translation language on two wheel pickers and reports
 * the pick as language codes. showDialog stores the current translation info and the callback
 * before show(), so onCreate can seed both wheels from them. The wheel listeners keep srcLang and
 * desLang in step with the shown items. Confirm turns those display names back into codes through
 * TranslateModel, hands them to the callback and dismisses. The language detected in the cached
 * OCR result is tagged with a suffix in the source list, and confirm strips that suffix before the
 * lookup.
 */
package com.xiaomi.lens.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import com.xiaomi.lens.R;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.model.TranslateModel;
import com.xiaomi.lens.widget.wheel.WheelPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TranslateSelectLangDialog extends Dialog {

    /**
     * The fields must be set before show(), because onCreate, which reads translateInfo, runs
     * during the first show; a dialog built only through the public constructor has no seed and no
     * callback.
     */
    public static void showDialog(Context context, MLResponse.MLTranslateInfo transInfo, ConfirmClick confirmClick){
        TranslateSelectLangDialog dialog = new TranslateSelectLangDialog(context , R.style.HalfTranslateFullDialog);
        dialog.translateInfo = transInfo;
        dialog.confirmClick = confirmClick;
        dialog.show();
    }

    private MLResponse.MLTranslateInfo translateInfo;
    /**
     * Display name of the source choice, seeded from translateInfo and then replaced by each wheel
     * selection; it can carry the detected-language suffix until confirm cuts it off.
     */
    private String srcLang;
    /**
     * Display name of the target choice, seeded and updated the same way as srcLang.
     */
    private String desLang;
    private ConfirmClick confirmClick;

    public TranslateSelectLangDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_translate_select_lang,null);
        setContentView(v);

        // The names are copied into an ArrayList because removeTranslateLang removes and inserts,
        // which the fixed-size list from Arrays.asList would reject.
        List<String> srcLangLists = new ArrayList<>(Arrays.asList(getContext().getResources().getStringArray(R.array.WheelArrayLang)));
        // A separate copy, so that moving the target language to the front does not reorder the
        // source list.
        List<String> desLangLists = new ArrayList<>(srcLangLists);
        setCanceledOnTouchOutside(true);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String desCode = TranslateModel.instance.getCodeFromLang(desLang);
                //极其特殊的处理,因为检测到的语言和数据中的语言一样，直接获取code的时候会无法获取。
                int detectedLangIndex  = srcLang.indexOf("(检测语言)");
                // Example: "English(检测语言)" gives index 7 and is cut to "English"; a name without
                // the suffix gives -1 and passes through unchanged.
                if(detectedLangIndex > 0){
                    srcLang = srcLang.substring(0,detectedLangIndex);
                }
                String srcCode = TranslateModel.instance.getCodeFromLang(srcLang);
                // The callback is optional; without one, confirm only closes the dialog.
                if(confirmClick != null){
                    confirmClick.onConfirmClick(srcCode,desCode);
                }
                dismiss();
            }
        });

        WheelPicker srcWheel = (WheelPicker)findViewById(R.id.src_lang_wheel);
        srcWheel.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, String data, int position) {
                // Stores the item text exactly as shown, so it may include the detected-language
                // suffix.
                srcLang = data;
            }
        });

        WheelPicker desWheel = (WheelPicker)findViewById(R.id.des_lang_wheel);
        desWheel.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, String data, int position) {
                desLang = data;
            }
        });


        // Each wheel is set up to lead with the current choice. srcLangLists feeds the source
        // wheel, so srcLang moves to its front. desLangLists feeds the target wheel, so desLang
        // moves to its front.
        if(translateInfo != null){
            srcLang = TranslateModel.instance.getLangFromCode(translateInfo.srcLangCode);
            desLang = TranslateModel.instance.getLangFromCode(translateInfo.desLangCode);
            removeTranslateLang(desLangLists,desLang);
            removeTranslateLang(srcLangLists, srcLang);
        }

        // The cached OCR result supplies the language detected in the last recognized text, if
        // there is one.
        MLResponse.MLOcrInfo info = MiLensModel.instance().getCacheOcrInfo();

        List<String> srcList = new ArrayList<>();
        // Each name is copied in order and only the one equal to the detected language gets the
        // suffix, so the front position set above is kept; with no OCR info or no detected
        // language the list is copied unchanged.
        for(String lang : srcLangLists){
            String src = lang;
            if(info != null && info.srcLang != null){
                String detectedLang = TranslateModel.instance.getLangFromCode(info.srcLang);
                if(detectedLang != null && detectedLang.equals(lang)){
                    src = lang + "(检测语言)";
                }
            }
            srcList.add(src);
        }

        srcWheel.setData(srcList);
        desWheel.setData(desLangLists);

    }

    /**
     * Removes every copy of lang and then inserts it at index 0, so exactly one copy sits at the
     * front; for example [A, B, C] with B becomes [B, A, C], and a lang not in the list is still
     * added, making the list one longer.
     */
    private void removeTranslateLang(List<String> langList, String lang){
        Iterator<String> iterator = langList.iterator();
        while (iterator.hasNext()){
            String str = iterator.next();
            if(str.equals(lang)){
                iterator.remove();
            }
        }
        langList.add(0, lang);
    }

    /**
     * Receives language codes, not display names.
     */
    public interface ConfirmClick{
        public void onConfirmClick(String src, String des);
    }
}

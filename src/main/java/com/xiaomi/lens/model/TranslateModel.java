/*
 * Sends text to a translation service and reports each stage to listeners as OcrTranslatedEvent
 * posts on the default EventBus. It also maps between language codes and display names loaded from
 * two parallel string arrays. postTranslate first posts an in-progress event, then posts a success
 * or failure event from whichever HTTP callback runs. The single instance is built when the class
 * loads and reads both arrays from application resources, so the application object must exist by
 * then.
 */
package com.xiaomi.lens.model;

import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.R;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.HttpUtils;
import com.xiaomi.lens.utils.JsonUtils;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.MLToast;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TranslateModel {

    private static final String URL_TRANSLATE_TEST = "http://translate-dev.example/api/v1/lens/translation/text";
    private static final String URL_TRANSLATE = "https://translate.example/api/v1/lens/translation/text";

    /**
     * Code-to-name pairs. Stays empty when the two resource arrays differ in length; then
     * getLangFromCode returns null and getCodeFromLang always falls back to the second code.
     */
    private Map<String, String> langMap = new HashMap<>();
    public static TranslateModel instance = new TranslateModel();
    private String[] codes;

    private TranslateModel() {
        codes = EyesApplication.getInstance().getResources().getStringArray(R.array.ArrayLangCodes);
        String[] langs = EyesApplication.getInstance().getResources().getStringArray(R.array.WheelArrayLang);
        // Pairs are matched by index, so both arrays must list languages in the same order. A
        // length mismatch skips the map entirely rather than pairing it partially.
        if (codes.length == langs.length) {
            for (int i = 0; i < codes.length; i++) {
                langMap.put(codes[i], langs[i]);
            }
        }
    }

    private String getUrl() {
        return EyesApplication.getInstance().isProductionServer() ? URL_TRANSLATE : URL_TRANSLATE_TEST;
    }

    public void postTranslate(final String text, final String desLang, final String srcLang) {
        if (FP.isEmpty(text)) {
            MLToast.show("翻译内容为空");
            return;
        }
        // Posted before the request is sent, so listeners see the in-progress state before any
        // result event for the same text.
        translating(text, srcLang, desLang);

        HashMap<String, Object> params = new HashMap<>();
        params.put("text", text);
        params.put("to", desLang);
        params.put("from", srcLang);
        // Reuses the request id already held by MLRequest when it is non-empty, and only generates
        // a fresh one otherwise.
        params.put("requestId", FP.isEmpty(MLRequest.getRequestId()) ? MLRequest.generateRequestId() : MLRequest.getRequestId());
        Log.d("HttpUtils", "translate req = " + JsonUtils.toJson(params));
        HttpUtils.postWithBody(getUrl(), params, new HttpCallback() {
            @Override
            public void onFailure(Exception e) {
                Log.e("HttpUtils", "fail e " + e);
                // A failed request posts status 3 like a failed reply, so listeners can retry.
                MLResponse.MLTranslateInfo info = new MLResponse.MLTranslateInfo();
                info.srcLangCode = srcLang;
                info.desLangCode = desLang;
                info.text = text;
                info.translateText = "点击重试";
                info.status = MLResponse.kTranslateFail;
                EventBus.getDefault().post(new Events.OcrTranslatedEvent(info));
            }

            @Override
            public void onSuccess(String result) {
                Log.d("HttpUtils", "translate result = " + result);
                MLResponse.MLTranslateInfo info = new MLResponse.MLTranslateInfo();
                info.srcLangCode = srcLang;
                info.desLangCode = desLang;
                info.text = text;

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optString and optInt return defaults instead of throwing on missing keys, so
                    // a reply without resultStatus reads as 0 and counts as a failure.
                    String translateText  = jsonObject.optString("translatedText");
                    int status = jsonObject.optInt("resultStatus");
                    if (status == 1) {
                        info.translateText = translateText;
                        info.status = MLResponse.kTranslateSuccess;
                        EventBus.getDefault().post(new Events.OcrTranslatedEvent(info));
                        return;
                    }
                } catch (Throwable e) {
                    Log.e("HttpUtils", "error " + e);
                }
                info.translateText = "点击重试";
                info.status = MLResponse.kTranslateFail;
                EventBus.getDefault().post(new Events.OcrTranslatedEvent(info));
            }
        });
    }

    private void translating(String text, String srcLang, String desLang) {
        MLResponse.MLTranslateInfo info = new MLResponse.MLTranslateInfo();
        info.srcLangCode = srcLang;
        info.desLangCode = desLang;
        info.text = text;
        info.translateText = "翻译中";
        info.status = MLResponse.kTranslating;
        EventBus.getDefault().post(new Events.OcrTranslatedEvent(info));
    }

    public String getDefaultDesLang(String srcLang) {
        if (codes != null) {
            // Needs at least two codes: returns the first code unless the source already is the
            // first, in which case it returns the second. Example: with codes {a, b}, srcLang a
            // gives b and any other srcLang gives a.
            return codes[0].equals(srcLang) ? codes[1] : codes[0];
        }
        return "";
    }

    public String getLangFromCode(String srcLang) {
        String lang = langMap.get(srcLang);
        return lang != null ? lang : langMap.get(codes[1]);
    }

    public String getCodeFromLang(String data) {
        for (Map.Entry<String, String> entry : langMap.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equals(data)) {
                return entry.getKey();
            }
        }
        // When no name matches, the second code is the default, the same fallback used by
        // getSrcLangCode and getLangFromCode.
        return codes[1];
    }

    public String getSrcLangCode(String srcLang) {
        for (String code  : codes) {
            if (code.equals(srcLang)) {
                return srcLang;
            }
        }
        return codes[1];
    }
}

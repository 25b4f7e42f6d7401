/*
 * Turns the JSON reply of an OCR translation request into a TranslateResult, and builds a JSON
 * body from a parsed result plus the saved language pair and image paths. parse returns null when
 * a JSONException is thrown. Otherwise errorCode holds the server's error value, or 12000 when no
 * content came back or a line lacks source or translation text, and items is set only when
 * errorCode ends as 0.
 */
package com.baidu.translate.ocr.data.parser;

import android.content.Context;

import com.baidu.translate.ocr.data.model.TextPair;
import com.baidu.translate.ocr.data.model.TranslateResult;
import com.baidu.translate.ocr.util.LangPrefs;
import com.baidu.translate.ocr.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultParser {

    /**
     * 解析ocr返回
     *
     * @return 返回null表示解析错误
     */
    public static TranslateResult parse(String content) {
        TranslateResult result = null;
        try {
            final JSONObject jobj = new JSONObject(content);
            result = new TranslateResult();
            // A missing error key reads as 0, which counts as success.
            result.errorCode = jobj.optInt("error");
            if (result.errorCode == 0) {
                result.summarySrc = jobj.optString("sumSrc");
                result.summaryDst = jobj.optString("sumDst");
                result.detectedLang = jobj.optString("detectLang");
                result.hitAb = jobj.optInt("isHitAB");
                result.direction = jobj.optInt("direction");
                JSONArray array = jobj.optJSONArray("content");
                // A missing or non-array content key is treated like an empty array.
                int length = (array == null) ? 0 : array.length();
                if (length == 0) { // 是否识别到内容
                    result.errorCode = 12000;
                } else {
                    List<TextPair> items = new ArrayList<TextPair>();
                    for (int i = 0; i < length; i++) {
                        TextPair item = new TextPair();
                        JSONObject obj = array.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, so items can be shorter
                        // than the array.
                        if (obj != null) {
                            // Missing keys and JSON null both become Java null here, so they fail
                            // the blank check below.
                            String source = obj.isNull("src") ? null : obj
                                    .optString("src");
                            String target = obj.isNull("dst") ? null : obj
                                    .optString("dst");
                            // 检查原文和译文是否为空
                            if (isBlank(source) || isBlank(target)) {
                                // One blank line rejects the whole reply: the result returns with
                                // 12000 and items still null, and lines already collected are
                                // dropped.
                                result.errorCode = 12000;
                                return result;
                            }
                            // source and target are non-null here because isBlank rejected null.
                            item.src = source.trim();
                            item.dst = target.trim();
                            item.rect = obj.optString("rect");
                            items.add(item);
                        }
                    }
                    result.items = items;
                }
            }
        } catch (JSONException e) {
            LogUtil.error(e);
            // A JSON error discards the partly filled result, so callers get null instead.
            result = null;
        }
        return result;
    }

    /**
     * Builds a body from LangPrefs' from/to languages, the summary texts and both image paths,
     * sending null paths as empty strings; returns null if building it throws.
     */
    public static String buildRequestBody(TranslateResult result, Context context, String rawImgPath, String cropImgPath) {
        String jsonString = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("from", LangPrefs.getFromLang(context));
            jsonObject.put("to", LangPrefs.getToLang(context));
            jsonObject.put("src", result.summarySrc);
            jsonObject.put("dst", result.summaryDst);
            jsonObject.put("imagePath", rawImgPath == null ? "" : rawImgPath);
            jsonObject.put("cropImagePath", cropImgPath == null ? "" : cropImgPath);

            jsonString = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * True for null, empty or whitespace-only text; for example, "  " trims to length 0.
     */
    private static boolean isBlank(String value) {
        return value == null || value.length() == 0
                || value.trim().length() == 0;
    }

}

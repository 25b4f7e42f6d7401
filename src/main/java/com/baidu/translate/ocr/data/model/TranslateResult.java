/*
 * Plain holder for one parsed translation reply; ResultParser fills most fields, and ResultPopup
 * sets sourceText and targetText.
 */
package com.baidu.translate.ocr.data.model;

import java.util.List;

/**
 * 解析服务器返回的翻译结果
 */
public class TranslateResult {

    public int errorCode;
    public List<TextPair> items;
    public String summarySrc;
    public String summaryDst;
    public String detectedLang;
    public String sourceText;
    public String targetText;
    public int hitAb;
    public int direction;

}

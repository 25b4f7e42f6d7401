/*
 * A request that also carries source and target language codes for translation.
 */
package com.xiaomi.lens.model;

public class MLTranslateRequest extends MLRequest {
    public String  inboundLanguage;  // 源语言CODE
    public String  outboundLanguage; // 目标语言CODE
}

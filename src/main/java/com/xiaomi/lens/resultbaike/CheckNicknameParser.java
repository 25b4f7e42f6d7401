/*
 * Parses a JSON string into a BaikeBean with Gson, bypassing JsonParser's reflective default
 * because the constructor passes false.
 */
package com.xiaomi.lens.resultbaike;

import android.text.TextUtils;

import com.google.gson.Gson;

public class CheckNicknameParser<O> extends JsonParser<BaikeBean> {

    public CheckNicknameParser() {
        super(false);
    }

    @Override
    public BaikeBean customParse(String json) {
        // Null is returned for empty input and for any parse failure, since every Throwable is
        // caught.
        BaikeBean checkNickBean = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                checkNickBean = new Gson().fromJson(json, BaikeBean.class);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return checkNickBean;
    }
}

/*
 * Serializes objects to JSON text through one shared Gson instance.
 */
package com.xiaomi.lens.utils;

import com.google.gson.Gson;

public class JsonUtils {

    private static final Gson sGson = new Gson();

    public static String toJson(Object obj) {
        return sGson.toJson(obj);
    }
}

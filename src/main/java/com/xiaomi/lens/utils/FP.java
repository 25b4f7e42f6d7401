/*
 * Every check treats null like empty, so callers need no separate null test: isEmpty(null) is true
 * for each overload and size(null) is 0.
 */
package com.xiaomi.lens.utils;

import java.util.Collection;

/**
 * Null-safe emptiness and size checks.
 */
public class FP {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static int size(Object[] array) {
        return array == null ? 0 : array.length;
    }
}

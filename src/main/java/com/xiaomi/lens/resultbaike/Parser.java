/*
 * Contract for turning a JSON string into an object of type T.
 */
package com.xiaomi.lens.resultbaike;

public interface Parser<T> {
    public T parse(String json);
}

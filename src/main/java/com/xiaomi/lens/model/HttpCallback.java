/*
 * Receives one HTTP call's outcome: the body text, or the exception that ended it.
 */
package com.xiaomi.lens.model;

public interface HttpCallback {

    public  void onSuccess(String content);
    public  void onFailure(Exception e);
}

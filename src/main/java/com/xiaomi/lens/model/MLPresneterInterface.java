/*
 * Lifecycle calls a presenter answers; nothing here enforces an order between them.
 */
package com.xiaomi.lens.model;

public interface MLPresneterInterface {
    void  start();
    void  onPause();
    void  onResume();
    void  clear();
    void  onStop();
    void  finish();
}

/*
 * Root of the card beans; each subclass reports an integer type through getType.
 */
package com.xiaomi.lens.card.bean;

public abstract class BaseBean {
    public abstract int getType();
}

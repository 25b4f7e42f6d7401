package com.xiaomi.lens.card.bean;

import java.util.List;

/**
 * Card bean with type code 4. The shown subclasses use codes 1 to 5, one each.
 */
public class Cookbook extends BaseBean {
    public int resultState;
    public List<CookbookItem> cookBooks;

    @Override
    public int getType() {
        return 4;
    }
}

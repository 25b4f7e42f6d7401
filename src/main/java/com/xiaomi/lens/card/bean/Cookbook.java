/*
 * Card bean holding a cookbook result list and its result state, reported as the adapter's
 * cookbook type.
 */
package com.xiaomi.lens.card.bean;

import com.xiaomi.lens.card.adapter.PeopleCardAdapter;

import java.util.List;

public class Cookbook extends BaseBean {
    public int resultState;
    public List<CookbookItem> cookBooks;

    @Override
    public int getType() {
        return PeopleCardAdapter.COOKBOOK_TYPE;
    }
}

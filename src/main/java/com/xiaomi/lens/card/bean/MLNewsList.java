/*
 * Card bean for a list of news items with a result code and status, reported as the adapter's news
 * type.
 */
package com.xiaomi.lens.card.bean;

import com.xiaomi.lens.card.adapter.PeopleCardAdapter;

import java.util.List;

public class MLNewsList extends BaseBean {
    public int resultCode;
    public String status;
    public List<NewsItemBean> newsResults;

    @Override
    public int getType() {
        return PeopleCardAdapter.NEWS_TYPE;
    }
}

/*
 * Header card bean wrapping the recognized object's info, reported as the adapter's people type;
 * objectInfo may be null, which CardTypeBean answers with null.
 */
package com.xiaomi.lens.card.bean;

import com.xiaomi.lens.card.adapter.PeopleCardAdapter;
import com.xiaomi.lens.model.MLResponse;

public class ResultHeaderBean extends BaseBean {
    public ResultHeaderBean(MLResponse.MLObjectInfo lensJsonBean) {
        objectInfo = lensJsonBean;
    }

    @Override
    public int getType() {
        return PeopleCardAdapter.PEOPLE_TYPE;
    }

    public MLResponse.MLObjectInfo objectInfo;
}

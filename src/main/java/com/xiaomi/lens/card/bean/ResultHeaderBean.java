package com.xiaomi.lens.card.bean;

import com.xiaomi.lens.model.MLResponse;

/**
 * Header card, type 3. objectInfo may be null, which CardTypeBean.getCardTypeName turns into a
 * null result.
 */
public class ResultHeaderBean extends BaseBean {
    public ResultHeaderBean(MLResponse.MLObjectInfo lensJsonBean) {
        objectInfo = lensJsonBean;
    }

    @Override
    public int getType() {
        return 3;
    }

    public MLResponse.MLObjectInfo objectInfo;
}

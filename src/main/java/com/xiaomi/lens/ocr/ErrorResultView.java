/*
 * Small result card shown when recognition fails. It uses the small-result layout and size and
 * cannot expand to full screen. initView fills its label and icon from the card type that
 * CardTypeBean returns for DETECT_FAIL.
 */
package com.xiaomi.lens.ocr;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.lens.GlobalSettings;
import com.xiaomi.lens.R;
import com.xiaomi.lens.card.bean.CardTypeBean;

public class ErrorResultView extends CardBaseView {
    public ErrorResultView(@NonNull Context context) {
        super(context, R.layout.view_small_result, R.dimen.dp_size_143_67);
    }

    @Override
    boolean canToFullScreen() {
        return false;
    }

    @Override
    void initView() {
        CardTypeBean objectType = CardTypeBean.getCardTypeName(GlobalSettings.LENS_OBJECT_RECOGNIZE_TYPE.DETECT_FAIL, getContext());
        TextView objectTypeView = (TextView) findViewById(R.id.object_type_id);
        ImageView objectTypeIcon = (ImageView) findViewById(R.id.recognize_card_icon);
        // If no card type is found, the layout's own label and icon stay unchanged.
        if (objectType != null) {
            objectTypeView.setText(objectType.getCardType());
            objectTypeView.setTextColor(getContext().getColor(android.R.color.black));
            objectTypeIcon.setImageDrawable(getContext().getResources().getDrawable(objectType.getImgCard()));
        }
    }
}

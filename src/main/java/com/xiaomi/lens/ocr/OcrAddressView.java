/*
 * Address result card: setData shows the first recognized address, and the three buttons open a
 * map, run a web search or copy using that same text. After the text is laid out once, a one-shot
 * layout listener makes it tappable only when its last line is ellipsized. Each tap then toggles
 * between a scrollable limit of 9 lines and a collapsed limit of 2.
 */
package com.xiaomi.lens.ocr;

import android.content.Context;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.resultbaike.LensJsonBean;
import com.xiaomi.lens.utils.AssistUtils;
import com.xiaomi.lens.view.TextCustomButton;

public class OcrAddressView extends OcrBaseView implements View.OnClickListener, View.OnLayoutChangeListener {


    private TextView addRessText;
    private View mExpand;

    public OcrAddressView(Context context) {
        super(context, R.id.stub_address);
    }


    @Override
    protected void initView() {
        TextCustomButton searchGps = (TextCustomButton) findViewById(R.id.search_gps);
        searchGps.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                // textForCopy returns the same text the search button reads, or "" before initView
                // has assigned the view.
                AssistUtils.startMap(getContext(), textForCopy());
                Statistics.event("OcrAddressNavigation");
            }
        });
        TextCustomButton searchAddress = (TextCustomButton) findViewById(R.id.search_addr);

        searchAddress.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                MiLensWebActivity.search(getContext(), addRessText.getText().toString());
                Statistics.event("OcrAddressSearch");
            }
        });

        TextCustomButton copyAddress = (TextCustomButton) findViewById(R.id.copy_addr);
        copyAddress.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                copy();
                Statistics.event("OcrAddressCopy");

            }
        });
        addRessText = (TextView) findViewById(R.id.addRess_text);
        addRessText.setOnClickListener(this);
    }

    public void setData(LensJsonBean.OcrBean data){
        // Needs a non-empty addresses array, since only index 0 is read. The listener is added on
        // each call and removes itself after its first layout pass.
        addRessText.setText(data.getAddresses()[0]);
        addRessText.addOnLayoutChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addRess_text:

                // Any limit below 9 counts as collapsed, so the first tap expands and the next one
                // collapses.
                if (addRessText.getMaxLines() < 9) {
                    addRessText.setMaxLines(9);
                    // 设置移动方法
                    addRessText.setMovementMethod(ScrollingMovementMethod.getInstance());
                } else {
                    addRessText.setMaxLines(2);
                    // Clearing the movement method lets TextView reset its clickable flag, so it
                    // is set again to keep later taps working.
                    addRessText.setMovementMethod(null);
                    addRessText.setClickable(true);
                }

                break;
            default:
                break;
        }
    }

    @Override
    String textForCopy() {
        return addRessText != null ? addRessText.getText().toString() : "";
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removed at once so the check runs on only one layout pass per setData.
        v.removeOnLayoutChangeListener(this);
        Layout layout = addRessText.getLayout();
        if (layout != null) {
            int n = layout.getLineCount();
            if (n > 0) {
                // An ellipsis on the last line means the address was cut by the line limit; only
                // then does tapping the text do anything.
                if (layout.getEllipsisCount(n - 1) > 0) {
                    addRessText.setClickable(true);
                } else {
                    addRessText.setClickable(false);
                }
            }
        }

    }
}

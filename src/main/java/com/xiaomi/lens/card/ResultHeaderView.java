/*
 * Header of a recognition result: object name, optional extra text, an encyclopedia summary with a
 * loading indicator, and a thumbnail. updateView reads a ResultHeaderBean, fills name and extra
 * text for success or possible results, then shows the summary and a thumbnail, falling back to
 * the processed image held by MiLensModel. Tapping the header opens the stored encyclopedia URL in
 * a web activity when the network is up; tapping the thumbnail opens ResultActivity. setObjectName
 * and setErrorText switch the text views between normal and error display.
 */
package com.xiaomi.lens.card;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.ResultActivity;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.card.bean.ResultHeaderBean;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.utils.NetWorkUtils;

public class ResultHeaderView extends LinearLayout implements View.OnClickListener {

    private String TAG = "ResultHeaderView";
    private ImageView imageView;
    private TextView  resultText;
    private TextView  additionText;
    private TextView  baikeText;
    private View      root;
    private ImageView baikeLoading;

    /**
     * Encyclopedia link opened when the header is tapped; an empty value makes header taps do
     * nothing.
     */
    private String mBaikeUrl;

    public ResultHeaderView(Context context) {
        this(context, null, -1);
    }

    public ResultHeaderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }


    public ResultHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_obj_result_content, this);
        imageView = (ImageView) findViewById(R.id.small_image_view);
        resultText = (TextView) findViewById(R.id.result_text);
        additionText = (TextView) findViewById(R.id.addition_text);
        baikeText = (TextView) findViewById(R.id.baike_text);
        baikeLoading = (ImageView) findViewById(R.id.baike_loading);
        root = findViewById(R.id.object_header);
        root.setOnClickListener(this);
        imageView.setOnClickListener(this);

        // Starts in loading state: spinner shown, summary hidden until setBaikeText is called.
        baikeLoading.setVisibility(View.VISIBLE);
        baikeText.setVisibility(View.GONE);
    }

    public void setRootMarginBottom(int bottom) {
        if (root != null) {
            // The cast requires root's layout params to be LinearLayout.LayoutParams.
            LinearLayout.LayoutParams layoutParams = (LayoutParams) root.getLayoutParams();
            layoutParams.bottomMargin = bottom;
            root.setLayoutParams(layoutParams);
        }
    }

    public void updateView(ResultHeaderBean bean) {
        if (bean == null || bean.objectInfo == null) {
            return;
        }
        String curObjName = bean.objectInfo.name;
        // Success and possible results are handled the same way; any other status leaves name,
        // extra text and URL as they were.
        switch (bean.objectInfo.resultStatus) {
            case MLResponse.kObjectResultSuccess:
                // setObjectName runs before setmAdditionText because changeShow re-shows the extra
                // text, and only the later call can hide it again when it is empty.
                setObjectName(curObjName);
                setmAdditionText(bean.objectInfo.additionInfo);
                mBaikeUrl = bean.objectInfo.baikeInfo != null ? bean.objectInfo.baikeInfo.url : "";
                setObjectHeaderClick(true);
                // Puts the summary back into loading state; setBaikeText below clears it again
                // only if a summary exists.
                baikeLoading();
                break;
            case MLResponse.kObjectResultPossible:
                setObjectName(curObjName);
                setmAdditionText(bean.objectInfo.additionInfo);
                mBaikeUrl = bean.objectInfo.baikeInfo != null ? bean.objectInfo.baikeInfo.url : "";
                setObjectHeaderClick(true);
                baikeLoading();
                break;


        }

        // With baikeInfo present but a null summary, the loading indicator set above stays
        // visible.
        if (bean.objectInfo.baikeInfo != null) {
            if (bean.objectInfo.baikeInfo.summary != null) {
                setBaikeText(bean.objectInfo.baikeInfo.summary);
            }
            // Uses the remote thumbnail if its URL is non-empty, otherwise the processed image.
            setSmallImage(bean.objectInfo.baikeInfo.thumbnailUrl,
                    MiLensModel.instance().getProcessImage());
        } else {
            setBaikeText("");
            // Without encyclopedia data the processed image is shown, or the image is cleared when
            // there is none.
            if (MiLensModel.instance().getProcessImage() != null) {
                imageView.setImageBitmap(MiLensModel.instance().getProcessImage());
            } else {
                imageView.setImageBitmap(null);
            }
        }

    }

    public void setSmallImage(String uri, Bitmap default_image) {
        // Glide loads the URL and shows the empty-item logo while loading and on error.
        if(!FP.isEmpty(uri)){
            Glide.with(getContext()).load(uri)
                    .placeholder(R.drawable.people_card_empty_item_logo)
                    .error(R.drawable.people_card_empty_item_logo)
                    .into(imageView);
        }else{
            // With no URL and no default bitmap the view keeps whatever image it already had.
            if (default_image != null) {
                imageView.setImageBitmap(default_image);
            }
        }

    }

    public void setObjectName(String name) {
        changeShow(false);
        resultText.setText(name);
    }

    public void setBaikeUrl(String url) {
        mBaikeUrl = url;
    }

    public void setBaikeText(String baike) {
        baikeLoading.setVisibility(GONE);
        baikeText.setVisibility(VISIBLE);
        baikeText.setText(baike);
    }

    public void setmAdditionText(String addition) {
        if (!TextUtils.isEmpty(addition)) {
            additionText.setText(addition);
            additionText.setVisibility(VISIBLE);
        } else {
            additionText.setVisibility(GONE);
        }
    }

    public void baikeLoading() {
        baikeLoading.setVisibility(VISIBLE);
        baikeText.setVisibility(GONE);
    }

    /**
     * 设置点击事件是否可用
     *
     * @param isClick
     */
    public void setObjectHeaderClick(boolean isClick) {
        // Applies to this whole layout, not only to the header child that has the click listener.
        setClickable(isClick);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.object_header:
                // Offline taps only show a network toast and open nothing.
                if (!NetWorkUtils.checkWifiAndGPRS()) {
                    MLToast.showInCamera(R.string.network_exception);
                    break;
                }
                if (!TextUtils.isEmpty(mBaikeUrl)) {
                    // The cast requires the view to sit inside an Activity context.
                    MiLensWebActivity.show((Activity) getContext(), mBaikeUrl);
                    // Tagged with the request source currently held by MiLensModel.
                    Statistics.eventFromAndType("NameBaike");
                }
                break;
            case R.id.small_image_view:
                ResultActivity.show(getContext());
                break;
        }
    }

    public void setErrorText(CharSequence text) {
        // Hides the name, summary and extra text views.
        changeShow(true);
    }

    /**
     * 切换正常显示与错误显示
     */
    private void changeShow(boolean error) {
        resultText.setVisibility(error ? GONE : VISIBLE);
        baikeText.setVisibility(error ? GONE : VISIBLE);
        additionText.setVisibility(error ? GONE : VISIBLE);
    }
}

/*
 * Object recognition result card that shows a thumbnail, the recognized name or an error, a baike
 * text with a looping dots animation while it loads, and an optional extra line. initView binds
 * the child views and wires the buttons, so every setter here uses views it assigned and needs it
 * to have run first. The header click opens mBaikeUrl in MiLensWebActivity. The search button
 * opens mSearchURL, and the other button hands "PAILITAO_FLAG" to the registered BaikeCallBack.
 * setObjectName and setErrorText switch between the result block and the error text, while
 * setBaikeText and stopAnimation end the animation started by baikeLoading.
 */
package com.xiaomi.lens.ocr;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.ResultActivity;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.utils.LensToast;
import com.xiaomi.lens.utils.NetWorkUtils;
import com.xiaomi.lens.utils.StringUtil;
import com.xiaomi.lens.view.TextCustomButton;

public class ObjectParentView extends OcrBaseView implements View.OnClickListener {

    /**
     * Receives button events; while it is null, that button click only records the statistic.
     */
    private BaikeCallBack baikeCallBack;
    private String mSearchURL;
    private String mBaikeUrl;
    private RelativeLayout objViewRes;
    private ImageView mSmallImageView;
    private TextView mResultTextView;
    private TextView mBaikeText;
    private TextCustomButton mPailitaoButton;
    private TextCustomButton mBdSearchPicture;
    private LinearLayout mObjectHeader;
    private TextView mErrorTextView;
    private View mResultInfoView;
    /**
     * Non-null only while a loading animation exists; both stop paths end it and reset it to null,
     * so baikeLoading builds a fresh one.
     */
    private ValueAnimator valueAnimator;
    private View mAdditionLine;
    private TextView mAdditionText;

    public ObjectParentView(Context context) {
        super(context, R.id.stub_obj_recognize);
    }



    public void setSmallImage(Uri imgUri, Bitmap bitmap) {
        // A URI takes precedence over the bitmap; with both null the current image stays.
        if (imgUri != null) {
            mSmallImageView.setImageURI(imgUri);
        } else if (null != bitmap) {
            mSmallImageView.setImageBitmap(bitmap);
        }
    }

    public void setObjectName(String objectName) {
        // Showing the result block and hiding the error text undoes an earlier setErrorText.
        mResultInfoView.setVisibility(VISIBLE);
        mResultTextView.setText(objectName);
        mErrorTextView.setVisibility(GONE);
    }

    public void setBaikeText(String baikeText) {
        // Ending the animation first keeps a later update frame from replacing the text set below.
        if (valueAnimator != null) {
            valueAnimator.end();
            valueAnimator = null;
        }
        mBaikeText.setText(baikeText);
    }

    public String getmBaikeUrl() {
        return mBaikeUrl;
    }

    public void setmBaikeUrl(String mBaikeUrl) {
        this.mBaikeUrl = mBaikeUrl;
    }

    public void setmAdditionText(String text){
        // A text that StringUtil.isEmpty reports as empty hides both the divider line and the text
        // instead of showing a blank row.
        if (!StringUtil.isEmpty(text)) {
            mAdditionText.setText(text);
            mAdditionLine.setVisibility(VISIBLE);
            mAdditionText.setVisibility(VISIBLE);
        } else {
            mAdditionLine.setVisibility(GONE);
            mAdditionText.setVisibility(GONE);
        }

    }

    @Override
    void initView() {
        mSmallImageView = (ImageView) findViewById(R.id.small_image_view);
        mSmallImageView.setOnClickListener(this);
        mResultTextView = (TextView) findViewById(R.id.result_text);

        mBaikeText = (TextView) findViewById(R.id.baike_text);

        mPailitaoButton = (TextCustomButton) findViewById(R.id.pailitao);
        // Records the statistic even when no callback is set.
        mPailitaoButton.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                Statistics.eventFromAndType("NameBuy");
                if (null != baikeCallBack) {
                    baikeCallBack.callBackBaike("PAILITAO_FLAG");
                }
            }
        });

        mBdSearchPicture = (TextCustomButton) findViewById(R.id.tcb_text_button);
        mBdSearchPicture.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                // Guards against a null URL, matching setSearchURL, which also makes the button
                // unclickable in that case.
                if (mSearchURL != null) {
                    MiLensWebActivity.show(getContext(), mSearchURL);
                    Statistics.eventFromAndType("NameSearch");
                }
            }
        });

        mObjectHeader = (LinearLayout) findViewById(R.id.object_header);
        mObjectHeader.setOnClickListener(this);
        mErrorTextView = (TextView) findViewById(R.id.result_error);
        mErrorTextView.setVisibility(GONE);
        mResultInfoView = findViewById(R.id.result_info);
        mResultInfoView.setVisibility(VISIBLE);
        mAdditionText = (TextView) findViewById(R.id.addition_text);
        mAdditionLine = (View) findViewById(R.id.addition_line);
        // Both addition views start hidden until setmAdditionText receives a non-empty text.
        mAdditionLine.setVisibility(GONE);
        mAdditionText.setVisibility(GONE);
    }
    // 取消百科动画
    public void stopAnimation(){
        if (valueAnimator != null) {
            valueAnimator.end();
            valueAnimator = null;
        }
    }

    //百科的动画
    public void baikeLoading() {

        // Frames of the dots cycle; ofInt(0, 4) yields values 0 through 4, and n % 4 folds 4 back
        // to 0, so a value of 2 shows ". .  " and 4 shows the blank frame.
        final String[] scoreText = {"     ", ".    ", ". .  ", ". . ."};
        // An existing animator is reused and restarted, so repeated calls add no extra update
        // listeners.
        if (valueAnimator == null) {
            valueAnimator = ValueAnimator.ofInt(0, 4).setDuration(1000);
            // Repeats without end, so only setBaikeText or stopAnimation stops it.
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int n = (Integer) animation.getAnimatedValue();
                    mBaikeText.setText("正在载入" + scoreText[n % scoreText.length]);
                }
            });
        }
        valueAnimator.start();
        // This string shows until the first update frame replaces it with the dotted text.
        mBaikeText.setText(getResources().getString(R.string.baike_loading));
    }


    public void setObjectHeaderClick(boolean isClick) {
        mObjectHeader.setClickable(isClick);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.object_header:
                // When NetWorkUtils.checkWifiAndGPRS fails, a toast is shown and no page opens;
                // when it passes but the URL is empty, nothing happens.
                if (NetWorkUtils.checkWifiAndGPRS()) {
                    if (!StringUtil.isEmpty(getmBaikeUrl())) {
                        // Casts the context to Activity, so this view must be created with an
                        // Activity context.
                        MiLensWebActivity.show((Activity) getContext(), getmBaikeUrl());
                        Statistics.eventFromAndType("NameBaike");
                    }
                } else {
                    LensToast.showInCamera(getContext(), R.string.network_exception, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.small_image_view:
                ResultActivity.show(getContext());
                break;
            default:
                break;
        }
    }

    public void setBaikeCallBack(BaikeCallBack baikeCallBack) {
        this.baikeCallBack = baikeCallBack;
    }

    public interface BaikeCallBack {
        void callBackBaike(String baikeStr);
    }

    public void setSearchURL(String mSearchURL) {
        this.mSearchURL = mSearchURL;
        // A null URL disables the button; any non-null string, even an empty one, enables it.
        if (mSearchURL == null) {
            mBdSearchPicture.setClickable(false);
        } else {
            mBdSearchPicture.setClickable(true);
        }
    }

    public void setErrorText(CharSequence errorString) {
        // Shows the error and hides the result block, the reverse of setObjectName.
        mErrorTextView.setText(errorString);
        mErrorTextView.setVisibility(VISIBLE);
        mResultInfoView.setVisibility(GONE);
    }

}

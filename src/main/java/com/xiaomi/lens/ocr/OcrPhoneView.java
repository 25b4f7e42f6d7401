/*
 * Phone result card: setData stores the first recognized number in phoneNum and shows it, and the
 * call, new-contact and copy buttons act on it. callPhone opens the dialer pre-filled instead of
 * placing a call. doSendSMSTo opens an SMS composer only when some app can handle it, and phone
 * and textForCopy expose the number.
 */
package com.xiaomi.lens.ocr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.resultbaike.LensJsonBean;
import com.xiaomi.lens.view.TextCustomButton;

public class OcrPhoneView extends OcrBaseView implements View.OnClickListener {


    /**
     * Starts empty, so a call before setData opens the dialer with "tel:" and no number.
     */
    private String phoneNum = "";
    private TextView phoneText;

    public OcrPhoneView(Context context) {
        super(context, R.id.stub_phones);
    }

    @Override
    protected void initView() {
        TextCustomButton callAnyone = (TextCustomButton) findViewById(R.id.call_anyone);
        callAnyone.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                callPhone(phoneNum);
                Statistics.event("OcrPhoneCall");
            }
        });
        TextCustomButton newContactButton = (TextCustomButton) findViewById(R.id.new_contact_p);
        newContactButton.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                newContact();
                Statistics.event("OcrPhoneContact");
            }
        });
        TextCustomButton copyButton = (TextCustomButton) findViewById(R.id.copy_phone);
        copyButton.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                copy();
                Statistics.event("OcrPhoneCopy");
            }
        });
        phoneText = (TextView) findViewById(R.id.phone_text);
    }

    public void setData(LensJsonBean.OcrBean data) {
        // Only the first entry is used, and the phones array must have at least one element.
        phoneNum = data.getPhones()[0];
        phoneText.setText(phoneNum);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

        }
    }

    @Override
    String phone() {
        // Same value as textForCopy after setData; this one reads the field, that one the view.
        return phoneNum;
    }

    @Override
    String textForCopy() {
        return phoneText != null ? phoneText.getText().toString() : "";
    }

    /**
     * 跳转到拨号界面，并填好号码
     * @param number
     */
    public void callPhone(String number) {
        // ACTION_DIAL only fills in the number; the user still has to start the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        // NEW_TASK lets the start succeed even when the view's context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
    /**
     * 调到发短信的界面,根据使用习惯，直接填了号码到短信（phoneNumber:要发短信的电话号码）
     * @param phoneNumber
     */
    public void doSendSMSTo(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + phoneNumber));
        // resolveActivity returns null when no app handles smsto:, and then a toast replaces the
        // launch, which would otherwise throw ActivityNotFoundException.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        } else {
            Toast.makeText(getContext(), "没有找到发送短信的服务。", Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Email result card: setEmail puts the recognized address in a text view, and the send, copy and
 * new-contact buttons all read from it. email and textForCopy return that text, and sendEmail
 * wraps it in a mailto: URI opened through a chooser.
 */
package com.xiaomi.lens.ocr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.view.TextCustomButton;

public class OcrEmailView extends OcrBaseView implements View.OnClickListener {


    private TextView mContent;

    public OcrEmailView(Context context) {
        super(context, R.id.stub_emails);
    }

    @Override
    protected void initView() {
        mContent = (TextView) findViewById(R.id.content);

        TextCustomButton emailButton = (TextCustomButton) findViewById(R.id.send_mail);
        emailButton.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                // Reads the current text at click time, so a later setEmail is picked up.
                sendEmail(getContext(), mContent.getText());
                Statistics.event("OcrMailSend");
            }
        });

        TextCustomButton copyButton = (TextCustomButton) findViewById(R.id.copy_content);
        copyButton.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                copy();
                Statistics.event("OcrMailCopy");
            }
        });

        TextCustomButton newContactButton = (TextCustomButton) findViewById(R.id.new_contact_p);
        newContactButton.setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                newContact();
                Statistics.event("OcrMailContact");
            }
        });
    }

    @Override
    String email() {
        // Returns the displayed text, so it is empty until setEmail runs.
        return mContent.getText().toString();
    }

    public void setEmail(String email){
        mContent.setText(email);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

        }
    }

    @Override
    String textForCopy() {
        // Falls back to "" when initView has not yet assigned the view.
        return mContent != null ? mContent.getText().toString() : "";
    }

    private void sendEmail(Context context, CharSequence email) {
        // The text is appended unescaped after "mailto:" and parsed by Uri.parse; ACTION_SENDTO
        // with this data offers only apps that handle mailto: in the chooser.
        String uriString = "mailto:" + email;
        Uri uri = Uri.parse(uriString);
        Intent it = new Intent(Intent.ACTION_SENDTO);
        it.setData(uri);
        context.startActivity(Intent.createChooser(it, "发Email"));
    }

}

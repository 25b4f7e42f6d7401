/*
 * Base for the action panels. The constructor inflates the shared layout_ocr_action into this
 * frame, then inflates the ViewStub whose id the subclass passes, then calls initView so the
 * subclass can find its views. Subclasses override textForCopy, phone and email to supply the
 * values that copy and newContact use, and the defaults are empty strings.
 */
package com.xiaomi.lens.ocr;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.xiaomi.lens.R;
import com.xiaomi.lens.utils.MLToast;

/**
 * Panel for one recognised value. layout_ocr_action holds one ViewStub per panel kind; the
 * subclass names its stub, which is inflated before initView runs.
 */
public abstract class OcrBaseView extends FrameLayout {

    public OcrBaseView(Context context, int stubId) {
        super(context);
        inflate(context, R.layout.layout_ocr_action, this);
        ((ViewStub) findViewById(stubId)).inflate();
        // initView runs inside the superclass constructor, before the subclass's field
        // initialisers. It must not rely on fields that the subclass constructor sets.
        initView();
    }

    abstract void initView();

    String textForCopy() {
        return "";
    }

    String phone() {
        return "";
    }

    String email() {
        return "";
    }

    protected void copy() {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText(null, textForCopy());
        cm.setPrimaryClip(mClipData);
        MLToast.showInCamera(R.string.copy_done);
    }

    /**
     * Opens the new-contact screen with the panel's phone and email filled in.
     */
    protected void newContact() {
        Intent addIntent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
        addIntent.setType("vnd.android.cursor.dir/person");
        // Each setType replaces the one before, and setType also clears the data URI, so the
        // intent goes out with the raw_contact type alone.
        addIntent.setType("vnd.android.cursor.dir/contact");
        addIntent.setType("vnd.android.cursor.dir/raw_contact");
        addIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone());
        addIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email());
        getContext().startActivity(addIntent);
    }
}

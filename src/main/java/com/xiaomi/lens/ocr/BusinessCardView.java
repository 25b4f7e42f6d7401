/*
 * Shows a recognized business card inside the expandable frame of CardBaseView and turns its items
 * into clipboard text or a prefilled new-contact screen. updateViewByData stores the card info
 * that every later lookup reads. The lookups go through handleStringInfo, which asks that info for
 * the values of given item types. The base class drives handleChildViews with an expansion
 * progress, and it stretches the content view between a normal and a full height. The buttons
 * wired in initView lead to copy in the base class and to newContact here.
 */
package com.xiaomi.lens.ocr;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.resultbean.MLBusinessCardInfo;
import com.xiaomi.lens.widget.OcrContentView;

import java.util.ArrayList;
import java.util.List;

public class BusinessCardView extends CardBaseView {

    private OcrContentView ocrContentView;
    private FrameLayout.LayoutParams ocrContentLayoutParams;
    private MLBusinessCardInfo mMLBusinessCardInfo;
    private int fullHeight;
    private int normalHeight;

    public BusinessCardView(Context context) {
        super(context, R.layout.layout_person_card);
    }

    /**
     * Runs from the CardBaseView constructor, before this class's constructor body, so the fields
     * assigned here are ready once construction ends.
     */
    @Override
    void initView() {
        ocrContentView = findViewById(R.id.card_content_view);
        ocrContentLayoutParams = (LayoutParams) ocrContentView.getLayoutParams();
        findViewById(R.id.new_contact_card).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.eventFromAndType("BusinessCardNewContact");
                newContact();
            }
        });
        findViewById(R.id.copy_card).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.eventFromAndType("BusinessCardCopy");
                copy();
            }
        });
        TextView textView = findViewById(R.id.object_type_id);
        ImageView imageView = findViewById(R.id.recognize_card_icon);
        textView.setText(R.string.business_card_type);
        imageView.setImageResource(R.drawable.person_card_icon_logo);
        // Pixel heights of the content view when collapsed and fully expanded; handleChildViews
        // interpolates between them.
        normalHeight = getResources().getDimensionPixelSize(R.dimen.dp_size_228_33);
        fullHeight = getResources().getDimensionPixelSize(R.dimen.dp_size_570_67);
    }

    @Override
    String textForCopy() {
        // Builds one name：value line per item, in list order, with newlines only between items.
        // Example: two items give "A：1\nB：2" with no trailing newline; no info or no items gives
        // an empty string.
        StringBuilder contentBuild = new StringBuilder();
        if (mMLBusinessCardInfo != null && mMLBusinessCardInfo.BusinessCardItems != null) {
            for (int i = 0;i < mMLBusinessCardInfo.BusinessCardItems.size(); i++) {
                MLBusinessCardInfo.CardItemInfo cardItemInfo =mMLBusinessCardInfo.BusinessCardItems.get(i);
                contentBuild.append(cardItemInfo.name()).append("：").append(cardItemInfo.value());
                if (i != (mMLBusinessCardInfo.BusinessCardItems.size() - 1)) {
                    contentBuild.append("\n");
                }
            }
        }
        return contentBuild.toString();
    }

    /**
     * Collects the item types listed in INSERT_OTHER, in that list's order, for the contact notes.
     * For each type only the first matching item is used, and every line ends with a newline, so a
     * non-empty result has a trailing one.
     */
    String other(){
        StringBuilder builder = new StringBuilder();
        if (mMLBusinessCardInfo != null && mMLBusinessCardInfo.BusinessCardItems != null) {
            for (int item : MLBusinessCardInfo.INSERT_OTHER) {
                for (MLBusinessCardInfo.CardItemInfo itemInfo : mMLBusinessCardInfo.BusinessCardItems) {
                    if (itemInfo.ItemType == item) {
                        builder.append(itemInfo.name()).append(":").append(itemInfo.value()).append("\n");
                        break;
                    }
                }
            }
        }
        return builder.toString();
    }

    private ArrayList<String> multSelect(int... key) {
        return handleStringInfo(key);
    }

    /**
     * First value of the given type, or an empty string when the list is null or empty.
     */
    private String onlyOneSelect(int key) {
        List<String> info = handleStringInfo(key);
        return info != null && info.size() > 0 ? info.get(0) : "";
    }

    /**
     * Returns an empty list when no card info is stored; otherwise whatever cardValue returns,
     * which callers still check for null.
     */
    private ArrayList<String> handleStringInfo(int... key) {
        ArrayList<String> stringList = new ArrayList<>();
        if (mMLBusinessCardInfo != null) {
            stringList = mMLBusinessCardInfo.cardValue(key);
        }
        return stringList;
    }

    public void updateViewByData(MLBusinessCardInfo info) {
        // The info is stored even when it has no card data, so copy and newContact read it; only
        // the displayed content is left unchanged in that case.
        mMLBusinessCardInfo = info;
        if (info != null &&info.hasCardInfo()){
            ocrContentView.updatePersonCard(info);
        }
    }

    /**
     * Opens the system insert-contact screen prefilled from the stored card. Single-valued fields
     * take the first value of their type, and missing ones are sent as empty strings. Company and
     * job title join several types. Addresses, the WEIBO value and the website go in as extra data
     * rows.
     */
    protected void newContact() {
        Intent addIntent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
        addIntent.setType("vnd.android.cursor.dir/person");
        addIntent.setType("vnd.android.cursor.dir/contact");
        addIntent.setType("vnd.android.cursor.dir/raw_contact");
        addIntent.putExtra(ContactsContract.Intents.Insert.NAME, onlyOneSelect(Constants.NAME_CHINESE));
        addIntent.putExtra(ContactsContract.Intents.Insert.PHONETIC_NAME, onlyOneSelect(Constants.NAME_ENGLISH));
        addIntent.putExtra(ContactsContract.Intents.Insert.PHONE, onlyOneSelect(Constants.CELLPHONE_NUM));
        addIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, onlyOneSelect(Constants.TELEPHONE_NUM)).putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, "电话");
        addIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, onlyOneSelect(Constants.FAX_NUM)).putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, "传真");
        addIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, onlyOneSelect(Constants.EMAIL));
        addIntent.putExtra(ContactsContract.Intents.Insert.IM_HANDLE, onlyOneSelect(Constants.QQ_NUM));
        addIntent.putExtra(ContactsContract.Intents.Insert.NOTES, other());
        addIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, genMultLinesString(multSelect(Constants.COMPANY_CHINESE, Constants.COMPANY_ENGLISH)));
        // Job title is the joined department values, the same separator, then the joined title
        // values; when both lists are empty the result is the separator alone.
        addIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, genMultLinesString(multSelect(Constants.DEPARTMENT_CHINESE, Constants.DEPARTMENT_ENGLISH)) + "\b\b\b" + genMultLinesString(multSelect(Constants.TITLE_CHINESE, Constants.TITLE_ENGLISH)));
        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        // Each address value becomes its own work postal row, so a card with both ADDRESS_CHINESE
        // and ADDRESS_ENGLISH values yields two addresses.
        ArrayList<String> address = multSelect(Constants.ADDRESS_CHINESE, Constants.ADDRESS_ENGLISH);
        if (address != null && address.size() > 0) {
            for (String addres : address) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
                row.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, addres);
                data.add(row);
            }
        }
        String weibo = onlyOneSelect(Constants.WEIBO);
        // Added only when present, as an IM row with a custom protocol name.
        if (!TextUtils.isEmpty(weibo)) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
            row.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
            row.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, "微博");
            row.put(ContactsContract.CommonDataKinds.Im.DATA, weibo);
            data.add(row);
        }
        String website = onlyOneSelect(Constants.URL);
        if (!TextUtils.isEmpty(website)) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            row.put(ContactsContract.CommonDataKinds.Website.URL, website);
            data.add(row);
        }
        // The collected rows travel in the DATA extra; an empty list adds no rows.
        addIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        getContext().startActivity(addIntent);
    }

    /**
     * Joins values with a three-backspace separator between entries, not after the last. Example:
     * [x, y] gives x, separator, y; an empty list gives an empty string, and so does null.
     */
    private String genMultLinesString(ArrayList<String> list) {
        if (list != null) {
            StringBuilder build = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                build.append(list.get(i));
                if (i != list.size() - 1) {
                    build.append("\b\b\b");
                }
            }
            return build.toString();
        }
        return "";
    }

    @Override
    void handleChildViews(float progress) {
        int h = (int) ((fullHeight - normalHeight)*progress + normalHeight);
        ocrContentLayoutParams.height = h;
        ocrContentView.setLayoutParams(ocrContentLayoutParams);
    }
}

/*
 * Turns one tapped card value into a matching action panel and shows it in a dialog that closes on
 * an outside tap. For the phone, address, URL and date panels, showOcrActionDialog wraps the text
 * in a one-element array on a new OcrBean. The email panel takes the text directly. A type with no
 * case returns before any dialog is built.
 */
package com.xiaomi.lens.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.R;
import com.xiaomi.lens.ocr.OcrAddressView;
import com.xiaomi.lens.ocr.OcrEmailView;
import com.xiaomi.lens.ocr.OcrPhoneView;
import com.xiaomi.lens.ocr.OcrUrlView;
import com.xiaomi.lens.ocr.OcrcalendarView;
import com.xiaomi.lens.resultbaike.LensJsonBean;
import com.xiaomi.lens.widget.OcrContentView;

/**
 * Actions on one tapped value of a card. The type is a business card item type: 2/3 phone,
 * 4 email, 14/15 address, 17 URL, 18 date. Other types open nothing.
 */
public class OcrActionDialog extends Dialog {

    public static void showOcrActionDialog(Context context, OcrContentView.OcrClickBean bean) {
        LensJsonBean.OcrBean ocrBean = new LensJsonBean.OcrBean();
        // The panels read arrays from the OcrBean, and this one-element array makes the tapped
        // value their only entry.
        String[] values = {bean.text};
        // Every handled case assigns this, and the default case returns, so it is always set
        // before the dialog uses it.
        View panel;
        switch (bean.type) {
            case Constants.CELLPHONE_NUM:
            case Constants.TELEPHONE_NUM:
                ocrBean.setPhones(values);
                OcrPhoneView phoneView = new OcrPhoneView(context);
                phoneView.setData(ocrBean);
                panel = phoneView;
                break;
            case Constants.EMAIL:
                OcrEmailView emailView = new OcrEmailView(context);
                emailView.setEmail(bean.text);
                panel = emailView;
                break;
            case Constants.ADDRESS_CHINESE:
            case Constants.ADDRESS_ENGLISH:
                ocrBean.setAddresses(values);
                OcrAddressView addressView = new OcrAddressView(context);
                addressView.setData(ocrBean);
                panel = addressView;
                break;
            case Constants.URL:
                ocrBean.setUrls(values);
                OcrUrlView urlView = new OcrUrlView(context);
                urlView.setData(ocrBean);
                panel = urlView;
                break;
            case Constants.DATE:
                ocrBean.setDates(values);
                OcrcalendarView calendarView = new OcrcalendarView(context);
                calendarView.setData(ocrBean);
                panel = calendarView;
                break;
            // Unknown types leave here, so no empty dialog is ever shown.
            default:
                return;
        }
        OcrActionDialog dialog = new OcrActionDialog(context);
        // The panel becomes the whole dialog content, laid out by the HalfTranslateFullDialog
        // style that the constructor passes.
        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public OcrActionDialog(@NonNull Context context) {
        super(context, R.style.HalfTranslateFullDialog);
    }
}

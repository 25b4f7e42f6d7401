/*
 * Floating action bar shown over recognized text. A caller passes the text, a numeric type and a
 * position to showOcrFunction. That method picks which buttons are visible, measures the bar's
 * width from them and clamps its margins inside the screen. A tap on any button first notifies the
 * FunctionClick listener and hides the bar, then runs that button's action using the stored
 * ocrText and type. The type chooses both the special button's label in updateAction and its
 * action in sendFunction, so the two switches must stay in step.
 */
package com.xiaomi.lens.ocr;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.model.HttpStatisticManager;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.model.TranslateModel;
import com.xiaomi.lens.utils.AssistUtils;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.utils.SystemTools;
import com.xiaomi.lens.utils.UiUtils;

import java.util.Date;

public class CopyFunctionView extends LinearLayout implements View.OnClickListener {
    private LinearLayout root;
    private TextView specialFunction;
    private TextView callPhoneView;
    private TextView translateView;
    /**
     * Pixel width of the special button for the current type, or zero when it is hidden. It is
     * kept apart from itemWidth because its width varies by type while the other buttons share one
     * width.
     */
    private int specialWidth;
    private String ocrText;
    private int screenWidth;
    private int screenHeight;
    private int itemWidth;
    /**
     * Fixed bar height, used only to keep the bar from running past the bottom edge.
     */
    private int height;
    /**
     * Type code from the last showOcrFunction call, read again on click by sendFunction.
     */
    private int type;
    private FunctionClick functionClick;

    public void setFunctionClick(FunctionClick functionClick) {
        this.functionClick = functionClick;
    }

    /**
     * The parent must be a FrameLayout and this view must already have layout params, since they
     * are cast and edited in place. updateAction runs before getTotalVisibleWidth because it
     * changes which children are visible.
     */
    public void showOcrFunction(int type, String ocr, int top, int left) {
        ocrText = ocr;
        this.type = type;
        setVisibility(VISIBLE);
        updateAction(type);
        int marginLeft = left;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        // A negative top snaps to 0, and a bar that would pass the bottom is moved up so that its
        // bottom meets screenHeight.
        if (top < 0) {
            top = 0;
        } else if (height + top > screenHeight) {
            top = screenHeight - height;
        }
        layoutParams.topMargin = top;
        int width = getTotalVisibleWidth();
        // Same clamp horizontally, using the measured width. For example, with screenWidth 1080,
        // width 450 and left 700, the sum 1150 exceeds 1080, so the margin becomes 630.
        if (marginLeft < 0) {
            marginLeft = 0;
        } else if (marginLeft + width > screenWidth) {
            marginLeft = screenWidth - width;
        }
        layoutParams.leftMargin = marginLeft;
        setLayoutParams(layoutParams);
    }

    /**
     * Translate and call are reset to hidden and the special button to shown. Each known type then
     * sets the special button's label and width; any other type hides it and shows translate
     * instead.
     */
    private void updateAction(int type) {
        int text = 0;
        translateView.setVisibility(GONE);
        callPhoneView.setVisibility(GONE);
        specialFunction.setVisibility(VISIBLE);
        switch (type) {
            case 5: //网址，直接跳转
                specialWidth = getResources().getDimensionPixelOffset(R.dimen.copy_function_other_width);
                text = R.string.text_open_url;
                break;
            case 3:
                text = R.string.text_search_gps;
                specialWidth = getResources().getDimensionPixelOffset(R.dimen.copy_function_item_width);
                break;
            case 1:
                specialWidth = getResources().getDimensionPixelOffset(R.dimen.copy_function_item_width);
                text = R.string.text_send_mail;
                break;
            case 2:
                specialWidth = getResources().getDimensionPixelOffset(R.dimen.copy_function_new_contact_width);
                text = R.string.text_new_contact_p;
                // Only the contact type also offers dialing the number.
                callPhoneView.setVisibility(VISIBLE);
                break;
            case 4:
                specialWidth = getResources().getDimensionPixelOffset(R.dimen.copy_function_other_width);
                text = R.string.text_new_schedule;
                break;
            default:
                specialWidth = 0;
                translateView.setVisibility(VISIBLE);
                specialFunction.setVisibility(GONE);
                break;
        }
        // The default branch leaves text at 0, so the hidden special button keeps whatever label
        // it had before.
        if (text != 0) {
            specialFunction.setText(text);
        }
    }

    /**
     * Counts visible children other than the special button, gives each one itemWidth, then adds
     * specialWidth. For example, three such children at 100 px plus a 150 px special button give
     * 450 px.
     */
    private int getTotalVisibleWidth() {
        int count = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view.getVisibility() == VISIBLE && view.getId() != R.id.tv_special_function) {
                count++;
            }
        }
        return itemWidth * count + specialWidth;
    }

    /**
     * Both shorter constructors delegate to the full one with defStyleAttr -1.
     */
    public CopyFunctionView(Context context) {
        this(context, null, -1);
    }

    public CopyFunctionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CopyFunctionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the layout into this view; every findViewById below depends on this having run
        // first.
        LayoutInflater.from(context).inflate(R.layout.layout_ocr_function_view, this);
        root = (LinearLayout) findViewById(R.id.function_root);
        specialFunction = (TextView) findViewById(R.id.tv_special_function);
        callPhoneView = (TextView) findViewById(R.id.tv_play_phone);
        specialFunction.setOnClickListener(this);
        callPhoneView.setOnClickListener(this);
        findViewById(R.id.tv_copy).setOnClickListener(this);
        findViewById(R.id.tv_search).setOnClickListener(this);
        translateView = (TextView) findViewById(R.id.tv_translate);
        translateView.setOnClickListener(this);
        // Screen size is read once here, so later clamping uses the size at construction time.
        screenHeight = UiUtils.getScreenHeight(context);
        screenWidth = UiUtils.getScreenWidth(context);
        itemWidth = getResources().getDimensionPixelSize(R.dimen.copy_function_item_width);
        height = getResources().getDimensionPixelSize(R.dimen.ocr_function_height) + getResources().getDimensionPixelSize(R.dimen.dp_size_47);
    }

    private void handleFunction() {
        if (functionClick != null) {
            functionClick.onFunctionClick();
        }
    }

    /**
     * Dispatches on the same type codes as updateAction. Empty text, or a type with no case, does
     * nothing.
     */
    private void sendFunction() {
        if (!FP.isEmpty(ocrText)) {
            switch (type) {
                case 5: //网址，直接跳转
                    open(ocrText);
                    break;
                case 3:
                    AssistUtils.startMap(getContext(), ocrText);
                    break;
                case 1:
                    sendEmail();
                    break;
                case 2:
                    newContact();
                    break;
                case 4:
                    newSchedule();
                    break;
            }
        }
    }

    /**
     * The target language comes from shared preferences, defaulting to empty. The source language,
     * and a fallback target when none is stored, are derived only when cached OCR info exists.
     * Otherwise the request is posted with an empty source and whatever target was stored.
     */
    private void translate() {
        String desLang = (String) SPUtil.getInstant().getFromSp("translateLangKey", "");
        String srcLang = "";
        MLResponse.MLOcrInfo ocrInfo = MiLensModel.instance().getCacheOcrInfo();
        if (ocrInfo != null) {
            srcLang = TranslateModel.instance.getSrcLangCode(ocrInfo.srcLang);
            if (FP.isEmpty(desLang)) {
                desLang = TranslateModel.instance.getDefaultDesLang(srcLang);
            }
        }
        TranslateModel.instance.postTranslate(ocrText, desLang, srcLang);
    }

    private void search() {
        if (!FP.isEmpty(ocrText)) {
            MiLensWebActivity.search(getContext(), ocrText);
        } else {
            MLToast.show("搜索内容为空");
        }
    }

    /**
     * Writes the text as an unlabeled plain clip. If no clipboard service is returned, nothing is
     * copied and no message is shown.
     */
    private void copy() {
        if (!FP.isEmpty(ocrText)) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(null, ocrText);
                clipboard.setPrimaryClip(clip);
                MLToast.showInCamera("复制成功");
            }
        } else {
            MLToast.show("复制内容为空");
        }
    }

    /**
     * Parses a date out of the text and opens a calendar insert screen starting at it. When
     * parsing yields null, the tap silently does nothing.
     */
    private void newSchedule() {
        Date date = SystemTools.parseDate(ocrText);
        if (date != null) {
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime());

            Context context = getContext();
            // Checking for a handling app first means a missing calendar app produces a toast
            // rather than a failed start.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                MLToast.showInCamera("未找到日历服务");
            }
        }

    }

    private void open(String url) {
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        } else {
            MLToast.showInCamera(R.string.can_not_open_url);
        }
    }

    /**
     * Builds a mailto URI from the whole text and lets the user pick a mail app through a chooser.
     */
    private void sendEmail() {
        String uriText = "mailto:" + ocrText;
        Uri uri = Uri.parse(uriText);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        getContext().startActivity(Intent.createChooser(sendIntent, "发Email"));
    }

    /**
     * Opens the contacts insert screen with the text as the phone number. setType replaces any
     * earlier type, so the intent carries only the last one.
     */
    private void newContact() {
        Intent addIntent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
        addIntent.setType("vnd.android.cursor.dir/person");
        addIntent.setType("vnd.android.cursor.dir/contact");
        addIntent.setType("vnd.android.cursor.dir/raw_contact");
        if (ocrText != null) {
            addIntent.putExtra(ContactsContract.Intents.Insert.PHONE, ocrText);
        }
        getContext().startActivity(addIntent);
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call.
     * FLAG_ACTIVITY_NEW_TASK lets it start from a context that is not an activity.
     */
    private void callPhone() {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ocrText));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // For every button, the listener is notified and the bar hidden before any action runs.
        handleFunction();
        setVisibility(GONE);
        switch (v.getId()) {
            case R.id.tv_special_function:
                sendFunction();
                break;
            case R.id.tv_play_phone:
                // Each fixed button logs the same event name both locally and through
                // HttpStatisticManager before acting.
                Statistics.event("OcrFunctionCallPhone");
                HttpStatisticManager.getInstance().sentStatisticRequest("OcrFunctionCallPhone");
                callPhone();
                break;
            case R.id.tv_copy:
                Statistics.event("OcrFunctionCopy");
                HttpStatisticManager.getInstance().sentStatisticRequest("OcrFunctionCopy");
                copy();
                break;
            case R.id.tv_search:
                Statistics.event("OcrFunctionSearch");
                HttpStatisticManager.getInstance().sentStatisticRequest("OcrFunctionSearch");
                search();
                break;
            case R.id.tv_translate:
                Statistics.event("OcrFunctionTranslate");
                HttpStatisticManager.getInstance().sentStatisticRequest("OcrFunctionTranslate");
                translate();
                break;
        }
    }

    /**
     * Callback raised on every button tap, before the tapped action runs.
     */
    public interface FunctionClick {
        void onFunctionClick();
    }
}

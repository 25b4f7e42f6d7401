/*
 * Full-screen screen that lets the user pick and swap the OCR source and target languages.
 * handleIntent merges the launch configuration with defaults, writes its language pair to
 * LangPrefs and starts OcrStats. From then on LangPrefs holds the pair that refreshLangLabels, the
 * swap button and the language popup read or write. While the popup is open, the back and language
 * buttons give way to commit and cancel; the popup's dismiss listener swaps them back and repaints
 * the labels. The fromLang and toLang fields cache the last pair shown, so refreshLangLabels can
 * tell when it changed.
 */
package com.baidu.translate.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.translate.ocr.popup.LangPopup;
import com.baidu.translate.ocr.popup.ReminderDialog;
import com.baidu.translate.ocr.popup.ResultPopup;
import com.baidu.translate.ocr.stats.OcrStats;
import com.baidu.translate.ocr.util.LangNameResolver;
import com.baidu.translate.ocr.util.LangPrefs;

/**
 * 翻译OCR主界面
 */
public class TransOcrActivity extends Activity implements View.OnClickListener {

    // 语言选择面板
    private LangPopup langDialog;
    // 配置
    private TransOcrConfig ocrConfig;

    // 提示语
    private TextView reminderText;
    // 顶部栏
    private View topLayout;
    //返回按钮
    private View backButton;
    //交换按钮
    private View exchangeButton;
    //语言选择的按钮
    private View langShowButton;
    //确认语言更改的按钮
    private View commitButton;
    //放弃语言更改的按钮
    private View cancelButton;
    //语言选择按钮的文案
    private TextView fromLangText, toLangText;

    // 当前语言
    private String fromLang, toLang;
    // 提醒模式
    private int reminderMode;
    // 识别结果容器
    private ViewGroup resultContainer;

    // 状态检查器
    private ResultPopup resultPopup;
    private ReminderDialog reminderDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flag, flag);
        // handleIntent has to run before initViews: initViews ends in refreshLangLabels, which
        // reads LangPrefs and the cached pair that handleIntent fills in.
        setContentView(R.layout.bdtrans_activity_ocr);

        // 处理Intent

        handleIntent(getIntent());
        // 初始化View
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the OcrStats.init call made in handleIntent.
        OcrStats.release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reached instead of onCreate when show() finds this activity already on top, so the new
        // configuration replaces the old one and its pair is written to LangPrefs.
        super.onNewIntent(intent);
        // 处理Intent
        handleIntent(intent);
    }

    // 处理Intent，初始化OCR配置
    private void handleIntent(Intent intent) {
        // show() leaves out the extra when its config is null, so this can be null before
        // withDefaults runs.
        ocrConfig = intent.getParcelableExtra("trans_ocr_config");
        // 填补默认值
        ocrConfig = TransOcrConfig.withDefaults(this, ocrConfig);
        // 拉起来后立即保存-- fromLang, toLang--
        fromLang = ocrConfig.getFromLang();
        toLang = ocrConfig.getToLang();

        LangPrefs.setFromLang(this, fromLang);
        LangPrefs.setToLang(this, toLang);
        OcrStats.init(ocrConfig.getStatsProduct(), ocrConfig.getStatsChannel());
    }

    // 初始化View
    private void initViews() {
        topLayout = findViewById(R.id.bdtrans_ocr_top_layout);
        backButton = findViewById(R.id.bdtrans_ocr_back_btn);
        exchangeButton = findViewById(R.id.bdtrans_ocr_lang_exchange_btn);
        langShowButton = findViewById(R.id.bdtrans_ocr_lang_show_btn);
        commitButton = findViewById(R.id.bdtrans_ocr_lang_commit_btn);
        cancelButton = findViewById(R.id.bdtrans_ocr_lang_cancel_btn);
        fromLangText = findViewById(R.id.bdtrans_ocr_lang_from_text);
        toLangText = findViewById(R.id.bdtrans_ocr_lang_to_text);
        reminderText = findViewById(R.id.bdtrans_ocr_reminder_text);
        resultContainer = findViewById(R.id.bdtrans_ocr_result_container);

        topLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        exchangeButton.setOnClickListener(this);
        langShowButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        refreshLangLabels();
    }

    // view的点击监听
    @Override
    public void onClick(View v) {
        // Views are matched by identity; the top bar and the language button both open the same
        // popup.
        if (v == backButton) {
            finish();
        } else if (v == topLayout) {
            showLangDialog();
        } else if (v == exchangeButton) {
            exchangeLangSettings();
        } else if (v == langShowButton) {
            showLangDialogFromButton();
        } else if (v == commitButton) {
            commitChange();
        } else if (v == cancelButton) {
            cancelChange();
        }
    }

    // 显示语言选择面板
    private void showLangDialog() {
        //面板未初始化或未显示时才展示
        if (langDialog == null || !langDialog.isShowing()) {
            showLangPopup();
        }
    }

    // 交换语言设置
    private void exchangeLangSettings() {
        String fromLang = LangPrefs.getFromLang(this);
        String toLang = LangPrefs.getToLang(this);
        // 交换设置存储
        LangPrefs.setFromLang(this, toLang);
        LangPrefs.setToLang(this, fromLang);
        // 刷新界面上显示的语言
        refreshLangLabels();

        // The reminder text is only rewritten when reminderMode is nonzero.
        if (reminderMode != 0) {
            updateReminder();
        }
    }

    // 显示语言选择面板
    private void showLangDialogFromButton() {
        if (langDialog == null || !langDialog.isShowing()) {
            showLangPopup();
        }
    }

    // 确定语言选择
    private void commitChange() {
        // Does nothing unless the popup is open. Choosing the same language on both sides shows an
        // error and keeps the popup open, with nothing saved.
        if (langDialog != null && langDialog.isShowing()) {
            String fromLang = langDialog.getFromLang();
            String toLang = langDialog.getToLang();
            // 检查是否合法
            if (fromLang.equals(toLang)) {
                reminderText.setVisibility(View.VISIBLE);
                reminderText.setText(R.string.bdtrans_ocr_lang_choose_error);
                return;
            }

            // 存储设置
            LangPrefs.setFromLang(this, fromLang);
            LangPrefs.setToLang(this, toLang);
            // Dismissing after the prefs are written matters: the dismiss listener calls
            // refreshLangLabels, which reads LangPrefs, so the labels show the new pair.
            langDialog.dismiss();
        }
    }

    // 取消语言选择
    private void cancelChange() {
        // Dismisses without touching LangPrefs, so the dismiss listener repaints the labels from
        // the pair that was already saved.
        if (langDialog != null) {
            langDialog.dismiss();
        }
    }

    // 显示语言面板
    private void showLangPopup() {
        // Created once with the configured language options and then reused; every show installs a
        // fresh OnDismissListener in place of the previous one.
        if (langDialog == null) {
            langDialog = new LangPopup(this, ocrConfig.getLangOptions());
        }

        langDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                refreshLangLabels();
                backButton.setVisibility(View.VISIBLE);
                langShowButton.setVisibility(View.VISIBLE);
                commitButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                if (reminderMode != 0) {
                    updateReminder();
                }
            }
        });
        backButton.setVisibility(View.GONE);
        langShowButton.setVisibility(View.GONE);
        commitButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        // Anchored to the top bar and given the current height of the result container.
        langDialog.showAt(topLayout, resultContainer.getHeight());
    }

    // 刷新顶层栏语言标签：读取配置并更新fromLang,toLang，并通知langPopup
    private void refreshLangLabels() {
        // 当前语言设定
        String fromLang = LangPrefs.getFromLang(this);
        String toLang = LangPrefs.getToLang(this);
        // 更新显示名称
        fromLangText.setText(LangNameResolver.getDisplayName(this, fromLang));
        toLangText.setText(LangNameResolver.getDisplayName(this, toLang));
        // 更新语言对话框
        if (langDialog != null && langDialog.isShowing()) {
            langDialog.setLanguages(fromLang, toLang);
        }

        // 检查语言设置是否发生变化，若语言发生变化，则刷新
        if (!TextUtils.isEmpty(this.fromLang) && !TextUtils.isEmpty(this.toLang)
                && (!this.fromLang.equals(fromLang) || !this.toLang.equals(toLang))) {
            // 检查是否需要刷新
            if (needsRefresh()) {
                onLangSettingsChanged();
            }
        }

        // The cache is updated last so the comparison above sees the previous pair. For example,
        // cached en/zh with saved zh/en counts as a change; an empty cached value skips the check.
        this.fromLang = fromLang;
        this.toLang = toLang;
    }


    /**
     * Builds the direction text from the display names of the saved pair.
     */
    private void updateReminder() {
        String fromLang =
                LangNameResolver.getDisplayName(this, LangPrefs.getFromLang(this));
        String toLang =
                LangNameResolver.getDisplayName(this, LangPrefs.getToLang(this));

        String textStr = getString(R.string.bdtrans_ocr_notification_direction, fromLang, toLang);

        reminderText.setText(textStr);
    }

    // 判断是否需要重新刷新
    private boolean needsRefresh() {
        // True when either dialog exists and asks for a refresh; false when neither has been
        // created.
        return (resultPopup != null && resultPopup.needsRefresh())
                || (reminderDialog != null && reminderDialog.needsRefresh());
    }

    private void onLangSettingsChanged() {
    }

    /**
     * A null config leaves out the extra. SINGLE_TOP with CLEAR_TOP clears any activities above an
     * existing instance and delivers the intent to its onNewIntent instead of creating another
     * one.
     */
    public static void show(Context context, TransOcrConfig ocrConfig) {
        Intent intent = new Intent(context, TransOcrActivity.class);
        if (ocrConfig != null) {
            intent.putExtra("trans_ocr_config", ocrConfig);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }
}

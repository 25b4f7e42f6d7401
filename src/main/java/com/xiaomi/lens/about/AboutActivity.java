/*
 * Shows the about screen with the current version, an update check, feedback, shortcut creation
 * and a privacy policy link. onCreate inflates the layout and wires clicks in initView, then
 * initData shows the packaged version and asks UpdateModel to check for updates. An
 * Events.UpdateEvent delivered on the main thread toggles the new-version indicator. Tapping the
 * version row opens the update dialog when UpdateModel reports a newer version, otherwise it shows
 * a throttled already-newest toast. A spinner path lets the server environment be switched and
 * persisted under the SERVER_EVN preference.
 */
package com.xiaomi.lens.about;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.lens.BaseActivity;
import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.dialog.FeedbackDialogFragment;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.update.UpdateDialog;
import com.xiaomi.lens.update.UpdateModel;
import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.utils.ShortcutUtil;

import java.util.Locale;

import miui.os.Build;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: AboutActivity
 * <br/><br/>
 */

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AboutActivity";

    public static boolean mTestServer = false;
    /**
     * Indexed by spinner position: 0 is production, 1 staging, 2 test; that index is what gets
     * passed to setServerEvn and saved.
     */
    private final static String[] environment = new String[] {"production", "staging", "test"};
    private View imgNewShow;
    private View mShortcutView;


    public static void startAboutActivity(Context context){
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    private TextView tvCurVersion;

    private Spinner spinner = null;
    private ArrayAdapter<String> mSwitchAdapter = null;

    /**
     * Time of the last already-newest toast; starting at 0 lets the first tap show a toast.
     */
    private long lastToastTime = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // initView must run first because initData writes into tvCurVersion, which initView looks
        // up.
        initView();
        initData();
    }

    private void initView() {
        findViewById(R.id.btnLayoutUpdate).setOnClickListener(this);
        findViewById(R.id.btnLayoutCommit).setOnClickListener(this);
        findViewById(R.id.btnLayoutPrivacy).setOnClickListener(this);
        mShortcutView = findViewById(R.id.btnAddshortcut);
        mShortcutView.setOnClickListener(this);
        mShortcutView.setVisibility(View.VISIBLE);

        if(!Constants.XIAOMI_LIB.equals(Constants.XIAOMI_LIB)) {
            spinner = (Spinner) findViewById(R.id.spinner);
            mSwitchAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    environment);
            mSwitchAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(mSwitchAdapter);
            spinner.setVisibility(View.VISIBLE);

            // With nothing saved the default 0 selects production.
            int pos = (int)SPUtil.getInstant().getFromSp("SERVER_EVN", 0);
            spinner.setSelection(pos);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int positon, long arg3) {
                    Log.i(Constants.OCR_LOG, "environment=" + environment[positon]);
                    // The chosen index is applied right away and also persisted, so the next time
                    // the screen opens the spinner restores it.
                    EyesApplication.setServerEvn(positon);
                    SPUtil.getInstant().saveToSp("SERVER_EVN", positon);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        tvCurVersion = (TextView) findViewById(R.id.tvCurVersion);

        imgNewShow = findViewById(R.id.imgNewShow);
    }

    private void initData() {

        tvCurVersion.setText(UpdateModel.instance.packageVersion());

        UpdateModel.instance.checkUpdate();
    }

    /**
     * Runs on the main thread, so the indicator views can be changed directly; a null event is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckUpdate(Events.UpdateEvent hasNewVersion) {
        if (hasNewVersion != null) {
            setHasNewVersion(hasNewVersion.hasNewVersion);
        }
    }


    /**
     * Shows the new-version marker and an arrow at the end of the version text when an update
     * exists; otherwise it hides the marker and clears the end drawable.
     */
    public void setHasNewVersion(boolean hasNewVersion) {
        imgNewShow.setVisibility(hasNewVersion ? View.VISIBLE : View.GONE);
        Drawable end = null;
        if (hasNewVersion) {
            end = getResources().getDrawable(R.drawable.arrow,null);
        }
        tvCurVersion.setCompoundDrawablesWithIntrinsicBounds(null, null, end, null);
    }


    private void showFeedbackDialog() {
        FeedbackDialogFragment dialog = FeedbackDialogFragment.newInstance();
        dialog.show(getFragmentManager(), "dialog");
    }


    private void showDialogUpdate() {
        // Skips the dialog once the activity is destroyed, since a late update result could
        // otherwise show it on a dead window.
        if (!isDestroyed()) {
            UpdateDialog.showUpdateDialog(this);
        }
    }


    private void updateClick() {
        if (UpdateModel.instance.isNewVersion()) {
            showDialogUpdate();
        } else {
            long curTime = System.currentTimeMillis();
            // Toasts at most once per 2500 ms: taps at 10000 and 12000 differ by 2000, so the
            // second is silent; a tap at 13000 differs by 3000 and shows again. Math.abs also lets
            // a clock that moved backwards past the window toast again.
            if(Math.abs(curTime - lastToastTime) > 2500){
                lastToastTime = curTime;
                MLToast.showToast(R.string.already_newest_version);
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnLayoutUpdate:
                Statistics.event("Version");
                updateClick();
                break;
            case R.id.btnAddshortcut:
                Statistics.event("AddShortcut");
                ShortcutUtil.addShortcut(this, null);
                break;
            case R.id.btnLayoutCommit:
                Statistics.event("Feedback");
                showFeedbackDialog();
                break;
            case R.id.btnLayoutPrivacy:
                try {
                    String privacyPolicy = "http://www.privacy.example/res/doc/privacy.html?region=%1$s&lang=%2$s";
                    // Fills the placeholders in order with the device region and the default
                    // locale string, for example lang=en_US.
                    String url = String.format(privacyPolicy, Build.getRegion(), Locale.getDefault().toString());
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(webIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Can not open URL.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}

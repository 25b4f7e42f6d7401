/*
 * Shows the stored recognition records as a list with the newest first, and opens a detail overlay
 * for the record that is tapped. Records arrive through a callback from the model's database
 * helper and are wrapped in MyAdapter. A tap copies the record's text into the overlay and into
 * mResultText, which the wiki and search buttons then read. The overlay, when visible, is closed
 * by Back or by a tap on it before the activity itself is left. Clear goes through a confirmation
 * dialog that empties the list, the database and the saved gallery images. Dark status bar icons
 * are set through the public API or through reflection, depending on a system property check.
 */
package com.xiaomi.lens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mars.xlog.Log;
import com.xiaomi.lens.model.Message;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.utils.DbUtils;
import com.xiaomi.lens.utils.ImageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import miui.app.ListActivity;

/**
 * Show all records in a list.
 */
public class RecordsActivity extends ListActivity implements View.OnClickListener {
    private static final String TAG = "RecordsActivity";
    /**
     * Target width passed to ImageUtils.loadImageFromFile when each row's thumbnail is decoded.
     */
    private static final int IMAGE_WIDTH = 200;

    private View mResultBigView;
    private TextView mDetailViewText;
    private ImageView mDetailImageView;
    private TextView mWikiTextView;
    private TextView mBaiduTextView;
    /**
     * Content of the last tapped record, set only in onListItemClick; it stays null until an item
     * has been tapped.
     */
    private String mResultText;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_records);
        mResultBigView = findViewById(R.id.result_big_layer);
        mDetailViewText = (TextView) findViewById(R.id.detail_result_text);
        mWikiTextView = (TextView) findViewById(R.id.text_wiki);
        mBaiduTextView = (TextView) findViewById(R.id.text_baidu);
        mDetailImageView = (ImageView) findViewById(R.id.detail_image_view);
        mResultBigView.setOnClickListener(this);
        findViewById(R.id.search_in_baidu).setOnClickListener(this);
        findViewById(R.id.search_in_wiki).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);


        // The list is set as the adapter inside the callback, so the ListView stays empty until
        // the query reports back; the adapter keeps the list reference it is given.
        MiLensModel.instance().getDbUtil().queryAllRecords(new DbUtils.IDbResult() {
            @Override
            public void onResult(List<Message> results) {
                MyAdapter adapter = new MyAdapter(RecordsActivity.this,
                        R.layout.record_list_item, results);
                setListAdapter(adapter);
            }
        });
        // Picks the public light-status-bar flag when the property check allows it, otherwise the
        // reflective extra-flag route.
        if (canUseAndroidStartusDarkMode()){
            setStatusBarDarkModeAndroid6(true,this);
        }else{
            setStatusBarDarkMode(true,this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back hides an open detail overlay first; only a second press reaches the normal finish.
        if (mResultBigView.getVisibility() == View.VISIBLE) {
            mResultBigView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * androi 6.0判断miui系统版本号，大于9可以使用android api修改状态栏颜色
     */
    public static boolean canUseAndroidStartusDarkMode() {
        // Example: "V10" gives substring "10", which is at least 9, so the result is true on API
        // 23 or higher; "V8" gives false; a null or one-character value skips the check and
        // returns true.
        String verison = getSystemProperty("ro.miui.ui.version.name");
        if (verison != null && verison.length() > 1) {
            boolean canTest = Integer.valueOf(verison.substring(1)) >= 9
                    && (Build.VERSION.SDK_INT >= 23);
            if (canTest) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取系统属性
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        java.lang.Process p = null;
        try {
            // Runs the getprop shell command and keeps only the first output line; readLine yields
            // null if there is no output, and an IOException yields null too.
            p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            com.tencent.mars.xlog.Log.e(TAG, "Unable to read sysprop " + propName, ex);
            return null;
        } finally {
            // Closing again here covers the path where readLine throws before the close in the try
            // block.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    com.tencent.mars.xlog.Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
            if (p != null) {
                // Destroying the process makes sure the getprop child is not left running once its
                // line has been read.
                p.destroy();
            }
        }
        return line;
    }

    /**
     * MIUI 方式改变状态栏颜色
     */
    private void setStatusBarDarkMode(boolean darkmode, Activity activity) {
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            int darkModeFlag = 0;
            // Reads the static int flag from the window manager's nested LayoutParams class;
            // getInt ignores its argument for a static field.
            Class<?> layoutParams = Class
                    .forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class,
                    int.class);
            // setExtraFlags takes a value and a mask: passing the flag as both sets the bit, while
            // passing 0 with the flag as mask clears only that bit.
            if (darkmode) {
                extraFlagField.invoke(activity.getWindow(), darkModeFlag, darkModeFlag);
            } else {
                extraFlagField.invoke(activity.getWindow(), 0, darkModeFlag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * android 6.0系统修改状态栏颜色，api23以上
     */
    private void setStatusBarDarkModeAndroid6(boolean dark, Activity activity) {
        if (dark) {
            Window window = activity.getWindow();
            // The window must draw the system bar backgrounds itself, with translucent status
            // cleared, for the light status bar flag to have any effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Only the light status bar bit is set, as the else branch clears just that one bit.
            window.getDecorView().setSystemUiVisibility(
                    window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            View decorView = activity.getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // ANDing with the inverted flag drops only the light-status-bar bit and keeps every
            // other visibility bit.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~option);
        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        Statistics.event("HistoryItem");
        // getItem applies the same reversed index as the rows, so the tapped position maps to the
        // record shown in that row.
        Message item = (Message) getListAdapter().getItem(position);
        String content = item.content;
        mResultText = content;
        mWikiTextView.setText(content);
        mBaiduTextView.setText(content);
        mDetailViewText.setText(content);
        // A null path clears the detail image so the previous record's picture is not left
        // showing.
        if (item.imgPath != null) {
            mDetailImageView.setImageURI(Uri.fromFile(new File(item.imgPath)));
        } else {
            mDetailImageView.setImageURI(null);
        }
        mResultBigView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.search_in_wiki:
                Statistics.event("HistoryItemBaike");
                // With a limit of 3, labels[0] is the text before the first comma, e.g.
                // "cat,animal,pet" gives "cat"; text with no comma is used whole.
                String[] labels = mResultText.split(",", 3);
                String url = "https://baike.baidu.com/item/" + labels[0];
                MiLensWebActivity.show(this, url);
                break;
            case R.id.search_in_baidu:
                Statistics.event("HistoryItemSearch");
                MiLensWebActivity.search(this, mResultText);
                break;
            case R.id.result_big_layer:
                mResultBigView.setVisibility(View.GONE);
                break;
            case R.id.clear:
                Statistics.event("HistoryClear");
                // The confirmation is hosted by the fragment manager under the tag "dialog", so
                // the list is only cleared after the user accepts.
                RecordsActivity.ClearConfirmationDialog.newInstance().show(getFragmentManager(), "dialog");
                break;
            default:
                break;
        }
    }

    /**
     * Static nested class, so it holds no reference to the activity and gets its host through
     * getActivity.
     */
    public static class ClearConfirmationDialog extends DialogFragment {
        public static RecordsActivity.ClearConfirmationDialog newInstance() {
            return new RecordsActivity.ClearConfirmationDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast relies on the fragment being shown only from RecordsActivity, as in
            // onClick.
            final RecordsActivity activity = (RecordsActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.record_clear_info)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Statistics.event("HistoryClearConfirmation");
                            // Removing the adapter empties the visible list at once, before the
                            // database rows and the "Lens" gallery images are deleted.
                            activity.setListAdapter(null);
                            MiLensModel.instance().getDbUtil().removeAll();
                            ImageUtils.deleteGallery("Lens", activity);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel does nothing beyond the default dismissal of the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            return builder.create();
        }
    }

    /**
     * Inner class so that getView can use the activity's getLayoutInflater.
     */
    private class MyAdapter extends BaseAdapter {

        private final Context mContext;
        private final int mResource;
        private List<Message> mRecords;

        public MyAdapter(@NonNull Context context, @LayoutRes int resource,
                         List<Message> records) {
            mContext = context;
            mResource = resource;
            mRecords = records;
        }

        @Override
        public int getCount() {
            return mRecords.size();
        }

        /**
         * Example: with 5 records, position 0 maps to index 4 and position 4 to index 0.
         */
        @Override
        public Message getItem(int position) {
            // Newest records are shown first
            return mRecords.get(mRecords.size() - 1 - position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the display position, not a database key, so it changes as records are
            // added.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Inflates only when the ListView has no recycled row to reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(mResource, container, false);
            }

            Message record = getItem(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.record_item_icon);
            if (!TextUtils.isEmpty(record.imgPath)) {
                // Each bind decodes the thumbnail from disk at IMAGE_WIDTH on the calling thread.
                Bitmap bitmap = ImageUtils.loadImageFromFile(record.imgPath, IMAGE_WIDTH);
                imageView.setImageBitmap(bitmap);
            } else {
                // A recycled row may still hold another record's thumbnail, so it is cleared when
                // this record has no image path.
                imageView.setImageURI(null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.recode_item_label);
            textView.setText(record.content);

            return convertView;
        }

    }
}

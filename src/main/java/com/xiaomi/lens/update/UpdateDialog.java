/*
 * Shows the update held by UpdateModel as a centered dialog with its version, title and change
 * lines. Confirming starts the apk download through the model and closes the dialog; cancelling
 * stores the model's ignore flag for this version.
 */
package com.xiaomi.lens.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.update.data.UpdateInfo;
import com.xiaomi.lens.utils.FP;

public class UpdateDialog extends Dialog {
    /**
     * Shows nothing if the activity is null or destroyed or the model holds no update info yet.
     */
    public static void showUpdateDialog(Activity activity) {
        UpdateInfo info = UpdateModel.instance.getUpdateInfo();
        if (activity == null || activity.isDestroyed() || info == null) {
            return;
        }

        UpdateDialog dialog = new UpdateDialog(activity, R.style.HalfTranslateFullDialog);
        dialog.show();
    }

    public UpdateDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);

        // Precondition: the model must still hold info here, as showUpdateDialog checked before
        // creating the dialog.
        UpdateInfo info = UpdateModel.instance.getUpdateInfo();
        String version = String.format(getContext().getResources().getString(R.string.update_version), info.versionName);
        // Title first, then each change line after a newline: title "T" with lines "a" and "b"
        // gives "T\na\nb"; with no title the text begins with a newline.
        StringBuilder sb = new StringBuilder();
        if (!FP.isEmpty(info.title)) {
            sb.append(info.title);
        }
        if (info.updates != null) {
            for (String s : info.updates) {
                sb.append("\n").append(s);
            }
        }

        TextView tvVersion = (TextView) findViewById(R.id.dialog_update_version);
        tvVersion.setText(version);
        TextView content = (TextView) findViewById(R.id.dialog_update_content);
        content.setText(sb.toString());
        // Lets text longer than the view scroll inside it.
        content.setMovementMethod(new ScrollingMovementMethod());


        Button btnOk = (Button) findViewById(R.id.dialog_update_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateModel.instance.startDownloadApk();
                // dismiss does not fire the cancel listener, so confirming never stores the ignore
                // flag.
                dismiss();
            }
        });

        // A back press cancels the dialog and so runs the listener below.
        setCancelable(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UpdateModel.instance.saveIgnoreThisVersionAutoUpdate();
            }
        });

        if (getWindow() != null) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.gravity = Gravity.CENTER;
            getWindow().setAttributes(attributes);
        }
    }

}

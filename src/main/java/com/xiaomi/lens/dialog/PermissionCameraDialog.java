/*
 * Full-screen dialog asking the user to grant a permission, with cancel and OK buttons and the
 * back key blocked. Cancel finishes the owner activity. OK dismisses the dialog and hands the
 * activity to SystemTools.getAppPermission. Both choices log a Statistics event first.
 */
package com.xiaomi.lens.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.utils.SystemTools;
import com.xiaomi.lens.utils.UiUtils;

public class PermissionCameraDialog extends Dialog implements View.OnClickListener {
    private RelativeLayout layoutCancel;
    private RelativeLayout layoutOk;
    private TextView tvMessage;

    public PermissionCameraDialog(@NonNull Context context) {
        super(context);
    }

    public PermissionCameraDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View root = View.inflate(getContext(), R.layout.dialog_permission_camera, null);
        setContentView(root);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutCancel = UiUtils.findRelativeLayout(
                root, R.id.btnLayoutPermissionCancel, this, null);
        layoutOk = UiUtils.findRelativeLayout(
                root, R.id.btnLayoutPermissionOk, this, null);
        // Returning true for BACK consumes the key so it cannot close the dialog; other keys fall
        // through to default handling.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == layoutCancel) {
            Statistics.event("PermissionCancelDialog");
            // getOwnerActivity is null unless an owner was set, and then cancel only logs the
            // event.
            Activity activity = getOwnerActivity();
            if (activity != null) {
                activity.finish();
            }
        } else if (v == layoutOk) {
            Statistics.event("PermissionConfirmDialog");
            // Without an owner activity, OK logs the event but leaves the dialog shown.
            Activity activity = getOwnerActivity();
            if (activity != null) {
                dismiss();
                SystemTools.getAppPermission(activity);
            }
        }
    }
}

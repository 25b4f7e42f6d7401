/*
 * Inline view, not a window dialog, that prompts for location permission. It inflates its layout
 * into itself, and when the set button is tapped it removes itself with LayoutUtils.removeView. It
 * then asks PermissionManager for the location permission using MLMainActivity's request code.
 */
package com.xiaomi.lens.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.lens.MLMainActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.poi.common.PermissionManager;
import com.xiaomi.lens.utils.LayoutUtils;

public class PermissionLocationDialog extends RelativeLayout implements View.OnClickListener {
    private TextView tvMessage;
    private TextView tvBtnSet;

    public PermissionLocationDialog(Context context) {
        this(context, null);
    }

    public PermissionLocationDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PermissionLocationDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The layout is inflated with this view as parent, so tvBtnSet is found among its own
     * children.
     */
    private void initView() {
        View.inflate(getContext(), R.layout.dialog_permission_location, this);
        tvBtnSet = (TextView) findViewById(R.id.tvBtnSet);
        tvBtnSet.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == tvBtnSet) {
            hide();

            // The cast requires the view's context to be an Activity; the null check only covers a
            // null context.
            Activity activity = (Activity)getContext();
            if (activity != null) {
                PermissionManager.requestLocationPermission(activity, MLMainActivity.REQUEST_GET_LOCATION_PERMISSION);
            }
        }
    }

    public void hide() {
        LayoutUtils.removeView(PermissionLocationDialog.this);
    }
}

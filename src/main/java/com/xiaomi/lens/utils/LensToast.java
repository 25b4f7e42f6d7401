package com.xiaomi.lens.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.xiaomi.lens.R;

/**
 * The camera toast of MLToast.showInCamera, shown from the given context with the given duration.
 */
public class LensToast {

    public static void showInCamera(Context context, int res, int duration) {
        Toast toast = Toast.makeText(context.getApplicationContext(), res, duration);
        toast.setGravity(Gravity.BOTTOM, 0, context.getResources().getDimensionPixelOffset(R.dimen.camera_toast_bottom_offset));
        toast.show();
    }
}

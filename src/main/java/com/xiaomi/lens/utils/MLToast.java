/*
 * Shows short toast messages through the application instance. show(String) inflates a custom
 * layout, puts the text in its tvContent view and places the toast near the bottom of the screen.
 * The int overloads look up a string resource first. showInCamera uses the platform toast with a
 * bottom offset read from a dimension resource. Text that FP.isEmpty rejects, or a zero resource
 * id in show(int), displays nothing.
 */
package com.xiaomi.lens.utils;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.R;

public class MLToast {
    public static void showToast(String info) {
        show(info);
    }

    public static void showToast(int res) {
        show(res);
    }

    public static void show(String info) {
        if (!FP.isEmpty(info)) {
            LayoutInflater inflater = LayoutInflater.from(EyesApplication.getInstance());

            View v = inflater.inflate(R.layout.layout_toast, null);
            TextView tvContent = (TextView) v.findViewById(R.id.tvContent);
            tvContent.setText(info);

            Toast toast = new Toast(EyesApplication.getInstance());
            int density = UiUtils.getDensity(EyesApplication.getInstance());
            // The offset is 31 times the whole-number density from UiUtils; for example, a density
            // of 3 gives 93 pixels above the bottom.
            toast.setGravity(Gravity.BOTTOM, 0, 31 * density);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(v);
            toast.show();
        }
    }

    public static void show(int res) {
        // Zero is never a valid Android resource id, so it is treated as "no message".
        if (res != 0) {
            show(EyesApplication.getInstance().getString(res));
        }
    }

    public static void showInCamera(String toast) {
        if (!FP.isEmpty(toast)) {
            // makeText needs some text to build the toast; the real text is set on the next line.
            Toast toast1 = Toast.makeText(EyesApplication.getInstance(), "", Toast.LENGTH_SHORT);
            toast1.setText(toast);
            toast1.setGravity(Gravity.BOTTOM, 0, EyesApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.camera_toast_bottom_offset));
            toast1.show();
        }
    }

    public static void showInCamera(int res) {
        Toast toast = Toast.makeText(EyesApplication.getInstance(), "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, EyesApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.camera_toast_bottom_offset));
        toast.setText(res);
        toast.show();
    }
}

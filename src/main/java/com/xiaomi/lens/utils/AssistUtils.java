package com.xiaomi.lens.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands recognised content over to other apps.
 */
public class AssistUtils {

    /**
     * Shows the address in a map app.
     */
    public static void startMap(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            MLToast.show("未找到地图应用");
        }
    }

    /**
     * Offers the image to the document apps (WPS and the like) through the chooser.
     */
    public static void showWpsList(Activity activity, Uri contentUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(intent, "转换为文档"));
        } else {
            MLToast.show("未找到可用的应用");
        }
    }
}

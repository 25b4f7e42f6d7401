package com.xiaomi.lens.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SystemTools {

    /** Request code of the camera permission, read by MLMainActivity.onRequestPermissionsResult. */
    public static final int REQUEST_CAMERA = 1;
    /** Request code of the read and write storage permissions. */
    public static final int REQUEST_STORAGE = 2;

    /**
     * Asks for the camera first and, once it is granted, for storage. Only one request can be
     * shown at a time; the next one comes when the camera is opened again.
     */
    public static void getAppPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE);
        }
    }

    /**
     * The device code name, e.g. "perseus".
     */
    public static String getSystemModel() {
        return android.os.Build.DEVICE;
    }

    /**
     * Opens the calendar at the date in the text, or at today when it can't be read.
     */
    public static void openCalender(Context context, String dateText) {
        Date date = parseDate(dateText);
        long millis = date != null ? date.getTime() : System.currentTimeMillis();
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, millis);
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            MLToast.show("未找到日历服务");
        }
    }

    private static final String[] DATE_PATTERNS = {
            "yyyy年M月d日 HH:mm", "yyyy年M月d日HH:mm", "yyyy年M月d日",
            "yyyy-M-d HH:mm", "yyyy-M-d",
            "yyyy/M/d HH:mm", "yyyy/M/d",
            "yyyy.M.d",
    };

    /**
     * Reads a date written as OCR finds it, e.g. "2018年5月3日 10:30", "2018-5-3", "2018/5/3",
     * "2018.5.3" or "5月3日" (this year). Null when no pattern fits.
     */
    public static Date parseDate(String text) {
        if (StringUtil.isEmpty(text)) {
            return null;
        }
        String value = text.trim();
        for (String pattern : DATE_PATTERNS) {
            Date date = parse(value, pattern);
            if (date != null) {
                return date;
            }
        }
        Date date = parse(value, "M月d日");
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            calendar.setTime(date);
            calendar.set(Calendar.YEAR, year);
            return calendar.getTime();
        }
        return null;
    }

    private static Date parse(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        if (date == null || position.getIndex() == 0) {
            return null;
        }
        return date;
    }
}

/*
 * Finds images in the external MediaStore under a path prefix and opens one in the gallery app.
 * getArCameraUri queries images with a LIKE prefix on the data column and returns the content URI
 * of the last matching row. openArGalleryByMedia passes such a URI to a review intent aimed at the
 * gallery package, and shows a toast if launching throws. The lazily created singleton has no
 * instance fields.
 */
package com.xiaomi.lens.manager;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.xiaomi.lens.R;

public class ArMediaStoreManager {
    private static ArMediaStoreManager arMediaStoreManager;
    private static final String[] VIDEO_PROJECT = new String[]{
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
    };

    /**
     * Creates the shared instance on the first call, locking on the class so that concurrent first
     * calls build only one.
     */
    public static ArMediaStoreManager getInstance() {
        if (arMediaStoreManager == null) {
            synchronized (ArMediaStoreManager.class) {
                if (arMediaStoreManager == null) {
                    arMediaStoreManager = new ArMediaStoreManager();
                }
            }
        }
        return arMediaStoreManager;
    }

    /**
     * Returns the content URI of the last image whose path starts with cameraPath, or null when
     * none match or the provider gives no cursor.
     */
    public Uri getArCameraUri(String cameraPath,Activity mContext) {
        String selection = MediaStore.MediaColumns.DATA + " like ?";
        // The trailing % makes this a prefix match: for cameraPath /sdcard/DCIM/Camera the
        // argument is /sdcard/DCIM/Camera%. Any % or _ inside cameraPath also acts as a wildcard.
        String[] selectionArgs = new String[]{cameraPath + "%"};
        String[] mediaColumns = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "count(*) as image_count"};
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // With no projection and no sort order, the provider returns all columns in its default
        // order, so which row counts as last depends on that order.
        Cursor mCursor = mContext.getContentResolver().query(uri, null, selection, selectionArgs, null);
        Uri mUri = null;
        int total = 0;
        if (mCursor == null) {
            return null;
        }
        if(mCursor.moveToFirst()) {
            do {
                total += 1;
                // Each row overwrites mUri, so only the final row's ID survives.
                mUri = ContentUris.withAppendedId(uri, mCursor.getLong(mCursor.getColumnIndex(MediaStore.MediaColumns._ID)));
            }while(mCursor.moveToNext());
        }
        mCursor.close();
        return mUri;
    }

    public void openArGalleryByMedia( Uri uri,Activity mContext) {
        try {
            // Naming the gallery package explicitly means that startActivity throws when that
            // package is not installed, which the catch below reports with a toast.
            Intent intent = new Intent("com.android.camera.action.REVIEW");
            intent.setPackage("com.miui.gallery");
            intent.setData(uri);
            mContext.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,mContext.getResources().getString(R.string.only_xiaomi),Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Reads and writes whole text files as UTF-8, empties directories recursively and saves bitmaps
 * under external storage, optionally handing them to the media scanner. saveImageToGallery builds
 * on saveImageToGalleryByPath. Every stream is closed through close in a finally block. I/O errors
 * are printed and turned into null or false rather than thrown; writeContentToTxt returns nothing
 * either way.
 */
package com.xiaomi.lens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * False for a null path; otherwise true when a file or a directory exists there.
     */
    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes everything inside the directory; the directory itself stays.
     */
    public static void deleteAllFile(String dirPath) {
        File dir = new File(dirPath);
        // listFiles gives null when the path is not a directory or can't be listed, and that ends
        // the recursion.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A subdirectory is emptied first because File.delete removes only an empty directory;
            // delete failures are ignored.
            if (file.isDirectory()) {
                deleteAllFile(file.getAbsolutePath());
            }
            file.delete();
        }
    }

    /**
     * The whole file as UTF-8 text; null when it is missing or can't be read.
     */
    public static String readContentFile(String path) {
        File file = new File(path);
        // isFile is false for a missing path and for a directory, so both return null before any
        // stream is opened.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads in 4096-byte chunks until read returns -1; decoding happens once at the end,
            // so a UTF-8 character split across two chunks still decodes whole.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Replaces the file's content with the text, creating the parent directories.
     */
    public static void writeContentToTxt(String path, String content) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; if it fails, opening the stream throws and the
            // IOException is only printed.
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            // false means the file is truncated and overwritten, not appended to.
            out = new FileOutputStream(file, false);
            out.write(content.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * Saves the bitmap as &lt;external storage&gt;/dirName/fileName and returns its absolute path,
     * or null when it could not be written.
     */
    public static String saveImageToGalleryByPath(Bitmap bmp, String dirName, String fileName, Bitmap.CompressFormat format) {
        if (bmp == null) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // When compress returns false the result is null; the finally block still closes the
            // stream.
            if (!bmp.compress(format, 100, out)) {
                return null;
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(out);
        }
    }

    /**
     * Saves the bitmap like saveImageToGalleryByPath and has the media scanner add it to the
     * gallery.
     */
    public static boolean saveImageToGallery(Bitmap bmp, String dirName, String fileName, Bitmap.CompressFormat format, Context context) {
        String path = saveImageToGalleryByPath(bmp, dirName, fileName, format);
        if (path == null) {
            return false;
        }
        // No MIME type and no listener are passed, so true means only that the file was written,
        // not that the scan finished.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
        return true;
    }

    /**
     * Accepts null because the stream variable stays null when opening fails; a close error is
     * printed so it can't replace the result from the try block.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

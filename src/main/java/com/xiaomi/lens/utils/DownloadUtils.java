/*
 * Downloads a URL to a local file in four ways and reports progress and the outcome through
 * DownloadListener. downloadFileAsynUi and downloadFileAsyn enqueue an OkHttp call; the first
 * posts every callback to the main looper, while the second calls the listener on OkHttp's
 * callback thread. downloadFileSync runs a blocking OkHttp call on a shared single-thread
 * executor, which dispose shuts down. In all three OkHttp paths the body is streamed into savepath
 * + "_temp", and that file is renamed to savepath only after the copy ends. downloadFileByManager
 * instead enqueues the system DownloadManager and reports once its completion broadcast arrives.
 */
package com.xiaomi.lens.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtils {

    public static final int PAUSE_DOWNLOAD = 1;
    public static final int START_DOWNLOAD = PAUSE_DOWNLOAD +1;

    /**
     * A single thread, so downloadFileSync tasks run one at a time in the order they were
     * submitted.
     */
    private static ExecutorService executor ;

    public static ExecutorService getDefaultExecutor(){
        if(executor == null){
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * shutdown lets tasks already queued finish; setting the field to null makes the next
     * getDefaultExecutor call create a new executor.
     */
    public static void dispose(){
        if(executor != null){
            executor.shutdown();
            executor =null;
        }
    }

    /**
     * Copies the body on the calling thread, the OkHttp callback thread, and posts every listener
     * call to the main looper. With a null listener, nothing is read or written.
     */
    private static void downloadDataAsynUi(Response response, final String savepath, long downsize, final DownloadListener listener){
        if(listener != null){
            final Handler uihandler = new Handler(Looper.getMainLooper());
            InputStream is = null;
            FileOutputStream fos = null;
            try{
                is = response.body().byteStream();//获取输入流
                // The stream is taken before the status check so that finally still closes it when
                // a non-success code throws.
                if (!response.isSuccessful()) {
                    throw new IOException("download failed: HTTP " + response.code());
                }
                // Unlike downloadDataFromResponse, the caller's downsize is not added to the total
                // here. OkHttp reports -1 when the length is unknown, which makes every percent
                // negative.
                final long filesize = response.body().contentLength();
                uihandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetInfo(filesize);
                    }
                });
                // savepath must contain '/': otherwise lastIndexOf gives -1, substring throws, and
                // the catch reports the failure.
                String pathbase = savepath.substring(0,savepath.lastIndexOf("/"));
                File filebase = new File(pathbase);
                if(!filebase.exists()){
                    filebase.mkdirs();
                }
                // Writing to a temp name and renaming after the copy means savepath only ever
                // holds a complete file.
                String pathtemp = savepath + "_temp";
                fos = new FileOutputStream(pathtemp);

                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    downsize +=len;
                    // The values are copied to finals so each posted Runnable reports the count as
                    // it was for its own 1024-byte chunk; there is one post per chunk.
                    final long downsize1 = downsize;
                    // For example, 512 bytes downloaded of 2048 gives 0.25.
                    final float percent = downsize/(float)filesize;
                    uihandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadSize(downsize1);
                            listener.onDownloadPercent(percent);
                        }
                    });
                }
                fos.flush();
                File filetemp = new File(pathtemp);
                File filedest = new File(savepath);
                filetemp.renameTo(filedest);

                uihandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadSuccess();
                    }
                });
            }catch (final Exception e){
                e.printStackTrace();
                uihandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadFailed(e.toString());
                    }
                });
            }finally{
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                }catch (IOException e1){
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Same copy as downloadDataAsynUi, but the listener is called directly on the current thread
     * and the total includes the starting offset.
     */
    private static void downloadDataFromResponse(Response response, String savepath, long downsize, DownloadListener listener){
        if(listener != null){
            InputStream is = null;
            BufferedOutputStream bos = null;
            try{
                is = response.body().byteStream();//获取输入流
                if (!response.isSuccessful()) {
                    throw new IOException("download failed: HTTP " + response.code());
                }
                // For example, downsize 1000 and contentLength 3000 give a total of 4000; after
                // the first 1024 bytes the count is 2024 and percent is about 0.506. The offset
                // only shifts these numbers, because the temp file is written from its start.
                long filesize = response.body().contentLength() + downsize;
                listener.onGetInfo(filesize);

                String pathbase = savepath.substring(0,savepath.lastIndexOf("/"));
                File filebase = new File(pathbase);
                if(!filebase.exists()){
                    filebase.mkdirs();
                }
                String pathtemp = savepath + "_temp";
                bos = new BufferedOutputStream(new FileOutputStream(pathtemp));

                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                    downsize +=len;
                    float percent = downsize/(float)filesize;
                    listener.onDownloadSize(downsize);
                    listener.onDownloadPercent(percent);
                }
                bos.flush();
                File filetemp = new File(pathtemp);
                File filedest = new File(savepath);
                filetemp.renameTo(filedest);
                listener.onDownloadSuccess();
            }catch (Exception e){
                e.printStackTrace();
                listener.onDownloadFailed(e.toString());
            }finally{
                try {
                    if (bos != null) {
                        bos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                }catch (IOException e1){
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * A new OkHttpClient is built for every call; the callbacks below run on OkHttp's threads.
     */
    public static void downloadFileAsynUi(String url, final String savepath, final long downsize, final DownloadListener listener){
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if(listener != null){
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFailed(e.toString());
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                downloadDataAsynUi(response, savepath, downsize, listener);
            }
        });
    }

    /**
     * Listener calls happen on OkHttp's background thread, so a listener that touches UI must
     * switch threads itself.
     */
    public static void downloadFileAsyn(String url, final String savepath, final long startSize, final DownloadListener listener){
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(listener != null){
                    listener.onDownloadFailed(e.toString());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                downloadDataFromResponse(response, savepath, startSize, listener);
            }
        });
    }

    /**
     * Returns at once; the blocking execute call and the copy run on the shared executor thread
     * using HttpUtils' default client.
     */
    public static void downloadFileSync(final String url, final String savepath, final long startSize, final DownloadListener listener){
        getDefaultExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    OkHttpClient client = HttpUtils.getDefaultClient();
                    Request request = new Request.Builder().url(url).build();
                    Call call = client.newCall(request);
                    Response response = call.execute();
                    downloadDataFromResponse(response, savepath, startSize, listener);
                    // The 50 ms pause holds the executor thread, so it delays the next queued
                    // download.
                    Thread.sleep(50);
                }catch (Exception e){
                    e.printStackTrace();
                    // Errors thrown by execute or by sleep are reported here; failures during the
                    // copy are already reported inside downloadDataFromResponse.
                    listener.onDownloadFailed(e.toString());
                }
            }
        });
    }

    /**
     * The receiver is registered on the given context and unregisters itself on the first
     * broadcast whose id matches; startSize is not used here.
     */
    public static void downloadFileByManager(Context context, String url, final String savepath, long startSize, final DownloadListener listener){
        DownloadManager downloadManager;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        //设置Title
        request.setTitle("MiAI");
        //设置描述
        request.setDescription("MiAI识图");
        //设置通知栏
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //设置下载路径
        request.setDestinationUri(Uri.fromFile(new File(savepath)));
        final long downId = downloadManager.enqueue(request);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Completion broadcasts for other downloads carry other ids and are ignored.
                long refer = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
                if (refer != downId)
                    return;
                context.unregisterReceiver(this);
                if (listener != null) {
                    // Index 2 holds the status; when the query finds no row it stays 0, which is
                    // not SUCCESSFUL, so the listener gets a failure.
                    if (getStatus(downloadManager, downId)[2] == DownloadManager.STATUS_SUCCESSFUL) {
                        listener.onDownloadSuccess();
                    } else {
                        listener.onDownloadFailed("download failed");
                    }
                }
            }
        };
        context.registerReceiver(receiver,filter);
        getStatus(downloadManager, downId);
    }
    /**
     * 查看下载进度
     */
    private static int[] getStatus(DownloadManager downloadManager, long downId) {
        // Returns {bytes so far, total bytes, status}, defaulting to {-1, -1, 0} when the query
        // finds no row.
        int[] bytesAndStatus = new int[] { -1, -1, 0 };
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

    /**
     * Callbacks shared by all download paths; the thread they run on depends on which download
     * method was used.
     */
    public interface DownloadListener {
        void onGetInfo(long allSize);
        void onDownloadSize(long downsize);
        void onDownloadPercent(float percentsize);
        void onDownloadSuccess();
        void onDownloadFailed(String error);
    }

    /**
     * No-op implementation, so a caller can override only the callbacks it needs.
     */
    public static class DownloadAdapter implements DownloadListener{
        @Override
        public void onGetInfo(long allSize) {

        }
        @Override
        public void onDownloadSize(long downsize) {

        }
        @Override
        public void onDownloadPercent(float percentsize) {

        }
        @Override
        public void onDownloadSuccess() {

        }
        @Override
        public void onDownloadFailed(String error) {

        }
    }
}

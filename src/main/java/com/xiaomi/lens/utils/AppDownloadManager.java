/*
 * Lazily created singleton that hands one file download to the system DownloadManager and passes
 * the finished file to UpdateModel for installation. downloadFile first asks checkDownloading
 * whether the remembered download is still pending or running, and if so shows a toast and stops.
 * Otherwise it deletes every file under basepath, enqueues a request and persists the new id
 * through UpdateModel. It then registers a completion receiver once. On each completion broadcast,
 * checkStatus queries that id: success or failure unregisters the receiver and clears the flag,
 * while other states keep waiting.
 */
package com.xiaomi.lens.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.update.UpdateModel;

import java.io.File;

public class AppDownloadManager {
    private final static String TAG = "AppDownloadManager";
    private static AppDownloadManager instance = null;
    private DownloadManager downloadManager;
    /**
     * A value of -1 means no download is known in this process yet, so checkDownloading falls back
     * to the id persisted by UpdateModel.
     */
    private long downloadId = -1;
    private String filePath;
    /**
     * True while the completion receiver is registered; set in downloadFile and cleared only by
     * checkStatus on success or failure, so registering and unregistering stay paired.
     */
    private boolean receiverRegistered;

    private AppDownloadManager() {
        downloadManager = (DownloadManager)
                EyesApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * constructing an instance.
     */
    public static AppDownloadManager instance() {
        if (instance == null) {
            synchronized (AppDownloadManager.class) {
                if (instance == null) {
                    instance = new AppDownloadManager();
                }
            }
        }
        return instance;
    }

    public void downloadFile(String url, String path, String basepath) {
        if (downloadManager == null) {
            android.util.Log.e(TAG, "downloadFile downloadmanager null");
            return;
        }

        // A running or pending download blocks a new request; this keeps a second enqueue from
        // writing to the same path.
        if (checkDownloading()) {
            Toast.makeText(EyesApplication.getInstance(), "正在下载", Toast.LENGTH_SHORT).show();
            return;
        }

        // filePath is remembered so checkStatus can pass it to UpdateModel once the download
        // succeeds.
        filePath = path;
        FileUtils.deleteAllFile(basepath);

        DownloadManager.Request request =
                new DownloadManager.Request(Uri.parse(url));
        // 添加一个下载任务
        request.setAllowedOverRoaming(false);//漫游网络是否可以下载
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(UiUtils.getApplicationName());
        request.setDescription("文件下载");
        request.setVisibleInDownloadsUi(true);
        request.setDestinationUri(Uri.fromFile(new File(path)));

        downloadId = downloadManager.enqueue(request);
        // The id is persisted so that checkDownloading can still find this download after
        // downloadField is lost with the process.
        UpdateModel.instance.saveDownloadIdToLocal(downloadId);
        // The broadcast comes from the download provider, another app, so it must be exported.
        // The receiver is registered once until the download ends.
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            EyesApplication.getInstance().registerReceiver(receiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            EyesApplication.getInstance().registerReceiver(receiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Returns true only when the query for downloadId finds a row whose status is RUNNING or
     * PENDING. Paused, finished or failed downloads, and ids with no row, all give false.
     */
    private boolean checkDownloading() {
        boolean downloading = false;
        if (downloadId == -1) {
            downloadId = UpdateModel.instance.getDownloadIdFromLocal();
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            c.close();
            if (status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PENDING) {
                downloading = true;
            }
        } else {
            c.close();
        }
        return downloading;
    }

    /**
     * The download id in the broadcast is not read, so any completion broadcast triggers
     * checkStatus, which re-queries only the stored downloadId.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkStatus();
        }
    };

    private void checkStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);//筛选下载任务，传入任务ID，可变参数
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // PAUSED, PENDING and RUNNING leave the receiver registered, so a later broadcast
            // checks again.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_PENDING:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // The receiver is unregistered and the flag reset before installing, so the
                    // next downloadFile call registers it again.
                    EyesApplication.getInstance().unregisterReceiver(receiver);
                    receiverRegistered = false;
                    UpdateModel.instance.setInstallPath(filePath);
                    UpdateModel.instance.installApk();
                    break;
                case DownloadManager.STATUS_FAILED:
                    EyesApplication.getInstance().unregisterReceiver(receiver);
                    receiverRegistered = false;
                    Toast.makeText(EyesApplication.getInstance(), "下载失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        c.close();
    }
}

/*
 * Downloads a URL through the system DownloadManager into a given file path. When a completion
 * broadcast arrives, it installs the file as an APK on success or shows a toast on failure.
 * downloadFile enqueues the request, keeps the returned id and path, and registers the receiver.
 * checkStatus then reads that id's status and unregisters the receiver once the download has
 * succeeded or failed.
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

import java.io.File;

public class DownloadManagerUtils {

    private DownloadManager downloadManager;
    /**
     * Id of the latest enqueue; another downloadFile call replaces it, so only the newest download
     * is checked.
     */
    private long downloadId;
    private Context mContext;
    private String filePath;

    public DownloadManagerUtils(Context context) {
        mContext = context;
    }


    public void downloadFile(String url,String path){
        filePath=path;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));//得到request对象
        request.setAllowedOverRoaming(false);//漫游状态下不可下载
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);//下载过程中显示通知栏消息，下载成功后通知栏消息自动消失
        request.setTitle(UiUtils.getApplictionName(mContext));//通知栏上显示的标题
        request.setDescription("文件下载");//通知栏上显示的内容
        request.setVisibleInDownloadsUi(true);//该下载是否可以在系统的下载UI中显示
        request.setDestinationUri(Uri.fromFile(new File(path)));//设置文件的保存路径

        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);//获得系统服务
        downloadId = downloadManager.enqueue(request);//把请求加入队列中开始下载，返回一个该下载的id

        //动态注册完成下载的广播接收者
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Ignores the broadcast's own extras and looks up downloadId instead; paused, pending or
     * running states leave the receiver registered for a later broadcast.
     */
    private void checkStatus() {
        DownloadManager.Query query = new DownloadManager.Query();//查询对象，用来描述和过滤请求对象
        query.setFilterById(downloadId);//设置过滤条件，这里设置根据id去过滤
        Cursor c = downloadManager.query(query);//执行查询请求
        // An empty cursor, meaning the id is no longer known, skips the switch and only closes the
        // cursor.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // Unregistered first, so further completion broadcasts no longer reach this
                    // instance.
                    mContext.unregisterReceiver(receiver);
                    UiUtils.installApk(mContext, filePath);
                    break;
                case DownloadManager.STATUS_FAILED:
                    mContext.unregisterReceiver(receiver);
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        c.close();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkStatus();
        }
    };
}

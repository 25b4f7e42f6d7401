/*
 * Owns the record database and a background thread for it, and carries parsed results between
 * screens. Writes and deletes are posted to the database thread without reporting back;
 * queryLimitRecords runs there and posts its list to the UI handler. The shared instance from
 * instance() also holds the MLResponse or LensJsonBean that the history list sets before opening
 * the detail screen, a translate flag, and helpers to load a record image and format its time.
 */
package com.xiaomi.lens.history;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.records.gen.DaoMaster;
import com.xiaomi.lens.records.gen.DaoSession;
import com.xiaomi.lens.records.gen.RecordBeanDao;
import com.xiaomi.lens.resultbean.LensJsonBean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.database.Database;

public class HistoryRecordsModel {

    /**
     * The single instance, created on first use by instance().
     */
    public static HistoryRecordsModel mRecordManager;
    private static final String TAG = "HistoryRecordsModel";
    /**
     * Formats as two-digit month and day with the Chinese month and day characters, then 24-hour
     * hour and minute.
     */
    private SimpleDateFormat timeStampFormat = new SimpleDateFormat("MM月dd日 HH:mm");
    private boolean isTranslateRecord=false;
    private Handler _dbHandler;
    private Handler _uiHandler;
    /**
     * Static session set by setupDataBase; every database task on the handler thread reads it.
     */
    public static DaoSession mDaoSession;

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "records";
    public MLResponse mlResponse;
    public LensJsonBean lensJsonBean;
    public boolean isIsTranslateRecord() {
        return isTranslateRecord;
    }

    public void setIsTranslateRecord(boolean isTranslateRecord) {
        this.isTranslateRecord = isTranslateRecord;
    }

    public MLResponse getMlResponse() {
        return mlResponse;
    }

    public void setMlResponse(MLResponse mlResponse) {
        this.mlResponse = mlResponse;
    }

    public LensJsonBean getLensJsonBean() {
        return lensJsonBean;
    }

    public void setLensJsonBean(LensJsonBean jsonBean) {
        this.lensJsonBean = jsonBean;
    }

    /**
     * The second null check inside the lock keeps two threads that both passed the first check
     * from each creating an instance.
     */
    public static HistoryRecordsModel instance( )
    {
        if (mRecordManager == null)
        {
            synchronized (HistoryRecordsModel.class)
            {
                if (mRecordManager == null)
                {
                    mRecordManager = new HistoryRecordsModel();
                }

            }
        }

        return mRecordManager;
    }

    public HistoryRecordsModel()
    {
        // Each constructor call starts its own handler thread, so all posted database work runs
        // one task at a time in post order.
        HandlerThread dbThread = new HandlerThread("dbThread");
        dbThread.start();
        _dbHandler = new Handler(dbThread.getLooper());
        _uiHandler = EyesApplication.uiHandler;
        // A setup failure is only logged, leaving mDaoSession as it was before.
        try {
            setupDataBase();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "setupDataBase error:" + e.toString());
        }
    }


    public static DaoSession getDaoSession()
    {
        return mDaoSession;
    }
    public void setupDataBase()
    {
        // greenDAO's DevOpenHelper opens the records database by name, creating it on first use;
        // on a schema upgrade it drops and recreates all tables.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(EyesApplication.getInstance(),DB_NAME);
        Database db = helper.getWritableDb();

        DaoMaster daomaster = new DaoMaster(db);
        mDaoSession = daomaster.newSession();
    }

    public void addRecord(final RecordBean record)
    {
        // The insert is queued and the caller is not told when it finishes or whether it failed.
        _dbHandler.post(new Runnable() {
            @Override
            public void run() {
                mDaoSession.getRecordBeanDao().insert(record);
            }
        });
    }

    public void removeRecord(final RecordBean record)
    {
        _dbHandler.post(new Runnable() {
            @Override
            public void run() {
                // Delete errors are caught and printed so the database thread keeps running.
                try {
                    mDaoSession.getRecordBeanDao().delete(record);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void removeRecords(final List<RecordBean> recordBeanList) {
        _dbHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mDaoSession.getRecordBeanDao().deleteInTx(recordBeanList);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void removeAllRecords()
    {
        _dbHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mDaoSession.getRecordBeanDao().deleteAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void queryLimitRecords(final IDbResult callback, final int offset)
    {
        _dbHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Newest records first, skipping offset rows and taking up to 22: one more
                    // than the list shows, so the caller can tell another page exists. Offset 21
                    // returns the 22nd to 43rd newest.
                    final List<RecordBean> result = mDaoSession.getRecordBeanDao().queryBuilder()
                            .limit(22).offset(offset).orderDesc(RecordBeanDao.Properties.TimeStamp)
                            .list();

                    // The result is handed to the callback on the UI handler; if the query throws,
                    // the callback is never called.
                    _uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });

                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public interface IDbResult
    {
        public void onResult(final List<RecordBean> result);
    }

    public Bitmap getThimbleRecordBitmap(String imgPath) {
        Bitmap bitmap = null;
        File mFile = new File(imgPath);
        // A missing file gives null without trying to decode; a file that fails to decode also
        // gives null.
        if (mFile.exists()) {
            bitmap = BitmapFactory.decodeFile(imgPath);
        }
        return bitmap;
    }

    public Bitmap getBackgroundRecordBitmap(String imgPath) {
        Bitmap bitmap = null;
        File mFile = new File(imgPath);
        if (mFile.exists()) {
            bitmap = BitmapFactory.decodeFile(imgPath);
        }
        return bitmap;
    }
    /**
     * Uses the device's default time zone, as SimpleDateFormat does when none is set.
     */
    public String getTimeFormat(long timeMillis){
        return timeStampFormat.format(new Date(timeMillis));
    }
}

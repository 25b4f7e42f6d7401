/*
 * Stores Message rows in an OrmLite-backed SQLite database and runs every read and write on its
 * own background HandlerThread. Writes (add, remove, clear) are fire-and-forget, while queries
 * hand their results back to the caller's UI handler through IDbResult. All tasks go through one
 * looper, so they run one at a time in the order they were posted; a query issued after an add
 * therefore sees that row. The DAO is fetched from DBHelper once, in the constructor.
 */
package com.xiaomi.lens.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tencent.mars.xlog.Log;
import com.xiaomi.lens.model.Message;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {
    private static final String TAG = "DbUtils";
    /**
     * DAO for Message with Integer ids, set in the constructor and used by the add, remove and
     * query tasks.
     */
    private Dao<Message, Integer> _dao;
    /**
     * Handler that query callbacks are posted to, supplied by the caller, so callbacks run on
     * whatever looper it belongs to.
     */
    private Handler _uiHandler;
    /**
     * Bound to the single dbThread looper, so database tasks never overlap and keep their posting
     * order.
     */
    private Handler _dbHandler;
    /**
     * Passed to the helper; raising it calls onUpgrade, which leaves the existing tables as they
     * are.
     */
    private static final int DB_VERSION = 1;
    // Its own file: the greenDAO history store (HistoryRecordsModel) already uses "records".
    private static final String DB_NAME = "messages";
    private DBHelper mhelper;

    public DbUtils(Context context, Handler uiHander) {
        // Each instance starts its own thread, so ordering holds only among calls made on the same
        // instance.
        HandlerThread dbThread = new HandlerThread("dbThread");
        dbThread.start();
        _dbHandler = new Handler(dbThread.getLooper());
        _uiHandler = uiHander;
        mhelper = new DBHelper(context);
        try {
            // A failed lookup is only logged, and _dao stays null for the tasks posted later.
            _dao = mhelper.getDao(Message.class);
        } catch (SQLException e) {
            Log.e(TAG, "open dao failed:", e);
        }
    }

    /**
     * Returns at once and inserts later on the db thread; a failure is only printed, and the
     * caller gets no signal.
     */
    public void addRecord(final Message record) {
        _dbHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    _dao.create(record);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * OrmLite's delete(T) matches on the record's id field, so the record must carry the id it was
     * stored with.
     */
    public void removeRecord(final Message record) {
        _dbHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    _dao.delete(record);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Empties the Message table but keeps the table itself, using the helper's connection source
     * rather than the DAO.
     */
    public void removeAll() {
        _dbHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    TableUtils.clearTable(mhelper.getConnectionSource(), Message.class);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Finds every row whose "time" column equals key; after the test's two inserts, key 2 yields
     * the one message with time 2. The list is built on the db thread and delivered on the UI
     * handler.
     */
    public void queryRecord(final long key, final IDbResult callback) {
        _dbHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Message> result = _dao.queryForEq("time", key);
                    _uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A failed query still answers, with no records.
                    _uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ArrayList<Message>());
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as queryRecord but with no filter, so an empty table gives an empty list.
     */
    public void queryAllRecords(final IDbResult callback) {
        _dbHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Message> result = _dao.queryForAll();
                    _uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A failed query still answers, with no records.
                    _uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ArrayList<Message>());
                        }
                    });
                }
            }
        });
    }

    /**
     * Called on the UI handler's thread; the failure path passes an empty list rather than null.
     */
    public interface IDbResult {
        void onResult(List<Message> results);
    }

    /**
     * Opens the "messages" database at DB_VERSION; onCreate runs only when the database is first
     * created and builds the Message table there.
     */
    static class DBHelper extends OrmLiteSqliteOpenHelper {
        public DBHelper(Context context) {
            super(context, DbUtils.DB_NAME, null, DbUtils.DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, Message.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {
        }
    }


    /**
     * Runs through the queue order: two adds, a full query, a query for time 2 that finds one row,
     * a delete, then the same query again, which finds none because the delete runs first on the
     * db thread. new Handler() needs a looper on the calling thread, and the callbacks log on it.
     */
    public static void test(Context context) {
        DbUtils dbUtil = new DbUtils(context, new Handler());

        Message record = new Message();
        record.time = 1;
        record.content = "magen";
        dbUtil.addRecord(record);

        Message record1 = new Message();
        record1.time = 2;
        record1.content = "bibu";
        dbUtil.addRecord(record1);

        dbUtil.queryAllRecords(new IDbResult() {
            @Override
            public void onResult(List<Message> results) {
                Log.d(TAG, results.toString());
            }
        });

        dbUtil.queryRecord(2, new IDbResult() {
            @Override
            public void onResult(List<Message> results) {
                Log.d(TAG, results.toString());
            }
        });

        dbUtil.removeRecord(record1);
        dbUtil.queryRecord(2, new IDbResult() {
            @Override
            public void onResult(List<Message> results) {
                Log.d(TAG, results.toString());
            }
        });
    }
}

/*
 * Static wrapper over android.util.Log that builds each tag from the calling class's simple name,
 * method and line, plus an optional namespace. When isSaveLog is set, most methods also append the
 * line to a daily file under external storage at milens/log-<yyyy-MM-dd>.log. That file is opened
 * once and kept open. format offers String formatting through one reusable Formatter per thread.
 */
package com.xiaomi.lens.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class Log {

    /**
     * Evaluated once when the class loads, so all file logging goes under the storage root that
     * existed at that moment.
     */
    private static final String LOG_PATH = Environment
            .getExternalStorageDirectory().getPath();

    /**
     * When non-empty it is put before the tag with a ':' separator.
     */
    private static String customTagPrefix = "";
    private static boolean isSaveLog = false;
    private static boolean allowD = true;
    private static boolean allowE = true;
    private static boolean allowI = true;
    private static boolean allowV = true;
    private static boolean allowW = true;
    /**
     * Both date formats are used only inside the synchronized logToFile, so the threads never
     * share them at the same time.
     */
    private static DateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd",
            Locale.SIMPLIFIED_CHINESE );
    private static DateFormat df = new SimpleDateFormat( "HH:mm:ss SSS",
            Locale.SIMPLIFIED_CHINESE );
    /**
     * Opened on the first file write and never reopened, so the file date is fixed by the first
     * write and later days keep writing to that file.
     */
    private static BufferedWriter out = null;

    private Log(){

    }

    public static void setLogToFile(boolean logToFile){
        isSaveLog = logToFile;
    }

    private static String generateTag(StackTraceElement caller, String idx) {
        String tag = "[MiLens-%s]%s.%s(Line:%d)";
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName.substring( callerClazzName
                .lastIndexOf( "." ) + 1 );
        tag = String.format(tag, idx, callerClazzName, caller.getMethodName(),
                caller.getLineNumber());
        if (!TextUtils.isEmpty( customTagPrefix )) {
            tag = customTagPrefix + ":" + tag;
        }

        return tag;
    }

    public static void d(String content) {
        if (!allowD) return;
        String tag = generateTag(getCallerStackTraceElement(), "");
        android.util.Log.d( tag, content );
        if (isSaveLog)logToFile( LOG_PATH, tag, content );
    }

    /**
     * Goes only to logcat; it is never written to the file, even when isSaveLog is set.
     */
    public static void profile(String namespace,String content) {
        if (!allowD) return;
        StackTraceElement caller = getCallerStackTraceElement();
        String tag = generateTag(caller, namespace );
        android.util.Log.d( tag, content );
    }
    
    public static void d(String namespace,String content) {
        if (!allowD) return;
        StackTraceElement caller = getCallerStackTraceElement();
        String tag = generateTag(caller, namespace );
        android.util.Log.d( tag, content );
        if (isSaveLog)logToFile( LOG_PATH, tag, content );
    }

    public static void e(String namespace,String content) {
        if (!allowE) return;
        StackTraceElement caller = getCallerStackTraceElement();
        String tag = generateTag(caller, namespace);

        android.util.Log.e(tag, content);
        if (isSaveLog)logToFile( LOG_PATH, tag, content );
    }

    public static void e(String content) {
        if (!allowE) return;
        String tag = generateTag(getCallerStackTraceElement(), "");

        android.util.Log.e(tag, content);
        if (isSaveLog)logToFile( LOG_PATH, tag, content );
    }

    /**
     * The file gets only the message text; a Throwable with a null message is written as "null".
     */
    public static void e(Throwable e) {
        if (!allowE) return;
        String tag = generateTag(getCallerStackTraceElement(), "");

        android.util.Log.e(tag, e.getMessage(),e);
        if (isSaveLog)logToFile( LOG_PATH, tag, e.getMessage() );
    }



    public static void i(String content) {
        if (!allowI) return;
        String tag = generateTag(getCallerStackTraceElement(), "");

        android.util.Log.i(tag, content);
        if (isSaveLog)logToFile( LOG_PATH, tag , content);
    }

    public static void i(String namespace,String content) {
        if (!allowI) return;
        StackTraceElement caller = getCallerStackTraceElement();
        String tag = generateTag(caller, namespace);

        android.util.Log.i(tag, content);
        if (isSaveLog)logToFile( LOG_PATH, tag , content);
    }

    public static void v(String content) {
        if (!allowV) return;
        String tag = generateTag(getCallerStackTraceElement(), "");

        android.util.Log.v(tag, content);
        if (isSaveLog)logToFile( LOG_PATH, tag , content);
    }

    public static void w(String content) {
        if (!allowW) return;
        String tag = generateTag(getCallerStackTraceElement(), "");
        android.util.Log.w(tag, content);
        if (isSaveLog)logToFile( LOG_PATH, tag , content);
    }

    /**
     * The fixed index assumes the call chain is: a public logging method, then this method.
     * Calling it through one more wrapper layer would report the wrong caller.
     */
    private static StackTraceElement getCallerStackTraceElement() {
        return Thread.currentThread().getStackTrace()[4];
    }

    /**
     * Synchronized so that lines from different threads do not interleave, and so that opening the
     * shared writer happens once.
     */
    private static synchronized void logToFile(String path, String tag, String msg) {
        if (!isSDAva()) return;
        try {
            Date date = new Date();
            // When opening fails, the exception is only printed and out stays null, so the next
            // call tries to open the file again.
            if(out == null){
                String time = formatter.format( date );
                String fullfilename = path + "/milens" + "/log-" + time + ".log";
                File f = new File( fullfilename );
                if(!f.exists()){
                    createDipPath(fullfilename);
                }
                out = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( f , true ) ) );
            }
            // Each line is the time of day in "HH:mm:ss SSS" form, then the tag and the message,
            // ended by CRLF; it is flushed at once so nothing waits in the buffer.
            String msg1 = df.format( date )+ " " + tag +" " + msg + "\r\n";
            out.write( msg1 );
            out.flush();

        } catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Creates the parent directories and an empty file; a failure is only printed, and the
     * FileOutputStream that follows then reports its own error.
     */
    private static void createDipPath(String file) {
        String parentFile =file.substring(0, file.lastIndexOf("/"));
        File file1 = new File(file);
        File file2 = new File(parentFile);
        if (!file1.exists()) {
            file2.mkdirs();
            try {
                file1.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives one ReusableFormatter per thread, so no two threads ever write to the same builder.
     */
    private static final ThreadLocal<ReusableFormatter> thread_local_formatter =
            new ThreadLocal<ReusableFormatter>() {
                protected ReusableFormatter initialValue() {
                    return new ReusableFormatter();
                }
            };

    private static class ReusableFormatter {
        private Formatter formatter;
        private StringBuilder builder;
        public ReusableFormatter(){
            builder = new StringBuilder();
            formatter = new Formatter(builder);
        }
        /**
         * The builder is cleared after being read, so each call returns only its own output.
         */
        public String format(String msg, Object... args) {
            formatter.format(msg, args);
            String s = builder.toString();
            builder.setLength(0);
            return s;
        }
    }

    public static String format(String msg, Object... args) {
        ReusableFormatter formatter = thread_local_formatter.get();
        return formatter.format(msg, args);
    }

    /**
     * True when storage is mounted, or when the storage directory exists even though it is not
     * mounted.
     */
    private static boolean isSDAva() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)
                || Environment.getExternalStorageDirectory().exists();
    }

}

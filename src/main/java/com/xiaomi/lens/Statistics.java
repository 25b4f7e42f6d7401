/*
 * Fans analytics events out to a static list of Listener objects: callers record a plain key or a
 * key with string attributes, and each registered listener receives it. initialize sets up the
 * MiStat SDK and registers a MiStatListener that forwards events to it, unless the device reports
 * a monkey test run. eventFrom stores a request source in the shared MiLensModel and tags its
 * event with it, while eventFromAndType reads the source back from the model, so it reports
 * whatever an earlier eventFrom stored.
 */
package com.xiaomi.lens;

import android.app.ActivityManager;
import android.content.Context;

import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Statistics {
    private static final String TAG = "Statistics";
    /**
     * Shared by the whole process; ArrayList keeps duplicates, so a listener added twice receives
     * each event twice, and remove drops only one occurrence.
     */
    private static final ArrayList<Listener> mListeners = new ArrayList<Listener>();


    static public void event(String key) {
        // Walking from the end means a listener that removes itself during dispatch does not shift
        // the listeners still waiting to be called.
        for (int i = mListeners.size() - 1; i >= 0; i--){
            mListeners.get(i).event(key);
        }
    }

    static public void event(String key, Map<String, String> map) {
        for (int i = mListeners.size() - 1; i >= 0; i--){
            mListeners.get(i).event(key, map);
        }
    }

    static public void eventFrom(String category,String from){
        // Stored in the model before dispatch so later eventFromAndType calls can reuse the same
        // source.
        MiLensModel.instance().setRequestFrom(from);
        Map<String,String> map = new HashMap<>();
        map.put("From", from);
        event(category,map);
    }

    static public void eventFromAndType(String category){
        Map<String,String> map = new HashMap<>();
        // The source comes from the model, such as a value set earlier by eventFrom, not from the
        // caller.
        map.put("From", MiLensModel.instance().getRequestFrom());
        event(category,map);
    }

    static public void add(Listener listener) {
        mListeners.add(listener);
    }

    static public void remove(Listener listener) {
        mListeners.remove(listener);
    }

    static public void initialize(Context context) {
        initializeMiStat(context);
    }

    private static void initializeMiStat(Context context) {
        MiStatInterface.initialize(context, "YOUR_APP_ID", "YOUR_APP_KEY", "default");
        MiStatInterface.enableExceptionCatcher(false);
        URLStatsRecorder.enableAutoRecord();
        // nobody interested in statistic data from monkey
        if (!ActivityManager.isUserAMonkey()) {
            // Registered only when the app is not driven by a monkey test, so such runs never
            // reach MiStat.
            add(new MiStatListener());
        }
    }

    /**
     * Forwards each event to MiStat as an anonymous count event, with the attribute map when one
     * is given.
     */
    private static class MiStatListener extends Listener {
        @Override
        public void event(String key) {
            // Checked again per event, so events raised during a monkey run are dropped even
            // though the listener is registered.
            if (ActivityManager.isUserAMonkey()) {
                return;
            }

            MiStatInterface.recordCountEventAnonymous(null, key);
        }

        @Override
        public void event(String key, Map<String, String> map) {
            if (ActivityManager.isUserAMonkey()) {
                return;
            }

            MiStatInterface.recordCountEventAnonymous(null, key, map);
        }
    }

    /**
     * Both methods are no-ops by default, so a subclass overrides only the variant it cares about.
     */
    public static abstract class Listener {
        public void event(String key){}
        public void event(String key, Map<String, String> map){}
    }

}

/*
 * Speaks text through one TextToSpeech engine held in static fields shared by every instance, so
 * at most one utterance is active in the process. speak creates the engine on first use and parks
 * the utterance in pending until onInit starts it; once initialised, later calls stop the engine
 * and start at once. start chooses a Locale, sets it and speaks under a unique id kept in current.
 * ProgressListener calls back only if finish finds that id still current, so utterances cleared by
 * speak or stop never call back. LOCK guards all shared fields, and callbacks run outside it.
 */
package com.baidu.translate.ocr.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.baidu.translate.ocr.callback.TtsCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 朗读播放器，基于系统TextToSpeech。
 * 进程内共用一个引擎，同一时间只朗读一段：新的朗读或stop会取消上一段，被取消的一段不再回调。
 * 回调可能在非主线程到达。
 */
public class TtsPlayer {

    /**
     * Codes passed to onError for failures found here; other errors carry the setLanguage result
     * or the engine's own code.
     */
    public static final int ERROR_ENGINE = -100;
    public static final int ERROR_SPEAK = -101;

    private static final Map<String, Locale> LOCALES = new HashMap<String, Locale>();

    static {
        LOCALES.put("zh", Locale.SIMPLIFIED_CHINESE);
        LOCALES.put("wyw", Locale.SIMPLIFIED_CHINESE);
        LOCALES.put("cht", Locale.TRADITIONAL_CHINESE);
        LOCALES.put("yue", new Locale("zh", "HK"));
        LOCALES.put("en", Locale.ENGLISH);
        LOCALES.put("jp", Locale.JAPANESE);
        LOCALES.put("kor", Locale.KOREAN);
        LOCALES.put("fra", Locale.FRENCH);
        LOCALES.put("de", Locale.GERMAN);
        LOCALES.put("it", Locale.ITALIAN);
        LOCALES.put("spa", new Locale("es"));
        LOCALES.put("ara", new Locale("ar"));
    }

    private static final Object LOCK = new Object();
    private static TextToSpeech engine;
    // -1 while the engine initialises, then the status given to onInit
    private static int initStatus = -1;
    // the utterance waiting for the engine, and the one being spoken
    private static Utterance pending;
    private static Utterance current;
    /**
     * Gives each utterance a distinct id, so a late engine callback for an older utterance never
     * matches current.
     */
    private static int utteranceSeq = 0;

    private final Context context;

    public TtsPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void speak(String text, String lang, TtsCallback callback) {
        Utterance utterance;
        synchronized (LOCK) {
            utterance = new Utterance("ocr_tts_" + (++utteranceSeq), text, lang, callback);
            // Drops both the parked and the playing utterance without calling them back.
            pending = null;
            current = null;
            if (engine == null) {
                // Reset so that utterances are parked until onInit reports a status.
                initStatus = -1;
                engine = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        Utterance waiting;
                        synchronized (LOCK) {
                            // Any status but SUCCESS stays stored, and start then reports
                            // ERROR_ENGINE for the parked utterance and for every later one.
                            initStatus = status;
                            waiting = pending;
                            pending = null;
                        }
                        if (waiting != null) {
                            // Started outside LOCK, on whatever thread delivers onInit.
                            start(waiting);
                        }
                    }
                });
                engine.setOnUtteranceProgressListener(new ProgressListener());
            } else if (initStatus == TextToSpeech.SUCCESS) {
                // Stops an earlier utterance only on an engine that initialised successfully.
                engine.stop();
            }
            // Still initialising: the newest utterance replaces any parked one and waits for
            // onInit.
            if (initStatus == -1) {
                pending = utterance;
                return;
            }
        }
        start(utterance);
    }

    public void stop() {
        synchronized (LOCK) {
            pending = null;
            current = null;
            if (engine != null && initStatus == TextToSpeech.SUCCESS) {
                engine.stop();
            }
        }
    }

    private static void start(Utterance utterance) {
        int code;
        String msg;
        synchronized (LOCK) {
            if (engine == null || initStatus != TextToSpeech.SUCCESS) {
                code = ERROR_ENGINE;
                msg = "tts engine unavailable";
            } else {
                Locale locale = LOCALES.get(utterance.lang);
                if (locale == null) {
                    // A code missing from LOCALES is used as a language tag as it is, for example
                    // "th" becomes new Locale("th"); a null code becomes an empty language.
                    locale = new Locale(utterance.lang == null ? "" : utterance.lang);
                }
                code = engine.setLanguage(locale);
                // setLanguage returns a negative value for missing data or an unsupported
                // language, and that value is the code passed to onError.
                if (code < TextToSpeech.LANG_AVAILABLE) {
                    msg = "language not supported: " + utterance.lang;
                } else {
                    // Set before speak so that an onDone arriving at once still finds this
                    // utterance.
                    current = utterance;
                    // QUEUE_FLUSH discards anything still queued in the engine.
                    code = engine.speak(utterance.text, TextToSpeech.QUEUE_FLUSH, null, utterance.id);
                    if (code == TextToSpeech.SUCCESS) {
                        return;
                    }
                    current = null;
                    code = ERROR_SPEAK;
                    msg = "speak failed";
                }
            }
        }
        // Error callbacks run after the lock is released.
        if (utterance.callback != null) {
            utterance.callback.onError(code, msg);
        }
    }

    // Takes the utterance with this id if it is still the one being spoken.
    private static Utterance finish(String utteranceId) {
        synchronized (LOCK) {
            if (current != null && current.id.equals(utteranceId)) {
                Utterance done = current;
                current = null;
                return done;
            }
            return null;
        }
    }

    private static class ProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            // Engine callbacks may arrive off the main thread; finish ignores any id that is no
            // longer current.
            Utterance done = finish(utteranceId);
            if (done != null && done.callback != null) {
                done.callback.onComplete();
            }
        }

        @Override
        public void onError(String utteranceId) {
            // The older one-argument form is reported with the generic TextToSpeech.ERROR code.
            onError(utteranceId, TextToSpeech.ERROR);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            Utterance failed = finish(utteranceId);
            if (failed != null && failed.callback != null) {
                failed.callback.onError(errorCode, "tts error");
            }
        }
    }

    private static class Utterance {
        final String id;
        final String text;
        final String lang;
        final TtsCallback callback;

        Utterance(String id, String text, String lang, TtsCallback callback) {
            this.id = id;
            this.text = text;
            this.lang = lang;
            this.callback = callback;
        }
    }
}

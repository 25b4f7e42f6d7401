/*
 * Owns one TtsPlayer built from the given context; release stops the shared speech engine,
 * clearing any pending or current utterance process-wide.
 */
package com.baidu.translate.ocr.screenshot;

import android.content.Context;

import com.baidu.translate.ocr.tts.TtsPlayer;

/**
 * 结果页的截屏与播放控制。本模块不发起截屏；释放时停止结果页正在进行的朗读
 * （朗读引擎在进程内共用，被停止的一段不再回调）。
 */
public class ScreenshotHelper {

    private TtsPlayer player;

    public ScreenshotHelper(Context context) {
        player = new TtsPlayer(context);
    }

    public void release() {
        player.stop();
    }
}

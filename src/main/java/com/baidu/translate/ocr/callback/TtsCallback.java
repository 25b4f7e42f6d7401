/*
 * Reports how one spoken utterance ended: completion, or an error code and message.
 */
package com.baidu.translate.ocr.callback;

/**
 * TTS播放结果回调
 */
public interface TtsCallback {

    void onComplete();

    void onError(int code, String msg);
}

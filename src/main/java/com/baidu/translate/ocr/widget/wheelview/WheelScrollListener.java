/*
 * Told once when a WheelView scroll starts and once when it has settled.
 */
package com.baidu.translate.ocr.widget.wheelview;

/**
 * 轮轴拨动开始与结束的监听
 */
public interface WheelScrollListener {

    void onScrollingStarted(WheelView wheelView);

    void onScrollingFinished(WheelView wheelView);
}

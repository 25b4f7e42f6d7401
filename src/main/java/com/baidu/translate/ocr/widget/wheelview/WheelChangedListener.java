/*
 * Receives the previous and new current index of a WheelView when its current item changes.
 */
package com.baidu.translate.ocr.widget.wheelview;

/**
 * 轮轴当前项变化的监听
 */
public interface WheelChangedListener {

    void onChanged(WheelView wheelView, int oldIndex, int newIndex);
}

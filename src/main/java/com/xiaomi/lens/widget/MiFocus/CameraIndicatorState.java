/*
 * Plain data holder for the focus indicator's animated geometry: center circle radius, ray size,
 * cut-out circle, ray offset and angle, plus a centering flag.
 */
package com.xiaomi.lens.widget.MiFocus;

public class CameraIndicatorState{
    //当前中间圆的半径，用来做动画
    public int mCurrentRadius;
    //当前ray的宽度，用来做动画
    public int mCurrentRayWidth;
    //当前ray的高度，用来做动画
    public int mCurrentRayHeight;
    //当前ray中部减去部分圆的半径
    public float mCurrentMinusCircleRadius;
    //当前ray中部去处部分圆的圆心
    public int mCurrentMinusCircleCenter;
    //当前ray底部与中心处的距离
    public int mCurrentRayBottom;
    //当前ray与x轴的夹角
    public float mCurrentAngle;
    //当前指示器状态，以整个指示器中点作为中心点
    public int mCenterFlag = 0;
}

/*
 * An image button that shrinks when pressed and scales back when released. It fires the registered
 * TakePhotoCallBack at the moment of the press, not on release. onTouchEvent drives both
 * animations from anim resources. Returning true for ACTION_DOWN keeps the later ACTION_UP coming
 * to this view.
 */
package com.xiaomi.lens.view.miui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import com.xiaomi.lens.R;

public class CameraCircleImageView extends AppCompatImageView {

    public TakePhotoCallBack takePhotoCallBack;

    public CameraCircleImageView(Context context) {
        super(context);
    }

    public CameraCircleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraCircleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTakePhotoCallBack(TakePhotoCallBack takePhotoCallBack) {
        this.takePhotoCallBack = takePhotoCallBack;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The cast requires the anim_scale_small resource to have a scale element as its
                // root; any other root type throws ClassCastException here.
                ScaleAnimation scaleAnimation =
                        (ScaleAnimation) AnimationUtils.loadAnimation(getContext(),
                                R.anim.anim_scale_small);
                startAnimation(scaleAnimation);
                // The callback is optional; with none set, the press still animates.
                if (takePhotoCallBack != null) {
                    takePhotoCallBack.takePhotoCallBack();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                ScaleAnimation scaleAnimation =
                        (ScaleAnimation) AnimationUtils.loadAnimation(getContext(),
                                R.anim.anim_scale);
                startAnimation(scaleAnimation);
                return true;
            }
            // Returning false only reports moves as unhandled; because DOWN was consumed, the
            // later ACTION_UP still reaches this view.
            case MotionEvent.ACTION_MOVE:
                return false;
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface TakePhotoCallBack {
        void takePhotoCallBack();
    }

}

/*
 * A bottom mode picker with three tags: translate, multi-object and poi. The user switches by
 * tapping a tag or dragging the row. While dragging, onTouchEvent moves the content through
 * scrollTo, which cross-fades the tags. On release, or when a drag goes past a limit, scrollEnd
 * animates to one of the rest offsets 0, -maxScroll or +maxScroll. scrollEnd maps that offset to
 * an item, highlights it, stores it as the app mode in MiLensModel, posts the poi show or hide
 * events and logs statistics.
 */
package com.xiaomi.lens.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.UiUtils;

import org.greenrobot.eventbus.EventBus;

public class AppModeBottomView extends LinearLayout {

    private static final int TIME = 150;
    private ImageTextWidget translateTag;
    private ImageTextWidget multObjTag;
    private ImageTextWidget poiTag;
    /**
     * Holds the negated horizontal scroll offset: scrollTo receives -scroll, and after
     * scrollEnd(end) scroll equals -end, so resting on translate gives scroll = maxScroll.
     */
    private int scroll = 0;
    /**
     * The scroll value when the finger went down, used to decide where a drag snaps back to.
     */
    private int lastScroll = 0;
    /**
     * One tag width plus its margin, the distance between the rest positions of adjacent tags.
     */
    private int maxScroll;
    private int downX = 0;
    private boolean isResetModeUi = false;
    private boolean click = false;
    /**
     * Set as soon as a snap starts, so the remaining MOVE events of that gesture are ignored until
     * the next ACTION_DOWN clears it.
     */
    private boolean scrollEnd;
    private static final boolean showPoi = false;
    /**
     * Item indices: 0 is multi-object, 1 is poi, 2 is translate.
     */
    private int currentItem = 0;
    /**
     * The last item other than poi that was selected; backToLastScroll returns to it.
     */
    private int lastItem = 0;
    /**
     * The last nonzero per-move delta, whose sign gives the drag's final direction on release.
     */
    private int lastMoveX;
    /**
     * One event instance is reused; scrollTo sets its show flag to false before posting it.
     */
    private Events.ShowOrHideTakePhotoBtnEvent takePhotoBtnEvent = new Events.ShowOrHideTakePhotoBtnEvent(true);

    public AppModeBottomView(Context context) {
        super(context);
        init(context);
    }

    public AppModeBottomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppModeBottomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_app_mode, this);
        this.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        maxScroll = getResources().getDimensionPixelOffset(R.dimen.item_width)
                + getResources().getDimensionPixelOffset(R.dimen.item_margin);

        translateTag = findViewById(R.id.translate_tag);
        translateTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollEnd(-maxScroll);
            }
        });
        multObjTag = findViewById(R.id.mult_obj_tag);
        multObjTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollEnd(0);
            }
        });
        poiTag = findViewById(R.id.poi_tag);
        poiTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollEnd(maxScroll);
            }
        });
        // INVISIBLE keeps the poi tag's space in the layout, so the other tags' rest offsets stay
        // the same.
        if (showPoi) {
            poiTag.setVisibility(View.VISIBLE);
        } else {
            poiTag.setVisibility(View.INVISIBLE);
        }
        reportSelectTag();
    }

    public void reset(){
        // Forcing makes scrollEnd store the mode and post events even when the model already holds
        // item 0.
        scrollEnd(0 , true);
        lastItem = 0;
    }

    /**
     * lastItem is set to 1 first, and scrollEnd replaces it with the target item only when the
     * mode actually changes. If the mode is already the target, lastItem stays 1, so a later call
     * goes to translate.
     */
    public void backToLastScroll(){
        int lastScroll;
        if (lastItem == 0){
            lastScroll = 0;
        }else{
            lastScroll = -maxScroll;
        }
        lastItem = 1;
        scrollEnd(lastScroll);
    }

    /**
     * Animates the scroll X from the current offset, -scroll, to end over TIME ms. When it
     * finishes it posts show-photo-button true, which undoes the hide that scrollTo posts at the
     * in-between offsets.
     */
    private void animatorChange(int end) {
        ValueAnimator animator = ValueAnimator.ofInt(-scroll, end);
        animator.setDuration(TIME);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                scrollTo(value, 0);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                EventBus.getDefault().post(new Events.ShowOrHideTakePhotoBtnEvent(true));
            }
        });
        animator.start();
    }

    private void scrollEnd(int end) {
        scrollEnd(end , false);
    }

    private void scrollEnd(int end , boolean isForce) {
        scrollEnd = true;
        // The animation reads the old scroll as its start, so it must begin before scroll is set
        // to the new offset.
        animatorChange(end);
        scroll = -end;
        // Examples: end 0 gives item 0; maxScroll, from a poi click, gives 1; -maxScroll, from a
        // translate click, gives 2.
        currentItem = end == 0 ? 0 : end > 0 ? 1 : 2;
        changeMode();
        if (MiLensModel.instance().getAppMode() != currentItem || isForce) {
            UiUtils.Log("appmode:"+ MiLensModel.instance().getAppMode()+", current"+ currentItem );
            // Leaving poi (model mode 1 and a new item other than 1) posts PoiShowHide(false);
            // entering poi from any other mode posts PoiShowHide(true).
            if (MiLensModel.instance().getAppMode() == 1) {
                if(currentItem != 1) {
                    EventBus.getDefault().post(new Events.PoiShowHide(false));
                }
            } else if(currentItem == 1) {
                EventBus.getDefault().post(new Events.PoiShowHide(true));
            }
            MiLensModel.instance().setAppMode(currentItem);
            if(currentItem != 1) {
                lastItem = currentItem;
            }
            reportSelectTag();
        } else {
            Log.d("AppModeBottom", "item same " + currentItem);
        }
    }

    private void reportSelectTag(){
        String event = "home_tag_other";
        if (currentItem == 0){
            event = "home_tag_mult_obj";
        }else if (currentItem == 2){
            event = "home_tag_translate";
        }
        Statistics.event(event);
    }

    /**
     * Turns off every highlight, then turns on the current item's. Clearing isResetModeUi makes
     * the next drag reset the highlights again.
     */
    private void changeMode() {
        resetMode();
        switch (currentItem) {
            case 0: {
                multObjTag.updateView(true);
                break;
            }
            case 1: {
                poiTag.updateView(true);
                break;
            }
            case 2: {
                translateTag.updateView(true);
                break;
            }
        }
        isResetModeUi = false;
    }

    private void resetMode() {
        translateTag.updateView(false);
        multObjTag.updateView(false);
        poiTag.updateView(false);
    }

    public void setLastItemPoi() {
        lastItem = 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getRawX();
                lastScroll = scroll;
                scrollEnd = false;
                lastMoveX = 0;
                click = true;
                break;
            case MotionEvent.ACTION_UP:
                if (!click) {
                    // By default the row returns to the offset where the drag began. A last move
                    // to the left snaps to multi-object. A last move to the right snaps to
                    // translate if the drag began at 0 or maxScroll, and to multi-object
                    // otherwise; for example, dragging right from multi-object (lastScroll 0) ends
                    // on translate.
                    int endx = -lastScroll;
                    if(lastMoveX < 0) {
                        endx = 0;
                    } else if (lastMoveX > 0) {
                        if (lastScroll == 0 || lastScroll == maxScroll) {
                            endx = -maxScroll;
                        } else {
                            endx = 0;
                        }
                    }
                    scrollEnd(endx);
                    Log.d("touch up last scroll = " + (-lastScroll) + ", lastMoveX = " + lastMoveX);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                click = false;
                if (!scrollEnd) {
                    if (!isResetModeUi) {
                        resetMode();
                        isResetModeUi = true;
                    }
                    int x = (int) (event.getRawX() - downX);
                    // Dragging right raises scroll and dragging left lowers it, clamped at 0, so
                    // the row can follow the finger only between multi-object and translate.
                    scroll += x;
                    downX = (int) event.getRawX();
                    if (scroll < 0) {
                        scroll = 0;
                    }

                    // Since scroll is at least 0 here, this fires only past maxScroll: the offset
                    // clamps to maxScroll and snaps straight to translate while the finger is
                    // still down.
                    if (Math.abs(scroll) > maxScroll) {
                        scroll = scroll > 0 ? maxScroll : -maxScroll;
                        scrollEnd(-scroll);
                    } else {
                        // If the drag has moved more than one item away from where it began, it
                        // snaps at once: to 0 when it began exactly at ±maxScroll, and otherwise
                        // to the current offset.
                        if (Math.abs(lastScroll - scroll) > maxScroll) {
                            scroll = Math.abs(lastScroll) != maxScroll ? scroll : 0;
                            scrollEnd(-scroll);
                        } else {
                            if (scroll == 0) {
                                // At offset 0, a leftward move snaps to multi-object instead of
                                // following the finger.
                                if (x < 0) {
                                    scrollEnd(0);
                                } else {
                                    scrollTo(-scroll, 0);
                                }
                            } else {
                                scrollTo(-scroll, 0);
                            }

                        }
                    }
                    if (x != 0) {
                        lastMoveX = x;
                    }
                }
            default:
                break;
        }

        // Every event is consumed, including ACTION_DOWN, so this view keeps getting the MOVE and
        // UP events of the gesture.
        return true;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        // Zero or negative x moves toward translate, and the fade is linear. At x = -maxScroll/2
        // the alpha is 0.5, giving translate 0.5 and multi-object 0.5; at -maxScroll translate is
        // at 1 and multi-object at 0.
        if (x <= 0) {
            float alpha = x * -1f / maxScroll;
            translateTag.updateImageContainer(alpha);
            multObjTag.updateImageContainer(1f - alpha);
        } else if(x > 0) {
            float alpha = x * 1f / maxScroll;
            poiTag.updateImageContainer(alpha);
            multObjTag.updateImageContainer(1f - alpha);
        }
        // Any offset between the rest positions hides the photo button; the snap animation's end
        // listener shows it again.
        if (Math.abs(x) != maxScroll && x != 0) {
            takePhotoBtnEvent.show = false;
            EventBus.getDefault().post(takePhotoBtnEvent);
        }
    }
}

/*
 * Works as a drop-down type picker. A header shows the current title, and tapping it opens or
 * closes a list of six items with an 80 ms scale and fade animation. Picking an item sets the
 * title, stores the index in SharedPreferences so it is restored on the next inflate, closes the
 * list and notifies the ItemSelectedListener. A mask image given through setImageMask is shown
 * while the list is open, and tapping it closes the list. While an animation runs, taps on the
 * header are ignored.
 */
package com.xiaomi.lens.poi.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.lens.R;

import java.util.ArrayList;
import java.util.List;

public class SpinView extends RelativeLayout implements View.OnClickListener {
  private LinearLayout layoutHead;
  private LinearLayout layoutContent;

  private ImageView imgMask;

  private TextView tvTitle;
  private ImageView imgArrow;

  private List<TextView> arrTvItem = new ArrayList<>();
  private int selectIndex = 0;

  private ItemSelectedListener itemSelectedListener;
  private boolean isAnimating = false;

  public SpinView(Context context) {
    this(context, null);
  }

  public SpinView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SpinView(Context context, AttributeSet attrs,
                  int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    initView();
  }

  private void initView() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View view = inflater.inflate(R.layout.poi_spin, this);
    layoutHead = view.findViewById(R.id.layoutHead);
    layoutContent = view.findViewById(R.id.layoutContent);

    tvTitle = view.findViewById(R.id.tvTitle);
    imgArrow = view.findViewById(R.id.imgArrow);

    // The six item views are labelled from ArrayPoiType by position, so that array needs at least
    // six entries.
    int[] idRes = new int[]{R.id.tvItem1, R.id.tvItem2, R.id.tvItem3, R.id.tvItem4, R.id.tvItem5, R.id.tvItem6};
    String[] arrType = getResources().getStringArray(R.array.ArrayPoiType);
    for (int i = 0; i < idRes.length; i++) {
      TextView tvItem = view.findViewById(idRes[i]);
      tvItem.setText(arrType[i]);
      tvItem.setOnClickListener(this);
      arrTvItem.add(tvItem);
    }

    layoutContent.setVisibility(View.GONE);
    layoutHead.setOnClickListener(this);

    // Restores the stored choice, 0 if none was saved. imgMask is still null here, which
    // hideContent allows.
    setSelectIndex(readPrefIndex());
  }

  /**
   * index must be from 0 to 5 to match arrTvItem. The preference is written only when it differs
   * from the stored value.
   */
  private void setSelectIndex(int index) {
    selectIndex = index;
    tvTitle.setText(arrTvItem.get(index).getText());
    hideContent();
    if (readPrefIndex() != selectIndex) {
      writePrefIndex(selectIndex);
    }
  }

  private int readPrefIndex() {
    SharedPreferences pref = getContext().getSharedPreferences("spin_type", Context.MODE_PRIVATE);
    return pref.getInt("selectIndex", 0);
  }

  private void writePrefIndex(int index) {
    SharedPreferences sp = getContext().getSharedPreferences("spin_type", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putInt("selectIndex", index);
    // commit writes synchronously on the calling thread.
    editor.commit();
  }

  public void setImageMask(ImageView imgMask) {
    this.imgMask = imgMask;
    imgMask.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hideContent();
      }
    });
  }

  private void showContent() {
    layoutContent.setVisibility(View.VISIBLE);
    // A pivot of 0 makes the list scale down from its top edge, so it unfolds below the header.
    layoutContent.setPivotY(0);
    AnimatorSet animatorSet = new AnimatorSet();
    ObjectAnimator anim;
    anim = ObjectAnimator.ofFloat(layoutContent, "scaleY", 0.7f, 1);
    ObjectAnimator anim2;
    anim2 = ObjectAnimator.ofFloat(layoutContent, "alpha", 0.7f, 1f);
    animatorSet.setDuration(80);
    animatorSet.play(anim).with(anim2);
    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        isAnimating = false;
      }
    });
    animatorSet.start();
    imgArrow.setImageResource(R.drawable.arrow_up);
    // isAnimating is cleared in onAnimationEnd, so header taps are blocked for the 80 ms the
    // animation runs.
    isAnimating = true;

    showMask();
  }

  private void hideContent() {
    layoutContent.setPivotY(0);
    AnimatorSet animatorSet = new AnimatorSet();
    ObjectAnimator anim;
    anim = ObjectAnimator.ofFloat(layoutContent, "scaleY", 1, 0.7f);
    ObjectAnimator anim2;
    anim2 = ObjectAnimator.ofFloat(layoutContent, "alpha", 1, 0.7f);
    animatorSet.setDuration(80);
    animatorSet.play(anim).with(anim2);
    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // The list becomes GONE only after the collapse finishes, so the shrink stays visible.
        layoutContent.setVisibility(View.GONE);
        isAnimating = false;
      }
    });
    animatorSet.start();
    imgArrow.setImageResource(R.drawable.arrow_down);
    isAnimating = true;

    if (imgMask != null) {
      imgMask.setVisibility(GONE);
    }
  }

  /**
   * Unlike hideContent this does not check for null, so setImageMask must be called before the
   * header is first tapped.
   */
  private void showMask() {
    imgMask.setVisibility(View.VISIBLE);
  }

  @Override
  public void onClick(View v) {
    // Clicks from views other than the header are matched against the items; a view that matches
    // no item is ignored.
    if (v != layoutHead) {
      for (int i = 0; i < arrTvItem.size(); i++) {
        if (v == arrTvItem.get(i)) {
          setSelectIndex(i);
          if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(i);
          }
          return;
        }
      }
      return;
    }
    if (!isAnimating) {
      if (layoutContent.getVisibility() == View.VISIBLE) {
        hideContent();
      } else {
        showContent();
      }
    }
  }

  public void setItemSelectedListener(ItemSelectedListener itemSelectedListener) {
    this.itemSelectedListener = itemSelectedListener;
  }

  public String getCurTitle() {
    return arrTvItem.get(selectIndex).getText().toString();
  }

  public interface ItemSelectedListener {
    void onItemSelected(int index);
  }
}

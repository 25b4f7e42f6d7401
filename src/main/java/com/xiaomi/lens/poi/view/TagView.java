/*
 * Bottom card that shows details of one selected PoiLabel: title, distance, type, phone, star
 * rating and photo, plus call and search buttons. setPoiLabel is the entry point: it deselects the
 * previous label, stores the new one, fills the views through updateInfo and slides the card in
 * with showTagView, or slides it out with hideTagView when given null. setImageTagMask must be
 * called before any show or hide, since both set that mask view's visibility, and a tap on the
 * mask clears the selection. Showing and hiding post Events.ModeBarShowHide on the default
 * EventBus so another component can hide or restore its bar.
 */
package com.xiaomi.lens.poi.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xiaomi.lens.R;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.poi.common.ResultItem;
import com.xiaomi.lens.utils.LayoutUtils;
import com.xiaomi.lens.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TagView extends LinearLayout implements View.OnClickListener {
    private ImageView imgIcon;
    private ImageView imgIconMask;
    private boolean isClickSelect = false;
    private TextView tvTitle;
    private TextView tvDistance;
    private TextView tvPhone;
    private TextView tvType;
    /**
     * Filled in initView in the order imgStar1 to imgStar5, so index i is star i+1 in the rating
     * loop of updateInfo.
     */
    private List<ImageView> arrImgStar = new ArrayList<>();
    private PoiLabel selPoiLabel;
    private AnimatorSet animatorShow;
    private AnimatorSet animatorHide;
    private ImageView imgTagMask;
    /**
     * Screen width read once at construction; isShouldChangeLabel compares the horizontal
     * translation against it.
     */
    private int screenW;
    private int screenH;
    private TextView btnCall, btnSearch;
    /**
     * Cached from the selected label's result item in setPoiLabel; poiId is read by startGaodePage
     * and phone by startCall.
     */
    private String poiId;
    private String phone;


    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so initView runs once however the view is created.
     */
    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        // Inflates with attachToRoot true, so the layout's views become children of this
        // LinearLayout and the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.poi_tag_view, this, true);
        imgIcon = findViewById(R.id.imgIcon);
        tvTitle = findViewById(R.id.tvTitle);
        tvDistance = findViewById(R.id.tvDistance);
        tvPhone = findViewById(R.id.tvPhone);
        tvType = findViewById(R.id.tvType);
        imgIconMask = findViewById(R.id.imgIconMask);

        int[] imgIds = new int[]{R.id.imgStar1, R.id.imgStar2, R.id.imgStar3, R.id.imgStar4, R.id.imgStar5};
        for (int i = 0; i < imgIds.length; i++) {
            ImageView img = findViewById(imgIds[i]);
            arrImgStar.add(img);
        }

        screenW = UiUtils.getScreenWidth(getContext());
        screenH = UiUtils.getScreenHeight(getContext());

        btnCall = findViewById(R.id.btnCall);
        btnSearch = findViewById(R.id.btnSearch);
        // The view itself listens to both buttons; onClick tells them apart by reference.
        btnCall.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
    }

    /**
     * Must be called before showTagView or hideTagView, which set this mask's visibility. A tap on
     * the mask passes null to setPoiLabel, which hides the card.
     */
    public void setImageTagMask(ImageView imgTagMask) {
        this.imgTagMask = imgTagMask;

        this.imgTagMask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPoiLabel(null);
            }
        });
    }

    /**
     * Does nothing when no label is selected or the label has no result item. The title is cut at
     * the first "(", so "Cafe(North)" shows as "Cafe".
     */
    public void updateInfo() {
        if (selPoiLabel != null && selPoiLabel.getResultItem() != null) {
            ResultItem resultItem = getPoiLabel().getResultItem();
            //标题
            String showName = resultItem.name;
            if (showName.contains("(")) {
                showName = showName.substring(0, showName.indexOf("("));
            }
            tvTitle.setText(showName);
            //距离
            if (resultItem.distance < 20) {
                tvDistance.setText("<20m");
            } else {
                tvDistance.setText(resultItem.distance + "m");
            }
            //分类
            if (TextUtils.isEmpty(resultItem.type)) {
                tvType.setVisibility(GONE);
            } else {
                tvType.setVisibility(VISIBLE);
                // Keeps the text after the last ";" and then after the last "/", so "A;B/C" shows
                // "C"; with neither separator the whole string stays.
                String strType = resultItem.type.substring(resultItem.type.lastIndexOf(";") + 1);
                if (strType.contains("/")) {
                    strType = strType.substring(strType.lastIndexOf("/") + 1);
                }
                tvType.setText(strType);
            }
            //电话
            if (TextUtils.isEmpty(resultItem.phone)) {
                tvPhone.setVisibility(GONE);
                //电话为空时，不可点击
                btnCall.setEnabled(false);
                btnCall.setAlpha(0.3f);
            } else {
                tvPhone.setVisibility(VISIBLE);
                //电话不为空时，可点击
                btnCall.setEnabled(true);
                btnCall.setAlpha(1f);

                String phone = resultItem.phone;
                // Only the first number is shown, so "123;456" becomes "123"; the phone field used
                // for dialing is set in setPoiLabel from the uncut value.
                if (phone.contains(";")) {
                    phone = phone.substring(0, phone.indexOf(";"));
                }
                tvPhone.setText(phone);
            }
            //星星
            float rate = 0;
            if (!TextUtils.isEmpty(resultItem.rate)) {
                rate = Float.parseFloat(resultItem.rate);
            }
            int rateInt = (int) rate;
            // Stars below the integer part are full, stars above it empty, and the star at the
            // integer index follows the fraction: under 0.4 empty, under 0.8 half, else full. For
            // "3.5" stars 1 to 3 are full, star 4 half and star 5 empty; for "5" all five are full
            // because index 5 is never reached.
            for (int i = 0; i < arrImgStar.size(); i++) {
                arrImgStar.get(i).setVisibility(VISIBLE);
                if (i < rateInt) {//满
                    arrImgStar.get(i).setImageResource(R.drawable.poi_star_on);
                } else if (i > rateInt) {//不满
                    arrImgStar.get(i).setImageResource(R.drawable.poi_star_off);
                } else if (i == rateInt) {//半满
                    float deltaRate = rate - rateInt;
                    if (deltaRate < 0.4f) {//不满
                        arrImgStar.get(i).setImageResource(R.drawable.poi_star_off);
                    } else if (deltaRate < 0.8f) {//一半
                        arrImgStar.get(i).setImageResource(R.drawable.poi_star_half);
                    } else {//满
                        arrImgStar.get(i).setImageResource(R.drawable.poi_star_on);
                    }
                }
            }
            //图片
            if (resultItem.photos != null && resultItem.photos.size() > 0) {
                String url = resultItem.photos.get(0).getUrl();
                Glide.with(getContext()).load(url).placeholder(R.drawable.people_card_empty_item_logo).into(imgIcon);
                imgIconMask.setVisibility(VISIBLE);
            } else {
                imgIcon.setImageResource(R.drawable.people_card_empty_item_logo);
                imgIconMask.setVisibility(GONE);
            }
        }
    }

    public void setPoiLabel(PoiLabel label) {
        // Passing the current label again does nothing, so the card is not animated again.
        if (selPoiLabel != label) {
            // Deselects the outgoing label before the field is replaced, since afterwards it can
            // no longer be reached.
            cancelSelect();

            selPoiLabel = label;

            if (selPoiLabel == null) {
                hideTagView();
            } else {
                // selPoiLabel is assigned before updateInfo because updateInfo reads it.
                selPoiLabel.setSelect(true);

                updateInfo();

                showTagView();

                //poiID
                if (selPoiLabel.getResultItem() != null) {
                    poiId = selPoiLabel.getResultItem().poiId;
                    phone = selPoiLabel.getResultItem().phone;
                }
            }
        }
    }

    /**
     * Same null chain as the photo check in updateInfo; used after the show animation to choose
     * the no-photo icon.
     */
    private boolean isHasPhoto() {
        return selPoiLabel != null && selPoiLabel.getResultItem() != null
                && selPoiLabel.getResultItem().photos != null
                && selPoiLabel.getResultItem().photos.size() > 0;
    }

    public void showTagView() {
        // The bar event is posted only when the card was gone, so showing over an already visible
        // card does not post it again.
        if (getVisibility() == View.GONE) {
            EventBus.getDefault().post(new Events.ModeBarShowHide(false));
        }

        imgTagMask.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);

        // Bottom margin equals the navigation bar height so the card sits above it; the cast
        // requires the context to be an Activity.
        int naviH = UiUtils.getNaviHeight((Activity) getContext());
        LayoutUtils.setBottomMargin(TagView.this, naviH);

        // Slides up from 500 px below its resting place to 0 in 180 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(TagView.this,
                "translationY", new float[]{500, 0});

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs after the slide, so when there is no photo it replaces the placeholder that
                // updateInfo set.
                if (!isHasPhoto()) {//没有图片，使用默认图片
                    imgIcon.setImageResource(R.drawable.poi_tag_no_photo);
                }
            }
        });
        animator.setDuration(180);
        animator.start();
    }

    public void hideTagView() {
        int naviH = UiUtils.getNaviHeight((Activity) getContext());
        LayoutUtils.setBottomMargin(TagView.this, naviH);

        // Slides down 500 px in 150 ms; the mask and card become GONE only when it ends, so the
        // card stays visible while moving.
        ObjectAnimator animator = ObjectAnimator.ofFloat(TagView.this,
                "translationY", new float[]{0, 500});
        animator.setDuration(150);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                imgTagMask.setVisibility(View.GONE);
                TagView.this.setVisibility(View.GONE);
            }
        });
        animator.start();

        // Posted right away, not at animation end, so the bar returns while the card is still
        // sliding out.
        EventBus.getDefault().post(new Events.ModeBarShowHide(true));
    }


    public PoiLabel getPoiLabel() {
        return selPoiLabel;
    }

    public void cancelSelect() {
        if (selPoiLabel != null) {
            selPoiLabel.setSelect(false);
        }
    }

    /**
     * True when nothing is selected or the card is translated fully off screen horizontally: its
     * left edge past the screen width, or its right edge (translationX plus width) below 0.
     */
    public boolean isShouldChangeLabel() {
        return selPoiLabel == null
                || getTranslationX() > screenW
                || (getTranslationX() + getWidth()) < 0;
    }

    /**
     * Grows scaleY and alpha from 0.7 to 1 over 100 ms from the top edge. Cancelling a running
     * hide fires its end listener, which sets GONE, so VISIBLE is set after the cancel.
     */
    private void showTagAnimation() {
        if (animatorHide != null) {
            animatorHide.cancel();
        }
        setPivotY(0);
        setVisibility(View.VISIBLE);

        animatorShow = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(TagView.this, "scaleY", new float[]{0.7f, 1f});
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(TagView.this, "alpha", new float[]{0.7f, 1f});
        animatorShow.setDuration(100);
        animatorShow.play(animator1)
                .with(animator2);
        animatorShow.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        animatorShow.start();
    }

    /**
     * Shrinks scaleY and alpha from 1 to 0.7 over 100 ms from the top edge, then sets GONE; a hide
     * already running is cancelled first.
     */
    public void hideTagAnimation() {
        if (animatorHide != null) {
            animatorHide.cancel();
        }
        setPivotY(0);

        animatorHide = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(TagView.this, "scaleY", new float[]{1f, 0.7f});
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(TagView.this, "alpha", new float[]{1f, 0.7f});
        animatorHide.setDuration(100);
        animatorHide.play(animator1)
                .with(animator2);
        animatorHide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                TagView.this.setVisibility(View.GONE);
            }
        });
        animatorHide.start();
    }

    /**
     * Opens a map detail page for poiId with ACTION_VIEW; nothing happens unless the context is an
     * Activity.
     */
    private void startGaodePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String strUri = "https://ditu.amap.com/detail/" + poiId + "/?src=mypage&callnative=0";
        Uri uri = Uri.parse(strUri);
        intent.setData(uri);
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.startActivity(intent);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. An empty
     * phone or a non-Activity context does nothing.
     */
    private void startCall() {
        if (!TextUtils.isEmpty(phone)) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + phone);
            intent.setData(data);
            if (getContext() instanceof Activity) {
                Activity activity = (Activity) getContext();
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnCall) {
            startCall();
        } else if (v == btnSearch) {
            // Search is ignored when no label is selected.
            if (selPoiLabel != null) {
                startGaodePage();
            }
        }
    }
}

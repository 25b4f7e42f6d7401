/*
 * Builds a full-screen white guide with a pager of three pages, a row of dot indicators and a use
 * button. The constructor fills the adapter and creates one dot per page, and the page-change
 * listener keeps the highlighted dot in step with the visible page. showGuide saves a shown flag
 * and makes the view visible; the button hides it again and posts an event for the main screen.
 */
package com.xiaomi.lens.guide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.R;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GuideView extends RelativeLayout{

    private LinearLayout indexContainer;

    public GuideView(@NonNull Context context) {
        this(context, null, -1);
    }

    public GuideView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public GuideView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_guide, this);

        setBackgroundResource(android.R.color.white);
        setFitsSystemWindows(true);
        GuideAdapter guideAdapter = new GuideAdapter();
        ViewPager viewPager = findViewById(R.id.view_page);
        viewPager.setAdapter(guideAdapter);
        // With three pages, an offscreen limit of 3 keeps every page alive rather than rebuilding
        // it on swipe.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                showSelectIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The container must be found before createIndex runs, and the dot count is taken from the
        // same list given to the adapter so dots and pages match.
        indexContainer = findViewById(R.id.ll_index_container);
        List<GuideBean> guideBeans = createBeanList();
        guideAdapter.setItems(guideBeans);
        createIndex(guideBeans.size());

        findViewById(R.id.btn_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
                // 通知主界面 onResume,可以进入前台
                EventBus.getDefault().post(new Events.MainResumeEvent());
            }
        });
        // The dot for page 0 is set directly, so the first dot is highlighted before any page
        // selection reaches the listener.
        viewPager.setCurrentItem(0);
        showSelectIndex(0);

    }

    private void showSelectIndex(int currentIndex) {
        // Each child is cast to ImageView, matching the dots createIndex adds; only the dot at
        // currentIndex gets the selected drawable, all others the unselected one.
        for (int i=0;i<indexContainer.getChildCount();i++) {
            ImageView imageView = (ImageView) indexContainer.getChildAt(i);
            imageView.setImageResource(
                    (currentIndex == i ? R.drawable.guide_index_select : R.drawable.guide_index_un_select)
            );
        }
    }

    private void createIndex(int count) {
        // Each dot gets a fixed width and height from dimension resources and the same margin on
        // its left and right.
        int width = getResources().getDimensionPixelOffset(R.dimen.dp_size_13);
        int height = getResources().getDimensionPixelOffset(R.dimen.dp_size_4);
        int margin = getResources().getDimensionPixelOffset(R.dimen.dp_size_1_6);
        for (int i =0;i<count;i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.setMargins(margin, 0, margin, 0);
            indexContainer.addView(imageView, layoutParams);
        }
    }

    private List<GuideBean> createBeanList() {
        List<GuideBean> guideBeans = new ArrayList<>();

        // Each label and detail line has two variants picked by Constants.gEnableOpenCV, and the
        // first page's subtitle joins the recognition and translation labels.
        String translate = Constants.gEnableOpenCV ? "实时翻译" : "拍照翻译";
        String reg = Constants.gEnableOpenCV ? "实时识别" : "拍照识别";
        String detailTranslate = Constants.gEnableOpenCV ? "无需输入、抬起手机便能翻译文字" : "支持7种语言";
        String detailReg = Constants.gEnableOpenCV ? "无需拍照、手机一扫便能识别物体" : "识别图中多个物体";
        guideBeans.add(new GuideBean("全新功能升级", reg + "、" + translate, R.drawable.guide_1));
        guideBeans.add(new GuideBean(reg, detailReg, R.drawable.guide_2));
        guideBeans.add(new GuideBean(translate, detailTranslate, R.drawable.guide_3));
        return guideBeans;
    }

    public void showGuide() {
        // The shown flag is saved before the view appears, so it is recorded even if the use
        // button is never tapped.
        SPUtil.getInstant().saveToSp(Constants.KEY_SHOWED_SPLASH_GUIDE, true);
        setVisibility(View.VISIBLE);
    }
}

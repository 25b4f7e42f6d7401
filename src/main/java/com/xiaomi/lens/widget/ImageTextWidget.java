/*
 * A tab-like item that shows an icon inside a square container above a label, switching between a
 * normal and a selected look. The images, label and starting state come from the imageNormal,
 * imageSelect, imageText and isSelect attributes. updateView jumps between the two looks, while
 * updateImageContainer blends the container and icon sizes by a fraction for gradual transitions.
 */
package com.xiaomi.lens.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.lens.R;

public class ImageTextWidget extends FrameLayout {
    private int selectSize;
    private int normalSize;
    private int centerHeight;

    private ImageView imageView;
    private TextView textView;
    private FrameLayout imageContainer;
    private int imageNormal;
    private int imageSelect;
    private int normalHeight;
    private FrameLayout.LayoutParams imageParams;
    private FrameLayout.LayoutParams imageContainerParams;
    private int normalId;
    private int selectId;

    public ImageTextWidget(Context context) {
        this(context, null, -1);
    }

    public ImageTextWidget(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ImageTextWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Missing attributes give resource id 0 and an unselected start.
        TypedArray  typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageTextWidget);
        normalId = typedArray.getResourceId(R.styleable.ImageTextWidget_imageNormal,0);
        selectId = typedArray.getResourceId(R.styleable.ImageTextWidget_imageSelect,0);
        int textResId = typedArray.getResourceId(R.styleable.ImageTextWidget_imageText,0);
        boolean show_select = typedArray.getBoolean(R.styleable.ImageTextWidget_isSelect,false);
        typedArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.layout_image_text_widget, this);
        imageView = findViewById(R.id.image_view);
        textView = findViewById(R.id.text_view);
        imageContainer = findViewById(R.id.bottom_image);
        selectSize = getResources().getDimensionPixelSize(R.dimen.text_size_13sp);
        normalSize = getResources().getDimensionPixelSize(R.dimen.text_size_12sp);

        imageNormal = getResources().getDimensionPixelSize(R.dimen.dp_size_18_67);
        imageSelect = getResources().getDimensionPixelSize(R.dimen.dp_size_21_33);
        normalHeight = getResources().getDimensionPixelSize(R.dimen.dp_size_42);
        centerHeight = getResources().getDimensionPixelSize(R.dimen.dp_size_64_67);

        textView.setText(textResId);

        // These params are kept and changed in place by both update methods.
        imageParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        imageContainerParams = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        setMinimumWidth(getResources().getDimensionPixelOffset(R.dimen.item_width));

        updateView(show_select);
    }

    public void updateView(boolean showSelect) {

        // Selected disables the label and uses the larger text size; normal enables it with the
        // smaller one.
        textView.setEnabled(!showSelect);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, showSelect ? selectSize : normalSize);

        int size = showSelect ? imageSelect : imageNormal;
        imageParams.height = size;
        imageParams.width = size;
        imageView.setLayoutParams(imageParams);
        imageView.setImageResource(showSelect ? selectId : normalId);

        // Only the selected state resizes the container and sets its background. Going back to
        // normal leaves the container's size and background as they were, and within this class
        // only updateImageContainer shrinks it.
        if (showSelect) {
            imageContainerParams.height = centerHeight;
            imageContainerParams.width = centerHeight;
            imageContainer.setLayoutParams(imageContainerParams);
            imageContainer.setBackgroundResource(R.color.translate);
        }
    }

    /**
     * Interpolates linearly, so a moveX of 0 gives the normal container and icon sizes and 1 gives
     * the selected ones. With a normal height of 100 px and a center height of 150 px, a moveX of
     * 0.5 gives 125 px. The cast to int drops fractions.
     */
    public void updateImageContainer(float moveX) {
        imageContainerParams.height = (int) ((centerHeight - normalHeight) * moveX + normalHeight);
        imageContainerParams.width = imageContainerParams.height;
        imageContainer.setLayoutParams(imageContainerParams);
        // Only exactly 1 gets the plain background; every other value, including values above 1,
        // shows the circle drawable.
        if(moveX ==1){
            imageContainer.setBackgroundResource(R.color.translate);
        }else {
            imageContainer.setBackgroundResource(R.drawable.bg_1dp_circle);
        }

        int size  = (int)((imageSelect-imageNormal)*moveX+imageNormal);
        imageParams.height = size;
        imageParams.width = size;
        imageView.setLayoutParams(imageParams);
    }
}

/*
 * TextView overlaid on an image to show one recognized line inside its bounding box.
 * updateTextView sets the text and picks a size that fits the box width. After layout it scales
 * the view in X and Y so its measured size matches the box, and rotates it to the line's angle.
 * The top-left pivot set in init anchors the scaling and rotation at the view's origin. Static
 * helpers build a type icon from the first type whose value occurs in the line, and a rotated
 * underline view.
 */
package com.xiaomi.lens.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.utils.FP;

import java.util.List;

public class OcrTextView extends AppCompatTextView {


    /**
     * Last horizontal scale applied in updateTextView, kept so callers can read it.
     */
    public float scaleX = 1;
    private int width;
    private int height;

    /**
     * Only this constructor sets width and height, truncated from the box; the other constructors
     * leave them 0.
     */
    public OcrTextView(Context context, RectF rectF) {
        super(context);
        width = (int) rectF.width();
        height = (int) rectF.height();
        init(context);
    }

    public OcrTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OcrTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public TextView getTextView() {
        return this;
    }

    private void init(Context context) {
        setPivotX(0);
        setPivotY(0);
        setBackgroundResource(R.color.white_a_40);
        setTextColor(getResources().getColor(R.color.translate));
    }

    public void updateTextView(final RectF rect, final MLResponse.MLOcrLineInfo ocrLineInfo, List<MLResponse.MLOcrTypeInfo> ocrTypeInfo) {
        SpannableStringBuilder stringBuffer = new SpannableStringBuilder(ocrLineInfo.text);
        setText(stringBuffer);
        setTag(stringBuffer);


        // The starting size is 80% of the box height, and adjustTextSize shrinks it until the text
        // fits the box width.
        adjustTextSize(this, ocrLineInfo.text, 0.8f * rect.height(), (int) rect.width());

        // Posted so that getMeasuredWidth and getMeasuredHeight reflect the new text size.
        post(new Runnable() {
            @Override
            public void run() {
                int measureWidth = getMeasuredWidth();
                int measureHeight = getMeasuredHeight();
                // For example, a box 200 wide and a measured width of 250 give a scale of 0.8.
                float findLineScaleX = 1.0f * rect.width() / measureWidth;
                float scaleY = 1.0f * rect.height() / measureHeight;

                //定位
                scaleX = findLineScaleX;
                setScaleX( findLineScaleX);
                setScaleY(scaleY);
                setRotation(ocrLineInfo.positionInfoFromPoints().angle);
            }
        });

    }


    /**
     * Lowers the size one pixel at a time until the text fits maxWidth, then applies a further 0.9
     * factor. For example, 40px measuring 220 against 200 keeps stepping down. Non-positive limits
     * leave the size untouched.
     */
    private void adjustTextSize(TextView textView, String text, float maxTextSize, int maxWidth) {
        if (maxTextSize <= 0 || maxWidth <= 0) { // 太小直接不处理
            return;
        }

        Paint paint = new Paint();
        paint.setTypeface(textView.getTypeface());
        paint.setTextSize(maxTextSize);
        float currentTextWidth = paint.measureText(text);

        // Bounds the loop to about 500 steps; after that the size is used even if the text is
        // still too wide.
        int retryTime = 500;
        // 自适应，如果超过最大宽度，直接缩小一个像素
        while (currentTextWidth > maxWidth) {
            maxTextSize = maxTextSize - 1;
            paint.setTextSize(maxTextSize);
            currentTextWidth = paint.measureText(text);
            retryTime--;
            if (retryTime < 0) {
                break;
            }
        }

        maxTextSize = (float) (maxTextSize * 0.9);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
    }

    /**
     * Returns null when there is no type info or no matching icon, so callers must check for null.
     */
    public static ImageView getImageView(Context context, String text, List<MLResponse.MLOcrTypeInfo> typeInfos) {
        if (!FP.isEmpty(typeInfos)) {
            int resId = addOcrLeftFlag(text, typeInfos);
            if (resId != 0) {
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(resId);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                return imageView;
            }
        }
        return null;
    }

    /**
     * The first type with a value contained in the text decides the icon. A matched type outside
     * 1–5, empty text or no match returns 0.
     */
    private static int addOcrLeftFlag(String text, List<MLResponse.MLOcrTypeInfo> typeInfos) {
        int resourceId = 0;
        if (!FP.isEmpty(text)) {
            for (MLResponse.MLOcrTypeInfo typeInfo : typeInfos) {
                if (!FP.isEmpty(typeInfo.values)) {
                    boolean findText = false;
                    for (String value : typeInfo.values) {
                        if (text.contains(value)) {
                            findText = true;
                            break;
                        }
                    }
                    if (findText) {
                        switch (typeInfo.type) {
                            case 1:
                                resourceId = R.drawable.ocr_mail;
                                break;
                            case 2:
                                resourceId = R.drawable.ocr_phone_number;
                                break;
                            case 3:
                                resourceId = R.drawable.ocr_map;
                                break;
                            case 4:
                                resourceId = R.drawable.ocr_date;
                                break;
                            case 5:
                                resourceId = R.drawable.ocr_link;
                                break;
                        }
                        return resourceId;
                    }
                }
            }

        }
        return resourceId;
    }

    /**
     * Pivot and rotation match OcrTextView's top-left pivot so the line follows rotated text;
     * callers set its size.
     */
    public static View getTextBottomLine(Context context, float rotation) {
        View underLine = new View(context);
        underLine.setPivotX(0);
        underLine.setPivotY(0);
        underLine.setRotation(rotation);
        underLine.setBackgroundResource(R.color.dialog_update_title_text_color);
        return underLine;
    }

}

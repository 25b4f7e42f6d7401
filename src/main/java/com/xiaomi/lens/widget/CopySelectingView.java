/*
 * Draws a text selection over OCR results using two draggable handle images on a shared
 * FrameLayout, with a copy popup beneath them. initSelectPosition places the handles around a text
 * view or around one substring of it. After that, each drag or placement turns the rectangle
 * between the handles into a highlighted character range in every CopyBean and stores that range
 * in the bean's start and end. On release, the selected pieces are joined, matched against cached
 * OCR type values and shown in a lazily created CopyFunctionView, whose click hides the handles,
 * popup and highlights.
 */
package com.xiaomi.lens.widget;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.lens.R;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.ocr.CopyFunctionView;
import com.xiaomi.lens.translate.CopyBean;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CopySelectingView {
    private FrameLayout root;

    /**
     * This is the very list passed to the constructor, not a copy, so the caller's beans receive
     * the start and end values written by calculateSelectedText.
     */
    private List<CopyBean> mAllTextCopyBean = new ArrayList<>();
    private ImageView leftSelectedImage;
    private ImageView rightSelectedImage;
    /**
     * These are the objects attached to the handle images. Their leftMargin and topMargin hold
     * each handle's position inside root; they are changed in place and reapplied with
     * setLayoutParams.
     */
    private FrameLayout.LayoutParams leftLayoutParams;
    private FrameLayout.LayoutParams rightLayoutParams;
    private int cursorHeight;
    private int cursorWidth;
    private int screenWidth, screenHeight;
    /**
     * One highlight span is shared by every bean's spannable; each update clears the old spans
     * before setting it again.
     */
    private BackgroundColorSpan selectSpan;
    private CopyFunctionView copyFunctionView;

    /**
     * Both handles are added to root here at margin zero and stay there until initSelectPosition
     * or a drag moves them.
     */
    public CopySelectingView(FrameLayout root, List<CopyBean> allCopy) {
        this.root = root;
        mAllTextCopyBean = allCopy;
        selectSpan = new BackgroundColorSpan(Color.parseColor("#4D0099ff"));
        cursorHeight = root.getResources().getDimensionPixelOffset(R.dimen.cursor_height);
        cursorWidth = root.getResources().getDimensionPixelOffset(R.dimen.cursor_width);
        screenHeight = UiUtils.getScreenHeight(root.getContext());
        screenWidth = UiUtils.getScreenWidth(root.getContext());
        leftSelectedImage = genImageView(true);
        root.addView(leftSelectedImage, new FrameLayout.LayoutParams(cursorWidth, cursorHeight));

        rightSelectedImage = genImageView(false);
        root.addView(rightSelectedImage, new FrameLayout.LayoutParams(cursorWidth, cursorHeight));

        // Read back after addView so the code keeps the exact params instances the handles use.
        leftLayoutParams = (FrameLayout.LayoutParams) leftSelectedImage.getLayoutParams();
        rightLayoutParams = (FrameLayout.LayoutParams) rightSelectedImage.getLayoutParams();

        leftSelectedImage.setOnTouchListener(new View.OnTouchListener() {
            // A per-gesture snapshot taken on ACTION_DOWN holds the touch point, this handle's
            // margins and the other handle's margins, so moves are applied as offsets from the
            // start of the drag.
            int lastX, lastY;
            int paramX;
            int paramY;
            int rightX, rightY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Hides the copy popup while the handle is dragged; ACTION_UP shows it
                        // again.
                        hidePop();
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        paramX = leftLayoutParams.leftMargin;
                        paramY = leftLayoutParams.topMargin;
                        rightY = rightLayoutParams.topMargin;
                        rightX = rightLayoutParams.leftMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        // Clamps the left handle between the root's left edge and one cursor width
                        // left of the right handle, and keeps it at least one cursor height above
                        // the right handle, so the selection rectangle never turns inside out. For
                        // example, with the right handle at x 300 and a cursor width of 20, a drag
                        // to x 350 stops at 280.
                        leftLayoutParams.leftMargin = Math.max(Math.min(paramX + dx,rightX-cursorWidth),0);
                        leftLayoutParams.topMargin = Math.min(paramY + dy , rightY - cursorHeight);
                        leftSelectedImage.setLayoutParams(leftLayoutParams);
                        updateSelection();
                        break;
                    case MotionEvent.ACTION_UP:
                        showCopy();
                        break;
                }
                // Returning true claims the gesture, so the later MOVE and UP events reach this
                // listener.
                return true;
            }
        });


        rightSelectedImage.setOnTouchListener(new View.OnTouchListener() {
            int lastX, lastY;
            int paramX;
            int paramY;
            int leftY,leftX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        hidePop();
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        paramX = rightLayoutParams.leftMargin;
                        paramY = rightLayoutParams.topMargin;
                        leftY = leftLayoutParams.topMargin;
                        leftX = leftLayoutParams.leftMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        // Mirrors the left-handle rule: the right handle stays at least one cursor
                        // width right of and one cursor height below the left handle, and no
                        // further right than the screen width minus the cursor width.
                        rightLayoutParams.leftMargin = Math.min(Math.max(paramX + dx,leftX+cursorWidth), screenWidth - cursorWidth);
                        rightLayoutParams.topMargin = Math.max(paramY + dy,leftY + cursorHeight);
                        rightSelectedImage.setLayoutParams(rightLayoutParams);
                        updateSelection();
                        break;
                    case MotionEvent.ACTION_UP:
                        showCopy();
                        break;
                }

                return true;
            }
        });
    }

    /**
     * The left and right handles differ only in drawable; FIT_XY stretches it to the cursor size
     * set on the layout params.
     */
    private ImageView genImageView(boolean left) {
        ImageView imageView = new ImageView(root.getContext());
        imageView.setImageResource(left ? R.drawable.left_copy_line : R.drawable.right_copy_line);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    /**
     * Builds the selection rectangle from the inner corners of the handles, the bottom-right of
     * the left handle to the top-left of the right one. With the left handle at (50, 100), a 20 by
     * 30 cursor and the right handle at (300, 200), the rectangle is (70, 130, 300, 200). Every
     * bean is then recomputed, including those now outside it.
     */
    private void updateSelection() {

        int x1 = leftLayoutParams.leftMargin+ cursorWidth;
        int y1 = leftLayoutParams.topMargin+ cursorHeight;

        int x2 = rightLayoutParams.leftMargin ;
        int y2 = rightLayoutParams.topMargin ;
        Rect r = new Rect(x1, y1, x2, y2);
        for (CopyBean view : mAllTextCopyBean) {
            calculateSelectedText(r, view);
        }
    }

    /**
     * Only the horizontal extent decides which characters are taken; the vertical extent only
     * decides whether the bean is touched at all.
     */
    private void calculateSelectedText(Rect selectionRect, CopyBean bean) {
        OcrTextView view = bean.textView;
        // Floor on the left and ceil on the right widen the text box to whole pixels so edge
        // characters still count as inside.
        int left = (int) Math.floor(bean.rect.left);
        int top = (int) bean.rect.top;
        int right = (int) Math.ceil(bean.rect.right);
        int bottom = (int) bean.rect.bottom;

        Rect textRect = new Rect(left, top, right, bottom);
        // Each text view must carry a SpannableStringBuilder as its tag, or this cast throws.
        SpannableStringBuilder spannable = (SpannableStringBuilder) view.getTextView().getTag();
        // Clearing spans and zeroing start and end first means a bean that no longer intersects,
        // or whose range turns empty, loses its earlier selection.
        spannable.clearSpans();
        bean.start = 0;
        bean.end = 0;
        if (Rect.intersects(selectionRect, textRect)) {
            // This is the covered part of the box in root coordinates; for a bean from 100 to 400
            // and a selection from 70 to 300 it is 100 to 300.
            int startPos = Math.max(selectionRect.left, left);
            int stopPos = Math.min(selectionRect.right, right);

            int startChar = getMatchingStartCharacter(startPos, left, view.getTextView(), view.scaleX);
            int endChar = getMatchingEndCharacter(stopPos, left, view.getTextView(), view.scaleX);

            // Ranges where the start is not before the end, such as a selection narrower than one
            // character, are dropped.
            if (startChar < endChar) {
                bean.start = startChar;
                bean.end = endChar;
                spannable.setSpan(selectSpan, startChar, endChar, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        // Setting the text again makes the TextView draw the updated spans.
        view.getTextView().setText(spannable);
    }

    /**
     * Returns the shortest prefix whose end reaches startPos, so a partly covered first character
     * is left out. For example, left 100, startPos 130 and prefix widths 0/20/40 give 2. Returns the
     * full length when startPos lies past the whole text, so nothing of it is selected.
     */
    private int getMatchingStartCharacter(int startPos, int textLeft, TextView textView, float scaleX) {
        String chars = textView.getText().toString();
        // Measures with the view's typeface and size and the scale passed in, so widths match what
        // is drawn.
        Paint paint = new Paint();
        paint.setTypeface(textView.getTypeface());
        paint.setTextSize(textView.getTextSize());
        paint.setTextScaleX(scaleX);

        for (int i = 0; i <= chars.length(); i++) {
            String text = chars.substring(0, i);
            float textWidth = paint.measureText(text);
            if (textLeft + textWidth >= startPos) {
                return i;
            }
        }
        return chars.length();
    }

    /**
     * Walks down from the full text and returns the longest prefix whose right end stays at or
     * before endPos, so a partly covered last character is left out.
     */
    private int getMatchingEndCharacter(int endPos, int textLeft, TextView textView, float scaleX) {
        String chars = textView.getText().toString();
        Paint paint = new Paint();
        paint.setTypeface(textView.getTypeface());
        paint.setTextSize(textView.getTextSize());
        float offset;
        // Measures with a slightly smaller horizontal scale than the one drawn, which narrows each
        // prefix and lets the final character count as covered a little sooner. A scale of 3 is
        // measured at 2.5, 5 at 4, and 1.5 at 1.45.
        if(scaleX>4){
            offset =1f;
        }else if(scaleX>2){
            offset = 0.5f;
        }else {
            offset =0.05f;
        }
        paint.setTextScaleX(scaleX-offset);

        for (int i = chars.length(); i >= 0; i--) {
            String text = chars.substring(0, i);
            float textWidth = paint.measureText(text);
            if (textLeft + textWidth <= endPos) {
                return i;
            }
        }

        return chars.length();
    }

    /**
     * Returns the pixel width of the text before the first occurrence of text within the view, or
     * 0 when it is not found or starts at index 0.
     */
    private int getStarPositionFromChar(TextView textView, String text, float scaleX) {
        String chars = textView.getText().toString();
        Paint paint = new Paint();
        paint.setTypeface(textView.getTypeface());
        paint.setTextSize(textView.getTextSize());
        paint.setTextScaleX(scaleX);
        int startIndex = chars.indexOf(text);
        return startIndex > 0 ? (int) paint.measureText(chars.substring(0, startIndex)) : 0;
    }

    /**
     * Returns the pixel offset where the first occurrence of text ends. When text is not found it
     * falls back to the view's measured width, which puts the right handle at the view's end.
     */
    private int getEndPositionFromChar(TextView textView, String text, float scaleX) {
        String chars = textView.getText().toString();
        Paint paint = new Paint();
        paint.setTypeface(textView.getTypeface());
        paint.setTextSize(textView.getTextSize());
        paint.setTextScaleX(scaleX);
        int startIndex = chars.indexOf(text);
        return startIndex >= 0 ? (int) (paint.measureText(chars.substring(0, startIndex)) + paint.measureText(text)) : textView.getMeasuredWidth();
    }

    /**
     * Shows both handles and places them around the whole view when text is empty, or otherwise
     * around the first occurrence of text. The left handle sits one cursor above and to the left
     * of the start, and the right handle sits just below the view's bottom at the end. It then
     * computes the selection and shows the popup just as a release would.
     */
    public void initSelectPosition(OcrTextView textView, String text) {
        leftSelectedImage.setVisibility(View.VISIBLE);
        rightSelectedImage.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        int height = textView.height();
        int width = textView.width();
        if (FP.isEmpty(text)) {
            leftLayoutParams.topMargin = top - cursorHeight;
            // Clamped at 0 so the handle stays inside root when the text starts near the left
            // edge.
            leftLayoutParams.leftMargin = Math.max(left - cursorWidth, 0);
            rightLayoutParams.topMargin = top + height;
            // Keeps the right handle on screen, so it may shift left of the text end when the text
            // reaches the right edge.
            rightLayoutParams.leftMargin = Math.min(left + width, screenWidth - cursorWidth);
        } else {
            leftLayoutParams.topMargin = top - cursorHeight;
            leftLayoutParams.leftMargin = Math.max(getStarPositionFromChar(textView.getTextView(), text, textView.scaleX) + left - cursorWidth, 0);
            rightLayoutParams.topMargin = top + height;
            rightLayoutParams.leftMargin = Math.min(getEndPositionFromChar(textView.getTextView(), text, textView.scaleX) + left, screenWidth - cursorWidth);
        }
        leftSelectedImage.setLayoutParams(leftLayoutParams);
        rightSelectedImage.setLayoutParams(rightLayoutParams);
        updateSelection();
        showCopy();
    }


    /**
     * Places the popup below the bottom of the right handle, aligned with the left handle's left
     * edge.
     */
    private void showCopy() {
        hidePop();
        initOcrFunctionView();
        String copyText = textCopy();
        int left = leftLayoutParams.leftMargin;
        int top = rightLayoutParams.topMargin+cursorHeight;
        copyFunctionView.showOcrFunction(getOcrType(copyText), copyText, top, left);
    }

    /**
     * Returns the type of the first cached OCR type whose values contain the trimmed copy text
     * exactly, or -1 when there is no cache, no types, no text or no match. Trimming drops the
     * trailing space that textCopy adds.
     */
    private int getOcrType(String copy) {
        MLResponse.MLOcrInfo ocrInfo = MiLensModel.instance().getCacheOcrInfo();
        if (ocrInfo == null || FP.isEmpty(ocrInfo.ocrTypes) || FP.isEmpty(copy)) {
            return -1;
        }
        for (MLResponse.MLOcrTypeInfo info : ocrInfo.ocrTypes) {
            if (!FP.isEmpty(info.values)) {
                for (String s : info.values) {
                    if (copy.trim().equals(s)) {
                        return info.type;
                    }
                }
            }
        }
        return -1;
    }


    /**
     * Joins the selected substring of each bean in list order, each followed by one space, so two
     * selected beans "ab" and "cd" give "ab cd ". Each range is checked against the current text
     * length before cutting.
     */
    private String textCopy() {
        StringBuilder stringBuilder = new StringBuilder();
        for (CopyBean view : mAllTextCopyBean) {
            String text = view.textView.getTextView().getText().toString();
            if (view.end > 0 && view.end <= text.length() && view.start < view.end) {
                stringBuilder.append(text.substring(view.start, view.end)).append(" ");
            }
        }
        return stringBuilder.toString();
    }

    private void hidePop() {
        if (copyFunctionView != null) {
            copyFunctionView.setVisibility(View.GONE);
        }
    }

    /**
     * The popup is created once on first use and added to root hidden; its click hides everything.
     */
    private void initOcrFunctionView() {
        if (copyFunctionView == null) {
            copyFunctionView = new CopyFunctionView(root.getContext());
            copyFunctionView.setVisibility(View.GONE);
            root.addView(copyFunctionView);
            copyFunctionView.setFunctionClick(new CopyFunctionView.FunctionClick() {
                @Override
                public void onFunctionClick() {
                    hideAll();
                }
            });
        }
    }

    /**
     * Hides both handles and the popup and removes the visible highlight from every bean, leaving
     * only an empty span at position 0. Bean start and end values are left as they were.
     */
    public void hideAll() {
        leftSelectedImage.setVisibility(View.GONE);
        rightSelectedImage.setVisibility(View.GONE);
        hidePop();
        for (CopyBean itemCopyPosition : mAllTextCopyBean) {
            TextView textView = itemCopyPosition.textView.getTextView();
            SpannableStringBuilder spannable = (SpannableStringBuilder) textView.getTag();
            spannable.clearSpans();
            spannable.setSpan(selectSpan, 0, 0, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            textView.setText(spannable);
        }
    }
}

/*
 * Defines plain message objects for recognition, camera, OCR, translation, UI visibility and phone
 * motion states. Most of them hold one public field set by their constructor, and many are empty,
 * so their type alone is the message. RealtimeTranslateResultEvent is the exception: its
 * constructor turns the OCR lines of a response into screen-scaled lines, each with a background
 * colour and a readable text colour. It sets isValid to false when that conversion throws.
 */
package com.xiaomi.lens.events;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v7.graphics.Palette;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Point;

public class Events {


    /**
     * Carries no data; like the other empty classes here, only its type matters.
     */
    public static class EnterFastRecognize{

    }

    public static class FastRecognizeResultEvent{
        public MLResponse result;
        public FastRecognizeResultEvent(MLResponse res){
            result = res;
        }
    }

    public static class FreezeRecognizeResultEvent{
        public MLResponse result;
        public FreezeRecognizeResultEvent(MLResponse res){
            result = res;
        }
    }

    public static class AppModeChanged{
        public int appMode;
        public AppModeChanged(int mode){
            appMode = mode;
        }
    }

    public static class ModeBarShowHide{
        public boolean isShow;
        public ModeBarShowHide(boolean show){
            isShow = show;
        }
    }

    public static class PoiShowHide{
        public boolean isShow;
        public PoiShowHide(boolean show){
            isShow = show;
        }
    }

    public static class StartPreview{

    }

    public static class CameraImage{
        public Bitmap bitmap;
        public CameraImage(Bitmap bmp){
            bitmap = bmp;
        }
    }

    public static class CameraError{
        public String error;
        public CameraError(String e){
            error = e;
        }
    }

    public static class CameraFocus{
        public boolean success;
        public CameraFocus(boolean f){
            success = f;
        }
    }

    public static class OcrResultEvent{
        public MLResponse.MLOcrInfo ocrInfo;
        public OcrResultEvent(MLResponse.MLOcrInfo ocrInfo){
            this.ocrInfo = ocrInfo;
        }
    }

    public static class OcrCardShowEvent{
        public MLResponse.MLOcrInfo ocrInfo;
        public OcrCardShowEvent(MLResponse.MLOcrInfo ocrInfo){
            this.ocrInfo = ocrInfo;
        }
    }

    public static class OcrTranslatedEvent{
        public MLResponse.MLTranslateInfo translated;
        public OcrTranslatedEvent(MLResponse.MLTranslateInfo tran){
            translated = tran;
        }
    }

    public static class UpdateMainUIVisibleEvent{
        public boolean isMainUIVisiable;
        public UpdateMainUIVisibleEvent(boolean isMainUIVisiable){
            this.isMainUIVisiable = isMainUIVisiable;
        }
    }


    public static class TouchEmptyAreaEvent{

    }


    public static class DismissDialogEvent{

    }


    public static class StartRecognizeEvent{
        public boolean freeze;
        public StartRecognizeEvent(boolean freeze){
            this.freeze = freeze;
        }
    }

    public static class ErrorRecognizeEvent{

    }

    public static class RealtimeTranslateResultEvent{
        public MLResponse result;
        /**
         * One OCR line ready for drawing: its points and position are scaled by the camera image
         * scale, and its colours are sampled from the processed image.
         */
        public static class LineInfo{
            public String text;
            public Rect position;
            public List<android.graphics.Point> points;
            public String translateText;
            public int textColor;
            public int bgColor;
        }
        /**
         * Stays null if the conversion fails before the list is created, and holds only the lines
         * finished so far if it fails later.
         */
        public ArrayList<LineInfo> lines;
        /**
         * Stays true unless convertLines caught an exception.
         */
        public boolean isValid = true;


        public RealtimeTranslateResultEvent(MLResponse result){
            this.result = result;
            // The conversion runs in the constructor, so lines and isValid are already set once
            // the event exists.
            convertLines(result);
        }

        /**
         * Reads the first point as the top-left corner and the third as the bottom-right, so it
         * needs at least three points or get throws IndexOutOfBoundsException.
         */
        private Rect convertRect(List<android.graphics.Point> info){
            Rect rect = new Rect();
            rect.left = info.get(0).x;
            rect.top = info.get(0).y;
            rect.right = info.get(2).x;
            rect.bottom = info.get(2).y;
            return rect;
        }

        /**
         * Treats two ARGB colours as alike when the sum of their per-channel differences is below
         * 20.
         */
        private boolean sameColor(int c1, int c2){
            int errorMax = 20;
            int a = 0xff000000 & c1;
            int aa = 0xff000000 & c2;
            int r = 0x00ff0000 & c1;
            int rr = 0x00ff0000 & c2;
            int g = 0x0000ff00 & c1;
            int gg = 0x0000ff00 & c2;
            int b = 0x000000ff & c1;
            int bb = 0x000000ff & c2;

            a = a >> 24;
            aa = aa >> 24;
            r = r >> 16;
            rr = rr >> 16;
            g = g >> 8;
            gg = gg >> 8;
            // Example: with equal alpha, red 100 vs 105, green 50 vs 55 and blue 20 vs 25 sum to
            // 15, which is below 20, so the colours count as alike.
            int errN = Math.abs(a - aa) + Math.abs(r - rr) + Math.abs(g - gg) + Math.abs(b - bb);
            if (errN < errorMax) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Crops the line's rectangle out of the processed image and lets Palette choose a
         * background colour and a body-text colour.
         */
        private void getTextColor(LineInfo info,List<android.graphics.Point> points, Rect rect, Bitmap screen) {
            // x is clamped to [0, screenWidth - 1]. The width runs from x, is clipped at the screen
            // width and forced to at least 1, because createBitmap rejects a width of zero or less.
            int x = Math.max(Math.min(rect.left,Constants.screenWidth - 1),0);
            int width = Math.min(rect.right,Constants.screenWidth) - x;
            width = Math.max(1,width);//截取的宽度至少为1
            // If the crop falls outside the bitmap, createBitmap throws IllegalArgumentException;
            // convertLines catches it and marks the event invalid.
            Bitmap bg = Bitmap.createBitmap(screen,x,rect.top,width,rect.bottom - rect.top);
            Palette palette = Palette.from(bg).generate();
            // White is used when Palette finds no dominant colour.
            info.bgColor = palette.getDominantColor(Color.WHITE);
            info.textColor = palette.getDominantSwatch().getBodyTextColor();
            // If the suggested text colour is too close to the background, black is tried, and
            // white if black is also too close; white is kept even if it is close as well.
            if(sameColor(info.bgColor, info.textColor)){
                info.textColor = Color.BLACK;
                if(sameColor(info.bgColor, info.textColor)){
                    info.textColor = Color.WHITE;
                }
            }
        }

        public void convertLines(MLResponse result) {
            Log.i("收到实时翻译结果");
            try {
                // Factor from processed-image coordinates to display coordinates, applied to the
                // points and the rectangle below.
                float scale = MiLensModel.instance().getCameraImageScale();
                lines = new ArrayList<>(result.ocrInfo.lines.size());
                for (MLResponse.MLOcrLineInfo line : result.ocrInfo.lines) {

                    LineInfo lineInfo = new LineInfo();
                    lineInfo.text = line.text;
                    lineInfo.translateText = line.translateText;

                    lineInfo.points = new ArrayList<>(line.position.size());
                    for (int i = 0; i < line.position.size(); i++) {
                        android.graphics.Point p = new android.graphics.Point();
                        // The cast truncates, so x = 101 with scale 1.5 gives 151.5 and is stored
                        // as 151.
                        p.x = (int)(line.position.get(i).x * scale);
                        p.y = (int)(line.position.get(i).y * scale);
                        lineInfo.points.add(p);
                        Log.d("from("+line.position.get(i).x + "," + line.position.get(i).y+ ") to (" + p.x+","+p.y+")");
                    }

                    // The rectangle stays in unscaled coordinates here because it crops the
                    // processed image; it is scaled only afterwards, for display.
                    Rect rect = MathUtils.convertRect(line.position);
                    getTextColor(lineInfo,line.position,rect,MiLensModel.instance().getProcessImage());
                    // Each edge is scaled on its own; for example, left 40 and right 200 at scale
                    // 0.5 become 20 and 100.
                    Rect position = new Rect((int) (rect.left * scale), (int) (rect.top * scale),
                            (int) (rect.right * scale), (int) (rect.bottom * scale));

                    lineInfo.position = position;
                    lines.add(lineInfo);
                }

            }catch (Exception e){
                // Any failure, such as missing OCR lines or a bad crop, is logged and recorded in
                // isValid instead of leaving the constructor.
                Log.e("处理翻译回调出错:"+ e.toString());
                isValid = false;
            }
        }
    }


    public static class UpdateEvent{
        public boolean showDialog;
        public boolean hasNewVersion;

        public UpdateEvent(boolean has,boolean show){
            hasNewVersion = has;
            showDialog = show;
        }
    }

    public static class NoObjectDetectedEvent{

    }

    public static class GuideTipEvent{
        public int tipId;

        public GuideTipEvent(int id){
            tipId = id;
        }
    }


    public static class HideLoadingEvent{

    }

    public static class StaticFrameEvent{

    }


    public static class ShowCornerPointsAnimEvent{
        /**
         * Uses OpenCV points, whose coordinates are doubles, unlike the android.graphics.Point
         * lists in LineInfo.
         */
        public Vector<Point> mGoodUpdatedPoints;
        public ShowCornerPointsAnimEvent(Vector<Point> mGoodUpdatedPoints){
            this.mGoodUpdatedPoints = mGoodUpdatedPoints;
        }
    }

    public static class ShowOrHideTakePhotoBtnEvent{
        public boolean show;
        public ShowOrHideTakePhotoBtnEvent(boolean show){
            this.show = show;
        }
    }

    public static class EImageTrackUpdated{
        public Matrix matrix;
        public EImageTrackUpdated(Matrix m){
            matrix = m;
        }
    }

    public static class CameraOpened{

    }

    public static class ModeBack{

    }

    public static class MainResumeEvent{

    }


    public static class PhoneTrackLost{

    }

    public static class PhoneKeepMoving{

    }

    public static class PhoneFreeze{

    }

    public static class PhoneBeginMoving{

    }

    public static class StartFastRecognize{

    }

}

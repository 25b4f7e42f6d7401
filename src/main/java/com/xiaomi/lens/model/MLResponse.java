/*
 * Recognition result model. generateObjectOutSide turns a LensJsonBean into at most one
 * MLObjectInfo, taking its name, type, status, similar image and Baike data, or a business card
 * when the name is 名片 and no OCR text came back. Nested classes hold OCR lines and types, Baike
 * data and translation state, and the int constant groups list the values some of these fields
 * take, marked by source-only annotations.
 */
package com.xiaomi.lens.model;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.IntDef;
import android.text.TextUtils;

import com.xiaomi.lens.GlobalSettings.LENS_OBJECT_RECOGNIZE_TYPE;
import com.xiaomi.lens.card.bean.Cookbook;
import com.xiaomi.lens.card.bean.MLMovieBean;
import com.xiaomi.lens.card.bean.MLMusicList;
import com.xiaomi.lens.card.bean.MLNewsList;
import com.xiaomi.lens.resultbean.LensJsonBean;
import com.xiaomi.lens.resultbean.MLBusinessCardInfo;
import com.xiaomi.lens.utils.FP;
import com.xiaomi.lens.utils.MathUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class MLResponse {
    public int resultCode;
    public MLOcrInfo          ocrInfo;
    public List<MLObjectInfo> objects;

    public String requestId;
    public int sequenceId;
    public int uri;

    /**
     * One recognized object; the card checks below read its music, news, movie and cookbook beans.
     */
    public static class MLObjectInfo {
        public String name; //物体名称

        public int resultStatus; //物体识别结果状态 0:失败,1:成功,2:可能
        public int category;//物体所属类

        public MLBusinessCardInfo businessCard;

        public int documentFlag; //保留位

        public MLBaikeInfo baikeInfo;

        public float  possibility;

        public String resultPageUrl;

        public Rect position; // 物体位置

        public String additionInfo;

        public String similarImage;//相似图接口返回的图像URL

        // 从content中提取的有用信息
        public MLMusicList music;
        public MLNewsList news;
        public MLMovieBean  miavi;
        public Cookbook     cookbook;

        /**
         * Each card check needs its bean, a result code of 1 and a non-empty list; hasCookbook
         * needs at least two cookbooks, so one alone returns false.
         */
        public boolean hasMovieCard() {
            return miavi != null &&  miavi.resultCode == 1 && !FP.isEmpty(miavi.videos);
        }

        public boolean hasMusicCard() {
            return music != null &&  music.resultCode == 1 && !FP.isEmpty(music.songs);
        }

        public boolean hasNewCard() {
            return news != null &&  news.resultCode == 1 && !FP.isEmpty(news.newsResults) && news.newsResults.size()>=1;
        }

        public boolean hasCookbook() {
            return cookbook != null &&  cookbook.resultState == 1 && !FP.isEmpty(cookbook.cookBooks) && cookbook.cookBooks.size()>1;
        }
    }



    public static class MLBaikeInfo {
        public String summary;
        public String url;
        public String thumbnailUrl;
    }

    public static class MLOcrInfo {
        public String          srcLang; // 翻译或原字语种。
        public String          desLang;  // 翻译或原字语种。
        public List<MLOcrLineInfo> lines; // 识字的字段。
        public List<MLOcrTypeInfo> ocrTypes;// 某个特定Ocr检测类型识别后的结果
    }
    //识字选词用的
    public static class MLOcrLineInfo {
        public String         text;
        public String         translateText;
        public List<Point>     position;
        private MLOcrPositionInfo positionInfo;
        /**
         * Computes once and caches, so later changes to position do not update the returned
         * object. The angle uses only the first two points; with fewer than two, or with equal y
         * values, it stays 0.
         */
        public MLOcrPositionInfo positionInfoFromPoints() {
            if (positionInfo == null) {
                positionInfo = new MLOcrPositionInfo();
                float angle = 0;
                if (position != null && position.size() > 1) {
                    Point p0 = position.get(0);
                    Point p1 = position.get(1);
                    // Degrees of the line from p0 to p1: p0 (0,0) and p1 (100,100) give atan(1) =
                    // 45, and p1 (100,-100) gives -45. When the x values match, the float division
                    // yields infinity and the angle is ±90.
                    if (p0.y != p1.y) {
                        angle = (float) (1.0 * Math.atan(
                                1.0F * (p1.y - p0.y) / (p1.x - p0.x)) / Math.PI * 180);
                    }
                }
                // convertRect receives position as it is, even when null or holding fewer than two
                // points.
                positionInfo.rect = MathUtils.convertRect(position);
                positionInfo.angle = angle;
            }
            return positionInfo;
        }
    }

    public static class MLOcrPositionInfo {
        public Rect rect;//rect外接矩,当顺时针选词工作的时候,就不是外接矩了
        public float angle; //当记录position工作热点的时候,angle是右手系(逆时针)
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface OcrType {
    }
    public static class MLOcrTypeInfo {
        @OcrType
        public int type;
        public List<String> values;
    }

    public static class MLTranslateInfo {
        /**
         * A new MLTranslateInfo starts as kTranslating (1); kTranslateSuccess is 2 and
         * kTranslateFail is 3.
         */
        @TranslateStatus
        public int     status = kTranslating;
        public String  text;
        public String  translateText;
        public String  srcLangCode;
        public String  desLangCode;
    }

    /**
     * Fills only objects; resultCode, ocrInfo, requestId, sequenceId and uri keep their default
     * values.
     */
    public MLResponse(LensJsonBean lensJsonBean){
        generateObjectOutSide(lensJsonBean);
    }

    public MLResponse(){}

    public void  generateJsonBean(LensJsonBean lensJsonBean){

    }

    /**
     * Calls getBaike() three times and needs it non-null; generateObjectOutSide calls this only
     * after checking the Baike field.
     */
    public MLBaikeInfo  generateBaike(LensJsonBean lensJsonBean){


        MLBaikeInfo mlBaikeInfo =  new MLBaikeInfo();
        String  summary = lensJsonBean.getBaike().getBaikeSummary();

        mlBaikeInfo.summary = summary;
        mlBaikeInfo.thumbnailUrl = lensJsonBean.getBaike().getImageUrl();
        mlBaikeInfo.url = lensJsonBean.getBaike().getBaikeUrl();

        return  mlBaikeInfo;
    }


    /**
     * objects is left null, not empty, when the name is rejected or empty, Status is 0, Baike is
     * null, or the name contains 可能是. A business card (name 名片, no OCR text) with Status 0 or
     * no Baike still becomes the one object, of category 11.
     */
    public void  generateObjectOutSide(LensJsonBean result){

        MLObjectInfo  mlObjectInfo =  new MLObjectInfo();
        if(result.NameNotOK || TextUtils.isEmpty(result.Name) || result.Status == 0|| result.Baike ==  null){
              // 没有识字结果时才处理名片
              if((result.Ocr == null || result.Ocr.getText() == null || result.Ocr.getText().length <= 0)
                      && result.businessCardInfo != null && !result.NameNotOK && !TextUtils.isEmpty(result.Name) && "名片".equals(result.Name)){
                  // The card test repeats the name checks because this branch is entered when any
                  // one of the four outer conditions holds.
                  mlObjectInfo.businessCard = result.businessCardInfo;
                  mlObjectInfo.category = LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_BusinessCard;
                  objects = new ArrayList<>();
                  objects.add(mlObjectInfo);
              }
              return;
        }

        if(result.Name.contains("可能是"))return; //客户端先注释可能识别出来的图

        mlObjectInfo.name = result.Name;
        mlObjectInfo.category = result.ObjectType;
        mlObjectInfo.similarImage = result.SimilarImage;
        mlObjectInfo.resultStatus = result.Status;

        MLBaikeInfo  mlBaikeInfo = generateBaike(result);
        mlObjectInfo.baikeInfo = mlBaikeInfo;

        // The local list shadows the field, and the field is set only at the end, so objects stays
        // null if generateBaike throws.
        List<MLObjectInfo> objects =  new ArrayList<>();
        objects.add(mlObjectInfo);
        this.objects = objects;
    }


    //-------------------------------------------t--------------------------------------------------
  /*
  translate
  未翻译 0 ——> 翻译中 1 翻译成功 2 ——> 未翻译 0 ——> 翻译中 1 翻译失败 3 ——>
   */
    public static final int kTranslating = 0x01;
    public static final int kTranslateFail = 0x03;
    public static final int kTranslateSuccess = 0x02;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({kTranslating, kTranslateFail, kTranslateSuccess})
    public @interface TranslateStatus {
    }
    //----------------------------------------------------------------------------------------------
    public static final int kObjectResultFail = 0 ;
    public static final int kObjectResultSuccess = 1 ;
    public static final int kObjectResultPossible = 2 ;
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ kObjectResultFail ,kObjectResultSuccess ,kObjectResultPossible})
    public @interface ObjectResultType{

    }
    //----------------------------------------------------------------------------------------------
    public static final int kResponseStatusFail  = 0;
    public static final int kResponseStatusSuccess  = 1 ;
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({kResponseStatusFail , kResponseStatusSuccess})
    public @interface ObjectResponseType{

    }
    //----------------------------------------------------------------------------------------------
    public static  final  int  kNormal = -1;
    public static  final  int  kEmail = 1;
    public static  final  int  kPhone= 2;
    public static  final  int  kAddress= 3;
    public static  final  int  kDate = 4;
    public static  final  int  kUrl= 5;

}

/*
 * Integer codes naming request and result messages. From 7 to 24 each request code is odd and its
 * result is the next integer, e.g. OCRDetectReq 11 and OCRDetectResult 12; the first five codes
 * and SimilarUrlResult stand alone.
 */
package com.xiaomi.lens.model;

public class MLProtocol {
    public static final int ImageTagingReq = 1;
    public static final int OcrReslut = 2;
    public static final int BaikeReslut = 3;
    public static final int NameReslut = 4;
    public static final int FinalReslut = 5;
    public static final int CarDetectReq = 7;
    public static final int CarDetectResult = 8;
    public static final int PlantDetectReq = 9;
    public static final int PlantDetectResult = 10;

    public static final int OCRDetectReq = 11;
    public static final int OCRDetectResult = 12;
    public static final int OCRDetectPhoneNumReq = 13;
    public static final int OCRDetectPhoneNumResult = 14;
    public static final int OCRDetectEmailReq = 15;
    public static final int OCRDetectEmailResult = 16;
    public static final int OCRDetectUrlReq = 17;
    public static final int OCRDetectUrlResult = 18;
    public static final int OCRDetectAddressReq = 19;
    public static final int OCRDetectAddressResult = 20;
    public static final int OCRDetectRawTextReq = 21;
    public static final int OCRDetectRawTextResult = 22;
    /**
     * These are 23 and 24, while MLServer's kTranslateReq and kTranslateAck are 29 and 30.
     */
    public static final int kTranslateReq = 23;
    public static final int kTranslateAck = 24;
    public static final int SimilarUrlResult= 26;

    /**
     * 快速识图
     */
    public static final int TypeMultiObjectFastReq = 100 + 1;
    /**
     * Each multi-object result is its request plus one; 101 to 106 equal MLServer's kFastDetectReq
     * through kDetailDetectAck.
     */
    public static final int TypeMultiObjectFastResult = 100 + 2;
    /**
     * 主动拍照?
     */
    public static final int TypeMultiObjectFreezeReq = 100 + 3;
    public static final int TypeMultiObjectFreezeResult = 100 + 4;
    /**
     * 细节识图
     */
    public static final int TypeMultiObjectPhotoReq = 100 + 5;
    public static final int TypeMultiObjectPhotoResult = 100 + 6;
}

/*
 * Builds the request sent for recognition: create() encodes a bitmap as Base64 and stamps it with
 * a request id and a sequence number taken from static counters shared by all requests. The
 * translate uri yields an MLTranslateRequest that carries languages read from MiLensModel.
 */
package com.xiaomi.lens.model;

import android.graphics.Bitmap;
import android.util.Base64;

import com.xiaomi.lens.utils.ImageUtils;
import com.xiaomi.lens.utils.Log;

import java.util.UUID;

public class MLRequest {
    int uri; // 对应协议的uri
    public int sequenceId=0; // 序列号

    private String  image; // photo
    private  int    apiVersion;
    private  String clientVersion;
    private    String  requestId; // request id
    public static String gCurrentRequestId;
    private  static   int gCurrentSequenceId;

    public static String  getRequestId(){return  gCurrentRequestId;}
    public static void  setCurrentRequestId(String requestId){  gCurrentRequestId = requestId;}

    public  static  int  getSequenceId(){
        return  gCurrentSequenceId;
    }

    /**
     * Advances the shared counter without building a request, so the next create() skips one
     * value.
     */
    public  static  void   increaseSequceInd(){
        gCurrentSequenceId++;
        Log.i("请求的id增加1，到达"+gCurrentSequenceId);
    }


    /**
     * An OCR request reuses the current request id, tying it to the request made before it; every
     * other uri makes a fresh UUID and makes it current. The counter is pre-incremented, so the
     * first request gets sequenceId 1.
     */
    public static  MLRequest create( Bitmap bitmap,int uri) {
        MLRequest request = createRequest(uri);
        switch (uri) {
            case MLProtocol.OCRDetectReq:
                request.requestId = getRequestId();
                break;
            default:
                request.requestId = generateRequestId();
                break;
        }
        request.uri = uri ;
        byte[] data = ImageUtils.getByteFromBitmap(bitmap);
        request.sequenceId =  ++gCurrentSequenceId;
        request.apiVersion = 2;
        // NO_WRAP keeps the Base64 text on one line, without newlines.
        request.image = Base64.encodeToString(data,Base64.NO_WRAP);

        modifyRequest(request);
        Log.i("创建请求uri:" + uri + ", sequenceId:" + request.sequenceId);
        return request;
    }

    private static MLRequest createRequest(int uri) {
        // Compares with MLServer.kTranslateReq, which is 29, not MLProtocol.kTranslateReq, which
        // is 23.
        if(uri == MLServer.kTranslateReq) {
            return new MLTranslateRequest();
        }
        return new MLRequest();
    }

    private static void modifyRequest(MLRequest request) {
        if (request instanceof MLTranslateRequest) {
            MLTranslateRequest transReq = (MLTranslateRequest) request;
            transReq.inboundLanguage = MiLensModel.instance().getTranslateSrcLang();
            transReq.outboundLanguage = MiLensModel.instance().getTranslateDesLang();
        }
    }

    public static String generateRequestId() {
        gCurrentRequestId = UUID.randomUUID().toString();
        return gCurrentRequestId;
    }

}

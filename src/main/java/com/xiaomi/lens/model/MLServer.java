/*
 * Runs a HandlerThread named "MLServer" whose handler executes posted work, tracks the current
 * request and response, and extends OkHttp's WebSocketListener. sendRequest hands a request to
 * that thread, so start() must have created the handler first, which the constructor does.
 */
package com.xiaomi.lens.model;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class MLServer extends WebSocketListener{

    private MLRequest   mCurrentRequest;
    private   MLResponse  mCurrentResponse;


    private HandlerThread mServerThread;
    private Handler mServerHandler;

    /**
     * The detect codes 101 to 106 and the OCR pair 11 and 12 match MLProtocol; the translate pair
     * here is 29 and 30.
     */
    public static  final int kFastDetectReq        =  100 + 1;
    public static  final int kFastDetectAck        =  100 + 2;
    public static  final int kFreezeDetectReq      =  100 + 3;
    public static  final int kFreezeDetectAck      =  100 + 4;
    public static  final int kDetailDetectReq      =  100 + 5;
    public static  final int kDetailDetectAck      =  100 + 6;
    public static  final int kOcrReq               =  11 + 0;
    public static  final int kOcrAck               =  11 + 1;
    public static  final int kTranslateReq         =  11 + 18;
    public static  final int kTranslateAck         =  11 + 19;

    /**
     * The thread starts here. Calling start() again quits the old thread, creates another one and
     * replaces the handler.
     */
    public   MLServer(){
        start();
    }

     public  void start(){
         if (mServerThread != null) {
             // quit() ends the old looper without running its pending messages, so requests posted
             // but not yet run are lost.
             mServerThread.quit();
         }
         mServerThread = new HandlerThread("MLServer");
         mServerThread.start();
         mServerHandler = new Handler(mServerThread.getLooper());
     }




    public void   sendRequest(final MLRequest  request){
        // The assignment runs later on the server thread, so mCurrentRequest is not yet set when
        // sendRequest returns.
        mServerHandler.post(new Runnable() {
            @Override
            public void run() {
                mCurrentRequest = request ;
            }
        });
    }


    private   void   receiveResponse(MLResponse  response){
        // Needs mCurrentResponse and both requestIds non-null; the new response replaces the
        // current one only when the ids differ, ignoring case.
        if(!mCurrentResponse.requestId.equalsIgnoreCase(response.requestId)){
            mCurrentResponse  =  response;
        }
    }



    @Override
    public void onOpen(WebSocket webSocket, Response response) {
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
    }
}

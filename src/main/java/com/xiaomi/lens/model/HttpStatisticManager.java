/*
 * Sends statistic events as asynchronous OkHttp GET requests through one shared instance, and
 * sends nothing until init() is called. Each event is turned into a JSON string by getJson and
 * appended to a base URL that configStatisticUrl picks by server environment; the response is only
 * logged. The JSON carries the current request id from MLRequest and the session id stored through
 * SPUtil, so it reflects whatever those hold at the moment of sending.
 */
package com.xiaomi.lens.model;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.utils.HttpUtils;
import com.xiaomi.lens.utils.SPUtil;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 报表发送
 */

public class HttpStatisticManager {
    private     static final String TAG = "HttpStatisticManager";
    private  static  HttpStatisticManager  httpStatisticManager =  null;

    private boolean mInited = false;

    /**
     * Creates the instance lazily on the first call, checking a second time under the class lock.
     */
    public static  HttpStatisticManager  getInstance(){

        if(httpStatisticManager == null){
            synchronized (HttpStatisticManager.class){
                if(httpStatisticManager == null){
                    httpStatisticManager = new HttpStatisticManager();
                }
            }
        }

        return httpStatisticManager;
    }


    public  void  init(){
        mInited = true;
    }

    public boolean isInited() {
        return mInited;
    }

    /**
     * Both short overloads pass a null from, which getJson turns into "TakePhoto".
     */
    public void   sentStatisticRequest(String statisticKey, Map  mapAddition) {
        sentStatisticRequest(statisticKey,null,mapAddition);
    }
    public void   sentStatisticRequest(String statisticKey) {
        sentStatisticRequest(statisticKey,null,null);
    }

    /**
     * Drops the event silently while mInited is false; after that, if HttpUtils throws or gives no
     * client, the error is logged and the event is dropped too.
     */
    public void   sentStatisticRequest(String statisticKey,String from,Map mapAddition) {
        if(!mInited){
            return;
        }
        OkHttpClient client = null;
        try {
            client = HttpUtils.getDefaultClient();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

           if(client == null){
               Log.e(TAG,"HttpStatisticManager client null");
               return;
           }


        // The JSON text follows the base URL directly, so the event travels inside the URL itself.
        String url = configStatisticUrl() + getJson(statisticKey,from,mapAddition);
        Log.i(TAG,"HttpStatisticManager url is:" +url);
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue returns at once and OkHttp runs the call on its own threads; both callbacks only
        // log, so no outcome reaches the caller.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG,"HttpStatisticManager is onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG,"HttpStatisticManager is onResponse"
                );

            }
        });
    }

    /**
     * Builds token, channel, clientId, sessionId, requestId, key and addition, where addition
     * holds "from" plus each map entry; a map entry named "from" replaces the default, e.g. from =
     * null with {"from":"Gallery"} yields addition {"from":"Gallery"}.
     */
    private String getJson(String statisticKey,String from,Map mapAddition) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonAddition = new JSONObject();

        // Any exception ends the filling early; because the top-level fields are put after the
        // addition loop, a failing map entry makes the result "{}".
        try {
            String fromStr ;
            if(TextUtils.isEmpty(from)){
                fromStr = "TakePhoto";
            }else {
                fromStr = from;
            }

            jsonAddition.put("from",fromStr);
            if(mapAddition != null && mapAddition.size() > 0) {
                // The raw Map is read as String to String, so a key or value of another type
                // throws ClassCastException when assigned below.
                Set<Map.Entry<String, String>> entry = mapAddition.entrySet();
                Iterator<Map.Entry<String, String>> ite = entry.iterator();
                while (ite.hasNext()) {
                    Map.Entry<String, String> en = ite.next();
                    String key = en.getKey();
                    String value =  en.getValue();
                    jsonAddition.put(key, value);
                }
            }

            jsonObject.put("token","YOUR_STATISTIC_TOKEN");
            jsonObject.put("channel","1");
            // Both ids come from MLRequest.getRequestId(); while it is null, org.json's put
            // removes the key, so neither field appears.
            jsonObject.put("clientId",MLRequest.getRequestId());
            jsonObject.put("sessionId",SPUtil.getInstant().getFromSp("sessionid",""));
            jsonObject.put("requestId",MLRequest.getRequestId());
            jsonObject.put("key",statisticKey);
            if(jsonAddition != null){
                jsonObject.put("addition",jsonAddition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
    /**
     * Picks the base from EyesApplication.getServerEvn(): 0 production, 1 dev, 2 staging; any
     * other value leaves it empty, so the URL is the JSON text alone.
     */
    private static  String configStatisticUrl() {
        String  webSocketUrl = "";
        switch (EyesApplication.getServerEvn()){
            case 0:
                webSocketUrl = Constants.STATISTIC_PRODUCTION_URL;
                break;
            case 2:
                webSocketUrl = Constants.STATISTIC_STAGING_URL;
                break;
            case 1:
                webSocketUrl = Constants.STATISTICT_DEV_URL;
                break;
        }
        Log.i(Constants.OCR_LOG,"WEBSOCKET_URL="+webSocketUrl);
        return webSocketUrl;
    }

}

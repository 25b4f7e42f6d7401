/*
 * Sends camera bitmaps to a recognition server over a WebSocket and hands each parsed reply to a
 * callback. addRequest turns the bitmap into JSON on an AsyncTask background thread. sendRequest
 * then runs on the main thread and either sends the JSON at once or parks it in mPendingRequest
 * while it opens or reopens the connection; onOpen sends the parked request. Replies arrive in
 * onMessage, are parsed into MLResponse, checked against the sequence id held in MLRequest, and
 * passed to IConnectionCallback. The server URL is built once in the constructor from the
 * environment setting and a device id kept in a file on external storage.
 */
package com.xiaomi.lens.model;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.gson.Gson;
import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.utils.FileUtils;
import com.xiaomi.lens.utils.HttpUtils;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Owns one WebSocket at a time and is its own listener, tracking state in mStatus (STATUS_INIT to
 * STATUS_CLOSED). At most one unsent request is kept in mPendingRequest, and a newer one replaces
 * an older one.
 */
public class ServerConnectionManager extends WebSocketListener {
    private static final String TAG = "ServerConnectionManager";
    /**
     * WebSocket normal-closure code, sent back in onClosing to complete a close that the server
     * started.
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;

    /**
     * connectServer moves to CONNECTING, onOpen to CONNECTED, onClosing to CLOSING, and onClosed
     * or onClose to CLOSED; sendRequest picks its branch from these values.
     */
    private static final int STATUS_INIT = 0;
    private static final int STATUS_CONNECTING = 1;
    private static final int STATUS_CONNECTED = 2;
    private static final int STATUS_CLOSING = 3;
    private static final int STATUS_CLOSED = 4;


    private int mStatus;
    /**
     * Time of the last connectServer call, which sendRequest uses to give up on a connection
     * attempt after 5 seconds.
     */
    private long mStartConnecting;
    private IConnectionCallback mCallback;
    private OkHttpClient mClient;
    /**
     * Replaced by connectServer and onClose and read in the listener callbacks, where it tells the
     * current socket apart from one already cancelled.
     */
    private volatile WebSocket mSocket;
    private int mObjectType = -1;

    /**
     * Both methods are called from the WebSocket listener methods below, so they run on OkHttp's
     * threads rather than the main thread.
     */
    public interface IConnectionCallback {
        void onHandleResult(final MLResponse result);

        void onError(String msg);
    }


    /**
     * No connection is opened here; the first sendRequest finds mSocket null and connects. A
     * failure to build the client is only printed, and connectServer fetches a fresh client
     * anyway. The URL is fixed here, so a later change of server environment does not reach this
     * instance.
     */
    public ServerConnectionManager(IConnectionCallback backgroundThreadCallback) {
        mCallback = backgroundThreadCallback;
        mStatus = STATUS_INIT;
        try {
            mClient = HttpUtils.getDefaultClient();
        } catch (Exception e) {
            e.printStackTrace();
        }
        configServerUrl();
    }

    private void setState(int state) {
        Log.i(TAG, "set socket state :" + state);
        mStatus = state;
    }

    /**
     * Each call starts its own task, so the image is serialized off the main thread; uri becomes
     * the command id inside MLRequest.
     */
    public void addRequest(Bitmap bitmap, int uri) {
        new SendRequestAsyncTask(uri).execute(bitmap);
    }

    /**
     * Only the parked request is dropped, and a request already sent cannot be recalled. The
     * request id and sequence counter in MLRequest are reset and advanced, and onMessage compares
     * replies against that sequence counter.
     */
    public void cancelRequest() {
        Log.i("取消当前request");
        mPendingRequest = null;
        MLRequest.gCurrentRequestId = "";
        MLRequest.increaseSequceInd();
    }

    private class SendRequestAsyncTask extends AsyncTask<Bitmap, Void, String> {
        private int commandId;

        public SendRequestAsyncTask(int reqUri) {
            this.commandId = reqUri;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(Bitmap... params) {
            Log.i(Constants.COST_TIMER_TAG, "packData start=" + System.currentTimeMillis());
            Bitmap bitmap = params[0];
            String requestBody = packData(bitmap, commandId);
            Log.i(Constants.COST_TIMER_TAG, "packData end=" + System.currentTimeMillis());
            return requestBody;
        }


        @Override
        protected void onPostExecute(String requestBody) {
            super.onPostExecute(requestBody);
            if (!StringUtil.isEmpty(requestBody)) {
                sendRequest(requestBody);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private String mPendingRequest;

    private void connectServer() {
        // Drops the previous socket first so only one connection is live. mSocket is cleared
        // before the cancel, so the old socket's failure is not taken for the current one's, and
        // replaced right after.
        WebSocket oldSocket = mSocket;
        if (oldSocket != null) {
            mSocket = null;
            oldSocket.cancel();
        }
        mStartConnecting = System.currentTimeMillis();
        Request request = new Request.Builder().url(mWebSocketUrl).build();
        try {
            mClient = HttpUtils.getDefaultClient();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // newWebSocket returns at once, and the connection reports later to this object through
        // onOpen or onFailure, so the state is only CONNECTING here.
        mSocket = mClient.newWebSocket(request, this);
        setState(STATUS_CONNECTING);
    }

    /**
     * The outcome depends on the state. When connected, the text is sent, and if send returns
     * false the socket is replaced and the text is parked. Otherwise the text is parked and a
     * connection is started when there is no socket, when the socket is closing or closed, or when
     * a connection attempt has run too long. For example, if connecting began at t=0, a call at
     * t=3000 only waits, while a call at t=6000 exceeds 5000 and reconnects.
     */
    public void sendRequest(String requestBody) {
        Log.i(TAG, "sendRequest request");
        Log.i(Constants.COST_TIMER_TAG, "sendRequest start=" + System.currentTimeMillis());
        try {
            if (mSocket != null && mStatus == STATUS_CONNECTED) {//连接状态，发送请求
                boolean sendSuccess = mSocket.send(requestBody);
                Log.i(Constants.COST_TIMER_TAG, "sendRequest end=" + System.currentTimeMillis());

                if (sendSuccess) {
                    Log.i(TAG, "sendRequest sendSuccess");
                } else {
                    Log.i(TAG, "sendFail reconnectServer");
                    connectServer(); //connect server
                    // Parking the body lets the new socket's onOpen send it.
                    mPendingRequest = requestBody;
                }
            } else {
                // Parked before any reconnect is started. A newer body overwrites an older one
                // that has not been sent, so only the latest frame goes out.
                mPendingRequest = requestBody;
                if (mSocket == null) {
                    connectServer(); //connect server
                } else if (mStatus == STATUS_CONNECTING) {
                    long nowTime = System.currentTimeMillis();
                    if ((nowTime - mStartConnecting) > 5 * 1000) { //连接超过5秒，则尝试重新连接
                        Log.d("MiLensModel", "connecting timeout, try reconnect");
                        connectServer(); //connect server
                    } else {
                        Log.d("MiLensModel", "still connecting , just wait");
                    }
                } else if (mStatus == STATUS_CLOSED || mStatus == STATUS_CLOSING) {
                    Log.i("发送请求时连接已失交，尝试重新建立连接，mStatus=" + mStatus);
                    connectServer(); //connect server
                }
            }
        } catch (Exception e) {
            Log.d("MiLensModel", "send Socket exception");
        }
    }

    /**
     * Builds the request from the bitmap and command id and serializes it with a new Gson each
     * time.
     */
    public String packData(Bitmap bitmap, int commandId) {
        MLRequest request = MLRequest.create(bitmap, commandId);
        return new Gson().toJson(request);
    }


    private String mWebSocketUrl;

    /**
     * Server environment 0, 1 and 2 select production, staging and dev URLs.
     */
    private void configServerUrl() {
        int evnServer = EyesApplication.getServerEvn();
        switch (evnServer) {
            case 0:
                mWebSocketUrl = Constants.WEBSOCKET_PRODUCTION_URL;
                break;
            case 1:
                mWebSocketUrl = Constants.WEBSOCKET_STAGING_URL;
                break;
            case 2:
                mWebSocketUrl = Constants.WEBSOCKET_DEV_URL;
                break;
            default:
                break;
        }
        // Adds the API version and the device id from getUid as query parameters.
        mWebSocketUrl = mWebSocketUrl + "?token=YOUR_API_TOKEN&apiVersion=3&uId=" + getUid();
        // The log replaces the token value, up to the next '&', with asterisks.
        Log.i(Constants.OCR_LOG, "WEBSOCKET_URL=" + mWebSocketUrl.replaceFirst("token=[^&]*", "token=***"));
    }

    /**
     * Reads uid.txt at the root of external storage. When it is empty, a random UUID is created
     * and written back, so the same id is reused while the file remains. The time this takes is
     * logged.
     */
    private String getUid() {
        long start = System.currentTimeMillis();
        String uidFile = Environment.getExternalStorageDirectory() + File.separator + "uid.txt";
        String uData = FileUtils.readContentFile(uidFile);
        if (StringUtil.isEmpty(uData)) {
            uData = UUID.randomUUID().toString();
            FileUtils.writeContentToTxt(uidFile, uData);
        }
        long end = System.currentTimeMillis();
        Log.i(Constants.COST_TIMER_TAG, "getUid = " + (end - start));
        return uData;
    }

    /**
     * Public shutdown. The state is set to CLOSED directly, which also stops onMessage from
     * reporting parse errors. mSocket is cleared before cancel, so the cancelled socket's
     * onFailure is not forwarded. A parked request is kept, and the next sendRequest reconnects
     * because mSocket is null.
     */
    public void onClose() {
        mStatus = STATUS_CLOSED;
        WebSocket socket = mSocket;
        if (socket != null) {
            mSocket = null;
            socket.cancel();
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        setState(STATUS_CONNECTED);
        if (mPendingRequest != null) {
            webSocket.send(mPendingRequest);
            mPendingRequest = null;
            Log.i("has pending data, send it");
        }
        Log.i("onOpen");
    }

    /**
     * Raw JSON of the last freeze-detect or detail-detect reply, kept so getMlData can return it.
     */
    public String mlData;

    public String getMlData() {
        return mlData;
    }

    public void setMlData(String mlData) {
        this.mlData = mlData;
    }

    private MLResponse getTestText() {
        String test = "{\"requestId\":\"2688b633-9548-4773-85e0-bda87777288a\",\"sequenceId\":3,\"uri\":106,\"resultCode\":1,\"objects\":[{\"resultStatus\":1,\"name\":\"红烧肉\",\"category\":4,\"additionInfo\":\"227.0大卡/100g\",\"similarImage\":\"http://pic.sogou.com/pic/ris_searchList.jsp?statref\\u003dxiaomi\\u0026v\\u003d5\\u0026ul\\u003d1\\u0026keyword\\u003dhttp://cdn.example/sougou-similar-image/20180809192458545_782989.jpg\",\"possibility\":0.893649,\"baikeInfo\":{\"url\":\"http://baike.baidu.com/item/%E7%BA%A2%E7%83%A7%E8%82%89/571767\",\"thumbnailUrl\":\"\",\"summary\":\"红烧肉是一道著名的大众菜肴，属于热菜。其以五花肉为制作主料，最好选用肥瘦相间的三层肉（五花肉）来做，做法>多达二三十种。红烧肉的烹饪技巧以砂锅为主，肥瘦相间，香甜松软，入口即化。红烧肉在我国各地流传甚广，具有一定的营养价值。\"},\"cookbook\":{\"resultState\":1,\"cookBooks\":[{\"title\":\"【红烧肉的做法步骤图，红烧肉怎么做好吃】厨房新手\",\"major\":[\"五花肉\"],\"minor\":[\"葱\",\"姜\",\"蒜\",\"冰糖\",\"花椒\",\"大料\",\"小茴香\",\"干辣椒\"],\"desc\":\"红烧肉是中国人永远吃不腻的一道菜\",\"murl\":\"http://m.xiachufang.com/recipe/94881/\",\"thumbnail\":\"http://i2.chuimg.com/d084c08cb2d611e6bc9d0242ac110002_460w_690h.jpg?imageView2/1/w/250/h/250/interlace/1\",\"viewcount\":604705,\"cookcount\":22309},{\"title\":\"红烧肉的家常做法_怎么做红烧肉\",\"major\":[],\"minor\":[\"冰糖\",\"姜片\",\"八角\",\"香叶\",\"干辣椒\",\"黄酒\",\"老抽\",\"生抽\",\"开水\"],\"desc\":\"红烧肉的菜谱万万千，各人有各人的做法。但在厨房搜索了一圈，大致翻了几页，没找到和我平日里做法一样的红烧肉，所以记录一下自己的版本。\\n\\n概括起来，我做红烧肉，一是不焯水，二是不放油，三是不炒糖色（或者说：不专门炒糖色）。从头到尾一个锅子一气呵成，也不用先炒这个，后炒那个，把肉盛出来又倒回去的。省事。\\n\\n不焯水，也就是说不把肉先放水里煮一下，我觉得这样煮过肉就不鲜了，风味物质都煮掉了。但有人对气味很敏感，或者猪肉品质不够好，腥味很重的话，是可以选择先焯水的。冷水入锅，放姜片、黄酒或料酒，煮出浮沫，再捞出来备用。（ps 我在微博上看到有人吐>槽，说不焯水根本腥得没法吃，怎么能这样做。哎，我挺无语的。我认识好几位长辈烧了一辈子红烧肉都是不焯水的，焯水后肉不鲜了也是长辈告诉我的。与其一杆子打死，不如自己买块好点儿的肉试试看再说吧。当然不排除有的人确实对气味太敏感了，那就焯水呗~）\\n\\n不放油，是指锅里不倒油，直接烧热了煎猪肉，把肉里本身的油分逼出来，自然会流出很多油。这样更减少了油腻感。具体看步骤吧。\",\"murl\":\"http://m.xiachufang.com/recipe/100124682/\",\"thumbnail\":\"http://i2.chuimg.com/3fbebac2b48811e6bc9d0242ac110002_600w_400h.jpg?imageView2/1/w/250/h/250/interlace/1\",\"viewcount\":427640,\"cookcount\":9825},{\"title\":\"【秘制红烧肉的做法步骤图，秘制红烧肉怎么做好吃】0晚风0\",\"major\":[\"五花肉\"],\"minor\":[\"蒜蓉\",\"酱油\",\"糖\",\"盐\",\"水\"],\"desc\":\"三年前的一场lily家宴，让我们这群吃过的人至今都记忆犹新，特别是对家宴上王阿姨秘制的红烧肉更是难以忘怀。缠着lily要秘方，终于三年后我又吃到了那肥而不腻的美味。红烧肉易做，但是做的好吃让人一记能记三年的，可真是不容易哦。快来学学王阿姨的秘诀吧！！\",\"murl\":\"http://m.xiachufang.com/recipe/79916/\",\"thumbnail\":\"http://i1.chuimg.com/d1e6337ab2d611e6bc9d0242ac110002_600w_400h.jpg@2o_50sh_1pr_1l_250w_250h_1c_1e_1wh\",\"viewcount\":365297,\"cookcount\":9017}]},\"position\":{\"left\":0,\"top\":236,\"right\":640,\"bottom\":967},\"resultPageUrl\":\"http://graph.baidu.com/s?srcp\\u003d\\u0026tn\\u003dwise\\u0026idctag\\u003dtc\\u0026sids\\u003d10010_10125_10028_10002_10006_10103_10201_10040_10070_10063_10081_10190_10291_10391_10490_10691_9999\\u0026logid\\u003d1498627766\\u0026entrance\\u003d\\u0026output_verticals\\u003dgeneral\\u0026sign\\u003dYOUR_SIGN\\u0026client_app_id\\u003dYOUR_CLIENT_APP_ID\"}],\"ocrInfo\":{\"srcLang\":\"en\",\"lines\":[{\"text\":\" 广告1红烧>肉京东好物不停歇,极速配送1查看详\",\"position\":[{\"x\":40,\"y\":992},{\"x\":608,\"y\":1036},{\"x\":604,\"y\":1086},{\"x\":36,\"y\":1042}]}]}}";
        return new Gson().fromJson(test, MLResponse.class);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Log.i(Constants.COST_TIMER_TAG, "onMessage end=" + System.currentTimeMillis());
        Log.i("onMessage: " + text);
        try {
            final MLResponse result = new Gson().fromJson(text, MLResponse.class);
            if (result.sequenceId != MLRequest.getSequenceId()) {
                Log.e("服务器返回结果sequence Id不匹配，当前sequence:" + MLRequest.getSequenceId() + ", ack包 sequence:" + result.sequenceId);
            } else {
                switch (result.uri) {
                    case MLServer.kOcrAck:
                        notifyResult(result);
                        break;
                    case MLServer.kTranslateAck:
                        notifyResult(result);
                        break;
                    case MLServer.kFreezeDetectAck:
                        Log.i(Constants.COST_TIMER_TAG, "kFreezeDetectAck=" + System.currentTimeMillis());
                        setMlData(text);
                        notifyResult(result);
                        break;
                    case MLServer.kDetailDetectAck:
                        Log.i(Constants.COST_TIMER_TAG, "kDetailDetectAck=" + System.currentTimeMillis());
                        setMlData(text);
                        notifyResult(result);
                        break;
                    default:
                        notifyResult(result);
                }
            }
        } catch (Exception e) {
            Log.e("服务器返回结果出错:" + e.toString());
            if (mStatus != STATUS_CLOSED) {
                mCallback.onError(e.toString());
            }
        }
    }

    /**
     * Skips the call when no callback was supplied.
     */
    private void notifyResult(MLResponse result) {
        if (mCallback != null) {
            mCallback.onHandleResult(result);
        }
    }

    public int getObjectType() {
        return mObjectType;
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        Log.i("onMessage byteString: " + bytes.size());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.i("onClosing: " + code + "/" + reason);
        setState(STATUS_CLOSING);
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Log.i("onClosed: " + code + "/" + reason);
        setState(STATUS_CLOSED);
        mSocket = null;
        if (mPendingRequest != null) {
            Log.d("MiLensModel", "socket closed but has pending request, reconnect server");
            connectServer();
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // mStatus is not changed here. Only the current socket's message is passed on: a socket
        // cancelled by connectServer or onClose is no longer mSocket.
        Log.i("onFailure: " + t.toString());
        if (webSocket == mSocket) {
            mCallback.onError(t.toString());
        }
    }
}

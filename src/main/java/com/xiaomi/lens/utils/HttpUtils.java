/*
 * Builds one shared OkHttpClient on first use and sends asynchronous GET, form POST and JSON POST
 * requests through it. getHttpTextAsyn and postHttpTextAsyn build a Request and pass it to
 * enqueueText, which maps a 2xx answer, any other status and a transport error to the three
 * HttpTextAdapter methods. postWithBody takes the same path but reports every problem to
 * HttpCallback.onFailure as an exception. Errors found before enqueue, a bad url or a client that
 * can't be built, reach the callback at once on the calling thread; only later callbacks run on
 * OkHttp's thread.
 */
package com.xiaomi.lens.utils;

import android.os.Bundle;

import com.xiaomi.lens.model.HttpCallback;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The one OkHttp client of the app and the plain text requests made with it. Callbacks run on
 * OkHttp's thread.
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";
    /**
     * Content type of postWithBody's body; the charset in it makes OkHttp encode the Gson text as
     * UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Read and written only inside the synchronized getDefaultClient; null until a client has been
     * built.
     */
    private static OkHttpClient sDefaultClient;

    /**
     * Callback of getHttpTextAsyn and postHttpTextAsyn: the body of a 2xx answer, the message of
     * any other answer, or the message of a failed call. Override only what you need.
     */
    public static class HttpTextAdapter {
        /**
         * The empty defaults mean any outcome a subclass does not override is dropped without
         * notice.
         */
        public void onSuccess(String data) {
        }

        public void onResponseError(String errorMessage) {
        }

        public void onFailed(String errorMessage) {
        }
    }

    /**
     * The shared client, built on first use with its own TLS context (an empty key store for the
     * client keys and the platform's trusted certificates).
     */
    public static synchronized OkHttpClient getDefaultClient() throws NoSuchAlgorithmException, KeyStoreException,
            CertificateException, UnrecoverableKeyException, IOException, KeyManagementException {
        if (sDefaultClient == null) {
            // load(null, null) creates an empty key store, which must be loaded before
            // KeyManagerFactory.init can use it; with no entries the client presents no
            // certificate.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, new char[0]);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            // OkHttp's sslSocketFactory needs an X509TrustManager, so the first one found is kept.
            // Without one a KeyStoreException is thrown and sDefaultClient stays null, so the next
            // call tries again.
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (trustManager == null) {
                throw new KeyStoreException("no X509TrustManager");
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The same trust manager is also passed to the OkHttp builder, which takes it
            // separately from the socket factory.
            sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{trustManager}, null);

            // Timeouts are 15 s to connect and 30 s for each read and write; a timeout reaches the
            // callbacks as an IOException in onFailure.
            sDefaultClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return sDefaultClient;
    }

    /**
     * GET of the url; the answer's text goes to callback.
     */
    public static void getHttpTextAsyn(String url, HttpTextAdapter callback) {
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a url that is not valid http
            // or https; it goes to onFailed straight away.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            callback.onFailed(e.toString());
            return;
        }
        enqueueText(request, callback);
    }

    /**
     * Form POST (application/x-www-form-urlencoded), one field per String value of params.
     */
    public static void postHttpTextAsyn(String url, Bundle params, HttpTextAdapter callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            // Values of any type are sent through String.valueOf, e.g. an int 5 becomes "5". Null
            // values are skipped, and null params send an empty form.
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    form.add(key, String.valueOf(value));
                }
            }
        }
        Request request;
        try {
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (IllegalArgumentException e) {
            callback.onFailed(e.toString());
            return;
        }
        enqueueText(request, callback);
    }

    /**
     * POST of params as a JSON body. A 2xx answer's text goes to onSuccess, anything else to
     * onFailure.
     */
    public static void postWithBody(String url, Map<String, Object> params, final HttpCallback callback) {
        final Call call;
        try {
            // Gson writes the map as a JSON object, e.g. {count=2} becomes {"count":2}. The catch
            // covers a bad url and a client that can't be built; both go to onFailure before
            // anything is sent.
            RequestBody body = RequestBody.create(JSON, JsonUtils.toJson(params));
            Request request = new Request.Builder().url(url).post(body).build();
            call = getDefaultClient().newCall(request);
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        // A 2xx answer without a body object gives an empty string; string() reads
                        // the whole body into memory.
                        callback.onSuccess(response.body() != null ? response.body().string() : "");
                    } else {
                        // A non-2xx status becomes an IOException such as "http 404 Not Found", so
                        // callers handle it the same way as a transport error.
                        callback.onFailure(new IOException("http " + response.code() + " " + response.message()));
                    }
                } catch (IOException e) {
                    callback.onFailure(e);
                } finally {
                    // Closed in every branch, even when a callback throws, so the connection is
                    // released.
                    response.close();
                }
            }
        });
    }

    private static void enqueueText(Request request, final HttpTextAdapter callback) {
        final Call call;
        try {
            // The checked exceptions of getDefaultClient end here as onFailed with the exception's
            // text.
            call = getDefaultClient().newCall(request);
        } catch (Exception e) {
            callback.onFailed(e.toString());
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // toString gives the exception's class name followed by its message.
                callback.onFailed(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        String body = response.body() != null ? response.body().string() : "";
                        callback.onSuccess(body);
                    } else {
                        // A non-2xx status goes out as code and reason, e.g. "500 Internal Server
                        // Error"; the body is not read.
                        callback.onResponseError(response.code() + " " + response.message());
                    }
                } catch (IOException e) {
                    callback.onFailed(e.toString());
                } catch (Exception e) {
                    // Runtime exceptions thrown by the adapter's own methods are logged here, so
                    // they don't escape onto OkHttp's dispatcher thread.
                    Log.e(TAG, "callback error " + e);
                } finally {
                    response.close();
                }
            }
        });
    }
}

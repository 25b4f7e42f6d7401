/*
 * Fetches a JSON configuration over HTTP and turns it into a ClientTextBean. The response's
 * content-md5 header decides between parsing a cached copy in the app cache directory and parsing
 * the fresh body. When the header value matches the one last stored through SPUtil, the cached
 * file named after the URL's last path segment is read. Otherwise the body is read fully, parsed
 * with Gson, written to the cache, and its header value stored. convertJson2Object and getType
 * choose the Gson target type from a flag, and readInputStream buffers a stream into bytes.
 */
package com.xiaomi.lens.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.lens.utils.ImageUtils;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.utils.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class HttpConnectionUtil {

    private static String TAG = "HttpConnectionUtil";

    /**
     * Flags for convertJson2Object: getType maps each to a target type, and any other value leaves
     * the type null.
     */
    public static final int JSON_JAVABEAN = 0x00010001;
    public static final int JSON_LIST = 0x00010002;
    public static final int JSON_MAP = 0x00010004;

    public static ClientTextBean downloadConfigFile(String urlPath, Context context) {
        ClientTextBean clientTextBean = null;
        InputStream inputStream = null;
        // A null context or an empty URL skips all work, and null is returned.
        if (context != null && !StringUtil.isEmpty(urlPath)) {
            String filePathUrl = null;
            try {
                URL url = new URL(urlPath);
                URLConnection urlConnection = url.openConnection();
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                httpURLConnection.connect();
                Map<String, List<String>> stringListMap = httpURLConnection.getHeaderFields();
                List<String> list = stringListMap.get("content-md5");
                filePathUrl = httpURLConnection.getURL().getFile();
                // Keeps the text after the last separator, e.g. "/conf/client.json" gives
                // "client.json"; with no separator, lastIndexOf returns -1 and the whole string is
                // kept.
                String fileFullName = filePathUrl.substring(filePathUrl.lastIndexOf(File.separatorChar) + 1);

                // Without a content-md5 header value nothing is parsed or cached, so the method
                // returns null even after a successful connection.
                if (list != null && list.size() > 0) {
                    String contentMd5 = list.get(0);
                    // 可以确认文件没有被修改过，但是不能确认文件完整
                    String curMd5 = (String) SPUtil.getInstant().getFromSp("contentMd5", "");
                    File clientConfigFile;
                    if (contentMd5.equals(curMd5)) {
                        // A missing cached file throws FileNotFoundException, which the
                        // IOException handler catches, leaving the result null.
                        clientConfigFile = new File(context.getCacheDir() + File.separator + fileFullName);
                        inputStream = new FileInputStream(clientConfigFile);
                        BufferedReader bufferedReader = intputStream2BufferedReader(inputStream);
                        clientTextBean = (ClientTextBean) convertJson2Object(bufferedReader, ClientTextBean.class, JSON_JAVABEAN);
                    } else {
                        inputStream = httpURLConnection.getInputStream();
                        // The whole body is buffered first so the reader built on it can be
                        // rewound after parsing.
                        byte[] body = readInputStream(inputStream);
                        BufferedReader bufferedReader = intputStream2BufferedReader(new ByteArrayInputStream(body));
                        // The mark lets reset() rewind so the same text can be saved after Gson
                        // has consumed it. The body decodes to no more characters than it has
                        // bytes, so the limit covers all of it.
                        bufferedReader.mark(body.length + 1);
                        // Gson parse errors are runtime exceptions, so neither catch block below
                        // handles them.
                        clientTextBean = (ClientTextBean) convertJson2Object(bufferedReader, ClientTextBean.class, JSON_JAVABEAN);
                        bufferedReader.reset();
                        ImageUtils.saveFileToCache(bufferedReader, fileFullName, context);

                        // The header value is stored only after parsing and caching finished; an
                        // exception before this point keeps the old value, so the next call
                        // downloads again.
                        SPUtil.getInstant().saveToSp("contentMd5", contentMd5);
                    }
                    Log.i(TAG, "contentMd5=" + contentMd5);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Null when the arguments are invalid, the header is absent, or an IOException or
        // MalformedURLException was caught.
        return clientTextBean;
    }

    /**
     * @param bufferedReader json数据
     * @param javaBeanClass  java对象的类型
     * @param flagType       json数据类型，JSON_JAVABEAN、JSON_LIST或者JSON_MAP
     * @return 解析得到的对象
     */
    public static Object convertJson2Object(BufferedReader bufferedReader, Class<?> javaBeanClass, int flagType) {
        // The target type comes from getType, and the parse consumes the reader.
        Type type = getType(javaBeanClass, flagType);
        return (new Gson()).fromJson(bufferedReader, type);
    }

    private static Type getType(Class<?> javaBeanClass, int flagType) {
        Type type = null;
        // Only ClientTextBean has list and map forms; for any other class those flags leave the
        // type null, while JSON_JAVABEAN uses the given class as is.
        switch (flagType) {
            case JSON_JAVABEAN:
                type = javaBeanClass;
                break;
            case JSON_LIST:
                if (javaBeanClass.equals(ClientTextBean.class)) {
                    // The anonymous TypeToken subclass keeps the generic argument so Gson builds
                    // ClientTextBean elements.
                    type = new TypeToken<List<ClientTextBean>>() {
                    }.getType();
                }
                break;
            case JSON_MAP:
                if (javaBeanClass.equals(ClientTextBean.class)) {
                    type = new TypeToken<Map<String, ClientTextBean>>() {
                    }.getType();
                }
                break;
            default:
                break;
        }
        return type;
    }


    private static BufferedReader intputStream2BufferedReader(InputStream inputStream) {
        // Decodes with the platform default charset, since no charset is passed.
        return new BufferedReader(new InputStreamReader(inputStream));
    }

    public static byte[] readInputStream(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Copies up to 1024 bytes per read until end of stream, e.g. a 2500-byte stream may arrive
        // as 1024, 1024 and 452. The input stream is left open for the caller.
        while ((len = in.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }


}

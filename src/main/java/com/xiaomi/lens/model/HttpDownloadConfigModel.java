/*
 * Fetches a JSON config over HTTP and turns it into a ClientTextBean with Gson, keeping a copy in
 * the app cache dir. The server's content-md5 header is compared with the MD5 saved through
 * SPUtil. A match reads the cached file. A change downloads the body, parses it, writes it to the
 * cache and then saves the new MD5. The parsed bean is returned and also kept in the static
 * mConfigBean.
 */
package com.xiaomi.lens.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.lens.utils.ImageUtils;
import com.xiaomi.lens.utils.SPUtil;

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

public class HttpDownloadConfigModel  {
    private  static   String TAG = "HttpConnectionUtil";
    public           boolean  mInit  = false;

    public void  init(){
        mInit = true;
    }

    /**
     * Last bean parsed by downloadConfigFile; it keeps its old value when the header is missing or
     * any step throws, since the assignment comes after parsing.
     */
    public  static   ClientTextBean  mConfigBean = null;
    // 将返回的json数据转化成ClientTextBean类
    public static ClientTextBean  downloadConfigFile(String urlPath, Context context) {
        // Returns null when context is null, urlPath is empty, no content-md5 header comes back,
        // or an exception is caught; otherwise it returns the parsed bean.
        URL url = null;
    ClientTextBean  textBeanRet=  null;
        if (context != null && !TextUtils.isEmpty(urlPath)){
            try {
                url = new URL(urlPath);
                URLConnection connect = url.openConnection();
                HttpURLConnection httpURLConnection = (HttpURLConnection) connect;
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                httpURLConnection.connect();


                Map<String, List<String>> map = httpURLConnection.getHeaderFields();
                List<String>  listMd5= map.get("content-md5");
                String filePathUrl = httpURLConnection.getURL().getFile();
                // Takes the text after the last separator of the URL's file part, which keeps any
                // query: "/cfg/text.json?v=2" gives "text.json?v=2". This name is the cache file
                // for both reading and writing.
                String fileFullName = filePathUrl.substring(filePathUrl.lastIndexOf(File.separatorChar) + 1);
                if(listMd5 != null && listMd5.size() >0){
                    String   contentMd5  =  listMd5.get(0);
                    String   curMd5 =   (String) SPUtil.getInstant().getFromSp("contentMd5","");
                    BufferedReader bufferedReader;
                    if(contentMd5.equals(curMd5)) {
                        // 内容未变化，读取缓存文件
                        File initialFile = new File(context.getCacheDir() +File.separator+ fileFullName);
                        InputStream  targetStream = new FileInputStream(initialFile);
                        bufferedReader =
                                intputStream2BufferedReader(targetStream);
                        textBeanRet = (ClientTextBean) convertJson2Object(bufferedReader, ClientTextBean.class, JSON_JAVABEAN);
                    }else {
                        //json
                        InputStream inputStream = httpURLConnection.getInputStream();
                        // The whole body is held in memory so the same characters can be parsed
                        // and then written to the cache.
                        byte[] body = readInputStream(inputStream);
                        bufferedReader = intputStream2BufferedReader(new ByteArrayInputStream(body));
                        // The mark lets the characters Gson consumed be read again for saving. The
                        // body decodes to no more characters than it has bytes, so the limit covers
                        // all of it.
                        bufferedReader.mark(body.length + 1); // 可以读取的长度
                        textBeanRet = (ClientTextBean) convertJson2Object(bufferedReader, ClientTextBean.class, JSON_JAVABEAN);
                        bufferedReader.reset();
                        ImageUtils.saveFileToCache(bufferedReader,fileFullName,context);
                        // The new MD5 is saved only after parsing and the cache write, so if
                        // either throws, the old MD5 stays and the next call downloads again.
                        SPUtil.getInstant().saveToSp("contentMd5",contentMd5);
                    }

                    Log.i(TAG,"contentMd5="+contentMd5);
                    mConfigBean = textBeanRet;
                }



            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG,"downloadConfigFile exception");
            }
        }

        return  textBeanRet;
    }



    /**
     * Selectors for getType; the switch compares them one at a time, not as combined bits.
     */
    static public final int JSON_JAVABEAN = 0x10001;
    static public final int JSON_LIST = 0x10002;
    static public final int JSON_MAP = 0x10004;
    //由Json转成JavaBean
    public static Object convertJson2Object(BufferedReader bufferedReader, Class<?> clazz,int convertFlag) {
        Gson gson = new Gson();
        Type type = getType(clazz, convertFlag);

        return gson.fromJson(bufferedReader, type);
    }

    /**
     * JSON_JAVABEAN uses clazz itself, while JSON_LIST and JSON_MAP give List<ClientTextBean> or
     * Map<String, ClientTextBean> only when clazz is ClientTextBean; every other pairing or flag
     * returns null.
     */
    private static Type getType(Class<?> clazz,int convertFlag){
        Type type = null;
        switch (convertFlag){
            case JSON_JAVABEAN:
                type = clazz;
                break;

            case JSON_LIST:
              if(clazz.equals(ClientTextBean.class))
                type = new TypeToken<List<ClientTextBean>>(){}.getType();
                break;
            case JSON_MAP:
                if(clazz.equals(ClientTextBean.class))
                type = new TypeToken<Map<String,ClientTextBean>>(){}.getType();
                break;
        }
        return type;
    }

    /**
     * inputstream 转化 BufferedReader
     * @param inputStream
     * @return
     */
    private static BufferedReader intputStream2BufferedReader(InputStream inputStream){
        // InputStreamReader without a charset decodes with the platform default; the "Charset"
        // request property set before connecting does not change that.
        return new BufferedReader(new InputStreamReader(inputStream));
    }



    /**
     * Copies the stream into a byte array, at most 1024 bytes per read, until read returns -1; an
     * empty stream yields a zero-length array, and inStream is left open for the caller.
     */
    public static byte[] readInputStream(InputStream inStream) throws IOException {

        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while((len=inStream.read(buffer)) != -1){
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }
}

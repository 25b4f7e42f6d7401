/*
 * Shows a two-column staggered grid of pictures whose thumbnail urls come from a JSON file in the
 * app assets. onCreate styles the status bar, finds the views, builds an empty list shared with
 * the adapter, then fills that list from the parsed JSON and notifies the adapter. Tapping the
 * back layout closes the screen, and the static show method opens it.
 */
package com.xiaomi.lens.search;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.xiaomi.lens.R;
import com.xiaomi.lens.utils.UiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import miui.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicSearchActivity extends Activity implements View.OnClickListener {

    private RelativeLayout btnLayoutBack;
    private RecyclerView recyclerView;
    private SearchAdapter adapter;
    /**
     * Same list instance the adapter reads, so items added here appear once notifyDataSetChanged
     * runs.
     */
    private ArrayList<SearchItem> arrItem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_search);

        // Order matters: initRecyclerView needs the view found by initView, and initData fills the
        // list and adapter that initRecyclerView creates.
        setStyle();
        initView();
        initRecyclerView();
        initData();
    }

    private void initView(){
        btnLayoutBack = UiUtils.findRelativeLayout(this, R.id.btnLayoutBack, this, null);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void initData() {
        parseJson();
    }

    /**
     * Sets the common status bar color, then picks one of two UiUtils dark-mode calls depending on
     * canUseAndroidStartusDarkMode.
     */
    private void setStyle() {
        setStatusBarCommon();
        if (UiUtils.canUseAndroidStartusDarkMode()) {
            UiUtils.setStatusBarDarkModeAndroid6(true, this);
        } else {
            UiUtils.setStatusBarDarkMode(true, this);
        }
    }

    private void initRecyclerView(){
        arrItem = new ArrayList<>();
        adapter = new SearchAdapter(this, arrItem);

        // Staggered layout lets each of the two columns hold cells of the differing heights the
        // adapter sets.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new GridItemDecoration(this));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rejoins lines with a newline and trims the last one added, so lines "{" and "}" give "{\n}".
     * On an IOException it logs and returns the empty string, because strRet is assigned only
     * after the whole file is read.
     */
    private String readJson() {
        InputStream inputStream = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String strRet = "";
        try {
            inputStream = getAssets().open("search.json");
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            strRet = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped asset stream.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return strRet;
    }

    /**
     * Expects an object whose "result" array holds objects with a "thumb_url" string, each
     * becoming one SearchItem in file order. Missing keys or unparsable text, including the empty
     * string from a failed read, end in the caught JSONException before the notify call.
     */
    private void parseJson(){
        try{
            String strJson = readJson();
            JSONObject jsonObject = new JSONObject(strJson);
            JSONArray arrPic = jsonObject.getJSONArray("result");

            for(int i=0;i<arrPic.length();i++){
                JSONObject obj = arrPic.getJSONObject(i);
                String picUrl = obj.getString("thumb_url");
                SearchItem item = new SearchItem(picUrl);
                arrItem.add(item);
            }
            adapter.notifyDataSetChanged();
        }catch(JSONException e){
            e.printStackTrace();
        }
    }


    private void setStatusBarCommon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xffefefef);
        }
    }

    private void setStatusBarHalfTran() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xffa6a6a6);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnLayoutBack) {
            finish();
        }
    }

    /**
     * Adds no new-task flag, so the context passed should be an Activity.
     */
    public static void show(Context context){
        Intent i = new Intent(context, PicSearchActivity.class);
        context.startActivity(i);
    }
}

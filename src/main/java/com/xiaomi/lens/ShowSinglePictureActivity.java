/*
 * Shows a single gallery image, whose path comes in the launch intent, and on request hands that
 * path back to the caller for recognition. initialize loads a rotated and scaled bitmap, initView
 * binds the two buttons and the image view, and initData puts the bitmap on screen. The recognize
 * button returns the path as a result only when a network connection is available.
 */
package com.xiaomi.lens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.lens.utils.ImageUtils;
import com.xiaomi.lens.utils.LensToast;
import com.xiaomi.lens.utils.NetWorkUtils;
import com.xiaomi.lens.utils.StringUtil;

public class ShowSinglePictureActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout mBackPress;
    private TextView mRecognizePicture;

    private Context mContext;
    private Bitmap mSelectBitmap;
    private String mImagePath;
    private ImageView bigImageShow;

    @Override
    protected void initialize() {
        Intent intent = getIntent();
        // The path arrives under Constants.GALLERY_IMG_PATH; with an empty path no bitmap is
        // loaded and mSelectBitmap stays null.
        mImagePath = intent.getStringExtra(Constants.GALLERY_IMG_PATH);
        if (!StringUtil.isEmpty(mImagePath)) {
            try {
                // Load errors are printed and swallowed, so the screen still opens, just without
                // an image.
                mSelectBitmap = ImageUtils.rotateAndScaleImage(mImagePath, 1200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The layout is set before super.onCreate is called.
        setContentView(R.layout.activity_big_pic);
        mContext = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        mRecognizePicture = (TextView) findViewById(R.id.recognize_gallery);
        mBackPress = (LinearLayout) findViewById(R.id.back_gallery);
        mRecognizePicture.setOnClickListener(this);
        mBackPress.setOnClickListener(this);
        bigImageShow = (ImageView) findViewById(R.id.bigImageShow);
    }

    @Override
    protected void initData() {
        super.initData();
        bigImageShow.setImageBitmap(mSelectBitmap);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recognize_gallery:
                // Without Wi-Fi or mobile data the user gets a toast and the screen stays open,
                // because recognition needs the network.
                if (!NetWorkUtils.checkWifiAndGPRS()) {
                    LensToast.showInCamera(this, R.string.network_exception, Toast.LENGTH_SHORT);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("imagePath",mImagePath);
                // The caller receives the path under the "imagePath" extra, with
                // GlobalSettings.REQUEST_CODE.OPEN_SINGLE_PICTURE as the result code.
                setResult(GlobalSettings.REQUEST_CODE.OPEN_SINGLE_PICTURE,intent);
                finish();
                break;
            case R.id.back_gallery:
                // Leaving this way sets no result.
                finish();
                break;
        }
    }
}

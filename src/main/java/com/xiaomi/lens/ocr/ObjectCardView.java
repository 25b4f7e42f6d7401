/*
 * Result card for a recognized object. initView finds the child views and wires each button.
 * updateView then copies one MLObjectInfo into the header, the type label and icon, and the URL
 * and flag fields that the click handlers read later, so initView must have run before updateView.
 * The buttons start an image search through the Pailitao library, open the similar-image or result
 * page in MiLensWebActivity, or pass the captured image file to AssistUtils.showWpsList. Each
 * click logs a statistics event whose name gets a History prefix when Constants.gIsRecordModel is
 * set.
 */
package com.xiaomi.lens.ocr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.imagesearch.Pailitao;
import com.xiaomi.lens.Constants;
import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.card.ResultHeaderView;
import com.xiaomi.lens.card.bean.CardTypeBean;
import com.xiaomi.lens.card.bean.ResultHeaderBean;
import com.xiaomi.lens.manager.MLTagManager;
import com.xiaomi.lens.manager.PailitaoManager;
import com.xiaomi.lens.model.MLResponse;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.pailitao.PailitaoDialog;
import com.xiaomi.lens.update.FileProvider;
import com.xiaomi.lens.utils.AssistUtils;
import com.xiaomi.lens.utils.ImageUtils;
import com.xiaomi.lens.utils.Log;

import java.io.File;

public class ObjectCardView extends CardBaseView {
    private static final String TAG = "ObjectParentView";
    private Button mPailitaoButton;
    private Button mBdSearchPicture;

    /**
     * Similar-image page URL; null makes its button unclickable.
     */
    private String mSearchURL;
    private String mResultPageUrl;
    private int mDocumentFlag;

    private ResultHeaderView resultHeaderView;
    private TextView objectTypeView;
    private ImageView objectTypeIcon;

    public ObjectCardView(Context context) {
        super(context, R.layout.view_obj_result, R.dimen.dp_size_143_67);
    }

    /**
     * Sends an image to Pailitao.searchImage. In multi-object mode it uses MLTagManager's bitmap
     * of the current object, otherwise the processed image. If that bitmap is null, it decodes the
     * saved file, rotated and scaled to UPLOAD_IMAGE_SIZE. With neither a bitmap nor a path,
     * nothing is sent. The context must be an Activity.
     */
    private void readBaikeResult() {
        String curPath = MiLensModel.instance().getImagePath();
        Bitmap curBitmap;
        Log.i(TAG, "pailitao image path=" + curPath);

        Log.i(Constants.COST_TIMER_TAG, "getCurObjectBitmap start=" + System.currentTimeMillis());
        if (Constants.gIsMultipleObjectDetect) {
            curBitmap = MLTagManager.getInstance().getCurObjectBitmap();
        } else {
            curBitmap = MiLensModel.instance().getProcessImage();
        }
        Log.i(Constants.COST_TIMER_TAG, "getCurObjectBitmap end=" + System.currentTimeMillis());

        if (curBitmap != null) {
            byte[] byteBitmap = ImageUtils.getByteFromBitmap(curBitmap);
            Pailitao.searchImage((Activity) getContext(), byteBitmap);

        } else if (curPath != null) {
            Bitmap cropBitmap = ImageUtils.rotateAndScaleImage(curPath,
                    Constants.UPLOAD_IMAGE_SIZE);
            byte[] byteBitmap = ImageUtils.getByteFromBitmap(cropBitmap);
            Pailitao.searchImage((Activity) getContext(), byteBitmap);

        }

    }

    private void openPailitaoPage() {
        PailitaoDialog.openPailitaoDialog(getContext());
    }

    @Override
    void initView() {
        mPailitaoButton = (Button) findViewById(R.id.pailitao);
        mPailitaoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.gIsRecordModel) {
                    Statistics.eventFromAndType("HistoryPailitaoBuyClick");
                } else {
                    Statistics.eventFromAndType("PailitaoBuyClick"); //统计
                }

                // Any Throwable from the image search is caught and only logged, so a failure
                // there cannot crash the click.
                try {
                    android.util.Log.i(TAG, "mPailitaoButton onclick");
                    PailitaoManager.getInstance();
                    readBaikeResult();
                } catch (Throwable e) {
                    Log.i(TAG, "PailitaoManager" + e.toString());
                }
            }
        });

        mBdSearchPicture = (Button) findViewById(R.id.tcb_text_button);
        mBdSearchPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded against null here as well as by setSearchURL disabling clicks.
                if (mSearchURL != null) {
                    if (Constants.gIsRecordModel) {
                        Statistics.eventFromAndType("HistorySimilarImageSearch");
                    } else {
                        Statistics.eventFromAndType("SimilarImageSearch");
                    }

                    MiLensWebActivity.show(getContext(), mSearchURL);
                }
            }
        });

        resultHeaderView = (ResultHeaderView) findViewById(R.id.result_header_view);
        resultHeaderView.setRootMarginBottom(0);
        objectTypeView = (TextView) findViewById(R.id.object_type_id);
        objectTypeIcon = (ImageView) findViewById(R.id.recognize_card_icon);
        resultHeaderView.setVisibility(View.VISIBLE);
        mPailitaoButton.setVisibility(View.VISIBLE);
        mBdSearchPicture.setVisibility(View.VISIBLE);
        ImageView baiduLogo = (ImageView) findViewById(R.id.iv_baidu_logo);
        baiduLogo.setVisibility(GONE);

        baiduLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mResultPageUrl != null) {
                    if (Constants.gIsRecordModel) {
                        Statistics.eventFromAndType("HistoryBaiduResultPage");
                    } else {
                        Statistics.eventFromAndType("BaiduResultPage");
                    }

                    MiLensWebActivity.show(getContext(), mResultPageUrl);
                }
            }
        });

        View btn = findViewById(R.id.document_conversion);
        // The conversion button starts hidden; setDocumentFlag decides its visibility later.
        btn.setVisibility(View.GONE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWps();

                if (Constants.gIsRecordModel) {
                    Statistics.eventFromAndType("HistoryDocumentConversion");
                } else {
                    Statistics.eventFromAndType("DocumentConversion");
                }
            }
        });
    }


    /**
     * Builds two ResultHeaderBean objects from the same bean: one for the header and one for the
     * card type lookup. When baikeInfo is null, the header's baike URL keeps its previous value.
     * The search URL, result page URL and document flag are always overwritten, even with null.
     */
    public void updateView(MLResponse.MLObjectInfo bean) {
        ResultHeaderBean resultHeaderBean = new ResultHeaderBean(bean);
        resultHeaderView.updateView(resultHeaderBean);

        CardTypeBean objectType = CardTypeBean.getCardTypeName(new ResultHeaderBean(bean), getContext());
        if (objectType != null) {
            objectTypeView.setText(objectType.getCardType());
            objectTypeIcon.setImageDrawable(getContext().getResources().getDrawable(objectType.getImgCard()));
        }

        if (bean.baikeInfo != null) {
            setBaikeUrl(bean.baikeInfo.url);
        }
        setSearchURL(bean.similarImage);
        setResultPageUrlURL(bean.resultPageUrl);
        setDocumentFlag(bean.documentFlag);
    }


    public void setBaikeUrl(String url) {
        resultHeaderView.setBaikeUrl(url);
    }

    public void onPause() {
        if (resultHeaderView != null) {
        }
    }

    /**
     * Stores the URL and makes the button clickable only when the URL is non-null.
     */
    public void setSearchURL(String url) {
        mSearchURL = url;
        if (mSearchURL == null) {
            mBdSearchPicture.setClickable(false);
        } else {
            mBdSearchPicture.setClickable(true);
        }
    }

    public void setResultPageUrlURL(String url) {
        mResultPageUrl = url;
    }

    /**
     * Only flag 1 shows the conversion button; any other value hides it.
     */
    public void setDocumentFlag(int flag) {
        mDocumentFlag = flag;
        View btn = findViewById(R.id.document_conversion);
        if (mDocumentFlag == 1) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * With no saved image path nothing happens. Otherwise the file is shared as a content URI
     * under the given FileProvider authority, and the context must be an Activity.
     */
    private void startWps() {
        String curPath = MiLensModel.instance().getImagePath();
        if (!TextUtils.isEmpty(curPath)) {
            File file = new File(curPath);
            Uri uri = FileProvider.getUriForFile(getContext(), "com.xiaomi.lens.fileProvider", file);
            AssistUtils.showWpsList((Activity) getContext(), uri);
        }
    }
}

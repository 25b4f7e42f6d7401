/*
 * Renders an encyclopedia result card: title, the processed capture image, a summary and up to
 * five extra parameter words. Each constructor inflates the same layout into this view and binds
 * its children, setData fills them from a BaikeBean, and one click handler serves the title,
 * summary, parameter row, feedback and collapse controls. Collapse and feedback are passed to the
 * host through ResultViewCallB, while summary and parameter taps open a web page built from the
 * displayed title.
 */
package com.xiaomi.lens.resultbaike;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.MiLensWebActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.utils.LensToast;
import com.xiaomi.lens.utils.NetWorkUtils;
import com.xiaomi.lens.utils.StringUtil;

public class BaikeResultView extends RelativeLayout implements View.OnClickListener {
    private RecyclerView     recyclerView;
    private TextView     title;
    private ImageView    detailCaptureImg;
    private TextView     baieContent;
    private TextView     paramOne;
    private TextView     paramTwo;
    private TextView     paramThree;
    private TextView     paramFour;
    private TextView     paramFive;
    private LinearLayout storeParameters;

    private LinearLayout  noHappyResult;
    private ImageView     showCard;
    private TextView      detailLine;
    private RelativeLayout baikeTitle;


    /**
     * Host callback for collapse and feedback taps, set through setResultViewCallB.
     */
    public ResultViewCallB resultViewCallB;

    public BaikeResultView(Context context) {
        super(context);
        initView();
    }

    public BaikeResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaikeResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Lollipop-only constructor that also takes a style resource; it inflates the same layout as
     * the others.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaikeResultView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * A null bean leaves every child view as it was.
     */
    public void setData(BaikeBean lensBens){
        if(lensBens!=null){
            title.setText(lensBens.title);

            // The image comes from the shared MiLensModel instance rather than from the bean, so
            // it shows the model's current processed capture.
            Bitmap imageBitmap = MiLensModel.instance().getProcessImage();
            detailCaptureImg.setImageBitmap(imageBitmap);
            baieContent.setText(lensBens.summary);
            // The parameter row and its divider line are hidden first, so a bean with too few
            // words clears rows shown for an earlier result.
            storeParameters.setVisibility(GONE);
            detailLine.setVisibility(GONE);
            // At least six words are needed because index 0 is skipped and indices 1 to 5 fill the
            // five slots; with six words all five show, with five the row stays hidden.
            if(lensBens.getWordList()!=null&&lensBens.wordList.length>5){
                paramOne.setText(lensBens.wordList[1].trim());
                paramTwo.setText(lensBens.wordList[2].trim());
                paramThree.setText(lensBens.wordList[3].trim());
                paramFour.setText(lensBens.wordList[4].trim());
                paramFive.setText(lensBens.wordList[5].trim());
                storeParameters.setVisibility(VISIBLE);
                detailLine.setVisibility(VISIBLE);
            }

        }
    }

    private void initView() {
        // Passing this as root with attachToRoot true places the layout's views directly under
        // this RelativeLayout, so the findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.baike_result, this, true);
        /* 相册 */
        recyclerView = (RecyclerView) findViewById(R.id.baike_pic_gallery);

        /* 详情 */
        title = (TextView) findViewById(R.id.detail_result_text);
        detailCaptureImg = (ImageView) findViewById(R.id.detail_image_view); // image
        baieContent = (TextView) findViewById(R.id.contentResult);//内容

        paramOne = (TextView) findViewById(R.id.paramOne);
        paramTwo = (TextView) findViewById(R.id.paramTwo);
        paramThree = (TextView) findViewById(R.id.paramaThree);
        paramFour = (TextView) findViewById(R.id.paramFour);
        paramFive = (TextView) findViewById(R.id.paramFive);
        storeParameters = (LinearLayout) findViewById(R.id.store_parameters);

        /* 底部 */
        noHappyResult= (LinearLayout) findViewById(R.id.no_happy_for_result);//反馈按钮
        showCard = (ImageView) findViewById(R.id.hidden_card);//收起按钮

        detailLine = (TextView) findViewById(R.id.detail_line);
        baikeTitle = (RelativeLayout) findViewById(R.id.baike_title);

        // Every click target shares onClick, which tells them apart by view id.
        baikeTitle.setOnClickListener(this);
        baieContent.setOnClickListener(this);
        noHappyResult.setOnClickListener(this);
        storeParameters.setOnClickListener(this);
        showCard.setOnClickListener(this);

    }



    @Override
    public void onClick(View v) {

        // The title is read once from the text view, so links use exactly the text setData
        // displayed.
        final String baikeTitle = this.title.getText().toString();
        String url;
        switch (v.getId()) {
            case R.id.baike_title://收起 显示卡片流
            case R.id.hidden_card:
                // setResultViewCallB must be called before the title, collapse or feedback button
                // can be tapped.
                resultViewCallB.resultViewCB();
                break;

            case R.id.contentResult:
            case R.id.store_parameters:
                // With no network a toast is shown and nothing opens; with network but an empty
                // title the tap does nothing.
                if (!NetWorkUtils.checkWifiAndGPRS()) {
                    LensToast.showInCamera(getContext(), R.string.network_exception, Toast.LENGTH_SHORT);
                } else if (!StringUtil.isEmpty(baikeTitle)) {
                    //百科链接
                    String urlTmp = Constants.HUDONG_BAIKE_URL;
                    // Every AAAA in the link template is replaced by the title.
                    url = urlTmp.replace("AAAA", baikeTitle);
                    MiLensWebActivity.show(getContext(), url);
                    //百科
                    Statistics.eventFromAndType("NameBaikeMore");
                }
                break;

            case R.id.no_happy_for_result://百科反馈跳转
                resultViewCallB.showFeedbackDialog();
                break;
        }
    }

    public void setResultViewCallB(ResultViewCallB resultViewCallB) {
        this.resultViewCallB = resultViewCallB;
    }

    /**
     * Host callbacks: resultViewCB on a title or collapse-button tap, showFeedbackDialog on the
     * feedback button.
     */
    public interface ResultViewCallB {
        void resultViewCB();
        void showFeedbackDialog();
    }
}

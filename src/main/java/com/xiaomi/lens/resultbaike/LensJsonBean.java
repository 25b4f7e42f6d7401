/*
 * Holds one lens recognition result: status and name, OCR findings, an encyclopedia summary,
 * layout hints and business-card items, grouped into nested holder classes. Most members are plain
 * fields with getters and setters; the logic lives in a few checks that decide what the UI can
 * show, such as whether OCR found text, whether a translation carries any line, and which card
 * values exist for given item types.
 */
package com.xiaomi.lens.resultbaike;

import android.text.TextUtils;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.utils.FP;

import java.util.ArrayList;

/**
 * 镜头返回结果对应的java类
 */
public class LensJsonBean {


    public int Status;
    public String Name;
    public String Debug;                             //测试用的。。。
    public OcrBean Ocr;
    public BaikeRes Baike;
    public String BaiduSimilarImgUrl; //百度图片链接

    public String DisplayLayout;
    public boolean isNameResult;

    /**
     * The value NotEmpty must equal for hasCardInfo to report card data.
     */
    public static final int HAS_DATA = 1;
    public String additionalInfo;
    //云名片
    public BusinessCardInfo businessCardInfo;

    public boolean NameNotOK;
    public String SimilarImage;
    /**
     * Starts at -1 rather than 0 when no value is assigned.
     */
    public int ObjectType = -1;

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDebug() {
        return Debug;
    }

    public void setDebug(String debug) {
        Debug = debug;
    }

    public OcrBean getOcr() {
        return Ocr;
    }

    public void setOcr(OcrBean ocr) {
        Ocr = ocr;
    }


    public BaikeRes getBaike() {
        return Baike;
    }

    /**
     * The string literal is the receiver, so a null DisplayLayout simply yields false.
     */
    public boolean showUIOnlyLine() {
        return "JUST_NAME".equals(DisplayLayout);
    }

    public void setBaike(BaikeRes baike) {
        Baike = baike;
    }

    public static class VisionOcrResult {
        public OcrRegion[] Regions;
    }

    public static class OcrRegion {
        public OcrLine[] Lines;
    }

    public static class OcrLine {
        public String Text;
        public String BoundingBox;
    }

    /**
     * OCR findings grouped by kind; any array can be null, and the OCR views read only the first
     * entry of urls and dates.
     */
    public static class OcrBean {

        String[] text;
        int notempty;
        String[] emails;
        String[] phones;
        String[] addresses;
        String[] dates;
        String[] urls;
        public VisionOcrResult translated;
        public int translatable;

        //是否有识别结果
        public boolean hasData(){
            // The && short-circuit means text[0] is read only after the array check passes; only
            // the first entry decides, so if it fails the check there is no data even when later
            // entries have text.
            return !FP.isEmpty(text) && !FP.isEmpty(text[0]);
        }

        public int getNotempty() {
            return notempty;
        }

        public String[] getText() {
            return text;
        }

        public void setText(String[] text) {
            this.text = text;
        }

        public void setNotempty(int notempty) {
            this.notempty = notempty;
        }

        public String[] getEmails() {
            return emails;
        }

        public void setEmails(String[] emails) {
            this.emails = emails;
        }

        public String[] getPhones() {
            return phones;
        }

        public void setPhones(String[] phones) {
            this.phones = phones;
        }

        public String[] getAddresses() {
            return addresses;
        }

        public void setAddresses(String[] addresses) {
            this.addresses = addresses;
        }

        public String[] getDates() {
            return dates;
        }

        public void setDates(String[] dates) {
            this.dates = dates;
        }

        public String[] getUrls() {
            return urls;
        }

        public void setUrls(String[] urls) {
            this.urls = urls;
        }

        /**
         * Returns true at the first line with non-empty Text, scanning regions in order.
         */
        public boolean isTranslated() {
            try {
                if (translated == null || translated.Regions == null) {
                    return false;
                }
                for (OcrRegion region : translated.Regions) {
                    // A region with null Lines ends the scan with false even if later regions have
                    // text: regions [Lines null, Lines holding one text] give false.
                    if (region.Lines == null) {
                        return false;
                    }
                    for (OcrLine line : region.Lines) {
                        if (!TextUtils.isEmpty(line.Text)) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                // A null region or line makes the loop throw, which lands here and also yields
                // false.
                e.printStackTrace();
            }
            return false;
        }
    }

    public static class BaikeRes {
        String BaikeSummary;
        String BaikeDetail;
        String BaikeUrl;

        public String getBaikeSummary() {
            return BaikeSummary;
        }

        public void setBaikeSummary(String baikeSummary) {
            BaikeSummary = baikeSummary;
        }

        public String getBaikeDetail() {
            return BaikeDetail;
        }

        public void setBaikeDetail(String baikeDetail) {
            BaikeDetail = baikeDetail;
        }

        public String getBaikeUrl() {
            return BaikeUrl;
        }

        public void setBaikeUrl(String baikeUrl) {
            BaikeUrl = baikeUrl;
        }
    }


    public static class BusinessCardInfo {
        public CardItemInfo[] BusinessCardItems;
        int NotEmpty;
        public static int[] INSERT_OTHER = {Constants.ZIP_CODE};

        /**
         * For each requested type in order, adds the value of the first item with that type; types
         * with no match add nothing, so the list may be shorter than types and positions may not
         * line up. Items [(1,a),(2,b),(1,c)] with types (1,3,2) give [a,b], and a repeated type
         * repeats its value.
         */
        public ArrayList<String> cardValue(int... types) {
            ArrayList<String> values = null;
            if (BusinessCardItems != null && BusinessCardItems.length > 0 && types != null) {
                values = new ArrayList<>();
                for (int type : types) {
                    for (CardItemInfo CardItem : BusinessCardItems) {
                        if (CardItem.ItemType == type) {
                            values.add(CardItem.ItemValue);
                            break;
                        }
                    }
                }
            }
            // Null when there are no items or types is null; an empty list when nothing matches.
            return values;
        }

        public boolean hasCardInfo() {
            // Both the NotEmpty flag and a non-empty item array are required.
            return NotEmpty == HAS_DATA && BusinessCardItems != null && BusinessCardItems.length > 0;
        }

        public void setNotEmpty(int notEmpty) {
            NotEmpty = notEmpty;
        }
    }

    public static class CardItemInfo {
        public int ItemType;
        public String ItemName;
        public String ItemValue;

        public CardItemInfo(int itemType, String itemName, String itemValue) {
            ItemType = itemType;
            ItemName = itemName;
            ItemValue = itemValue;
        }

        /**
         * Leaves ItemType at 0 and both strings null until they are set.
         */
        public CardItemInfo() {
        }

        /**
         * name and value return an empty string in place of null, so callers need no null checks.
         */
        public String name() {
            return ItemName != null ? ItemName : "";
        }

        public String value() {
            return ItemValue != null ? ItemValue : "";
        }
    }

}

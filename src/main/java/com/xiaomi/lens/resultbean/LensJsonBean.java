/*
 * Holds one lens recognition result as public fields with plain getters and setters: status, name,
 * debug text, display layout, and optional OCR, Baike, music, movie and business-card parts.
 * hasMusicCard, hasMovieCard and showUIOnlyLine turn those parts into yes/no answers for display.
 * Nested types model the OCR part, with translated text as a tree of regions holding lines, along
 * with Baike summary data and a music item whose second display line is built on demand.
 */
package com.xiaomi.lens.resultbean;

import android.text.TextUtils;

import com.xiaomi.lens.card.bean.MLMovieBean;
import com.xiaomi.lens.card.bean.MLMusicList;
import com.xiaomi.lens.utils.FP;

public class LensJsonBean {

    public int Status;
    public String Debug;
    public String Name;
    public String SimilarImage;
    /* 百度搜图 url */
    public String BaiduSimilarImgUrl;
    public boolean isNameResult;
    public String DisplayLayout;
    public String additionalInfo;
    public OcrBean Ocr;
    public BaikeRes Baike;
    public MLMusicList music;
    public MLMovieBean miavi;
    public boolean NameNotOK;

    public  MLBusinessCardInfo businessCardInfo;

    public int ObjectType;

    /**
     * True only with a music part, resultCode 1, and FP.isEmpty(music.songs) false.
     */
    public boolean hasMusicCard() {
        return music != null && music.resultCode == 1 && !FP.isEmpty(music.songs);
    }

    /**
     * Same rule as hasMusicCard, applied to miavi and its videos.
     */
    public boolean hasMovieCard() {
        return miavi != null && miavi.resultCode == 1 && !FP.isEmpty(miavi.videos);
    }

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
     * True only for the exact DisplayLayout value "JUST_NAME"; a null layout gives false because
     * equals is called on the literal.
     */
    public boolean showUIOnlyLine() {
        return "JUST_NAME".equals(DisplayLayout);
    }

    public void setBaike(BaikeRes baike) {
        Baike = baike;
    }

    public static class OcrLine {
        public String BoundingBox;
        public String Text;
    }

    public static class OcrRegion {
        public OcrLine[] Lines;
    }

    public static class VisionOcrResult {
        public OcrRegion[] Regions;
    }

    /**
     * The text and extracted lists are package-private and reached through the accessors, while
     * translated carries translated text as regions of lines.
     */
    public static class OcrBean {
        public String language;
        int notempty;
        String[] text;
        String[] emails;
        String[] phones;
        String[] addresses;
        String[] dates;
        String[] urls;
        public int translatable;
        public VisionOcrResult translated;

        /**
         * The array is checked before text[0] is read, and both must give false from FP.isEmpty.
         */
        public boolean hasData() {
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
         * Returns true at the first line with non-empty Text, going through regions in order. A
         * region whose Lines is null stops the whole scan, so later regions are not looked at. Any
         * exception is printed and the value found so far is returned.
         */
        public boolean isTranslated() {
            boolean hasTranslated = false;
            try {
                if (translated != null && translated.Regions != null) {
                    for (OcrRegion region : translated.Regions) {
                        if (region.Lines == null) {
                            break;
                        }
                        for (OcrLine line : region.Lines) {
                            hasTranslated = !TextUtils.isEmpty(line.Text);
                            if (hasTranslated) {
                                break;
                            }
                        }
                        if (hasTranslated) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return hasTranslated;
        }
    }// ocr

    public static class BaikeRes {
        String BaikeSummary;
        String BaikeUrl;
        String imageUrl;

        public String getBaikeSummary() {
            return BaikeSummary;
        }

        public void setBaikeSummary(String baikeSummary) {
            BaikeSummary = baikeSummary;
        }

        public String getImageUrl() {
            // Unlike the other getters here, null becomes "", so callers never get a null image
            // URL.
            return imageUrl == null ? "" : imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getBaikeUrl() {
            return BaikeUrl;
        }

        public void setBaikeUrl(String baikeUrl) {
            BaikeUrl = baikeUrl;
        }
    }

    /* 音乐/专辑 */
    public class MusicItemBean {
        /**
         * Cache for getSecondLine; null means it has not been built yet.
         */
        private String secondLineOnUi; /* 歌手 | 专辑名 */
        public int id;
        public String album_name;
        public String artist_name;
        public String cover_url; /* image url */
        public String name;
        public String uri;

        /**
         * MusicItemBean is an inner class, so it is created through a LensJsonBean instance, as
         * outer.new MusicItemBean(...); id and cover_url are not set here.
         */
        public MusicItemBean(String artist_name, String name, String album_name, String uri) {
            this.artist_name = artist_name;
            this.name = name;
            this.album_name = album_name;
            this.uri = uri;
        }

        public String name() {
            return name == null ? "" : name;
        }

        /**
         * Built on the first call and cached, so later changes to artist_name or album_name do not
         * show. Artist "A" with album "B" gives "A | B", album "B" alone gives "B", and neither
         * gives "".
         */
        public String getSecondLine() {
            if (secondLineOnUi == null) {
                StringBuilder builder = new StringBuilder();
                if (!FP.isEmpty(artist_name)) {
                    builder.append(artist_name);
                }
                if (!FP.isEmpty(album_name)) {
                    if (!FP.isEmpty(builder.toString())) {
                        builder.append(" | ");
                    }
                    builder.append(album_name);
                }
                secondLineOnUi = builder.toString();
            }
            return secondLineOnUi;
        }
    }
}

/*
 * Part of the test stand-in for the app's recognition and translation servers (see
 * LensStubServer): the answers themselves. Each one is computed from the request it answers: the
 * JPEG's measured size and colours (ImageReading), the text and the language codes.
 */
package com.xiaomi.lens.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * answerFrame parses one JSON frame, echoes requestId and sequenceId, answers on uri+1 and keeps
 * resultCode 0 when the base64 image field or ImageReading fails. With a readable image it
 * dispatches on uri. Freeze and detail requests get an objectInfo object, which is skipped for a
 * detail photo of two or more bands on white; such a photo also gets ocrInfo. OCR requests get
 * ocrInfo, and translation gets translateInfo only when both codes are in LANGUAGES. objectInfo
 * picks its category from the dominant colour class, and that category also chooses its extra
 * sections. translate swaps glossary words only toward zh-chs or en.
 */
final class LensReplies {
    /** Language codes the app offers (Constants.languageCodes / R.array.ArrayLangCodes). */
    static final List<String> LANGUAGES = Arrays.asList("zh-chs", "en", "fr", "de", "es", "ja", "ko", "hi");

    static final int URI_OCR = 11, URI_TRANSLATE = 29, URI_FREEZE = 103, URI_DETAIL = 105;

    static final String WEB_BASE = "https://lens-service.example";
    static final String IMG_BASE = "http://lens-service-dev.example/img/";

    /** Category numbers of card.bean.CardTypeBean picked by the dominant colour class. */
    static int categoryOf(int colourClass) {
        switch (colourClass) {
            case ImageReading.RED:
                return 4;   // dish: cookbook card (PeopleCardView)
            case ImageReading.GREEN:
                return 5;   // person: music card (PeopleCardView)
            case ImageReading.BLUE:
                return 11;  // business card (BusinessCardView)
            default:
                return 3;   // other object (ObjectCardView)
        }
    }

    private static final String[] CATEGORY_NOUN = {"", "", "", "物体", "菜品", "人物", "", "", "", "", "", "名片"};

    /**
     * Answers one websocket text frame (Gson of MLRequest / MLTranslateRequest): uri+1, the same
     * requestId and sequenceId, and resultCode 1 with data or 0 when the image can't be read.
     */
    static String answerFrame(String frame) {
        JsonObject req;
        try {
            req = JsonParser.parseString(frame).getAsJsonObject();
        } catch (RuntimeException e) {
            JsonObject bad = new JsonObject();
            bad.addProperty("resultCode", 0);
            return bad.toString();
        }
        int uri = intOf(req, "uri", 0);
        JsonObject reply = new JsonObject();
        if (req.has("requestId") && !req.get("requestId").isJsonNull()) {
            reply.add("requestId", req.get("requestId"));
        }
        reply.addProperty("sequenceId", intOf(req, "sequenceId", 0));
        reply.addProperty("uri", uri + 1);
        reply.addProperty("resultCode", 0);

        ImageReading image = ImageReading.read(decodeImage(stringOf(req, "image")));
        if (image == null) {
            return reply.toString();
        }
        String requestId = stringOf(req, "requestId");
        switch (uri) {
            case URI_DETAIL:
            case URI_FREEZE: {
                // A detail photo with lines of text also carries the text; lines on white paper
                // are a document, with no object.
                boolean text = uri == URI_DETAIL && image.bands.size() >= 2;
                if (!(text && "white".equals(ImageReading.colourWord(image.backgroundRgb, false)))) {
                    JsonArray objects = new JsonArray();
                    objects.add(objectInfo(image, requestId == null ? "" : requestId));
                    reply.add("objects", objects);
                }
                if (text) {
                    reply.add("ocrInfo", ocrInfo(image));
                }
                reply.addProperty("resultCode", 1);
                break;
            }
            case URI_OCR:
                reply.add("ocrInfo", ocrInfo(image));
                reply.addProperty("resultCode", 1);
                break;
            case URI_TRANSLATE: {
                String in = stringOf(req, "inboundLanguage");
                String out = stringOf(req, "outboundLanguage");
                if (in != null && out != null && LANGUAGES.contains(in) && LANGUAGES.contains(out)) {
                    reply.add("ocrInfo", translateInfo(image, in, out));
                    reply.addProperty("resultCode", 1);
                }
                break;
            }
            default:
                break;
        }
        return reply.toString();
    }

    static byte[] decodeImage(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- objects (104 / 106)

    static JsonObject objectInfo(ImageReading img, String requestId) {
        int category = categoryOf(img.dominantClass);
        String colourZh = ImageReading.colourWord(img.foregroundRgb, true);
        String hex = ImageReading.hex(img.foregroundRgb);
        int fw = img.right - img.left, fh = img.bottom - img.top;
        int percent = (int) Math.round(100.0 * fw * fh / ((double) img.width * img.height));
        String name = colourZh + CATEGORY_NOUN[category];
        float share = img.dominantShare();

        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("resultStatus", share >= 0.5f ? 1 : 2);
        o.addProperty("category", category);
        o.addProperty("additionInfo", fw + "x" + fh + " 像素，占画面 " + percent + "%");
        o.addProperty("possibility", Math.round(share * 1000) / 1000f);
        o.addProperty("documentFlag", img.bands.size() >= 2 ? 1 : 0);
        o.addProperty("similarImage", WEB_BASE + "/similar?color=" + hex + "&size=" + img.width + "x" + img.height);
        o.addProperty("resultPageUrl", WEB_BASE + "/result/" + requestId);

        JsonObject position = new JsonObject();
        position.addProperty("left", img.left);
        position.addProperty("top", img.top);
        position.addProperty("right", img.right);
        position.addProperty("bottom", img.bottom);
        o.add("position", position);

        JsonObject baike = new JsonObject();
        baike.addProperty("summary", name + "：图像 " + img.width + "x" + img.height + "，主色 #" + hex
                + "，背景 #" + ImageReading.hex(img.backgroundRgb) + "，前景 " + img.foregroundPixels + " 像素。");
        baike.addProperty("url", WEB_BASE + "/baike/" + hex + "/" + requestId);
        baike.addProperty("thumbnailUrl", "");
        o.add("baikeInfo", baike);

        switch (category) {
            case 4:
                o.add("cookbook", cookbook(img, colourZh, hex, percent));
                break;
            case 5:
                o.add("news", news(img, colourZh, hex));
                o.add("miavi", videos(img, colourZh, hex));
                o.add("music", music(img, colourZh, hex));
                break;
            case 11:
                o.add("businessCard", businessCard(img, hex));
                break;
            default:
                break;
        }
        return o;
    }

    /** Two recipes, three when the object fills more than half the frame (the card needs two). */
    static JsonObject cookbook(ImageReading img, String colourZh, String hex, int percent) {
        JsonArray books = new JsonArray();
        int count = percent > 50 ? 3 : 2;
        for (int i = 1; i <= count; i++) {
            JsonObject b = new JsonObject();
            b.addProperty("title", colourZh + "菜品做法 " + i);
            b.add("major", strings(colourZh + "主料"));
            b.add("minor", strings("宽" + img.width, "高" + img.height));
            b.addProperty("murl", WEB_BASE + "/cookbook/" + hex + "/" + i);
            b.addProperty("thumbnail", IMG_BASE + hex + ".png");
            b.addProperty("cookcount", img.foregroundPixels / (100 * i));
            books.add(b);
        }
        JsonObject c = new JsonObject();
        c.addProperty("resultState", 1);
        c.add("cookBooks", books);
        return c;
    }

    static JsonObject music(ImageReading img, String colourZh, String hex) {
        JsonArray songs = new JsonArray();
        for (int i = 1; i <= 2; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("name", colourZh + "之歌 " + i);
            s.addProperty("album_name", "专辑 " + img.width + "x" + img.height);
            s.addProperty("artist_name", "歌手 #" + hex);
            s.addProperty("uri", WEB_BASE + "/music/" + hex + "/" + i);
            s.addProperty("cover_url", IMG_BASE + hex + ".png");
            songs.add(s);
        }
        JsonObject m = new JsonObject();
        m.addProperty("resultCode", 1);
        m.addProperty("uri", WEB_BASE + "/music/" + hex);
        m.add("songs", songs);
        return m;
    }

    /** One news item per colour band (at least one), dated from the image's size. */
    static JsonObject news(ImageReading img, String colourZh, String hex) {
        JsonArray items = new JsonArray();
        for (int i = 1; i <= Math.max(1, img.bands.size()); i++) {
            JsonObject n = new JsonObject();
            n.addProperty("date", String.format(Locale.ROOT, "2018-%02d-%02d", 1 + img.width % 12, 1 + img.height % 28));
            n.addProperty("title", colourZh + "人物新闻 " + i);
            n.addProperty("summary", "前景 " + img.foregroundPixels + " 像素");
            n.addProperty("image", "");
            n.addProperty("url", WEB_BASE + "/news/" + hex + "/" + i);
            n.addProperty("source", "#" + hex);
            items.add(n);
        }
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", 1);
        o.addProperty("status", "ok");
        o.add("newsResults", items);
        return o;
    }

    static JsonObject videos(ImageReading img, String colourZh, String hex) {
        JsonArray items = new JsonArray();
        for (int i = 1; i <= 2; i++) {
            JsonObject v = new JsonObject();
            v.addProperty("name", colourZh + "影片 " + i);
            v.addProperty("rating", String.format(Locale.ROOT, "%.1f", 10 * img.dominantShare() / i));
            v.addProperty("img_url", "");
            v.addProperty("uri", WEB_BASE + "/video/" + hex + "/" + i);
            v.addProperty("category", "电影");
            items.add(v);
        }
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", 1);
        o.addProperty("mv_target", WEB_BASE + "/video/" + hex);
        o.add("videos", items);
        return o;
    }

    /** ItemType numbers as BusinessCardView.newContact reads them (0 name, 2 phone, 4 email, ...). */
    static JsonObject businessCard(ImageReading img, String hex) {
        JsonArray items = new JsonArray();
        items.add(cardItem(0, "姓名", "蓝" + img.width));
        items.add(cardItem(2, "手机", phone(img.width, img.height)));
        items.add(cardItem(4, "邮箱", "w" + img.width + "h" + img.height + "@lens.example"));
        items.add(cardItem(12, "公司", "#" + hex + " 科技"));
        items.add(cardItem(14, "地址", "画面 (" + img.left + "," + img.top + ")-(" + img.right + "," + img.bottom + ")"));
        items.add(cardItem(17, "网址", "https://lens.example/card/" + hex));
        items.add(cardItem(18, "日期", String.format(Locale.ROOT, "2018-%02d-%02d", 1 + img.width % 12, 1 + img.height % 28)));
        JsonObject c = new JsonObject();
        c.addProperty("NotEmpty", 1);
        c.add("BusinessCardItems", items);
        return c;
    }

    static JsonObject cardItem(int type, String name, String value) {
        JsonObject i = new JsonObject();
        i.addProperty("ItemType", type);
        i.addProperty("ItemName", name);
        i.addProperty("ItemValue", value);
        return i;
    }

    /** 11 digits: "13", then a (4 digits) and b (5 digits). */
    static String phone(int a, int b) {
        return String.format(Locale.ROOT, "13%04d%05d", a % 10000, b % 100000);
    }

    // ---------------------------------------------------------------- OCR (12) and translation (30)

    /**
     * One line per text band of the image; the k-th band reads, in turn, a description of the
     * band, an email, a phone number and a URL made from its measurements; ocrTypes lists the
     * emails (1), phones (2) and URLs (5). A uniform image has no lines.
     */
    static JsonObject ocrInfo(ImageReading img) {
        JsonArray lines = new JsonArray();
        List<String> emails = new ArrayList<>(), phones = new ArrayList<>(), urls = new ArrayList<>();
        for (int k = 0; k < img.bands.size(); k++) {
            ImageReading.Band band = img.bands.get(k);
            String text;
            switch (k % 4) {
                case 1:
                    text = "w" + band.width() + "h" + band.height() + "@lens.example";
                    emails.add(text);
                    break;
                case 2:
                    text = phone(band.width(), band.y0);
                    phones.add(text);
                    break;
                case 3:
                    text = "https://lens.example/t/" + ImageReading.hex(band.inkRgb);
                    urls.add(text);
                    break;
                default:
                    text = describe(band, k, true);
                    break;
            }
            lines.add(line(band, text, null));
        }
        JsonArray types = new JsonArray();
        addType(types, 1, emails);
        addType(types, 2, phones);
        addType(types, 5, urls);
        JsonObject info = new JsonObject();
        info.addProperty("srcLang", "zh-chs");
        info.add("lines", lines);
        info.add("ocrTypes", types);
        return info;
    }

    /** One line per text band, described in the source language, with its translation. */
    static JsonObject translateInfo(ImageReading img, String in, String out) {
        JsonArray lines = new JsonArray();
        for (int k = 0; k < img.bands.size(); k++) {
            ImageReading.Band band = img.bands.get(k);
            String text = describe(band, k, "zh-chs".equals(in));
            lines.add(line(band, text, translate(text, in, out)));
        }
        JsonObject info = new JsonObject();
        info.addProperty("srcLang", in);
        info.addProperty("desLang", out);
        info.add("lines", lines);
        return info;
    }

    /** E.g. "红色 120x16 第1行" or "red 120x16 line 1". */
    static String describe(ImageReading.Band band, int k, boolean chinese) {
        String size = band.width() + "x" + band.height();
        String colour = ImageReading.colourWord(band.inkRgb, chinese);
        return chinese ? colour + " " + size + " 第" + (k + 1) + "行" : colour + " " + size + " line " + (k + 1);
    }

    /** Points TL, TR, BR, BL of the band, all inside the image. */
    static JsonObject line(ImageReading.Band band, String text, String translated) {
        JsonObject l = new JsonObject();
        l.addProperty("text", text);
        if (translated != null) {
            l.addProperty("translateText", translated);
        }
        JsonArray pts = new JsonArray();
        pts.add(point(band.x0, band.y0));
        pts.add(point(band.x1, band.y0));
        pts.add(point(band.x1, band.y1));
        pts.add(point(band.x0, band.y1));
        l.add("position", pts);
        return l;
    }

    static JsonObject point(int x, int y) {
        JsonObject p = new JsonObject();
        p.addProperty("x", x);
        p.addProperty("y", y);
        return p;
    }

    static void addType(JsonArray types, int type, List<String> values) {
        if (values.isEmpty()) {
            return;
        }
        JsonObject t = new JsonObject();
        t.addProperty("type", type);
        JsonArray v = new JsonArray();
        for (String s : values) {
            v.add(s);
        }
        t.add("values", v);
        types.add(t);
    }

    // ---------------------------------------------------------------- text translation

    private static final String[][] GLOSSARY = {
            {"红色", "red"}, {"绿色", "green"}, {"蓝色", "blue"}, {"灰色", "grey"},
            {"黑色", "black"}, {"白色", "white"}, {"你好", "hello"}, {"世界", "world"},
    };
    private static final Pattern ZH_LINE = Pattern.compile("第(\\d+)行");
    private static final Pattern EN_LINE = Pattern.compile("\\bline (\\d+)\\b");

    /**
     * "[to] " followed by the text, with the glossary's words (and "第N行"/"line N") turned into
     * the target language when that is zh-chs or en. Same language: the text unchanged. Returns
     * null for empty text or a code the app doesn't offer.
     */
    static String translate(String text, String from, String to) {
        if (text == null || text.trim().isEmpty() || to == null || !LANGUAGES.contains(to)) {
            return null;
        }
        if (to.equals(from)) {
            return text;
        }
        String out = text;
        if ("en".equals(to)) {
            for (String[] pair : GLOSSARY) {
                out = out.replace(pair[0], pair[1]);
            }
            Matcher m = ZH_LINE.matcher(out);
            out = m.replaceAll("line $1");
        } else if ("zh-chs".equals(to)) {
            for (String[] pair : GLOSSARY) {
                out = out.replaceAll("(?i)\\b" + pair[1] + "\\b", pair[0]);
            }
            Matcher m = EN_LINE.matcher(out);
            out = m.replaceAll("第$1行");
        }
        return "[" + to + "] " + out;
    }

    // ---------------------------------------------------------------- helpers

    static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    static int intOf(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? def : e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    static String stringOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private LensReplies() {
    }
}

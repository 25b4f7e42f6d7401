/*
 * Part of the test stand-in for the app's recognition servers (see LensStubServer): what the
 * stand-in "sees" in a JPEG the app uploads. It reads the real pixels with javax.imageio and
 * measures them; every reply field is derived from these measurements.
 */
package com.xiaomi.lens.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Measurements of one decoded image.
 * <ul>
 * <li>background: the mean colour of the one-pixel border;</li>
 * <li>foreground: pixels whose colour differs from the background by more than {@link #INK_DISTANCE}
 * (sum of the absolute channel differences); its bounding box is the object's position; a uniform
 * image is all foreground (the whole frame);</li>
 * <li>colour class of every pixel: grey when max-min of its channels is below {@link #GREY_CHROMA},
 * otherwise its strongest channel (red, green or blue); the class most foreground pixels have (all
 * pixels for a uniform image) is the dominant class, i.e. the object's colour;</li>
 * <li>text bands: maximal runs of rows (at least 2 rows high) that hold foreground pixels, each
 * boxed by the leftmost and rightmost foreground pixel in those rows.</li>
 * </ul>
 */
final class ImageReading {
    static final int MIN_EDGE = 16;
    static final int INK_DISTANCE = 96;
    static final int GREY_CHROMA = 40;
    static final int MAX_BANDS = 20;

    static final int GREY = 0, RED = 1, GREEN = 2, BLUE = 3;

    final int width;
    final int height;
    final int byteCount;
    /** Mean colour of all pixels, of the border, and of the foreground (0xRRGGBB). */
    final int meanRgb;
    final int backgroundRgb;
    final int foregroundRgb;
    /** Foreground bounding box, right/bottom exclusive (android Rect convention). */
    final int left, top, right, bottom;
    final int foregroundPixels;
    /** Foreground pixel counts per colour class, indexed GREY, RED, GREEN, BLUE. */
    final int[] classCounts = new int[4];
    final int dominantClass;
    final List<Band> bands = new ArrayList<>();

    /** One row band of foreground pixels; coordinates are inclusive pixel indices. */
    static final class Band {
        final int x0, y0, x1, y1;
        final int inkRgb;

        Band(int x0, int y0, int x1, int y1, int inkRgb) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.inkRgb = inkRgb;
        }

        int width() {
            return x1 - x0 + 1;
        }

        int height() {
            return y1 - y0 + 1;
        }
    }

    /** Returns null when the bytes are no decodable image or an edge is under MIN_EDGE pixels. */
    static ImageReading read(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
        if (image == null || image.getWidth() < MIN_EDGE || image.getHeight() < MIN_EDGE) {
            return null;
        }
        return new ImageReading(image, data.length);
    }

    private ImageReading(BufferedImage image, int byteCount) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.byteCount = byteCount;
        int w = width, h = height;
        int[] px = image.getRGB(0, 0, w, h, null, 0, w);

        long br = 0, bg = 0, bb = 0, bn = 0;
        for (int x = 0; x < w; x++) {
            int c1 = px[x], c2 = px[(h - 1) * w + x];
            br += r(c1) + r(c2); bg += g(c1) + g(c2); bb += b(c1) + b(c2); bn += 2;
        }
        for (int y = 1; y < h - 1; y++) {
            int c1 = px[y * w], c2 = px[y * w + w - 1];
            br += r(c1) + r(c2); bg += g(c1) + g(c2); bb += b(c1) + b(c2); bn += 2;
        }
        backgroundRgb = rgb((int) (br / bn), (int) (bg / bn), (int) (bb / bn));

        long mr = 0, mg = 0, mb = 0, fr = 0, fg = 0, fb = 0;
        int fn = 0, minX = w, minY = h, maxX = -1, maxY = -1;
        int[] rowMin = new int[h], rowMax = new int[h];
        long[][] rowInk = new long[h][3];
        int[] rowCount = new int[h];
        int[] allCounts = new int[4];
        for (int y = 0; y < h; y++) {
            rowMin[y] = w;
            rowMax[y] = -1;
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int cr = r(c), cg = g(c), cb = b(c);
                mr += cr; mg += cg; mb += cb;
                int cls = colourClass(cr, cg, cb);
                allCounts[cls]++;
                if (distance(c, backgroundRgb) > INK_DISTANCE) {
                    fn++;
                    classCounts[cls]++;
                    fr += cr; fg += cg; fb += cb;
                    rowInk[y][0] += cr; rowInk[y][1] += cg; rowInk[y][2] += cb;
                    rowCount[y]++;
                    if (x < rowMin[y]) rowMin[y] = x;
                    if (x > rowMax[y]) rowMax[y] = x;
                }
            }
            if (rowCount[y] > 0) {
                if (y < minY) minY = y;
                maxY = y;
                if (rowMin[y] < minX) minX = rowMin[y];
                if (rowMax[y] > maxX) maxX = rowMax[y];
            }
        }
        long n = (long) w * h;
        meanRgb = rgb((int) (mr / n), (int) (mg / n), (int) (mb / n));
        // A uniform image is all object: the whole frame counts as foreground.
        foregroundPixels = fn > 0 ? fn : w * h;
        if (fn == 0) {
            System.arraycopy(allCounts, 0, classCounts, 0, 4);
        }
        if (fn > 0) {
            foregroundRgb = rgb((int) (fr / fn), (int) (fg / fn), (int) (fb / fn));
            left = minX; top = minY; right = maxX + 1; bottom = maxY + 1;
        } else {
            foregroundRgb = meanRgb;
            left = 0; top = 0; right = w; bottom = h;
        }
        int best = GREY;
        for (int k = 1; k < 4; k++) {
            if (classCounts[k] > classCounts[best]) best = k;
        }
        dominantClass = best;

        int y = 0;
        while (y < h && bands.size() < MAX_BANDS) {
            if (rowCount[y] == 0) {
                y++;
                continue;
            }
            int y0 = y, x0 = w, x1 = -1, cnt = 0;
            long ir = 0, ig = 0, ib = 0;
            while (y < h && rowCount[y] > 0) {
                x0 = Math.min(x0, rowMin[y]);
                x1 = Math.max(x1, rowMax[y]);
                ir += rowInk[y][0]; ig += rowInk[y][1]; ib += rowInk[y][2];
                cnt += rowCount[y];
                y++;
            }
            int y1 = y - 1;
            if (y1 > y0) {
                bands.add(new Band(x0, y0, x1, y1, rgb((int) (ir / cnt), (int) (ig / cnt), (int) (ib / cnt))));
            }
        }
    }

    /** Share of the foreground pixels that fall in the dominant colour class, 0..1. */
    float dominantShare() {
        return classCounts[dominantClass] / (float) foregroundPixels;
    }

    static int colourClass(int cr, int cg, int cb) {
        int max = Math.max(cr, Math.max(cg, cb));
        int min = Math.min(cr, Math.min(cg, cb));
        if (max - min < GREY_CHROMA) {
            return GREY;
        }
        if (cr == max) return RED;
        return cg == max ? GREEN : BLUE;
    }

    /** Chinese or English word for a colour: its class, or black/white/grey by lightness. */
    static String colourWord(int rgb, boolean chinese) {
        int cls = colourClass(r(rgb), g(rgb), b(rgb));
        String[] zh = {"灰色", "红色", "绿色", "蓝色"};
        String[] en = {"grey", "red", "green", "blue"};
        if (cls == GREY) {
            int light = (r(rgb) + g(rgb) + b(rgb)) / 3;
            if (light < 48) return chinese ? "黑色" : "black";
            if (light > 208) return chinese ? "白色" : "white";
        }
        return chinese ? zh[cls] : en[cls];
    }

    static String hex(int rgb) {
        return String.format(Locale.ROOT, "%06x", rgb & 0xffffff);
    }

    static int distance(int c1, int c2) {
        return Math.abs(r(c1) - r(c2)) + Math.abs(g(c1) - g(c2)) + Math.abs(b(c1) - b(c2));
    }

    static int r(int c) {
        return (c >> 16) & 0xff;
    }

    static int g(int c) {
        return (c >> 8) & 0xff;
    }

    static int b(int c) {
        return c & 0xff;
    }

    static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }
}

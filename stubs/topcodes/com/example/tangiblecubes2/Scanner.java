// Replaces the TopCodes vision library's Scanner, written from WorkActivity's use of it and the
// symbol format.
package com.example.tangiblecubes2;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds TopCodes in a bitmap. A symbol is 8 units across: a white disc to radius 1, a
 * black ring to 2, a white ring to 3 and a data ring of 13 black or white sectors to 4. Read
 * clockwise, a white sector is a 1 bit and the first one read the lowest; the id is the smallest of
 * the 13 rotations, and a valid id has exactly five 1 bits.
 */
public class Scanner {
    private static final int SECTORS = 13;
    private static final int SAMPLES = 8;          // samples per sector on the data ring

    private int width;
    private int height;
    private boolean[] black;
    private final List<float[]> taken = new ArrayList<float[]>();   // centre and unit of each found code

    public List<TopCode> scan(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        threshold(pixels);
        List<TopCode> found = new ArrayList<TopCode>();
        taken.clear();
        int[] runs = new int[width + 1];
        for (int y = 0; y < height; y++) {
            // run lengths of the row, the first one white (possibly empty)
            int n = 0, start = 0;
            boolean colour = false;
            for (int x = 0; x <= width; x++) {
                if (x == width || black[y * width + x] != colour) {
                    runs[n++] = x - start;
                    start = x;
                    colour = !colour;
                }
            }
            // white, black, white, black, white with widths of about 1:1:2:1:1
            int x0 = runs[0];
            for (int i = 1; i + 3 < n; i += 2) {
                int b1 = runs[i], core = runs[i + 1], b2 = runs[i + 2];
                float b = (b1 + b2) / 2f;
                if (Math.abs(b1 - b2) <= Math.max(1, b / 2) && core >= b && core <= 3.5f * b
                        && runs[i - 1] >= b / 2 && runs[i + 3] >= b / 2) {
                    float cx = x0 + b1 + core / 2f;
                    if (!isTaken(cx, y)) {
                        TopCode code = read((int) cx, y, b1 + core + b2);
                        if (code != null) found.add(code);
                    }
                }
                x0 += runs[i] + runs[i + 1];
            }
        }
        return found;
    }

    /** Marks a pixel black when it is well below the mean brightness around it. */
    private void threshold(int[] pixels) {
        int r = Math.max(8, Math.max(width, height) / 8);
        int[] sum = new int[(width + 1) * (height + 1)];
        for (int y = 0; y < height; y++) {
            int row = 0;
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int lum = (((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114) / 1000;
                pixels[y * width + x] = lum;
                row += lum;
                sum[(y + 1) * (width + 1) + x + 1] = sum[y * (width + 1) + x + 1] + row;
            }
        }
        black = new boolean[width * height];
        for (int y = 0; y < height; y++) {
            int top = Math.max(0, y - r), bottom = Math.min(height, y + r + 1);
            for (int x = 0; x < width; x++) {
                int left = Math.max(0, x - r), right = Math.min(width, x + r + 1);
                // int arithmetic: a window's sum fits, even where the running sums wrap around
                long total = sum[bottom * (width + 1) + right] - sum[top * (width + 1) + right]
                        - sum[bottom * (width + 1) + left] + sum[top * (width + 1) + left];
                long area = (long) (bottom - top) * (right - left);
                black[y * width + x] = pixels[y * width + x] * area * 10 < total * 8;
            }
        }
    }

    private boolean isTaken(float x, float y) {
        for (float[] t : taken) {
            if (Math.hypot(t[0] - x, t[1] - y) < 4 * t[2]) return true;
        }
        return false;
    }

    private boolean isBlack(float x, float y) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        return ix >= 0 && iy >= 0 && ix < width && iy < height && black[iy * width + ix];
    }

    /**
     * Distances from (x, y) in one direction to the first black pixel and then to the first white
     * one after it, or null when either is not met within limit steps.
     */
    private int[] edges(int x, int y, int dx, int dy, int limit) {
        int[] found = new int[2];
        boolean want = true;
        int k = 0;
        for (int step = 1; step <= limit && k < 2; step++) {
            int px = x + dx * step, py = y + dy * step;
            if (px < 0 || py < 0 || px >= width || py >= height) return null;
            if (black[py * width + px] == want) {
                found[k++] = step;
                want = false;
            }
        }
        return k == 2 ? found : null;
    }

    /** Checks the rings around a candidate centre and reads its data ring. */
    private TopCode read(int x, int y, int across) {
        int limit = across * 2 + 2;
        int[] up = edges(x, y, 0, -1, limit), down = edges(x, y, 0, 1, limit);
        if (up == null || down == null) return null;
        float cy = y + (down[0] - up[0] + down[1] - up[1]) / 4f;
        int iy = Math.round(cy);
        int[] left = edges(x, iy, -1, 0, limit), right = edges(x, iy, 1, 0, limit);
        if (left == null || right == null) return null;
        float cx = x + (right[0] - left[0] + right[1] - left[1]) / 4f;
        float unitX = (left[1] + right[1] - 1) / 4f, unitY = (up[1] + down[1] - 1) / 4f;
        float innerX = (left[0] + right[0] - 1) / 2f, innerY = (up[0] + down[0] - 1) / 2f;
        if (unitX < 0.7f * unitY || unitY < 0.7f * unitX) return null;
        float unit = (unitX + unitY) / 2;
        if (Math.abs(innerX - unit) > unit / 2 + 1 || Math.abs(innerY - unit) > unit / 2 + 1) return null;
        cx += 0.5f;
        cy += 0.5f;
        // white at the centre, the black ring between radius 1 and 2, the white ring between 2 and 3
        if (isBlack(cx, cy)) return null;
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * 2 * i / 16;
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            if (!isBlack(cx + 1.5f * unit * cos, cy + 1.5f * unit * sin)
                    || isBlack(cx + 2.5f * unit * cos, cy + 2.5f * unit * sin)) return null;
        }
        // the data ring, sampled clockwise from angle 0 across three radii
        int total = SECTORS * SAMPLES;
        boolean[] white = new boolean[total];
        for (int i = 0; i < total; i++) {
            double a = Math.PI * 2 * (i + 0.5) / total;
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            int votes = 0;
            for (float r = 3.3f; r < 3.8f; r += 0.2f) {
                if (!isBlack(cx + r * unit * cos, cy + r * unit * sin)) votes++;
            }
            white[i] = votes >= 2;
        }
        // the sector boundaries lie where the samples of each sector agree best
        int bestPhase = 0, bestAgree = -1;
        for (int phase = 0; phase < SAMPLES; phase++) {
            int agree = 0;
            for (int s = 0; s < SECTORS; s++) {
                int ones = ones(white, phase + s * SAMPLES);
                agree += Math.max(ones, SAMPLES - ones);
            }
            if (agree > bestAgree) {
                bestAgree = agree;
                bestPhase = phase;
            }
        }
        if (bestAgree < total * 3 / 4) return null;
        int bits = 0;
        for (int s = 0; s < SECTORS; s++) {
            if (ones(white, bestPhase + s * SAMPLES) * 2 > SAMPLES) bits |= 1 << s;
        }
        int id = bits;
        for (int s = 1; s < SECTORS; s++) {
            id = Math.min(id, (bits >> s | bits << (SECTORS - s)) & ((1 << SECTORS) - 1));
        }
        if (Integer.bitCount(id) != 5) return null;
        taken.add(new float[] {cx, cy, unit});
        return new TopCode(id, cx, cy);
    }

    private static int ones(boolean[] white, int from) {
        int ones = 0;
        for (int t = 0; t < SAMPLES; t++) {
            if (white[(from + t) % white.length]) ones++;
        }
        return ones;
    }
}

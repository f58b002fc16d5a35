package com.example.tangiblecubes2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Draws a photo of a row of cubes in the TopCodes format, left to right, each at its own rotation
 * and size, under light that falls off to the left. A value that is no valid id draws a ring that
 * is not a TopCode.
 */
class CubePhoto {
    static final int[] SIZES = {40, 90, 150, 64};

    static File draw(File file, int... codes) throws IOException {
        int width = 200 * codes.length + 100, height = 300;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < codes.length; i++) {
            float x = 150 + 200 * i, y = 130 + 20 * i, unit = SIZES[i % SIZES.length] / 8f;
            float rotation = 37 * i + 11;
            RectF data = new RectF(x - 4 * unit, y - 4 * unit, x + 4 * unit, y + 4 * unit);
            for (int s = 0; s < 13; s++) {
                paint.setColor((codes[i] >> s & 1) == 1 ? Color.WHITE : Color.BLACK);
                canvas.drawArc(data, rotation + s * 360 / 13f, 360 / 13f, true, paint);
            }
            for (int r = 3; r > 0; r--) {
                paint.setColor(r == 2 ? Color.BLACK : Color.WHITE);
                canvas.drawCircle(x, y, r * unit, paint);
            }
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int p = 0; p < pixels.length; p++) {
            float light = 0.35f + 0.65f * (p % width) / width;
            int grey = Math.round((pixels[p] & 255) * light);
            pixels[p] = Color.rgb(grey, grey, grey);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

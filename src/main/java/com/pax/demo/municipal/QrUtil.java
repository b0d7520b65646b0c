/*
 * Draws the QR matrix from QrCodec as a black-on-white bitmap for the ticket print.
 */
package com.pax.demo.municipal;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.common.BitMatrix;

public final class QrUtil {
    private QrUtil() {}

    public static Bitmap create(String payload, int size) throws Exception {
        BitMatrix m = QrCodec.encode(payload, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) pixels[y * size + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}

/*
 * Turns ticket text into a square QR bit matrix with ZXing, using UTF-8, medium error correction
 * and a four-module quiet zone.
 */
package com.pax.demo.municipal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public final class QrCodec {
    private QrCodec() {}

    public static BitMatrix encode(String payload, int size) throws Exception {
        // Rejects null, blank or over-4096-character payloads and sizes outside 128 to 1024
        // pixels.
        if (payload == null || payload.trim().isEmpty() || payload.length() > 4096
                || size < 128 || size > 1024) {
            throw new IllegalArgumentException("داده یا اندازه کد بلیت معتبر نیست");
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 4);
        BitMatrix m = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints);
        // ZXing enlarges the matrix when the code needs more modules than size allows; such output
        // is rejected so callers always get exactly size by size.
        if (m.getWidth() != size || m.getHeight() != size) {
            throw new IllegalArgumentException("داده بلیت در اندازه انتخاب‌شده قابل چاپ نیست");
        }
        return m;
    }
}

/*
 * Turns a payload string into a black-on-white QR Bitmap. QrEncoder builds the module matrix, with
 * UTF-8 as the character set, and each module is copied into one ARGB pixel. Returns null when
 * encoding throws a WriterException.
 */
package com.obvivik.fastfiletransfer.foundation.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class QrBitmapFactory {
    public static Bitmap generate(String payload) {

        final Map<EncodeHintType, Object> hintsMap;
        final BarcodeFormat format = BarcodeFormat.QR_CODE;
        String characterSet = "UTF-8";
        if (characterSet != null) {
            hintsMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hintsMap.put(EncodeHintType.CHARACTER_SET, characterSet);
        } else {
            hintsMap = null;
        }
        final QrEncoder writer = new QrEncoder();
        BitMatrix result;
        try {
            // A QR matrix is at least 21 modules wide, and the 10-module quiet zone adds to that,
            // so the 25x25 request is always the smaller size: each module becomes exactly one
            // pixel.
            result = writer.encode(payload, format, 25, 25,
                    hintsMap);
        } catch (WriterException e) {
            Logger.logException(QrBitmapFactory.class, "Could not generate QR code", e);
            return null;
        }

        final int width = result.getWidth();
        final int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap image = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        image.setPixels(pixels, 0, width, 0, 0, width, height);
        return image;
    }
}

package com.google.zxing.client.android.encode;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Working replacement of zxing's Android app class QRCodeEncoder (zxing's Android app is served by
 * no registry; zxing core is). Encodes the text of a barcode ENCODE intent (ENCODE_FORMAT,
 * ENCODE_TYPE, ENCODE_DATA) as a square bitmap of the given size, with zxing core.
 * ENCODE_BACKGROUND_COLOR is the colour of the light modules (0 is transparent, the default
 * white); the dark modules are black.
 */
public final class QRCodeEncoder {

    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;
    private final int background;

    public QRCodeEncoder(Intent intent, int dimension) {
        this.dimension = dimension;
        String formatName = intent.getStringExtra("ENCODE_FORMAT");
        format = formatName == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(formatName);
        contents = Contents.Type.TEXT.equals(intent.getStringExtra("ENCODE_TYPE")) ? intent.getStringExtra("ENCODE_DATA") : null;
        background = intent.getIntExtra("ENCODE_BACKGROUND_COLOR", WHITE);
    }

    /** Null when the intent holds no text to encode. */
    public Bitmap encodeAsBitmap() throws WriterException {
        if (contents == null || contents.length() == 0) {
            return null;
        }
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? BLACK : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

/*
 * Stand-in for Play services' vision.barcode.BarcodeDetector: finds a QR code in a Bitmap frame
 * with the ZXing decoder and types its value with ZXing's result parsers.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Finds barcodes in frames. Only QR codes are read.
 */
public class BarcodeDetector {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    /**
     * @return true: the decoder is part of the app and always ready
     */
    public boolean isOperational() {
        return true;
    }

    /**
     * Searches the frame's bitmap for a QR code.
     *
     * @param frame the frame
     * @return the barcode found, under key 0, or an empty array if none was found
     */
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<Barcode>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null || (formats != 0 && (formats & Barcode.QR_CODE) == 0)) {
            return barcodes;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)));

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        Result result;
        try {
            result = new MultiFormatReader().decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            return barcodes;
        }

        ParsedResult parsed = ResultParser.parseResult(result);
        int valueFormat;
        String displayValue;
        switch (parsed.getType()) {
            case URI:
                valueFormat = Barcode.URL;
                displayValue = ((URIParsedResult) parsed).getURI();
                break;
            case ADDRESSBOOK:
                valueFormat = Barcode.CONTACT_INFO;
                displayValue = parsed.getDisplayResult();
                break;
            case CALENDAR:
                valueFormat = Barcode.CALENDAR_EVENT;
                displayValue = parsed.getDisplayResult();
                break;
            default:
                valueFormat = Barcode.TEXT;
                displayValue = parsed.getDisplayResult();
                break;
        }
        barcodes.put(0, new Barcode(result.getText(), displayValue, valueFormat));
        return barcodes;
    }

    /**
     * Releases the detector. The ZXing decoder holds no native resources, so nothing is freed.
     */
    public void release() {
    }

    /**
     * Builds a {@link BarcodeDetector}.
     */
    public static class Builder {

        private int formats;

        /**
         * @param context the context
         */
        public Builder(Context context) {
        }

        /**
         * @param formats the barcode formats to look for, such as {@link Barcode#QR_CODE}
         * @return this builder
         */
        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        /**
         * @return the detector
         */
        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}

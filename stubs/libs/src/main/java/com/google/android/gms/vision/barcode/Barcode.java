/*
 * Stand-in for Play services' vision.barcode.Barcode class: a decoded barcode with the fields and
 * constants the app reads (raw and display value, value type).
 */
package com.google.android.gms.vision.barcode;

/**
 * A barcode found by a {@link BarcodeDetector}.
 */
public class Barcode {

    /**
     * Barcode format: QR code.
     */
    public static final int QR_CODE = 256;

    /**
     * Value type: contact details (vCard, MECARD and the like).
     */
    public static final int CONTACT_INFO = 1;
    /**
     * Value type: text of no other type below.
     */
    public static final int TEXT = 7;
    /**
     * Value type: a URL or bookmark.
     */
    public static final int URL = 8;
    /**
     * Value type: a calendar event (VEVENT).
     */
    public static final int CALENDAR_EVENT = 11;

    /**
     * The encoded text, as it is in the barcode.
     */
    public final String rawValue;
    /**
     * The value in readable form: for a URL the URL itself.
     */
    public final String displayValue;
    /**
     * The value type: {@link #CONTACT_INFO}, {@link #TEXT}, {@link #URL} or {@link #CALENDAR_EVENT}.
     */
    public final int valueFormat;

    Barcode(String rawValue, String displayValue, int valueFormat) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.valueFormat = valueFormat;
    }
}

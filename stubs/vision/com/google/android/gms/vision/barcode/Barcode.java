package com.google.android.gms.vision.barcode;

/**
 * Stand-in for Google Play services' vision Barcode, which no reachable registry serves: one
 * decoded code.
 */
public class Barcode
{
    public static final int QR_CODE = 256;

    public String rawValue;
    public String displayValue;
}

// Stand-in for com.google.android.gms.vision.barcode.Barcode (Google Play services vision), which
// no registry here serves. Only the decoded text is carried; qr.QrScannerView fills it.
package com.google.android.gms.vision.barcode;

/**
 * A decoded barcode.
 */
public class Barcode {
    public String rawValue;
}

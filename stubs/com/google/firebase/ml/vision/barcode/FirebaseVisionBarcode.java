// Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode (one detected barcode),
// written from the app's calls: the format constant the app asks for and the decoded text.
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}

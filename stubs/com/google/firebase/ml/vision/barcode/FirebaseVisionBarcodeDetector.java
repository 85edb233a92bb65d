// Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector, written from the
// app's calls. Hands the frame's luminance to ZXing and returns the QR codes it decodes as a completed
// Task (an empty list when there is none); a frame it cannot read, or a call after close(), fails the Task.
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class FirebaseVisionBarcodeDetector {
    private final FirebaseVisionBarcodeDetectorOptions options;
    private volatile boolean closed;

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        this.options = options;
    }

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("Detector is closed"));
        }
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        // Only QR codes are decoded; other formats asked for are never found.
        if (!options.wants(FirebaseVisionBarcode.FORMAT_QR_CODE)) {
            return Tasks.forResult(barcodes);
        }
        LuminanceSource source;
        try {
            source = image.getLuminanceSource();
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result[] results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
            for (Result result : results) {
                barcodes.add(new FirebaseVisionBarcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // No QR code in this frame.
        }
        return Tasks.forResult(barcodes);
    }

    public void close() {
        closed = true;
    }
}

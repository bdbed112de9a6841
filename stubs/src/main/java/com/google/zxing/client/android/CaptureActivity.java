/*
 * Stand-in for zxing's barcode scanner (com.google.zxing.client.android.CaptureActivity, from
 * zxing's Android app, which no registry serves). The camera is a device: the picture it would see
 * is the image file named by the system property "zxing.capture.file". Each time the scanner
 * comes to the front it decodes that picture with zxing core and, when it holds a barcode,
 * finishes with RESULT_OK and the extras SCAN_RESULT (the text) and SCAN_RESULT_FORMAT
 * (e.g. QR_CODE); otherwise it keeps scanning until the user backs out (RESULT_CANCELED).
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public class CaptureActivity extends Activity {
    public static final String FILE_PROPERTY = "zxing.capture.file";
    private static final String TAG = "CaptureActivity";

    @Override
    protected void onResume() {
        super.onResume();
        String file = System.getProperty(FILE_PROPERTY, "");
        Bitmap picture = BitmapFactory.decodeFile(file);
        if (picture == null) {
            Log.w(TAG, "No picture in " + file);
            return;
        }
        int width = picture.getWidth(), height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = new MultiFormatReader().decode( // trying harder: 2D codes before 1D readings of their rows
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            Intent data = new Intent(getIntent().getAction());
            data.putExtra("SCAN_RESULT", result.getText());
            data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
            setResult(RESULT_OK, data);
            finish();
        } catch (NotFoundException e) {
            Log.w(TAG, "No barcode in " + file);
        }
    }
}

package com.google.zxing.motclient.android;

import android.os.Bundle;

/**
 * Migrate's QR scanner: zxing's scanner in the Motorola look (layout motcapture).
 */
public final class CaptureActivity extends com.google.zxing.client.android.CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.motcapture);
    }
}

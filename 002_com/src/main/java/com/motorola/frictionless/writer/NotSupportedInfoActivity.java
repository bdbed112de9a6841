package com.motorola.frictionless.writer;

import android.app.Activity;
import android.os.Bundle;

import com.motorola.migrate.R;

/**
 * Tells the user that Migrate does not run on this version of Android (M and later).
 */
public class NotSupportedInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_notification);
    }
}

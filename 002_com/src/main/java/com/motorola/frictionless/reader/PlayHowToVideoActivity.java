/*
 * Activity whose onCreate only calls the base class and sets no content view.
 */
package com.motorola.frictionless.reader;

import android.app.Activity;
import android.os.Bundle;

public class PlayHowToVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

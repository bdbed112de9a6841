/*
 * An activity whose onCreate only calls the superclass; it sets no content view and reads no
 * intent data.
 */
package com.motorola.fslibrary.reader;

import android.app.Activity;
import android.os.Bundle;

public class PlayHowToVideoActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

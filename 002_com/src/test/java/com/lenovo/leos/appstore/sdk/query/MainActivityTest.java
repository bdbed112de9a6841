/*
 * Builds MainActivity under Robolectric, clicks its button and checks the update dialog it opens,
 * found as the latest dialog ShadowDialog recorded.
 */
package com.lenovo.leos.appstore.sdk.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainActivityTest {
    @Test
    public void buttonShowsTheUpdateDialog() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is compared verbatim, so any change to the version text MainActivity offers or
        // to the title format fails this test.
        assertEquals("Version 1.1.333skdjflskdjflksdjflksdjfldjf is available",
                ((TextView) dialog.findViewById(R.id.title2)).getText().toString());
    }
}

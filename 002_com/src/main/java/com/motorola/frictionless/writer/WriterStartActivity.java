package com.motorola.frictionless.writer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.MigrateAttempt;
import com.motorola.frictionless.common.analytics.SessionAnalytics;

/**
 * The new phone's pairing step: the p2pbinder writer makes the Wi-Fi Direct group and shows it to
 * the old phone; once the old phone has joined, the transfer starts.
 */
public class WriterStartActivity extends Activity {

    private static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("WriterStart");

    private static final int REQ_PAIRING = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FLSUtils.d(TAG, "Starting Wi-Fi Direct pairing");
            SessionAnalytics.getAnalytics(this).markStart(MigrateAttempt.Attr.new_secs_connect);
            startActivityForResult(new Intent(
                    "com.motorola.p2pbinder.writer.intent.action.CONNECT_P2P_TRANSPORT_VER_1_1"), REQ_PAIRING);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int flag = data == null ? -1 : data.getIntExtra("resultflag", -1);
        FLSUtils.d(TAG, "Got result from WiFiDirectActivity: " + resultCode + ", flag " + flag);
        if (requestCode == REQ_PAIRING && resultCode == RESULT_OK && flag == 4) {
            // the old phone joined the group: transfer
            SessionAnalytics.getAnalytics(this).markEnd(MigrateAttempt.Attr.new_secs_connect);
            FLSUtils.setMigrateState(FLSUtils.MigrateState.TRANSFER);
            Intent i = new Intent(this, WriterTransferActivity.class);
            i.putExtra(getPackageName() + ".launcher", "launched_from_activity");
            startActivity(i);
        }
        finish();
    }
}

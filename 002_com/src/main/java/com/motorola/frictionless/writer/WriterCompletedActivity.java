/*
 * Final screen on the receiving phone. It resets the migrate state, then lists one summary line
 * for each report category found in the report Bundle passed in the intent.
 */
package com.motorola.frictionless.writer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.motorola.frictionless.common.Constants;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.writer.server.WebServer;
import com.motorola.migrate.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The new phone's last screen: what was received, per category, from the restore's report.
 */
public class WriterCompletedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared at the start, so the state is NONE while this screen shows, whatever the report
        // holds.
        FLSUtils.setMigrateState(FLSUtils.MigrateState.NONE);
        setContentView(R.layout.activity_writer_transfer_complete);

        // The extra's key is the package name plus ".report". When the extra is absent the loop
        // never runs and the list is empty.
        Bundle report = getIntent().getBundleExtra(getPackageName() + ".report");
        List<String> summary = new ArrayList<String>();
        for (int i = 0; report != null && i < Constants.getReportCategoryCount(); i++) {
            String category = Constants.getReportCategory(i);
            // Categories missing from the report get no line; the rest keep the order of
            // Constants' category index.
            if (report.containsKey(category)) {
                // Each line fills report_summary with three values: the category's display name,
                // its received value, and the value stored under the category key plus
                // WebServer.REPORT_FAILED. That last value is null when its key is missing.
                summary.add(getString(R.string.report_summary, getString(Constants.getReportCategoryName(i)),
                        report.getString(category), report.getString(category + WebServer.REPORT_FAILED)));
            }
        }
        ((ListView) findViewById(R.id.summary_listview)).setAdapter(
                new ArrayAdapter<String>(this, R.layout.report_summary_list_item, R.id.category, summary));
    }

    /**
     * Handles the Exit button
     *
     * @param v Exit button
     */
    public void onExitClicked(View v) {
        // Closes only this activity.
        finish();
    }
}

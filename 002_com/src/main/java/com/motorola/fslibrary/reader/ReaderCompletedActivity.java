/*
 * Shows the reader's transfer-complete screen, or sends the user back to ReaderStartActivity. The
 * redirect happens when migration is not COMPLETED and the launch did not come from a
 * notification. It keeps the base menu but removes its settings item. It releases the
 * application's backup service binding both on pause and when the exit button is pressed.
 */
package com.motorola.fslibrary.reader;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.motorola.fslibrary.FLSUtils;
import com.motorola.migrate.R;

public class ReaderCompletedActivity extends FSBaseActivity {
    private static final String TAG = FLSUtils.SummaryTag.FS_Rdr.prefix("RdrComplete");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        boolean taskTop = false;
        // The extra key is the package name plus ".launcher"; only the value "notification" forces
        // the completed screen.
        String extra = i.getStringExtra(getApplicationContext().getPackageName() + ".launcher");
        if (extra != null && extra.equals("notification")) {
            taskTop = true;
        }

        if (!taskTop && FLSUtils.getMigrateState() != FLSUtils.MigrateState.COMPLETED) {
            //return home instead
            Intent intent = new Intent(this, ReaderStartActivity.class);
            // Copying the incoming flags keeps the caller's task behaviour for the redirect, with
            // a task reset added when needed.
            intent.setFlags(i.getFlags());
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_reader_transfer_complete);

            TextView restoreTitle = (TextView)findViewById(R.id.restore_title);
            // A failed font load is only logged, and the title keeps its default typeface.
            try {
                Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
                restoreTitle.setTypeface(face);
            } catch (Exception e) {
                FLSUtils.w(TAG, "Unable to set typeface", e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding here releases the backup service whenever the screen leaves the foreground,
        // not only through the exit button.
        unbind();
    }

    @Override
    protected void onSettingsClicked() {
        // With migrate_state "after", ManageMigrateActivity adds no transfer-method row; 2 is the
        // request code for the result.
        Intent i = new Intent("com.motorola.frictionless.intent.action.MANAGE_MIGRATE");
        i.putExtra("migrate_state", "after");
        i.putExtra("selected_method", 1);
        startActivityForResult(i, 2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu is inflated first so the settings item exists when it is removed.
        super.onCreateOptionsMenu(menu);

        // Remove Settings menu
        menu.removeItem(R.id.menu_item_settings);

        return true;
    }

    // handler for exit button
    public void onExitClicked(View view) {
        doExit();
    }

    // do exit, that is close the activity
    private void doExit() {
        unbind();

        finish();
    }

    private void unbind() {
        Application app = getApplication();
        // Applications without HasReaderCapabilities are skipped, and the helper's unbind does
        // nothing when no service is connected.
        if (app instanceof HasReaderCapabilities) {
            ((HasReaderCapabilities)app).getBackupHelper().unbind();
            FLSUtils.d(TAG, "Unbinding backup service");
        }
    }
}

/*
 * Screen shown when migration completes. It first cancels notification 1001, then decides whether
 * to stay. If it was not opened from the notification, a NONE state sends the user to
 * MigrateLaunchActivity and any other state except COMPLETED sends them to ReaderStartActivity,
 * finishing this activity in both cases. Otherwise it resets the state to NONE and shows its
 * layout. Menu items reach help and about through a toolbar on L-compatible devices, or through
 * the trimmed options menu from FSBaseActivity on others.
 */
package com.motorola.frictionless.reader;

import static com.motorola.frictionless.common.FLSUtils.d;
import static com.motorola.frictionless.common.FLSUtils.w;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.FLSUtils.SummaryTag;
import com.motorola.frictionless.writer.MigrateLaunchActivity;
import com.motorola.migrate.R;

/**
 * View for the migration is completed
 */
public class ReaderCompletedActivity extends FSBaseActivity {
    /** TAG for logging */
    private static final String TAG = SummaryTag.FS_Rdr.prefix("RdrComplete");

    /**
     * Set only when FLSUtils.isAndroidLCompatible is true.
     */
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismiss notification
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1001);

        // The extra key is the package name plus ".launcher". The constant comes first, so a
        // missing extra gives false.
        boolean fromNotification =
                "notification".equals(getIntent().getStringExtra(
                        getApplicationContext().getPackageName() + ".launcher"));

        // A launch from recent history is not treated as coming from the notification
        if (fromNotification) {
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                fromNotification = false;
            }
        }

        if (!fromNotification) {
            // The state is read once here and again in the else-if, so a change between the two
            // reads affects which branch runs.
            if (FLSUtils.getMigrateState() == FLSUtils.MigrateState.NONE) {
                try {
                    Intent intent = new Intent (this, MigrateLaunchActivity.class);
                    intent.putExtra("EXTRA_ISFROM_SETUP", false);
                    intent.setAction("com.motorola.frictionless.action.LAUNCH_MIGRATION");
                    startActivity(intent);
                } catch (Exception e) {
                    w (TAG, "Unable to start Launch activity", e);
                }

                // Finishes even if startActivity threw, and returns before any layout is set.
                finish();
                return;
            } else if (FLSUtils.getMigrateState() != FLSUtils.MigrateState.COMPLETED) {
                try {
                    Intent intent = new Intent(this, ReaderStartActivity.class);
                    // Copies the original launch flags and adds RESET_TASK_IF_NEEDED.
                    intent.setFlags(getIntent().getFlags());
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                } catch (Exception e) {
                    w(TAG, "Unable to start Reader start activity", e);
                }

                finish();
                return;
            }
        }

        // Reached only from the notification or with state COMPLETED. Resetting to NONE means a
        // later launch from outside the notification redirects to MigrateLaunchActivity.
        FLSUtils.setMigrateState(FLSUtils.MigrateState.NONE);
        setContentView(R.layout.activity_reader_transfer_complete);
        if (FLSUtils.isAndroidLCompatible()) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            // The menu goes into the toolbar; onCreateOptionsMenu clears the options menu in this
            // case so items are not shown twice.
            mToolbar.inflateMenu(R.menu.reader_migrate_menu);

            // Set an OnMenuItemClickListener to handle menu item clicks
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Handle the menu item
                    boolean ret = true;
                    int id = item.getItemId();
                    if (id == R.id.menu_item_help) {
                        onHelpClicked();
                    } else if (id == R.id.menu_item_about) {
                        onAboutClicked();
                    } else {
                        // Returning false tells the toolbar the item was not handled here.
                        ret = false;
                    }
                    return ret;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class inflates fs_migrate_menu and may already have removed the transfer-mode
        // item; this method then clears the menu or removes that item.
        super.onCreateOptionsMenu(menu);
        if (FLSUtils.isAndroidLCompatible()) {
            menu.clear();
        } else {
            menu.removeItem(R.id.menu_transfer_mode);
        }

        return true;
    }

    /**
     * Handles the Exit button
     *
     * @param v Exit button
     */
    public void onExitClicked(View v) {
        // The public (View) signature is the one a layout android:onClick attribute requires.
        doExit();
    }

    private void doExit() {
        finish();
    }

    /**
     * Unbinds the Backup Service, via the backup helper managed by the containing app.
     */
    private void unbind() {
        Application app = getApplication();
        // Does nothing when the Application does not implement HasReaderCapabilities.
        if (app instanceof HasReaderCapabilities) {
            BackupServiceHelper helper = ((HasReaderCapabilities) app).getBackupHelper();
            helper.unbind();
            d(TAG, "Unbinding backup service");
        }
    }
}

/*
 * Base activity that fills the options menu from the shared fs_migrate_menu resource and sends the
 * transfer-mode, help and about items to protected hooks that subclasses can override. Help and
 * about go to FLSUtils helpers, while the settings and log hooks do nothing by default. The
 * transfer-mode item is removed whenever FLSUtils reports the writer as disabled.
 */
package com.motorola.frictionless.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.FLSUtils.SummaryTag;
import com.motorola.migrate.R;

/**
 * Common actions shared among FS activities
 */
public class FSBaseActivity extends Activity {
    /** Identified for logging */
    static final String TAG = SummaryTag.FS_Rdr.prefix("FSBaseActi");

    private boolean LOGS_OFF = true;
    private int mTransferMethod = 4;

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fs_migrate_menu, menu);
        if (!FLSUtils.isWriterEnabled(this)) {
            // Dropping the item here hides it from every subclass that calls this method.
            menu.removeItem(R.id.menu_transfer_mode);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret = true;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_transfer_mode) {
            onSettingsClicked();
        } else if (itemId == R.id.menu_item_help) {
            onHelpClicked();
        } else if (itemId == R.id.menu_item_about) {
            onAboutClicked();
        } else {
            // Ids not matched above go to the platform so its own menu items are still handled.
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private boolean isReleaseBuild() {
        // Build.TAGS can be null, so the null check comes before contains.
        return Build.TAGS != null && Build.TAGS.contains("release-keys");
    }

    /**
     * Empty by default; a subclass overrides it to react to the transfer-mode item.
     */
    protected void onSettingsClicked() {
    }

    protected void onHelpClicked() {
        FLSUtils.launchHelpActivity(this);
    }

    protected void onLogClicked(MenuItem menuItem) {
    }

    protected void onAboutClicked() {
        FLSUtils.showLicenseDialog(this);
    }
}

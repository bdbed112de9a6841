/*
 * Base activity that inflates the shared options menu and routes item selections to hook methods
 * that subclasses can override. Settings is removed when the writer is not enabled. The log item
 * is removed on release-keys builds or while LOGS_OFF is true. Help and about have default
 * actions, while the settings and log hooks do nothing unless overridden.
 */
package com.motorola.fslibrary.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.motorola.fslibrary.FLSUtils;
import com.motorola.migrate.R;

public class FSBaseActivity extends Activity {

    /**
     * Never reassigned in this class, so the log item is removed on every build.
     */
    private boolean LOGS_OFF = true;
    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.fs_migrate_menu, menu);

        if (!FLSUtils.isWriterEnabled(this)) {
            menu.removeItem(R.id.menu_item_settings);
        }

        if (isReleaseBuild() || LOGS_OFF) {
            menu.removeItem(R.id.menu_log);
        }

        return true;
    }

    private boolean isReleaseBuild() {
        // A null TAGS gives false, and a value containing "release-keys" gives true.
        return Build.TAGS != null && Build.TAGS.contains("release-keys");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Handle menu item selection
        switch (item.getItemId()) {
            case R.id.menu_item_settings:
                onSettingsClicked();
                break;
            case R.id.menu_item_help:
                onHelpClicked();
                break;
            case R.id.menu_log:
                onLogClicked(item);
                break;
            case R.id.menu_item_about:
                onAboutClicked();
                break;
            default:
                // Unrecognised items go to the superclass, whose answer becomes the return value.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
    protected void onHelpClicked() {
        FLSUtils.launchHelpActivity(this);
    }

    protected void onSettingsClicked() {
    }

    protected void onLogClicked(MenuItem item) {
    }

    protected void onAboutClicked() {
        FLSUtils.showLicenseDialog(this);
    }
}

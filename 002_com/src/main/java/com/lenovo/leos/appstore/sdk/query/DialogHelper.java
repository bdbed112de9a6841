/*
 * Builds the update prompt dialog for an Application and wires up its buttons. getDialog validates
 * the record, then initUI puts the version into the title and the update description into the
 * body. Once, at build time, it shows either a button that opens the store's page for this app or
 * a view that offers to download the store, depending on whether the store package is installed.
 * Each action dismisses the dialog after launching. If the store page cannot open, the download
 * page is tried, and if that fails a toast appears.
 */
package com.lenovo.leos.appstore.sdk.query;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.appstore.sdk.query.utils.LogHelper;

public class DialogHelper {
    private static final String LE_STORE_PACKAGE_NAME = "com.lenovo.leos.appstore";
    private static final String TAG = "LestoreUpdate";

    /**
     * Returns null when updateApp, its package name or its version is null, so every caller must
     * check before calling show.
     */
    public static Dialog getDialog(Context context, Application updateApp) {
        Dialog dialog = null;
        if (updateApp != null && updateApp.getPackageName() != null &&
                updateApp.getVersion() != null) {
            dialog = new Dialog(context, R.style.Dialog);
            initUI(context, dialog, updateApp);
        }
        return dialog;
    }

    private static void initUI(final Context context, final Dialog dialog,
                               final Application updateApp) {
        dialog.setContentView(R.layout.lequerysdk_update_dialog);
        TextView title2 = (TextView) dialog.findViewById(R.id.title2);
        String originString = title2.getText().toString();
        // The layout's title text serves as the format string, so a %s in it receives the version
        // string; e.g. "New version %s" with version "2.0" gives "New version 2.0".
        String titleString = String.format(originString, updateApp.getVersion());
        title2.setText(titleString);
        TextView desc = (TextView) dialog.findViewById(R.id.desc);
        String descString = updateApp.getUpdateDesc();
        desc.setText(descString);
        View closeButton = dialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button gotoLestoreButton = (Button) dialog.findViewById(R.id.goto_lestore_button);
        View noLestoreView = dialog.findViewById(R.id.no_lestore_view);
        Button gotoDownloadLestoreButton = (Button) dialog.findViewById(R.id.goto_download_lestore_button);
        // Checked only once, while the dialog is built, so a store installed or removed later is
        // not reflected until a new dialog is made.
        if (isLeStroeInstalled(context)) {
            gotoLestoreButton.setVisibility(View.VISIBLE);
            noLestoreView.setVisibility(View.GONE);
            gotoLestoreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The version code is not checked by getDialog; a null one is sent to the
                    // store as the text "null".
                    gotoLestore(context, updateApp.getPackageName(), updateApp.getVersionCode());
                    dialog.dismiss();
                }
            });
        } else {
            gotoLestoreButton.setVisibility(View.GONE);
            noLestoreView.setVisibility(View.VISIBLE);
            gotoDownloadLestoreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gotoDownloadLestore(context);
                    dialog.dismiss();
                }
            });
        }
    }

    private static void gotoDownloadLestore(Context context) {
        try {
            Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
            // Any activity that handles ACTION_VIEW for this http address can open it, typically a
            // browser.
            downloadIntent.setData(Uri.parse("http://store.example/download/"));
            context.startActivity(downloadIntent);
        } catch (ActivityNotFoundException e) {
            // Reached only when no activity can handle the view intent.
            Toast.makeText(context, context.getText(R.string.not_found_lestore_toast), Toast.LENGTH_LONG).show();
        }
    }

    private static void gotoLestore(Context context, String packageName, String versionCode) {
        try {
            Intent gotoLestoreIntent = new Intent(Intent.ACTION_VIEW);
            // The store is reached through its own leapp scheme, carrying the package name and
            // version code as query parameters.
            String url = "leapp://ptn/appinfo.do?packagename=" + packageName + "&versioncode=" + versionCode;
            gotoLestoreIntent.setData(Uri.parse(url));
            // Extras tell the store which caller opened it, to start the download on its own, and
            // where to go afterwards.
            gotoLestoreIntent.putExtra("Source", "AppQueryUpdateSdk");
            gotoLestoreIntent.putExtra("AutoDownload", "true");
            gotoLestoreIntent.putExtra("ReturnTarget", "back");
            context.startActivity(gotoLestoreIntent);
        } catch (ActivityNotFoundException e) {
            LogHelper.i(TAG, "Lestore is not installed.");
            gotoDownloadLestore(context);
        }
    }

    private static boolean isLeStroeInstalled(Context context) {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 requests no extra data; the only aim is to learn whether the package exists.
            packageInfo = context.getPackageManager().getPackageInfo(LE_STORE_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package throws rather than returning null, so packageInfo stays null and
            // the method returns false.
            LogHelper.d("DialogHelper", "If LeStore is not installed, this exception is expected.", e);
        }
        return packageInfo != null;
    }
}

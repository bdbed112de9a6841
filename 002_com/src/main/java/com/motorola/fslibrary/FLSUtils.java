package com.motorola.fslibrary;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.migrate.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Library for storing static functions used only by FS library.
 * Annotate logging function with tag to distinguish FS library logging from
 * entity using library e.g. Application.
 */
public class FLSUtils {
    private static final String TAG = SummaryTag.FS_Lib.prefix("Util");

    private static Account mSimContactAccount = null;

    // Records the migration process state
    private static MigrateState mState = MigrateState.NONE;

    /**
     * TAGs to define the start of summary log. Summary log displays the result
     * of whole transfer (instead of data type-specific details)
     */
    public enum SummaryTag {
        FS_Lib,   // Generic
        FS_Anl,   // Analyzing to build a file list
        FS_Msg,   // Mail message
        FS_Rdr,   // Reading Reader
        FS_Tsk,   // Task orchestration
        FS_Wtr,   // Writer
        FS_Svr,   // Server
        FS_Dst,   // Destination label
        FS_Src,   // Source label
        FS_Sync;  // Archiving

        public String prefix(String tag) {
            return name() + "_" + tag;
        }
    }

    private static boolean writeLogsToFile = false;

    /** Simple state for application */
    public enum MigrateState {
        NONE, START, TRANSFER, COMPLETED
    }

    /** Boolean features that can be switched on in the application meta data */
    public enum MigrateFeature {
        BOOL_ENABLE_MOTOCHECKIN,
        BOOL_ENABLE_HYDRATE,
        BOOL_ENABLE_FEATUREPHONE
    }

    public static MigrateState getMigrateState() {
        return mState;
    }

    public static void setMigrateState(MigrateState state) {
        mState = state;
    }

    // Logging methods; everything is logged under the "FS" tag with the caller's tag in the message

    public static void i(final String tag, final String message) {
        log(LOG_FS, FLSUtils.msg(tag, message), LOG_INFO);
    }

    public static void w(final String tag, final String message, final Throwable t) {
        log(LOG_FS, FLSUtils.msgException(tag, message, t), LOG_WARNING);
    }

    public static void w(final String tag, final String message) {
        log(LOG_FS, FLSUtils.msg(tag, message), LOG_WARNING);
    }

    public static void d(final String tag, final String message) {
        log(LOG_FS, FLSUtils.msg(tag, message), LOG_DEBUG);
    }

    public static void d(final String tag, final String message, final Throwable t) {
        log(LOG_FS, FLSUtils.msgException(tag, message, t), LOG_DEBUG);
    }

    public static void v(final String tag, final String message) {
        log(LOG_FS, FLSUtils.msg(tag, message), LOG_VERBOSE);
    }

    // For now, an empty implementation.
    public static void writeLogsToFile(boolean need_log) {
    }

    /**
     * Check if the the string was set in the meta data.
     * For example used to determine if the application is using the
     * featurephone mode of operation
     */
    public static boolean isMetaBooleanSet(Context appContext, MigrateFeature feature) {
        // TODO: consider caching the meta data, so we don't have to request it every time
        Bundle meta = getMeta(appContext);
        if (meta != null) {
            return meta.getBoolean(feature.name(), false);
        }
        return false;
    }


    /**
     * Indicates whether the current device supports the legacy writers.
     * This is limited to Moto (system app) or PSE devices running version 4.1 (16) or higher.
     */
    public static boolean isWriterEnabled(Context context) {
        boolean isMotoPhone =
                "motorola".equals(Build.BRAND) &&
                "motorola".equals(Build.MANUFACTURER) &&
                Build.VERSION.SDK_INT >= 16 &&
                FLSUtils.isSystemApp(context);
        PackageManager pm = context.getPackageManager();
        boolean isPSEPhone =
                "motorola".equals(Build.MANUFACTURER) &&
                Build.VERSION.SDK_INT >= 16 &&
                pm.hasSystemFeature("com.google.android.feature.GOOGLE_EXPERIENCE");
        if (isMotoPhone) {
            FLSUtils.d(TAG, "Moto device");
        } else if (isPSEPhone) {
            FLSUtils.d(TAG, "PSE device");
        }

        return isMotoPhone || isPSEPhone;
    }


    /**
     * @return true, only if has mounted secondary storage and its avail is less than occupied
     */
    public static boolean isSdcardNotEnoughAvail(Context context, long occupiedKb) {

        boolean hasAvail;
        //TODO: check primary storage
        ExtStorage secondary = ExtStorage.getSecondaryExtDir(context);
        if (secondary != null && secondary.storageState.equals(Environment.MEDIA_MOUNTED)) {
            long availKb = getKbAvail(secondary.path);
            FLSUtils.d(TAG, "Secondary available KB " + availKb + " vs occupied KB " + occupiedKb);
            hasAvail = occupiedKb > availKb;
        } else {
            hasAvail = false;
        }

        return hasAvail;
    }

    public static boolean isSdcardMounted(Context context) {
        ExtStorage secondary = ExtStorage.getSecondaryExtDir(context);
        boolean mounted = secondary != null && secondary.storageState.equals(Environment.MEDIA_MOUNTED);
        FLSUtils.d(TAG, "isMounted " + mounted);
        return mounted;
    }

    public static boolean isSdcardSlotAvailable(Context context) {
        // If there is only one directory, but also can't remove, it
        // means the device has no SD card slot.
        boolean avail = false;
        // We didn't have any Moto phone with JB to have SD card.
        if (Build.VERSION.SDK_INT < 19) {
            FLSUtils.i(TAG, "No Moto phone with JB has SD card");
        } else {
            File[] extDirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
            if (extDirs.length == 1) {
                FLSUtils.i(TAG, "One external dir");
                if (Environment.isExternalStorageRemovable()) {
                    avail = true;
                } else {
                    FLSUtils.i(TAG, "Ext dir not removable");
                    avail = false;
                }
            } else {
                FLSUtils.i(TAG, "More than one external dirs");
                avail = true;
            }
        }
        return avail;
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[512];
        int len;
        while ((len = in.read(buf)) > 0){
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Display the license info
     */
    public static void showLicenseDialog(Activity from) {
        AlertDialog.Builder builder = new AlertDialog.Builder(from);
        builder.setTitle(R.string.about);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);

        View view = from.getLayoutInflater().inflate(R.layout.license_notice, null);
        TextView tvVersion = (TextView) view.findViewById(R.id.tvVersion);
        TextView tvCpyRight = (TextView) view.findViewById(R.id.tvCpyRight);

        // Get the version info
        String version = "";
        PackageInfo pInfo;
        try {
            pInfo = from.getPackageManager().getPackageInfo(from.getPackageName(), 0 );
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FLSUtils.e("", e.getMessage());
        }

        tvVersion.setText(from.getResources().getString(R.string.migrate) + " " + version);
        tvCpyRight.setText(R.string.copyright_motorola);

        // Show the dialog
        AlertDialog dialog = builder.create();
        dialog.setView(view);
        dialog.show();
    }

    /**
     * Helper routine to launch a browser repro. If there is no browser found, or the
     * startActivity fails, an error is logged.
     *
     */
    public static void launchHelpActivity(Activity context) {
        Uri uri = getHelpURL(context);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(launchBrowser);
        } catch (ActivityNotFoundException e) {
            FLSUtils.e(TAG, "Error: " + e.getMessage());
        }
    }

    private static Uri getHelpURL(Context context) {
        String url = "http://help.example/hc/apps/migrate";

        // Append the app version and lang if available.
        String verName = getVersionName(context);
        Locale locale = context.getResources().getConfiguration().locale;
        String localeStr = locale.toString().replace('_', '-').toLowerCase(locale);

        if (verName != null) {
            url += "/?av=" + verName +
                   "&hl=" + localeStr;
        }

        return Uri.parse(url);
    }

    /**
     * Helper method to extract app version name.
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            PackageInfo pi = null;
            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
                if (pi != null) {
                    return pi.versionName;
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                FLSUtils.e(TAG, "NameNotFoundException getting package info! e=["
                        + e.getMessage() + "]");
            }
        }
        return null;
    }

    /**
     * Gets the uninstaller intent for the app.
     *
     * @param context The calling context. Must be non-null.
     * @return Intent to invoke uninstaller. Null is returned, if the uninstaller intent
     * could not be constructed.
     */
    public static Intent getUninstallIntent(Context context) {
        Intent intent = null;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                if (!TextUtils.isEmpty(pi.packageName)) {
                    Uri packageUri = Uri.parse("package:" + pi.packageName);
                    intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                }
            } catch (Exception e) {
                FLSUtils.e(TAG, "Unable to get package info. e=[" + e.getMessage() + "]");
            }
        }
        return intent;
    }


    public static long getSizeKbytes(String fullPath) {
        long kbytes = 0;
        try {
            File file = new File(fullPath);
            long size = file.length();
            if (size > 0) kbytes = size / 1000;
        } catch (Exception e) {
            // e.g. File problem
            w(TAG, "Unable to get info on file with path, " + fullPath);
        }
        return kbytes;
    }

    public static boolean isMediaFileExist(String filename, long kbytes, DataType type, Context context) {
        boolean exists = false;
        List<ExtStorage> exts = ExtStorage.getPrimaryAndSecondaryExt(context);
        for (ExtStorage s : exts) {
            File candidate = formFile(filename, type, s);
            // TODO: compare checksum instead?
            if (candidate.exists() && (candidate.length() / 1000) == kbytes) {
                exists = true;
                d(TAG, "Found media file already exists: " + candidate.getPath());
                break;
            }
        }

        return exists;
    }

    /**
     * @param kbytes size of a file in KB
     * @return potential storage location (null if none is possible)
     */
    public static ExtStorage getExtStorageDest(long kbytes, Context context) {
        ExtStorage primary = ExtStorage.getPrimaryExtDir(context);
        ExtStorage secondary = ExtStorage.getSecondaryExtDir(context);

        if (primary.getAvailKb(true) > kbytes) {
            d(TAG, "Saving to primary storage. Has " + primary.getAvailKb(true));
        } else if (secondary != null && secondary.getAvailKb(true) > kbytes) {
            d(TAG, "Saving to secondary storage. Has " + secondary.getAvailKb(true));
            primary = secondary;
        } else {
            d(TAG, "No destination path possible. Can't accommodate a file of size " + kbytes
                    + ". Primary avail KB: " + primary.getAvailKb(true)
                    + ", Secondary avail Kb: " + (secondary == null ? "n/a" : secondary.getAvailKb(true)));
            primary = null;
        }

        return primary;
    }

    private static DataType[] sSavedToExternal  = {DataType.AUDIO, DataType.PHOTO, DataType.VIDEO};

    /**
     * Check if there is enough storage space to take the selected data types
     * @param context
     * @param types selected data types
     * @param type2Kbyte mapping data types to kbyte
     * @return if there is enough space to take selected data types.
     */
    public static boolean isEnoughSpace(Context context, Set<DataType> types, Map<DataType, Long> type2Kbyte) {
        Set<DataType> savedToExternalTypes = new HashSet<DataType>();
        savedToExternalTypes.addAll(Arrays.asList(sSavedToExternal));
        long mediaKb = 0;
        long nonMediaKb = 0;
        boolean isEnough = false;

        for (DataType t : types) {
            Long kbytes = type2Kbyte.get(t);
            if (kbytes != null) {
                if (savedToExternalTypes.contains(t)) {
                    mediaKb += kbytes;
                } else {
                    nonMediaKb += kbytes;
                }
            }
        }

        boolean isMediaEnough = true;
        boolean isNonMediaEnough = true;
        long freeNonMediaKb = getTotalIntAvailKb();
        long freeMediaKb = 0;
        List<ExtStorage> exts = ExtStorage.getPrimaryAndSecondaryExt(context);
        for (ExtStorage ext : exts) {
            freeMediaKb += ext.getAvailKb(true);
        }

        if (mediaKb > 0) {
            isMediaEnough = freeMediaKb > mediaKb;
        }
        if (nonMediaKb > 0) {
            isNonMediaEnough = freeNonMediaKb > nonMediaKb;
        }

        isEnough = isMediaEnough && isNonMediaEnough;

        d(TAG, "isEnoughSpace? " + isEnough
                + ", free (media/nonMedia) " + freeMediaKb + "/" + freeNonMediaKb
                + ", toTransfer (media/nonMedia) " + mediaKb + " / " + nonMediaKb);

        return isEnough;
    }

    /**
     * @return total available KB
     */
    public static long getTotalAvailKb(boolean shouldSubtractReserve, Context context) {

        long total = getKbAvail(Environment.getDataDirectory().getPath());
        total += getTotalExtAvailKB(shouldSubtractReserve, context);
        return total;
    }

    /**
     * @return internal storage available KB
     */
    public static long getTotalIntAvailKb() {

        return getKbAvail(Environment.getDataDirectory().getPath());
    }

    /**
     * @return the sum of primary + secondary (if it exists) external available KB
     */
    public static long getTotalExtAvailKB(boolean shouldSubtractReserve, Context context) {
        long total = 0;
        List<ExtStorage> exts = ExtStorage.getPrimaryAndSecondaryExt(context);
        for (ExtStorage ext : exts) {
            total += ext.getAvailKb(shouldSubtractReserve);
        }

        d(TAG, "Total Avail: " + total);
        return total;
    }

    public static boolean isDangerouslyLowOnSpace(Context context) {
        List<ExtStorage> exts = ExtStorage.getPrimaryAndSecondaryExt(context);

        boolean isLow = true;
        for (ExtStorage ext : exts) {
            if (ext.getAvailKb(true) > 0) {
                FLSUtils.d(TAG, ext.toString() + "; Available KB: " + ext.getAvailKb(true));
                isLow = false;
            }
        }

        return isLow;
    }

    public static Account getSimContactAccount() {
        return mSimContactAccount;
    }

    public static void setSimContactAccount(Account acct) {
        mSimContactAccount = acct;
    }

    /**
     * Because the file path in the manifest file may not have a directory, we add one,
     * based on type of data type.
     */
    public static File formFile(String filePath, DataType type, ExtStorage target) {
        File newfile = new File(target.path, filePath);
        File origFile = new File(filePath);
        if (origFile.getParent() == null || origFile.getParent().equals(File.separator)) {
            String s;
            switch (type) {
            case AUDIO:
                s = Environment.DIRECTORY_MUSIC;
                break;
            case PHOTO:
                s = Environment.DIRECTORY_PICTURES;
                break;
            case VIDEO:
                s = Environment.DIRECTORY_MOVIES;
                break;
            default:
                 s = Environment.DIRECTORY_DOWNLOADS;
                break;
            }

            newfile = new File(new File(target.path, s), filePath);
        }

        if (!isInsideDir(new File(target.path), newfile)) {
            FLSUtils.w(TAG, "File path outside of storage root: " + filePath);
            throw new IllegalArgumentException("File path outside of storage root: " + filePath);
        }

        File newParent = newfile.getParentFile();
        if (newParent != null) {
            if (!newParent.exists() && !newParent.mkdirs()) {
                FLSUtils.w(TAG, "Failed to create " + newParent);
            }
        }

        FLSUtils.d(TAG, "Candidate media filepath = " + newfile.getPath());

        return newfile;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressLint("NewApi")
    private static long getKbAvail(String path) {
        StatFs fs = new StatFs(path);
        long bytes;
        if (Build.VERSION.SDK_INT < 18) {
            bytes =  Long.valueOf(fs.getAvailableBlocks()) * Long.valueOf(fs.getBlockSize());
        } else {
            bytes = fs.getAvailableBytes();
        }
        if (bytes < 0) return -1;

        return bytes / 1000;
    }

    /** For the Logger **/

    private static final String LOG_FS = "FS";
    private static final int LOG_VERBOSE = 2;
    private static final int LOG_DEBUG = 3;
    private static final int LOG_INFO = 4;
    private static final int LOG_WARNING = 5;
    private static final int LOG_ERROR = 6;

    private static String msg(String tag, String message) {
        StringBuffer b = new StringBuffer(tag);
        b.append("\t");
        b.append(message);

        return b.toString();
    }

    private static String msgException(String tag, String message, Throwable t) {
        StringBuffer b = new StringBuffer(tag);
        b.append("\t");
        b.append(message).append(", Exception");
        b.append(t.getMessage());
        return b.toString();
    }

    private static void log(final String logTag, final String logMessage, int logLevel) {
        String tag = logTag;
        if (logTag.length() > 23) {
            tag = logTag.substring(0,23);
        }

        switch(logLevel) {
        case LOG_VERBOSE:
            if (writeLogsToFile) {
            }
            Log.v(tag,  logMessage);
            break;

        case LOG_DEBUG:
            if (writeLogsToFile) {
            }
            Log.d(tag,  logMessage);
            break;

        case LOG_INFO:
            if (writeLogsToFile) {
            }
            Log.i(tag, logMessage);
            break;

        case LOG_WARNING:
            if (writeLogsToFile) {
            }
            Log.w(tag,  logMessage);
            break;

        case LOG_ERROR:
            if (writeLogsToFile) {
            }
            Log.e(tag,  logMessage);
            break;
        }
    }

    public static void e(final String tag, final String message) {
        log(LOG_FS, FLSUtils.msg(tag, message), LOG_ERROR );
    }

    public static void e(final String tag, final String message, final Throwable t) {
        log(LOG_FS, FLSUtils.msgException(tag, message, t), LOG_ERROR);
    }


    /**
     * Returns the bundle.
     */
    private static Bundle getMeta(final Context ctxt) {
        final String packageName = ctxt.getPackageName();
        Bundle metaData = null;
        try {
            final ApplicationInfo appInfo = ctxt.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            metaData = appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            FLSUtils.w(TAG, "Unable to get configuration", e);
        }
        return metaData;
    }


    /**
     * Verifies if this app is installed as a system application.
     *
     * @param context
     *            The calling context. Must be non-null.
     * @return true if this application is a system application.
     */
    private static boolean isSystemApp(Context context) {
        boolean isSystemApp = false;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                ApplicationInfo ai =
                    (pm.getApplicationInfo(context.getPackageName(), 0));
                if (ai != null) {
                    int mask = ApplicationInfo.FLAG_SYSTEM |
                               ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

                    isSystemApp = ((ai.flags & mask) != 0);
                }
            } catch (Exception e) {
                FLSUtils.e(TAG, "Exception getting package info! " +
                           "e=[" + e.getMessage() + "]");
            }
        }
        return isSystemApp;
    }

    public static class ExtStorage {
        public String path;
        public boolean readonly;
        public final int type;
        public String storageState;
        public long bufferKb;

        ExtStorage(String path, boolean readonly, String state, int type, long buffer) {
            this.path = path;
            this.readonly = readonly;
            this.type = type;
            storageState = state;
            bufferKb = buffer;
        }

        @Override
        public String toString() {
            return "ExtStorage: type " + type + ", path " + path + ", readonly " + readonly;
        }

        public long getAvailKb(boolean withBuffer) {
            long availKb = getKbAvail(path);
            if (withBuffer) {
                availKb -= bufferKb;
            }

            return availKb < 0 ? 0 : availKb;
        }

        /**
         * @return primary then secondary external storage, if secondary exists
         */
        public static List<ExtStorage> getPrimaryAndSecondaryExt(Context context) {
            List<ExtStorage> result = new ArrayList<ExtStorage>();
            result.add(getPrimaryExtDir(context));
            ExtStorage secondaryExt = getSecondaryExtDir(context);
            if (secondaryExt != null) {
                result.add(secondaryExt);
            }

            return result;
        }

        public static ExtStorage getPrimaryExtDir(Context context) {
            File primaryExt = Environment.getExternalStorageDirectory();
            return new ExtStorage(primaryExt.getAbsolutePath(),
                    !primaryExt.canWrite(),
                    Environment.getExternalStorageState(), 0, 1000000);
        }

        /**
        *
        * Attempted more robust solution for criteria on freespace algorithm:
        *  Scan through the EXT_DIR list and match each entry against the
        *  possible candidates:
        *  1) hardcoded secondary paths
        *  2) SYSTEM env variable "SECONDARY_STORAGE"
        *
        * Underlying assumption: Environment.DIRECTORY_PICTURES is always used as
        * the secondary value.
        *
        * @param context
        * @return the storage config; null if there's not one
        */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public static ExtStorage getSecondaryExtDir(Context context) {

           if (Build.VERSION.SDK_INT < 19) {
               FLSUtils.w(TAG, "Current Android version is not supported");
               return null;
           }

           File[] extDirs = context.getExternalFilesDirs(Environment
                   .DIRECTORY_PICTURES);

           List<String> candidates = new ArrayList<String>();
           candidates.addAll(Arrays.asList(HARDCODED_SECONDARY_PATHS));
           String possibleCandidate = System.getenv("SECONDARY_STORAGE");
           if (!TextUtils.isEmpty(possibleCandidate)) {
              candidates.add(possibleCandidate);
           }

           // TODO: figure out if using getExternalFilesDirs can help us find best source
           // for SD card

           for (File ext: extDirs) {
              if (ext == null || TextUtils.isEmpty(ext.getAbsolutePath())) {
                 continue; // go to the next item in the list
              }

              String extPath = ext.getAbsolutePath();
              for (String candidate : candidates) {
                 if (extPath.startsWith(candidate)) {
                    File tmp = new File(candidate);
                    FLSUtils.d(TAG, "Secondary storage path is " + candidate);

                    return new ExtStorage(candidate, !tmp.canWrite(),
                            Environment.getStorageState(ext), 1, 200000);
                 }
              }
           }

           FLSUtils.d(TAG, "No secondary storage avail");
           return null;
        }

        /**
         * Hard code path to the secondary storage because the getExternalFileDirs
         * can return only the primary storage directory.
         */
        public static final String[] HARDCODED_SECONDARY_PATHS = {"/storage/sdcard1"};
    }
}

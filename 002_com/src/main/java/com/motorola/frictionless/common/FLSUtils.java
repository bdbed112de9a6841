/*
 * Static helpers for a data-migration app: logging under one shared tag, storage-space checks and
 * destination choice for transferred files, package and device capability checks, account listing,
 * link styling in text views, and Bluetooth and camera probes. Every log helper goes through log,
 * which writes under TAG_MASTER and puts the caller's tag inside the message text. Storage methods
 * build ExtStorage descriptors for primary and optional secondary external storage. They compare
 * each one's free KB, less a safety buffer, against requested sizes. Process-wide state (migrate
 * state, SIM contact account, contact count, rescan count) lives in static fields read and written
 * through plain getters and setters.
 */
package com.motorola.frictionless.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.motorola.migrate.R;
import com.motorola.migrate.helper.NotifReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class FLSUtils {
    /**
     * Resolves to "FS_Lib_Util" via SummaryTag.prefix, so messages from this class carry that
     * label inside the text logged under TAG_MASTER.
     */
    private static final String TAG = SummaryTag.FS_Lib.prefix("Util");

    /**
     * The only tag actually passed to android.util.Log by the helpers below; per-component tags
     * travel inside the message instead.
     */
    public static final String TAG_MASTER = "FS";
    /**
     * Tags longer than this are cut before logging, which keeps them within the 23-character limit
     * that Log.isLoggable has enforced on older releases.
     */
    private static final int LOG_MAX_TAG_CHARS = 23;

    // System feature
    public static final String SW_PRELOADS_CONSENT =
            "com.motorola.software.PRELOADS_REQUIRE_PERMISSION_PROMPTS";
    /**
     * System property key read by the carrier check at the end of the class.
     */
    private static final String CARRIER_PROPERTY = "ro.carrier";
    // verizon names
    private static final String[] VZW_CARRIER_NAMES = new String[] {"vzw", "verizon"};

    private static final String MOTOROLA = "motorola";
    /**
     * Shared-library name whose presence in the system shared-library list is the device test used
     * by isMotorolaDevice.
     */
    private static final String MOTOROLA_SIGNATURE = "com.motorola.motosignature";
    private static final String CONTACT_APP_PACKAGE = "com.android.contacts";
    /**
     * API level used by isUserManagerAvailable.
     */
    private static final int SDK_VERSION_JB_MR1 = 17;

    /**
     * Divisor for byte-to-KB conversions; integer division truncates, so 1023 bytes gives 0 KB and
     * 1536 bytes gives 1 KB.
     */
    public static final long KB_IN_BYTES = 1024L;

    /**
     * API levels tested by isAndroidM (23) and isAndroidLCompatible (21).
     */
    private static final int SDK_VESRION_M = 23;
    private static final int SDK_VESRION_L = 21;

    private static boolean writeLogsToFile = false;

    /**
     * Process-wide holders that start as null and zero; only their setters, incrementRescanCount
     * and resetContactsCount change them.
     */
    private static Account mSimContactAccount = null;
    private static int mContactCount = 0;
    private static int mRescanCount = 0;

    /**
     * Shared migration progress, starting at NONE; only setMigrateState changes it.
     */
    private static MigrateState mState = MigrateState.NONE;
    /**
     * Package names tested by the system-package checks; a package counts only when installed with
     * the system flag.
     */
    private static final String GOOGLE_PS_PACKAGE = "com.android.vending";
    private static final String LENOVO_PS_PACKAGE = "com.lenovo.leos.appstore";
    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * Values stored in mState; NONE is the starting value.
     */
    public static enum MigrateState {
        NONE, START, TRANSFER, COMPLETED
    }

    /**
     * Keys looked up in the app's manifest meta-data by name(), so each constant must match a
     * meta-data entry name exactly; a missing entry reads as null or false.
     */
    public enum MigrateFeature {
        BOOL_ENABLE_MOTOCHECKIN,
        BOOL_ENABLE_HYDRATE,
        BOOL_ENABLE_FEATUREPHONE
    }

    /**
     * Environment variable whose value, when non-empty, is added as an extra secondary-storage
     * path prefix in getSecondaryExtDir.
     */
    private static final String ENVVAR_SECONDARY_STORAGE = "SECONDARY_STORAGE";

    /**
     * Types counted as media in isEnoughSpace and checked against external free space; every other
     * type is checked against internal data storage.
     */
    private static DataType sSavedToExternal[] = {DataType.AUDIO, DataType.PHOTO, DataType.VIDEO};

    /**
     * Asks the user to make the device discoverable for 300 seconds when it isn't already. Does
     * nothing without a Bluetooth adapter or when the scan mode is already connectable and
     * discoverable.
     */
    public static void ensureDiscoverable(Context context, boolean force) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            if (btAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                // The cast requires the context to be an Activity; any other Context throws
                // ClassCastException. The user's answer comes back to that activity's
                // onActivityResult with request code 10.
                Activity activity = (Activity) context;
                activity.startActivityForResult(discoverableIntent, 10);
            }
        }
    }

    /**
     * Turns each match of patternToMatch into a link that always opens link, because the transform
     * filter ignores the matched text. Underlines are then removed, and each match is drawn bold
     * in linkColor.
     */
    public static void addLink(TextView textView, String patternToMatch, final String link,
            final int linkColor) {
        Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return link;
            }
        };

        // Linkify must run first, because stripUnderlines only rewrites URLSpans that already
        // exist in the text.
        Linkify.addLinks(textView, Pattern.compile(patternToMatch), null, null, filter);
        stripUnderlines(textView, linkColor);
    }

    /**
     * Replaces each URLSpan with an underline-free copy holding the same URL and adds bold and
     * colour spans over the same range. If the text isn't Spannable the cast fails, the error is
     * logged and the view is left as it was.
     */
    private static void stripUnderlines(TextView textView, int linkColor) {
        try {
            Spannable s = (Spannable) textView.getText();
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                // Start and end were captured just above, because a span no longer has a position
                // once it is removed.
                s.removeSpan(span);
                span = new URLSpanNoUnderline(span.getURL());
                if (start >= 0 && end >= 0) {
                    s.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s.setSpan(span, start, end, 0);
                    s.setSpan(new ForegroundColorSpan(linkColor), start, end, 0);
                }
            }
            // Setting the text again makes the view pick up the changed spans.
            textView.setText(s);
        } catch (ClassCastException e) {
            d(TAG, "Unable to find spannable string");
        }
    }

    /**
     * Keeps URLSpan's click behaviour and link colour but turns off the underline.
     */
    static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass call sets link colour and underline first; clearing the underline
            // afterwards is what takes effect.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Component labels combined with a sub-tag to form the per-component tag embedded in log
     * messages.
     */
    public enum SummaryTag {
        FS_Lib, FS_Anl, FS_Msg, FS_Rdr, FS_Tsk, FS_Wtr, FS_Svr, FS_Dst, FS_Src, FS_Sync;

        static final char DELIM = '_';

        /**
         * Joins the constant's name, '_' and tag, so FS_Msg.prefix("Reader") gives
         * "FS_Msg_Reader".
         */
        public String prefix(String tag) {
            return name() + DELIM + tag;
        }
    }

    /**
     * Each level helper formats the message with the caller's tag and sends it to log under
     * TAG_MASTER. The Throwable overloads add only the exception message, not its stack trace.
     */
    public static void d(String tag, String m) {
        log(TAG_MASTER, msg(tag, m), Log.DEBUG);
    }

    public static void d(String tag, String m, Throwable tr) {
        log(TAG_MASTER, msgException(tag, m, tr), Log.DEBUG);
    }

    public static void e(String tag, String m) {
        log(TAG_MASTER, msg(tag, m), Log.ERROR);
    }

    public static void e(String tag, String m, Throwable tr) {
        log(TAG_MASTER, msgException(tag, m, tr), Log.ERROR);
    }

    public static void i(String tag, String m) {
        log(TAG_MASTER, msg(tag, m), Log.INFO);
    }

    public static void i(String tag, String m, Throwable tr) {
        log(TAG_MASTER, msgException(tag, m, tr), Log.INFO);
    }

    public static void v(String tag, String m) {
        log(TAG_MASTER, msg(tag, m), Log.VERBOSE);
    }

    public static void v(String tag, String m, Throwable tr) {
        log(TAG_MASTER, msgException(tag, m, tr), Log.VERBOSE);
    }

    public static void w(String tag, String m) {
        log(TAG_MASTER, msg(tag, m), Log.WARN);
    }

    public static void w(String tag, String m, Throwable tr) {
        log(TAG_MASTER, msgException(tag, m, tr), Log.WARN);
    }

    /**
     * Builds "tag<TAB>message", for example "FS_Lib_Util\tisMounted true".
     */
    private static String msg(String tag, String m) {
        StringBuffer b = new StringBuffer(tag);
        b.append("\t").append(m);
        return b.toString();
    }

    /**
     * Same layout plus ", Exception" and tr.getMessage() with no space between, so a message
     * "boom" ends in ", Exceptionboom". A null message shows as "null", and a null tr throws
     * NullPointerException.
     */
    private static String msgException(String tag, String m, Throwable tr) {
        StringBuffer b = new StringBuffer(tag);
        b.append("\t").append(m);
        b.append(", Exception").append(tr.getMessage());
        return b.toString();
    }

    /**
     * Writing logs to a file is not supported; this method does nothing.
     *
     * @param need_log flag to decide to write or not write logs.
     */
    public static void writeLogsToFile(boolean need_log) {
    }

    /**
     * Reads a string meta-data entry named after the feature constant. Returns null when either
     * that entry or the whole meta-data bundle is missing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static String getMetaString(Context appContext, MigrateFeature featureName) {
        String toReturn = null;
        Bundle meta = getMeta(appContext);
        if (meta != null) {
            toReturn = meta.getString(featureName.name(), null);
        }
        return toReturn;
    }

    /**
     * Boolean counterpart of getMetaString, defaulting to false for a missing entry or bundle.
     */
    public static boolean isMetaBooleanSet(Context appContext, MigrateFeature featureName) {
        boolean toReturn = false;
        Bundle meta = getMeta(appContext);
        if (meta != null) {
            toReturn = meta.getBoolean(featureName.name(), false);
        }
        return toReturn;
    }

    /**
     * True only when Build.BRAND and Build.MANUFACTURER both equal the brand constant, the API
     * level is at least 16 and this app is installed as a system app.
     */
    public static boolean isWriterEnabled(Context context) {
        boolean isWriterEnabled = false;
        if (MOTOROLA.equals(Build.BRAND) && MOTOROLA.equals(Build.MANUFACTURER)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (isSystemApp(context)) {
                isWriterEnabled = true;
            }
        }

        if (isWriterEnabled) {
            d(TAG, "Moto device");
        }
        return isWriterEnabled;
    }

    /**
     * Uses the shared-library test rather than the Build fields. Returns true on a device that has
     * the library while this app lacks the system flag.
     */
    public static boolean isShowWriterNotSupportedDialog(Context context) {
        boolean showDialog = false;
        if (isMotorolaDevice(context) && !isSystemApp(context)) {
            showDialog = true;
        }
        if (showDialog) {
            d(TAG, "Show witer not supported dialog");
        }
        return showDialog;
    }

    /**
     * Membership test of MOTOROLA_SIGNATURE in the list of system shared-library names.
     */
    private static boolean isMotorolaDevice(Context context) {
        PackageManager pm = context.getPackageManager();
        String[] sharedLib = pm.getSystemSharedLibraryNames();
        return Arrays.asList(sharedLib).contains(MOTOROLA_SIGNATURE);
    }

    /**
     * Check if the sdcard availability, before writing data to the sdcard
     *
     * @param  fileKb file size in KB.
     * @return true  if requested size for writing exceeds available space on sdcard
     *         false otherwise
     */
    public static boolean isSdcardNotEnoughAvail(Context context, long fileKb) {
        // Returns true only when a secondary storage exists, is mounted and has fewer free KB than
        // fileKb. No buffer is subtracted here, unlike ExtStorage.getAvailKb(true). With no
        // mounted secondary storage the answer is false.
        boolean nospace = false;
        ExtStorage secondaryExt = ExtStorage.getSecondaryExtDir(context);
        if ((secondaryExt != null) && secondaryExt.storageState.equals(Environment.MEDIA_MOUNTED)) {
            long availKb = getKbAvail(secondaryExt.path);
            d(TAG, "Secondary available KB " + availKb + " vs occupied KB " + fileKb);
            if (fileKb > availKb) {
                nospace = true;
            }
        }

        return nospace;
    }

    /**
     * Mounted means getSecondaryExtDir found a secondary root and its state equals MEDIA_MOUNTED.
     */
    public static boolean isSdcardMounted(Context context) {
        ExtStorage secondaryExt = ExtStorage.getSecondaryExtDir(context);
        boolean isMounted = ((secondaryExt != null) && secondaryExt.storageState
                .equals(Environment.MEDIA_MOUNTED));
        d(TAG, "isMounted " + isMounted);
        return isMounted;
    }

    /**
     * Infers a card slot from the app's external Pictures directories. Below KitKat the answer is
     * always false. With exactly one directory it is true only when primary external storage is
     * removable; with two or more it is true.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isSdcardSlotAvailable(Context context) {
        boolean slotAvail = false;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            i(TAG, "No Moto phone with JB has SD card");
        } else {
            File[] allExtDirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
            if (allExtDirs.length == 1) {
                i(TAG, "One external dir");
                if (Environment.isExternalStorageRemovable()) {
                    slotAvail = true;
                } else {
                    i(TAG, "Ext dir not removable");
                }
            } else {
                i(TAG, "More than one external dirs");
                slotAvail = true;
            }
        }
        return slotAvail;
    }

    /**
     * Launches device specific help activity in a browser
     *
     * @param context the activity which starts the help activity
     */
    public static void launchHelpActivity(Activity context) {
        // Opens the help page in a browser; if no activity handles ACTION_VIEW, the error is
        // logged and nothing else happens.
        Uri url = getHelpURL(context);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, url);

        try {
            context.startActivity(launchBrowser);
        } catch (ActivityNotFoundException e) {
            e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Query parameters are appended only when the version name is known; model, OS release and
     * product are URI-encoded. The locale is lower-cased with '_' replaced by '-', so en_US
     * becomes "en-us", and the country comes from getCountry.
     */
    private static Uri getHelpURL(Context context) {
        String url = "http://help.example/hc/apps/migrate";
        String verName = getVersionName(context);
        Locale locale = context.getResources().getConfiguration().locale;
        String localeStr = locale.toString().replace('_', '-').toLowerCase(locale);
        if (verName != null) {
            url += "/?av=" + verName + "&hl=" + localeStr + "&m=" + Uri.encode(Build.MODEL) + "&os="
                    + Uri.encode(Build.VERSION.RELEASE) + "&product=" + Uri.encode(Build.PRODUCT)
                    + "&country=" + getCountry(context);
        }
        return Uri.parse(url);
    }

    /**
     * Looks up this package's versionName; returns null when the PackageManager is null or the
     * lookup throws.
     */
    public static String getVersionName(Context context) {
        String verName = null;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
                if (pi != null) {
                    verName = pi.versionName;
                }
            } catch (NameNotFoundException e) {
                FLSUtils.e(TAG, "NameNotFoundException getting package info! e=[" + e.getMessage()
                        + "]");
            }
        }
        return verName;
    }

    /**
     * Returns uninstall intent for this package, or null if it cannot be determined.
     */
    public static Intent getUninstallIntent(Context context) {
        // Builds ACTION_UNINSTALL_PACKAGE with a "package:<name>" URI; any exception during the
        // lookup is logged and null is returned.
        Intent intent = null;

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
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

    /**
     * Return migrate state.
     */
    public static MigrateState getMigrateState() {
        return mState;
    }

    /**
     * Set the migrate state.
     */
    public static void setMigrateState(MigrateState state) {
        mState = state;
    }

    /**
     * Get the size of a file specified by the path.
     *
     * @param path of a file.
     * @return size in <code>KByte</code> else returns 0.
     */
    public static long getSizeKbytes(String path) {
        // File.length() is 0 for a missing file, so missing files and files under 1 KB both give
        // 0.
        long kBytes = 0;
        try {
            File file = new File(path);
            long size = file.length();
            if (size > 0) {
                kBytes = size / KB_IN_BYTES;
            }
        } catch (Exception e) {
            w(TAG, "Unable to get info on file with path, " + path);
        }
        return kBytes;
    }

    /**
     * Checks primary and then secondary storage, at the path formFile gives for each. A match
     * needs the same whole-KB size, so a file of 2,048,000 bytes matches fileKb 2000. Calling
     * formFile also creates missing parent directories on each storage checked.
     */
    public static boolean isMediaFileExist(String filePath, long fileKb, DataType type,
            Context context) {
        boolean fileExists = false;
        List<ExtStorage> allExt = ExtStorage.getPrimaryAndSecondaryExt(context);
        for (ExtStorage ext : allExt) {
            File srcFile = formFile(filePath, type, ext);
            if (srcFile.exists() && ((srcFile.length() / KB_IN_BYTES) == fileKb)) {
                d(TAG, "Found media file already exists: " + srcFile.getPath());
                fileExists = true;
                break;
            }
        }
        return fileExists;
    }

    /**
     * Prefers primary storage, then secondary; each needs strictly more buffered free KB than
     * fileKb, and null is returned when neither fits. Example: primary with 1,500,000 KB free,
     * less its 1,000,000 buffer, leaves 500,000, so a 600,000 KB file goes to secondary if that
     * has room.
     */
    public static ExtStorage getExtStorageDest(long fileKb, Context context) {
        ExtStorage dest = ExtStorage.getPrimaryExtDir(context);
        ExtStorage secondaryExt = ExtStorage.getSecondaryExtDir(context);
        if (dest.getAvailKb(true) > fileKb) {
            d(TAG, "Saving to primary storage. Has " + dest.getAvailKb(true));
        } else if (secondaryExt != null && secondaryExt.getAvailKb(true) > fileKb) {
            dest = secondaryExt;
            d(TAG, "Saving to secondary storage. Has " + secondaryExt.getAvailKb(true));
        } else {
            d(TAG,
                    "No destination path possible. Can't accommodate a file of size " + fileKb
                            + ". Primary avail KB: " + dest.getAvailKb(true) + ", Secondary avail Kb: "
                            + (secondaryExt == null ? "n/a" : secondaryExt.getAvailKb(true)));
            dest = null;
        }
        return dest;
    }

    /**
     * Determines whether there is enough space in primary and external storage for selected data
     *
     * @param selected selected data types
     * @return true for success, false otherwise
     */
    public static boolean isEnoughSpace(Context context, Set<DataType> selected,
            Map<DataType, Long> type2Kbyte) {
        // Media types (audio, photo, video) are summed against all external storage after buffers;
        // other types are summed against raw internal free space. A type missing from type2Kbyte
        // adds nothing, and a side with nothing to move counts as enough. Both comparisons are
        // strictly greater-than.
        Set<DataType> savedToExternalTypes = new HashSet<DataType>();
        savedToExternalTypes.addAll(Arrays.asList(sSavedToExternal));

        long mediaKb = 0;
        long nonMediaKb = 0;
        for (DataType t : selected) {
            Long kbytes = type2Kbyte.get(t);
            if (kbytes != null) {
                if (savedToExternalTypes.contains(t)) {
                    mediaKb += kbytes.longValue();
                } else {
                    nonMediaKb += kbytes.longValue();
                }
            }
        }
        // Example: 300,000 KB of photos with 1,200,000 KB free on primary leaves 200,000 after the
        // buffer, so isMediaEnough is false even though the raw space would suffice.
        long freeNonMediaKb = getTotalIntAvailKb();
        long freeMediaKb = 0;
        List<ExtStorage> allExt = ExtStorage.getPrimaryAndSecondaryExt(context);
        for (ExtStorage ext : allExt) {
            freeMediaKb += ext.getAvailKb(true);
        }

        boolean space = false;

        boolean isMediaEnough = true;
        boolean isNonMediaEnough = true;

        if (mediaKb > 0) {
            isMediaEnough = (freeMediaKb > mediaKb);
        }

        if (nonMediaKb > 0) {
            isNonMediaEnough = (freeNonMediaKb > nonMediaKb);
        }
        space = (isMediaEnough && isNonMediaEnough);

        FLSUtils.d(TAG, "isEnoughSpace? " + space + ", free (media/nonMedia) " + freeMediaKb + "/"
                + freeNonMediaKb + ", toTransfer (media/nonMedia) " + mediaKb + " / " + nonMediaKb);

        return space;
    }

    /**
     * Get the total available size in KBytes.
     *
     * @return size in KBytes .
     */
    public static long getTotalAvailKb(boolean subtractBuffer, Context context) {
        // Internal free space without a buffer, plus external free space with or without buffers.
        // getKbAvail returns -1 on an invalid reading, which lowers the sum by one.
        return (getKbAvail(Environment.getDataDirectory().getPath()) +
                getTotalExtAvailKB(subtractBuffer, context));
    }

    public static long getTotalIntAvailKb() {
        return getKbAvail(Environment.getDataDirectory().getPath());
    }

    /**
     * With subtractBuffer false this gives raw free KB per volume; with true, each volume's buffer
     * is subtracted and the result clamped at zero.
     */
    public static long getTotalExtAvailKB(boolean subtractBuffer, Context context) {
        long total = 0;
        List<ExtStorage> allExt = ExtStorage.getPrimaryAndSecondaryExt(context);
        for (ExtStorage ext : allExt) {
            total += ext.getAvailKb(subtractBuffer);
        }
        d(TAG, "Total Avail: " + total);
        return total;
    }

    /**
     * True unless at least one external volume has free space beyond its buffer. For example,
     * primary with 900,000 KB free is under its 1,000,000 KB buffer and counts as zero.
     */
    public static boolean isDangerouslyLowOnSpace(Context context) {
        boolean isLow = true;
        List<ExtStorage> allExt = ExtStorage.getPrimaryAndSecondaryExt(context);
        for (ExtStorage ext : allExt) {
            if (ext.getAvailKb(true) > 0) {
                d(TAG, ext.toString() + "; Available KB: " + ext.getAvailKb(true));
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
     * Forms a file pointing to a location based on the fileurl received and file type
     *
     * @param fileUrl file url received from source
     * @param type type of the file
     * @param target storage the file is placed on
     * @return a file which will indicate the location to which it should be transferred
     */
    public static File formFile(String fileUrl, DataType type, ExtStorage target) {
        // Places fileUrl under the target root and keeps its relative folders, so
        // "DCIM/Camera/a.jpg" lands in that subfolder. A bare name, a file directly under "/", or
        // a path that resolves outside the root (such as "../x/a.jpg") falls back to a folder
        // chosen by type. That folder is Music, Pictures, Movies, or Downloads for any other type,
        // and only the file name is kept.
        File newfile = new File(target.path, fileUrl);
        File origFile = new File(fileUrl);
        if (origFile.getParent() == null || origFile.getParent().equals(File.separator)
                || !isWithinDir(new File(target.path), newfile)) {
            String subParent = Environment.DIRECTORY_DOWNLOADS;
            switch (type) {
                case AUDIO:
                    subParent = Environment.DIRECTORY_MUSIC;
                    break;
                case PHOTO:
                    subParent = Environment.DIRECTORY_PICTURES;
                    break;
                case VIDEO:
                    subParent = Environment.DIRECTORY_MOVIES;
                    break;
            }
            newfile = new File(new File(target.path, subParent), origFile.getName());
        }
        // Parent folders are created here so the returned path is ready to write to; a failure is
        // only logged.
        File newParent = newfile.getParentFile();
        if (newParent != null && !newParent.exists()) {
            if (!newParent.mkdirs()) {
                w(TAG, "Failed to create " + newParent);
            }
        }
        d(TAG, "Candidate media filepath = " + newfile.getPath());
        return newfile;
    }

    /**
     * The separator appended to base stops a sibling such as "/storage/sdcard10" from matching
     * "/storage/sdcard1". Canonical paths resolve ".." and links; if resolution fails, the file is
     * treated as outside.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Describes one external storage root: its path, whether it was writable when built, its media
     * state, whether it is primary or secondary, and the free-space buffer to keep after a
     * transfer.
     */
    public static class ExtStorage {
        public static final int TYPE_PRIMARY = 0;
        public static final int TYPE_SECONDARY = 1;
        // Space kept free on each storage after a transfer
        public static final long PRIMARY_AFTER_XFER_BUFFER_KB = 1000 * 1000;
        /**
         * Buffers in KB (1,000,000 for primary, 200,000 for secondary), subtracted by
         * getAvailKb(true).
         */
        public static final long SECONDARY_AFTER_XFER_BUFFER_KB = 200 * 1000;
        /**
         * Path prefixes compared with each app-specific external directory to recognise the
         * secondary volume.
         */
        public static final String[] HARDCODED_SECONDARY_PATHS = new String[] {
            "/storage/sdcard1"
        };
        public final int type;
        public String path;
        public boolean readonly;
        public String storageState;
        public long bufferKb;

        ExtStorage(String path, boolean readonly, String storageState, int type, long buffer) {
            this.path = path;
            this.readonly = readonly;
            this.type = type;
            this.storageState = storageState;
            bufferKb = buffer;
        }

        /**
         * Primary is always first, and secondary is added only when detected, so the list has one
         * or two entries.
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

        /**
         * readonly comes from canWrite on the root at call time, and the state is the primary
         * external storage state.
         */
        public static ExtStorage getPrimaryExtDir(Context context) {
            File primaryExt = Environment.getExternalStorageDirectory();
            return new ExtStorage(primaryExt.getAbsolutePath(), !primaryExt.canWrite(),
                    Environment.getExternalStorageState(),
                    ExtStorage.TYPE_PRIMARY, PRIMARY_AFTER_XFER_BUFFER_KB);
        }

        /**
         * Returns a descriptor for the first app-specific Pictures directory whose path starts
         * with a candidate root. Candidates are the fixed list plus SECONDARY_STORAGE when set.
         * The stored path is the candidate root, not the app directory, while the state is read
         * from the app directory. Null or empty entries are skipped, and null is returned below
         * KitKat or when nothing matches.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public static ExtStorage getSecondaryExtDir(Context context) {
            ExtStorage secondaryExt = null;
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                w(TAG, "Current Android version is not supported");
            } else {
                File[] allExtDirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
                for (File ext : allExtDirs) {
                    if (ext == null || TextUtils.isEmpty(ext.getAbsolutePath())) {
                        continue;
                    }
                    // loop through each of all external storage paths and find secondary one
                    String extPath = ext.getAbsolutePath();
                    String possibleCandidate = System.getenv(ENVVAR_SECONDARY_STORAGE);
                    List<String> candidates = new ArrayList<String>();
                    candidates.addAll(Arrays.asList(ExtStorage.HARDCODED_SECONDARY_PATHS));
                    if (!TextUtils.isEmpty(possibleCandidate)) {
                        candidates.add(possibleCandidate);
                    }
                    for (String candidate : candidates) {
                        if (extPath.startsWith(candidate)) {
                            File tmp = new File(candidate);
                            d(TAG, "Secondary storage path is " + candidate);
                            return new ExtStorage(candidate, !tmp.canWrite(), Environment.getStorageState(ext),
                                    ExtStorage.TYPE_SECONDARY, SECONDARY_AFTER_XFER_BUFFER_KB);
                        }
                    }
                }
                d(TAG, "No secondary storage avail");
            }
            return secondaryExt;
        }

        @Override
        public String toString() {
            return "ExtStorage: type " + type + ", path " + path + ", readonly " + readonly;
        }

        /**
         * Retrieves available space for this storage meant to be used for migration
         * @param subtractBuffer flag to retrieve actual space if false
         * @return available KB, never negative
         */
        public long getAvailKb(boolean subtractBuffer) {
            // Example: 1,200,000 KB free on primary minus 1,000,000 gives 200,000, while 800,000
            // free would go negative and becomes 0. An invalid reading of -1 also ends at 0.
            long avail = (subtractBuffer) ? getKbAvail(path) - bufferKb : getKbAvail(path);
            avail = (avail < 0) ? 0 : avail;
            return avail;
        }
    }


    /**
     * Each of these three checks is true only for a system-flagged install. A package that isn't
     * installed makes the lookup in isSystemPackage throw, which is logged as an error and gives
     * false.
     */
    public static boolean isGMSAvailable(Context context) {
        return isSystemPackage(context, GMS_PACKAGE);
    }

    public static boolean isGooglePSAvailable(Context context) {
        return isSystemPackage(context, GOOGLE_PS_PACKAGE);
    }

    public static boolean isLenovoStoreAvailable(Context context) {
        return isSystemPackage(context, LENOVO_PS_PACKAGE);
    }

    /**
     * Requires both the system feature and the stored consent preference to be true.
     */
    public static boolean shouldPromptConsentDialog(Context context) {
        return isFeatureEnabled(context, SW_PRELOADS_CONSENT)
                && FLSPreferences.getConsentDialogPref(context);
    }

    /**
     * Returns free bytes divided by 1024, or -1 when the byte count is negative.
     */
    @SuppressLint("NewApi")
    private static long getKbAvail(String path) {
        long kb = -1;
        StatFs stat = new StatFs(path);
        long blocks;
        // API 18 : StatFs class provides getAvailableBytes()
        // For backward compatibility we use
        // getAvailableBlocks() and getBlockSize()
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // Both factors are widened to long before multiplying so large volumes don't overflow
            // int; 1,000,000 blocks of 4096 bytes is 4,096,000,000, beyond int range.
            blocks = (Long.valueOf(stat.getAvailableBlocks()) * Long.valueOf(stat.getBlockSize()));
        } else {
            blocks = stat.getAvailableBytes();
        }
        if (blocks < 0) {
            // data not valid
        } else {
            d(TAG, "Available Bytes : " + blocks);
            kb = blocks / 1024L;
        }
        return kb;
    }

    /**
     * DEBUG and INFO always reach Log, while VERBOSE, WARN and ERROR are written only when
     * isLoggable allows that level for the tag. Any other level value is dropped.
     */
    private static void log(String tag, String m, int level) {
        String logTag = tag;
        if (tag.length() > LOG_MAX_TAG_CHARS) {
            logTag = tag.substring(0, LOG_MAX_TAG_CHARS);
        }
        switch (level) {
            case Log.VERBOSE:
                if (Log.isLoggable(logTag, level)) {
                    Log.v(logTag, m);
                }
                break;
            case Log.DEBUG:
                Log.d(logTag, m);
                break;
            case Log.INFO:
                Log.i(logTag, m);
                break;
            case Log.WARN:
                if (Log.isLoggable(logTag, level)) {
                    Log.w(logTag, m);
                }
                break;
            case Log.ERROR:
                if (Log.isLoggable(logTag, level)) {
                    Log.e(logTag, m);
                }
                break;
        }
    }

    /**
     * Reads this package's manifest meta-data bundle; null when the package lookup fails or the
     * manifest declares none.
     */
    private static Bundle getMeta(Context ctxt) {
        String packageName = ctxt.getPackageName();
        Bundle meta = null;
        try {
            ApplicationInfo appInfo = ctxt.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            meta = appInfo.metaData;
        } catch (NameNotFoundException e) {
            w(TAG, "Unable to get configuration", e);
        }
        return meta;
    }

    private static boolean isSystemApp(Context context) {
        return isSystemPackage(context, context.getPackageName());
    }

    /**
     * Tests the FLAG_SYSTEM bit of the package's ApplicationInfo; any exception, including a
     * package that isn't installed, gives false.
     */
    private static boolean isSystemPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean result = false;
        if (pm != null) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                if (ai != null) {
                    int mask = ApplicationInfo.FLAG_SYSTEM;
                    if ((ai.flags & mask) != 0) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                FLSUtils.e(TAG, "Exception getting package info! e=[" + e.getMessage() + "]");
            }
        }
        return result;
    }

    /**
     * Result of hasSystemFeature; false when the PackageManager is null or the call throws.
     */
    private static boolean isFeatureEnabled(Context context, String featureName) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                return pm.hasSystemFeature(featureName);
            } catch (Exception e) {
                FLSUtils.e(TAG, "Exception checking feature availability" + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Breaks milliseconds into units joined with no separators; values under 1000 give just
     * "<n>ms". Example: 3,723,004 ms is 3723 s and 4 ms, then 62 min and 3 s, then 1 hr and 2 min,
     * giving "1hr2min3sec4ms".
     */
    private static String formatDur(long durMs) {
        String fmt = null;
        if (durMs < 1000L) {
            fmt = durMs + "ms";
        } else {
            long durSec = durMs / 1000L;
            long durOtherMs = durMs % 1000L;
            if (durSec < 60L) {
                fmt = durSec + "sec" + durOtherMs + "ms";
            } else {
                long durMin = durSec / 60L;
                long durOtherSec = durSec % 60L;
                if (durMin < 60L) {
                    fmt = durMin + "min" + durOtherSec + "sec" + durOtherMs + "ms";
                } else {
                    long durHr = durMin / 60L;
                    long durOtherMin = durMin % 60L;
                    if (durHr < 24L) {
                        fmt = durHr + "hr" + durOtherMin + "min" + durOtherSec + "sec" + durOtherMs
                                + "ms";
                    } else {
                        long durDay = durHr / 24L;
                        long durOtherHr = durHr % 24L;
                        fmt = durDay + "day" + durOtherHr + "hr" + durOtherMin + "min" +
                                durOtherSec + "sec" + durOtherMs + "ms";
                    }
                }
            }

        }
        return fmt;
    }

    /**
     * Accounts of the "com.google" type known to AccountManager; the array may be empty.
     */
    public static Account[] fetchGoogleAccounts(Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        return accounts;
    }

    /**
     * Every account of any type that AccountManager reports to this app.
     */
    public static Account[] fetchAllAccounts(Context context) {

        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccounts();

        return accounts;
    }

    /**
     * Lists accounts alongside the label of their authenticator. isFromFp selects a two-line
     * layout with the label on the second line; otherwise each row is a single-choice item with
     * name and label in one text view.
     */
    public static class AccountAdapter extends ArrayAdapter<Account> {
        private Map<String, AuthenticatorDescription> mTypeToAuthDesc;
        private Context mContext;
        private boolean mIsFromFp;

        public AccountAdapter(Context context, List<Account> accounts, boolean isFromFp) {
            super(context, (isFromFp) ? android.R.layout.simple_list_item_2
                        : android.R.layout.select_dialog_singlechoice, accounts);
            // The type-to-authenticator map is built once here, so authenticators added later get
            // no label until a new adapter is made.
            mTypeToAuthDesc = new HashMap<String, AuthenticatorDescription>();
            mContext = context;
            mIsFromFp = isFromFp;

            AuthenticatorDescription[] authDescs = AccountManager.get(context)
                    .getAuthenticatorTypes();
            if (authDescs != null) {
                for (int i = 0; i < authDescs.length; i++) {
                    mTypeToAuthDesc.put(authDescs[i].type, authDescs[i]);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getView and getDropDownView both inflate a fresh view on every call; convertView is
            // not reused.
            return createView(position);
        }

        private View createView(int position) {
            LayoutInflater inf = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inf.inflate(mIsFromFp ?
                    android.R.layout.simple_list_item_2 :
                    android.R.layout.select_dialog_singlechoice, null);
            TextView accountName = (TextView) view.findViewById(android.R.id.text1);
            TextView accountType = (TextView) view.findViewById(android.R.id.text2);

            Account currentAccount = getItem(position);
            String accType = null;
            if (getLabelForType(currentAccount.type) != null) {
                accType = getLabelForType(currentAccount.type).toString();
            }
            String accName = currentAccount.name;

            // The label is left out of the first line when it is unknown, in two-line mode, or
            // when it equals the name, which avoids rows like "x\nx".
            if (accType == null || mIsFromFp || accName.equals(accType)) {
                accountName.setText(accName);
            } else {
                accountName.setText(accName + "\n" + accType);
            }

            // In two-line mode the label goes on the second line, except for the row whose name
            // equals the add_account string, which leaves that line empty.
            if (!accName.equals(getContext().getString(R.string.add_account)) && mIsFromFp) {
                accountType.setText(accType);
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position);
        }

        /**
         * Loads the label from the authenticator's own package resources through a package
         * context. An unknown type, a missing package or a missing resource gives null.
         */
        public CharSequence getLabelForType(String accountType) {
            CharSequence label = null;
            if (mTypeToAuthDesc.containsKey(accountType)) {
                try {
                    AuthenticatorDescription desc = (AuthenticatorDescription) mTypeToAuthDesc
                            .get(accountType);
                    Context authContext = mContext.createPackageContext(desc.packageName, 0);
                    label = authContext.getResources().getText(desc.labelId);
                } catch (NameNotFoundException e) {
                    FLSUtils.e(TAG, "No label name for account type " + accountType);
                } catch (Resources.NotFoundException e) {
                    FLSUtils.e(TAG, "No label icon for account type " + accountType);
                }
            }
            FLSUtils.v(TAG, "label returned " + label);
            return label;
        }
    }


    /**
     * Inflates gzip data 256 bytes at a time into memory and decodes the result as UTF-8. Input
     * that isn't valid gzip raises IOException from GZIPInputStream.
     */
    public static String decompress(byte[] compressed) throws IOException {
        final int BUFFER_SIZE = 256;
        ByteArrayInputStream is = new ByteArrayInputStream(compressed);
        GZIPInputStream gis = new GZIPInputStream(is, BUFFER_SIZE);
        byte[] data = new byte[BUFFER_SIZE];
        int bytesRead = -1;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        while ((bytesRead = gis.read(data, 0, data.length)) != -1) {
            os.write(data, 0, bytesRead);
        }
        os.flush();
        String result = os.toString("UTF-8");
        os.close();
        gis.close();
        is.close();
        return result;
    }

    /**
     * Copies in 512-byte chunks; FileOutputStream truncates an existing destination first. The
     * loop ends when read returns -1 at end of file.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream in = new FileInputStream(sourceFile);
        OutputStream out = new FileOutputStream(destFile);

        // Transfer bytes from in to out
        byte[] buf = new byte[512];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    public static void showLicenseDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.about);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.license_notice, null);
        TextView tvVersion = (TextView) dialoglayout.findViewById(R.id.tvVersion);
        TextView tvCpyRight = (TextView) dialoglayout.findViewById(R.id.tvCpyRight);
        PackageInfo pInfo;
        String version = "";
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (NameNotFoundException e) {
            FLSUtils.e("", e.getMessage());
        }
        tvVersion.setText(activity.getResources().getString(R.string.writer_app_name) + " "
                + version);
        tvCpyRight.setText(R.string.copyright_motorola);
        AlertDialog dialog = builder.create();
        dialog.setView(dialoglayout);
        dialog.show();
    }

    /**
     * Make a URL link linked, and launch the given activity when it is clicked.
     *
     * @param textView contains the URL link
     * @param intent is the activity intent to launch
     * @param finishActivity is to finish the current activity (eg, the splashscreen) or not
     */
    public static void linkify(final Activity activity, TextView textView, final Intent intent,
            final boolean finishActivity) {
        // Makes the whole text one clickable span that starts intent. The movement method is what
        // lets a TextView pass clicks to a ClickableSpan, and the text must already be Spannable
        // or the cast throws.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable spans = (Spannable) textView.getText();
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) { // in case of no matching activity found
                    w(TAG, "No activity found matching intent " + intent);
                }
                // The activity is finished even when no activity matched the intent.
                if (finishActivity) {
                    activity.finish();
                }
                return;
            }
        };
        spans.setSpan(clickSpan, 0, spans.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Turns off Bluetooth if it was turned on by this app.
     * If Bluetooth is still turning on, it is disabled after a short delay.
     * If no bluetooth, do nothing.
     */
    public static void turnOffBt(final Context appContext) {
        // Acts only when the stored preference says this app switched Bluetooth on. An enabled
        // adapter is disabled at once. One still turning on is disabled by a background thread
        // after 2 seconds if the preference still holds, and the preference is then cleared. Other
        // states are left alone.
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            // no-op
            return;
        } else {
            int state = btAdapter.getState();
            if (FLSPreferences.getFpBtTurnedOn(appContext)) {
                if (btAdapter.isEnabled()) {
                    btAdapter.disable();
                } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Checked again after the wait, since the preference can change during
                            // the 2 seconds.
                            if (FLSPreferences.getFpBtTurnedOn(appContext)) {
                                btAdapter.disable();
                                FLSPreferences.setFpBtTurnedOn(appContext, false);
                            }
                        }
                    });
                    thread.start();
                }
            }
        }
        return;
    }

    public static int getRescanCount() {
        return mRescanCount;
    }

    public static void setRescanCount(int count) {
        mRescanCount = count;
    }

    /**
     * Counter only; nothing here bounds it or resets it except setRescanCount.
     */
    public static void incrementRescanCount() {
        mRescanCount++;
    }

    /**
     * @return the number of contacts successfully imported.
     */
    public static int getContactsCount() {
        return mContactCount;
    }

    /**
     * @param count the successfully imported count of contacts.
     */
    public static void setContactsCount(int count) {
        mContactCount = count;
    }

    /**
     * Indicate that no contacts have been successfully imported.
     */
    public static void resetContactsCount() {
        mContactCount = 0;
    }

    /**
     * Opens the default camera, reads its focus mode and releases it in finally, so the camera is
     * not kept open after the check. Any exception, such as the camera being in use, gives false,
     * as does a null from Camera.open.
     */
    public static boolean isFixedFocusCamera() {
        Camera c = null;
        try {
            c = Camera.open();
            if (c != null) {
                Camera.Parameters param = c.getParameters();
                if (param.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.release();
            }
        }
        return false;
    }

    /**
     * DONT_KILL_APP keeps this app's process running while the receiver is switched off.
     */
    public static void disableNotifReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, NotifReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isAndroidM() {
        return Build.VERSION.SDK_INT >= SDK_VESRION_M;
    }

    public static boolean isAndroidLCompatible() {
        return Build.VERSION.SDK_INT >= SDK_VESRION_L;
    }

    /**
     * Equivalent to an API level of 17 or higher.
     */
    public static boolean isUserManagerAvailable() {
        boolean isAvailable = false;
        // UserManager is available from JB-MR1
        if (android.os.Build.VERSION.SDK_INT >= SDK_VERSION_JB_MR1) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Returns the label of the contacts package's launcher activity. Falls back to the
     * contacts_app_name string when there is no launch intent or any lookup throws.
     */
    public static String getContactAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String label;
        try {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(CONTACT_APP_PACKAGE);
            if (null != launchIntent) {
                ActivityInfo activityInfo = null;
                activityInfo = packageManager.getActivityInfo(launchIntent.getComponent(), 0);
                label = activityInfo.loadLabel(packageManager).toString();
                d(TAG, "Returned contact app label " + label);
            } else {
                d(TAG, "Launching intent is null , returned default");
                label = context.getString(R.string.contacts_app_name);
            }
        } catch (Exception exception) {
            d(TAG, "Exception happend while fetching contact label, returned default");
            label = context.getString(R.string.contacts_app_name);
        }
        return label;
    }

    /**
     * Prefers the network country ISO code, then the SIM's, then "Unknown", as TelephonyManager
     * reports them.
     */
    private static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String country = "Unknown";
        if (tm.getNetworkCountryIso() != null && (tm.getNetworkCountryIso().length() > 0)) {
            country = tm.getNetworkCountryIso();
        } else if (tm.getSimCountryIso() != null && (tm.getSimCountryIso().length() > 0)) {
            country = tm.getSimCountryIso();
        }
        return country;
    }

    // verizon specific checks
    public static boolean isVerizonBuild() {

        // Compares the carrier property case-insensitively with each name in VZW_CARRIER_NAMES. An
        // unset property comes back as null, which equalsIgnoreCase treats as no match.
        boolean toReturn = false;
        String carrierProp = SystemProperties.getProperty(CARRIER_PROPERTY, null);

        for (String str : VZW_CARRIER_NAMES) {
            if (str.equalsIgnoreCase(carrierProp)) {
                toReturn = true;
                break;
            }
        }
        return toReturn;
    }
}

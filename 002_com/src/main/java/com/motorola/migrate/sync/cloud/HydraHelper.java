/*
 * Static helpers that link local files to cloud file records reached through a HydraCloudStore's
 * CSP client, and hold no state. They build filters and local descriptors stamped with this app's
 * package name and version. They download a cloud record into a temporary file and delete remote
 * records in bulk, logging or counting each failure instead of stopping. They also delete local
 * files, format records for logs and read the device id from the CSP settings. Every remote call
 * goes through cloud.getClient().getCSP(), and download, local delete and device-id lookup report
 * failure as CloudStoreException.
 */
package com.motorola.migrate.sync.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.csp.aidl.CSPSettings;
import com.motorola.csp.aidl.CSPSettingsResult;
import com.motorola.csp.aidl.CloudFileDetails;
import com.motorola.csp.aidl.CloudFileFilter;
import com.motorola.csp.aidl.LocalFileDetails;
import com.motorola.csp.aidl.VoidResult;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.PlayHelper;
import com.motorola.fslibrary.hydrate.HydrateUtil;

import java.io.File;
import java.util.List;

public class HydraHelper {

    private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("HydraHpl");

    /**
     * Sets only the owning app package and version; callers add a category, as HydrateService does
     * once per DataType.
     */
    public static CloudFileFilter newPrototypeFilter(Context context) {
        CloudFileFilter filter = new CloudFileFilter();
        filter.setOwningApp(context.getApplicationContext().getPackageName());
        filter.setOwningAppVersion(PlayHelper.getCurrentVersionName(context));
        return filter;
    }

    /**
     * Downloads c into a new temp file and returns details that copy c's metadata but name this
     * app as owner. Every failure, including the CloudStoreExceptions thrown inside, is caught
     * below and rethrown as a new CloudStoreException that carries only the message text, not the
     * cause.
     */
    public static LocalFileDetails fromRemoteResource(Context context, CloudFileDetails c,
            HydraCloudStore cloud) throws CloudStoreException {

        try {
            File tmp = HydrateUtil.createTmpFile(c.getCategory(), context);

            LocalFileDetails l = new LocalFileDetails(context, tmp);
            l.setCategory(c.getCategory());
            l.setFileSize(c.getFileSize());
            l.setFileTitle(c.getFileTitle());
            l.setFileType(c.getFileType());
            l.setLastModifiedTime(c.getLastModifiedTime());
            l.setOwningApp(context.getApplicationContext().getPackageName());
            l.setOwningAppVersion(PlayHelper.getCurrentVersionName(context));

            // A null result and a result holding an exception both count as a failed download.
            final VoidResult res = cloud.getClient().getCSP().downloadFile(c, l);
            if (res == null || res.hasException()) {
                throw new CloudStoreException(res == null ? null : res.getException());
            }

            // The size is read from the temp file on disk, so zero bytes counts as a failure even
            // when the result had no exception.
            long fileSize = tmp.length();
            if (fileSize == 0) {
                throw new CloudStoreException("Downloaded an empty file");
            }

            // If c reported size 0 but 1234 bytes arrived, both c and l are set to 1234; c is
            // changed in place, so the caller's record shows the corrected size.
            if (c.getFileSize() == 0 && fileSize > 0) {
                FLSUtils.d(TAG,
                        "Cloud file details reported an invalid file size. Replacing with size of the successfully downloaded file, "
                                + fileSize);
                c.setFileSize(fileSize);
                l.setFileSize(fileSize);
            }

            return l;
        } catch (Exception e) {
            throw new CloudStoreException("Unable to create local file from cloud file "
                    + c + ". Exception msg: " + e.getMessage());
        }
    }

    /**
     * Wraps the given file as is; the size is the file's length at call time (0 for a missing
     * file). canonicalType becomes the category and mimeType the file type.
     */
    public static LocalFileDetails fromLocalResource(Context context, File file, String mimeType,
            String canonicalType) {

        LocalFileDetails l = new LocalFileDetails(context, file);
        l.setCategory(canonicalType);
        l.setFileType(mimeType);
        l.setFileSize(file.length());
        l.setOwningApp(context.getApplicationContext().getPackageName());
        l.setOwningAppVersion(PlayHelper.getCurrentVersionName(context));
        return l;
    }

    /**
     * Skips tuples with no remote record; a failure on one file, including a null result, is
     * logged and the loop goes on.
     */
    public static void deleteRemoteByTuple(List<HydraCloudStore.LocalRemoteTuple> res, HydraCloudStore cloud) {

        for (HydraCloudStore.LocalRemoteTuple tuple : res) {
            if (tuple.remote != null) {
                try {
                    VoidResult result = cloud.getClient().getCSP().deleteFile(tuple.remote);
                    if (result.hasException()) {
                        throw new Exception(result.getException());
                    }
                } catch (Exception e) {
                    FLSUtils.w(TAG, "Skipping. Unable to delete file " + tuple.remote.getFileTitle(), e);
                }
            }
        }
    }

    /**
     * Returns list size minus failures, and null entries are neither tried nor counted as skips:
     * five entries with one null and one failure return 4.
     */
    public static int deleteRemoteByCloudFile(List<CloudFileDetails> res, HydraCloudStore store) {
        int numSkip = 0;
        for (CloudFileDetails cloud : res) {
            if (cloud != null) {
                try {
                    VoidResult result = store.getClient().getCSP().deleteFile(cloud);
                    if (result.hasException()) {
                        throw new Exception(result.getException());
                    }
                } catch (Exception e) {
                    ++numSkip;
                }
            }
        }

        if (numSkip > 0) {
            FLSUtils.w(TAG, "Unable to delete all files. Skipped " + numSkip);
        }

        return res.size() - numSkip;
    }

    /**
     * Null details, an empty path or an absent file is a no-op; only an existing file that cannot
     * be removed throws.
     */
    public static void deleteLocal(LocalFileDetails det) throws CloudStoreException {
        if (det != null && !TextUtils.isEmpty(det.getPath())) {
            File f = new File(det.getPath());
            if (f.exists() && !f.delete()) {
                throw new CloudStoreException("Unable to delete local file " + f.getPath());
            }
        }
    }

    public static String toString(CloudFileFilter filter) {
        return new StringBuilder()
                .append("[CloudFilter]")
                .append(" cat ").append(filter.getCategory())
                .append(", type ").append(filter.getFileType())
                .toString();
    }

    public static String toString(CloudFileDetails file) {
        StringBuffer b = new StringBuffer(
                "[" + file.getFileTitle() + "]");
        b.append(", cat: " + file.getCategory());
        b.append(", type: " + file.getFileType());
        b.append(", size: " + file.getFileSize());
        b.append(", gdrive-id: " + file.getGoogleDriveFileId());
        return b.toString();
    }

    /**
     * Uses the size recorded in the details, not the current length on disk.
     */
    public static boolean isValid(LocalFileDetails file) {
        return file.isReadable()
                && file.getFileSize() > 0
                && !TextUtils.isEmpty(file.getPath());
    }

    public static String toString(LocalFileDetails l) {

        return new StringBuilder()
                .append("[LocalFile ").append(l.getFileTitle())
                .append(", size ").append(l.getFileSize())
                .append(", cat ").append(l.getCategory())
                .append(", type ").append(l.getFileType())
                .append(", modified ").append(l.getLastModifiedTime())
                .append(", appver ").append(l.getOwningAppVersion())
                .append(", readable ").append(l.isReadable())
                .append(", path ").append(l.getPath())
                .toString();
    }

    /**
     * Returns null when settings are absent or the device id is empty. A null or failed result,
     * and any runtime error, comes out wrapped in CloudStoreException, the first case wrapped
     * twice by the catch.
     */
    public static String getDeviceId(HydraCloudStore store) throws CloudStoreException {

        try {
            CSPSettingsResult res = store.getClient().getCSP().lookupSettings();
            if (res == null || res.hasException()) {
                throw new CloudStoreException(res == null ? null : res.getException());
            }

            CSPSettings settings = res.getSettings();
            if (settings == null || TextUtils.isEmpty(settings.getDeviceId())) {
                return null;
            }

            return settings.getDeviceId();

        } catch (Exception e) {
            throw new CloudStoreException(e);
        }
    }
}

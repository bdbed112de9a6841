/*
 * Backs up call logs, SMS and MMS from the device into local files described as LocalFileDetails,
 * and restores them from downloaded local files, counting results in an Android SyncResult. The
 * public backup and restore methods switch on DataType and hand off to one private handler per
 * type, while newFilter builds the matching cloud-file filter. Backups keep only records newer
 * than a given timestamp, and restores go through each LocalRemoteTuple's local file. A
 * date-to-address map is built once in the constructor and passed to every SMS restore done by the
 * same instance.
 */
package com.motorola.migrate.sync.cloud;

import static com.motorola.frictionless.common.FLSUtils.d;
import static com.motorola.frictionless.common.FLSUtils.w;
import static com.motorola.migrate.sync.cloud.HydraHelper.isValid;

import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.csp.aidl.CloudFileFilter;
import com.motorola.csp.aidl.LocalFileDetails;
import com.motorola.frictionless.common.CallLog;
import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils.SummaryTag;
import com.motorola.frictionless.common.msg.Mms;
import com.motorola.frictionless.common.msg.MmsDeserializer;
import com.motorola.frictionless.common.msg.MmsSerializer;
import com.motorola.frictionless.common.msg.TextMessaging;
import com.motorola.migrate.sync.cloud.HydraCloudStore.LocalRemoteTuple;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Part;

import org.eclipse.jetty.util.MultiPartInputStream;

/*
 * Handles incoming upstream/downstream sync requests, dispatching them to the appropriate handlers based on
 * the {@link DataType}; Specifically intended for user application data (call logs, SMS and MMS)
 */
public class UserDataSyncer {

    private static final String TAG = SummaryTag.FS_Sync.prefix("UserDataSync"); //$NON-NLS-1$

    /**
     * Content type for call log and SMS backup files, and the filter file type for every data type
     * except MMS.
     */
    public static final String MIMETYPE_JSON = "application/json"; //$NON-NLS-1$

    private Context mContext;
    /**
     * Filled from TextMessaging when the object is built and never rebuilt, so every restoreSms
     * call on this instance receives the same map.
     */
    private Map<String, Set<String>> mSmsDate2Address;

    public UserDataSyncer(Context context) {
        this.mContext = context;
        this.mSmsDate2Address = TextMessaging.mapDate2Address(this.mContext);
    }

    /**
     * Starts from HydraHelper's prototype filter and sets the category to the enum name, for
     * example "SMS". MMS gets the multipart content type and every other type gets JSON, including
     * types that backup and restore do not handle.
     */
    public CloudFileFilter newFilter(DataType type) {
        CloudFileFilter res = HydraHelper.newPrototypeFilter(this.mContext);
        res.setCategory(type.name());
        res.setFileType(type == DataType.MMS ? MmsSerializer.MULTIPART_CONTENT_TYPE : MIMETYPE_JSON);
        return res;
    }
    
    /*
     * Dispatches restore calls to the appropriate handler based on the {@link DataType}
     */
    public void restore(DataType type, List<LocalRemoteTuple> src, SyncResult syncResult) {
        // An unsupported type is only logged and leaves syncResult unchanged.
        switch (type) {
        case CALL_LOGS: {
            restoreCallLog(src, syncResult);
            break;
        }
        case SMS: {
            restoreSms(src, syncResult);
            break;
        }
        case MMS: {
            restoreMms(src, syncResult);
            break;
        }
        default: {
            w(TAG, "Unable to restore. Encountered unsupported data type " + type); //$NON-NLS-1$
            break;
        }
        }
    }

    /**
     * Each tuple passes the checks in order: valid cloud file, existing readable non-empty local
     * file, extracted parts, deserialized Mms, then the database write. Any failure adds one to
     * numSkippedEntries and moves to the next tuple, so one bad file does not stop the batch. Each
     * success adds exactly one insert, because each file holds one MMS.
     */
    private void restoreMms(List<LocalRemoteTuple> src, SyncResult syncResult) {
        if (src == null || src.size() == 0) {
            return;
        }

        MmsDeserializer deser = new MmsDeserializer(this.mContext);
        for (LocalRemoteTuple cur : src) {
            if (cur.local == null || (!isValid(cur.local))) {
                w(TAG, "Skipping invalid cloud file " + HydraHelper.toString(cur.local)); //$NON-NLS-1$
                ++syncResult.stats.numSkippedEntries;
                continue;
            }
            // The local details' path is opened directly as a file on the device's file system.
            File f = new File(cur.local.getPath());
            if (!(f.exists() && f.canRead()) || f.length() == 0) {
                w(TAG, "Skipping invalid local file " + HydraHelper.toString(cur.local)); //$NON-NLS-1$
                ++syncResult.stats.numSkippedEntries;
                continue;
            }

            d(TAG, "Restoring a single MMS with serialized size " + f.length()); //$NON-NLS-1$

            // 1. Get the structured data
            Map<String, InputStream> is = getPart2InputStream(f);
            if (is == null) {
                w(TAG, "Unable to get MMS parts. Skipping"); //$NON-NLS-1$
                ++syncResult.stats.numSkippedEntries;
                continue;
            }
            // The deserializer receives the map of part name to stream built by
            // getPart2InputStream.
            Mms mms = deser.deserialize(is);

            // 2. Store in local database
            if (mms == null) {
                w(TAG, "Skipping malformed MMS " + cur); //$NON-NLS-1$
                ++syncResult.stats.numSkippedEntries;
                continue;
            }

            // Catching every Exception here makes a failed database write count as skipped instead
            // of ending the loop for the remaining tuples.
            try {
                Uri res = deser.writeToDatabase(mms);
                if (res != null) {
                    d(TAG, "Successfully restored MMS " + res); //$NON-NLS-1$
                    ++syncResult.stats.numInserts;
                }
                else {
                    w(TAG, "Unable to restoer MMS with thread id" + mms.getThreadId()); //$NON-NLS-1$
                    ++syncResult.stats.numSkippedEntries;
                }
            }
            catch (Exception e) {
                w(TAG, "Unable to write MMS to database " + mms.getThreadId()); //$NON-NLS-1$
                ++syncResult.stats.numSkippedEntries;
            }
        }
    }

    /**
     * One file can hold many messages, so numInserts grows by the count TextMessaging reports. For
     * example, a file restoring 12 messages adds 12, while a result of 0 or less adds 1 to
     * numSkippedEntries.
     */
    private void restoreSms(List<LocalRemoteTuple> src, SyncResult syncResult) {
        if (src == null || src.size() == 0) {
            return;
        }

        for (LocalRemoteTuple cur : src) {
            if (cur.local == null || (!isValid(cur.local))) {
                w(TAG, "Skipping invalid cloud file " + HydraHelper.toString(cur.local)); //$NON-NLS-1$
                ++syncResult.stats.numSkippedEntries;
                continue;
            }

            int numRestored = TextMessaging.restoreSms(this.mContext, cur.local.getPath(), this.mSmsDate2Address, false);
            if (numRestored > 0) {
                d(TAG, "Successfully restored " + numRestored + " SMS"); //$NON-NLS-1$//$NON-NLS-2$
                syncResult.stats.numInserts += numRestored;
            }
            else {
                w(TAG, "Was not able to restore SMS from file of size " + cur.local.getFileSize()); //$NON-NLS-1$
                ++syncResult.stats.numSkippedEntries;
            }
        }

        // Refresh threads after restoring SMS
        d(TAG, "Updating all SMS threads after restoration");
        // This runs once after the loop, even when every file was skipped. It does not run for a
        // null or empty list, because the method returns before reaching it.
        TextMessaging.processPostRestore(this.mContext);
    }

    /**
     * Same per-file counting as restoreSms (restored count added to numInserts, one skip
     * otherwise), with no post-restore step.
     */
    private void restoreCallLog(List<LocalRemoteTuple> src, SyncResult syncResult) {
        if (src == null || src.size() == 0) {
            return;
        }

        for (LocalRemoteTuple cur : src) {
            if (cur.local == null || (!isValid(cur.local))) {
                w(TAG, "Skipping invalid cloud file " + HydraHelper.toString(cur.local)); //$NON-NLS-1$
                ++syncResult.stats.numSkippedEntries;
                continue;
            }

            int numRestored = CallLog.restoreCallHistory(this.mContext, cur.local.getPath());
            if (numRestored > 0) {
                d(TAG, "Successfully restored " + numRestored + " call logs"); //$NON-NLS-1$//$NON-NLS-2$
                syncResult.stats.numInserts += numRestored;
            }
            else {
                w(TAG, "Was not able to restore call logs from file of size " + cur.local.getFileSize()); //$NON-NLS-1$
                ++syncResult.stats.numSkippedEntries;
            }
        }
    }
    
    /*
     * Dispatches backup calls to the appropriate handler based on the {@link DataType}
     */
    public List<LocalFileDetails> backup(DataType type, long localTimeStampMs, SyncResult syncResult) {
        // Every branch gives a non-null list, because each handler returns an empty list rather
        // than null when it has nothing to back up.
        List<LocalFileDetails> res = null;
        
        switch (type) {
        case CALL_LOGS: {
            res = backupCallLog(localTimeStampMs, syncResult);
            break;
        }
        case SMS: {
            res = backupSms(localTimeStampMs, syncResult);
            break;
        }
        case MMS: {
            res = backupMms(localTimeStampMs, syncResult);
            break;
        }
        default: {
            w(TAG, "Unable to backup. Encountered unsupported data type " + type); //$NON-NLS-1$
            res = new ArrayList<LocalFileDetails>();
            break;
        }
        }
        
        return res;
    }
    
    /**
     * Reads every MMS from the database, then keeps only those received strictly after the
     * timestamp. With a timestamp of 1000, an MMS received at 1000 is counted as old and one
     * received at 1001 is serialized. A serialization failure is counted in numParseExceptions and
     * left out of the result.
     */
    private List<LocalFileDetails> backupMms(long localTimeStampMs, SyncResult syncResult) {
        MmsSerializer serializer = new MmsSerializer(this.mContext);
        List<LocalFileDetails> res = new ArrayList<LocalFileDetails>();
        List<Mms> mmsList = serializer.readAllFromDatabase();
        if (mmsList == null || mmsList.size() == 0) {
            return res;
        }

        int numOld = 0;
        for (Mms cur : mmsList) {
            // Filter out old data
            if (cur.getDateReceived() <= localTimeStampMs) {
                ++numOld;
                continue;
            }

            File cr = serializer.serialize(cur);
            if (cr == null) {
                w(TAG, "Unable to serialize mms " + cur.getLocalId()); //$NON-NLS-1$
                ++syncResult.stats.numParseExceptions;
            }
            else {
                // The same literal content type is given to MultiPartInputStream in
                // getPart2InputStream when these files are read back during restore.
                res.add(HydraHelper.fromLocalResource(this.mContext, cr, "multipart/form-data; boundary=moto1096127976hcexjlqk", DataType.MMS.name())); //$NON-NLS-1$
                ++syncResult.stats.numEntries;
            }
        }

        // numOld counts only the date-filtered messages, not serialization failures.
        d(TAG, "Out of " + mmsList.size() + " mms found, skipped " + numOld + " b/c they were too old"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

        return res;
    }
    
    /**
     * TextMessaging may return several files, and each becomes one LocalFileDetails entry and adds
     * one to numEntries.
     */
    private List<LocalFileDetails> backupSms(long localTimeStampMs, SyncResult syncResult) {
        ArrayList<File> tmp = TextMessaging.backupSms(this.mContext, localTimeStampMs);
        List<LocalFileDetails> res;
        if (tmp == null || tmp.size() == 0) {
            res = new ArrayList<LocalFileDetails>();
        }
        else {
            res = new ArrayList<LocalFileDetails>();
            for (File cur : tmp) {
                res.add(HydraHelper.fromLocalResource(this.mContext, cur, MIMETYPE_JSON, DataType.SMS.name()));
                ++syncResult.stats.numEntries;
            }
        }

        return res;
    }
    
    /**
     * Call history yields at most one file. Arrays.asList returns a fixed-size list, so callers
     * cannot add to it, unlike the ArrayLists the other handlers return.
     */
    private List<LocalFileDetails> backupCallLog(long localTimeStampMs, SyncResult syncResult) {
        File tmp = CallLog.getCallHistoryData(this.mContext, localTimeStampMs);
        if (tmp == null) {
            return new ArrayList<LocalFileDetails>();
        }
        LocalFileDetails res = HydraHelper.fromLocalResource(this.mContext, tmp, MIMETYPE_JSON, DataType.CALL_LOGS.name());
        ++syncResult.stats.numEntries;
        return Arrays.asList(res);
    }

    /*
     * Converts the given file into a {@link Map} which maps Part names to their corresponding {@link InputStream}s,
     * returning {@code null} for any problems
     */
    @SuppressWarnings("resource")
    private Map<String, InputStream> getPart2InputStream(File f) {
        Map<String, InputStream> res = new HashMap<String, InputStream>();
        BufferedInputStream asStream = null;

        try {
            // The file stream is buffered and wrapped here, and the finally block closes it on
            // both the success path and the failure path.
            asStream = new BufferedInputStream(new FileInputStream(f));
            // XXX need to set the filesize?
            MultiPartInputStream stream = new MultiPartInputStream(asStream, "multipart/form-data; boundary=moto1096127976hcexjlqk", MultiPartInputStream.__DEFAULT_MULTIPART_CONFIG, this.mContext.getCacheDir()); //$NON-NLS-1$

            d(TAG, "Stream bytes available: " + asStream.available() + ", from file of size " + f.length() + ", readable: " + f.canRead()); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

            // HACK HACK HACK 
            // In order to get and then replicate the full structured data for MMS, we have to
            // turn around and use the InputStreams of each part for later restoration
            Collection<Part> parts = stream.getParts();
            StringBuffer logBuffer = new StringBuffer();
            for (Part cur : parts) {
                InputStream is = cur.getInputStream();
                // A part is dropped when it has no name, a size of 0 or less, no stream, or a
                // stream reporting no available bytes. Its stream is closed first so it is not
                // left open.
                if (TextUtils.isEmpty(cur.getName()) || cur.getSize() <= 0 ||is == null || is.available() <= 0) {
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (IOException e) {
                            // Nothing we can do
                        }
                    }
                    continue;
                }

                // Store the InputStream in a Map from Part name to InputStream which looks like this:
                //  + Part: 'subject' --> InputStream2Part 'subject'
                res.put(cur.getName(), is);
                logBuffer.append("\t=> At part " + cur.getName() + ", type " + cur.getContentType() + ", len " + cur.getSize() + ", available " + is.available() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ 
            }

            // A mismatch is only logged and the partial map is still returned. For example, 5
            // parts with one empty part give 4 entries and a warning, and the deserializer decides
            // whether that is enough.
            if (parts.size() != res.size()) {
                w(TAG, "Not all MMS parts were extracted but continuing anyway; Expected " + parts.size() + " parts but instead got " + res.size()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        catch (Exception e) {
            // Give up
            w(TAG, "Unable to get MMS parts", e); //$NON-NLS-1$
            // Any exception throws away whatever was collected and returns null, which restoreMms
            // counts as a skipped entry.
            res = null;
        } finally {
            if (asStream != null) {
                try {
                    asStream.close();
                }
                catch (IOException e) {
                    w(TAG, "Unable to clean up MMS input stream", e); //$NON-NLS-1$
                }
            }
        }

        return res;
    }

}

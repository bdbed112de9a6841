/*
 * Keeps a per-account list of device backup records (model name, last backup time, device id) and
 * moves it to and from a JSON file kept in the cloud under the "DeviceBackupState" category.
 * fromRemote parses an already downloaded local copy after checking its file type and category.
 * update merges one record by device id. updateRemote writes the list to a new local JSON file,
 * then uploads it or overwrites the known remote file. The local/remote tuple is shared state:
 * updateRemote deletes the old local file and replaces tuple.local before the upload.
 */
package com.motorola.migrate.sync.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.csp.aidl.CloudFileDetails;
import com.motorola.csp.aidl.CloudFileFilter;
import com.motorola.csp.aidl.LocalFileDetails;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.fslibrary.hydrate.HydrateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata on the cloud datastore that identifies which devices
 * have backed up on this account. Top level container for
 * <code>DeviceBackupState.Backup</code> info.
 */
public class DeviceBackupState {
    /**
     * Used both as the query category in newFilter and as the required category in
     * isValid(LocalFileDetails), so the value written and the value accepted stay the same.
     */
    public static final String CANONICALTYPE = "DeviceBackupState";
    private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("DevBackupState");


    /**
     * Log of backups done on this account
     */
    private List<Backup> mInfos = new ArrayList<Backup>();

    /**
     * Tuple of local and remote file are used when operating on the state.
     */
    private HydraCloudStore.LocalRemoteTuple mTuple;

    /**
     * Private constructor; use the factory methods.
     */
    private DeviceBackupState(LocalFileDetails local, CloudFileDetails remote) {
        mTuple = new HydraCloudStore.LocalRemoteTuple(local, remote);
    }


    /**
     * Both tuple sides are null, so a later updateRemote uploads a new file instead of updating
     * one. The context argument is not read.
     */
    public static DeviceBackupState newPrototype(Context context) throws CloudStoreException {
        return new DeviceBackupState(null, null);
    }

    public static DeviceBackupState fromRemote(HydraCloudStore.LocalRemoteTuple tuple) throws CloudStoreException {
        if (tuple == null || tuple.local == null || tuple.remote == null) {
            throw new CloudStoreException("Invalid arguments");
        }
        DeviceBackupState state = new DeviceBackupState(tuple.local, tuple.remote);
        FLSUtils.d(TAG, "Marshalling device backup state from cloud file " +
            HydraHelper.toString(tuple.remote));
        // Checks type and category before the file is read, so a JSON file from another category
        // is rejected even if it would parse.
        if (tuple.local == null || !isValid(tuple.local)) {
            throw new CloudStoreException("Unable to marshal device backup state from remote " +
                    "location. " + HydraHelper.toString(tuple.local));
        }
        File data = new File(tuple.local.getPath());
        JSONObject json = HydrateUtil.readFile(data);

        FLSUtils.d(TAG, "Restoring remote file " + data.getPath());
        // fromJson fails on a missing or empty "backups" array, so a file with no records makes
        // this method throw rather than return an empty state.
        boolean success = state.fromJson(json);
        if (!success) {
            throw new CloudStoreException("Unable to marshal device backup state from remote " +
                    "location. " + HydraHelper.toString(tuple.local));
        }
        return state;
    }

    /**
     * Create the filter to query backup state files
     */
    public static CloudFileFilter newFilter(Context context) {
        // Starts from the shared prototype filter and narrows it to JSON files of this category,
        // the same pair isValid(LocalFileDetails) requires.
        CloudFileFilter filter = HydraHelper.newPrototypeFilter(context);
        filter.setCategory(CANONICALTYPE);
        filter.setFileType("application/json");
        return filter;
    }

    /**
     *
     * @param info with new backup info for a device
     */
    public void update(Backup info) {
        if (mInfos != null) {
            boolean updated = false;
            for (Backup curr : mInfos) {
                // Matches on device id only. A stored record with an empty id never matches, and
                // every matching record is overwritten, not just the first. A new record with a
                // null id always ends up appended.
                if (!TextUtils.isEmpty(curr.deviceId) && curr.deviceId.equals(info.deviceId)) {
                    FLSUtils.d(TAG, "Updating existing backup info for this device " + info.deviceId);
                    curr.copy(info);
                    updated = true;
                }
            }
            // No record had the same device id, so the new one is added at the end.
            if (!updated) { mInfos.add(info); }
        }
    }

    public void updateRemote(Context context, HydraCloudStore store) throws CloudStoreException {
        if (mTuple == null) {
            throw new CloudStoreException("Cannot update file that has no info about it's remote " +
                    "copy");
        }
        // Deletes the previous local copy before a new one is written. A failed delete is only
        // logged, and the upload still goes ahead.
        if (mTuple.local != null) {
            try {
                HydraHelper.deleteLocal(mTuple.local);
            } catch (Exception e) {
                FLSUtils.w(TAG, "Keep going. Unable to delete old sync file", e);
            }
        }

        JSONObject json = toJson();
        // Writes the JSON to a fresh file. A null result means nothing can be uploaded, so the
        // method stops here.
        File jsonFile = HydrateUtil.persistFile(context, json);
        if (jsonFile == null) {
            throw new CloudStoreException("Unable to convert to local representation");
        }

        // The tuple now points at the new file, so the next updateRemote deletes this one first.
        mTuple.local = HydraHelper.fromLocalResource(context, jsonFile, "application/json",
            CANONICALTYPE);

        try {
            // A null remote means this state came from newPrototype, so the file is created.
            // Otherwise the known remote file is overwritten in place.
            if (mTuple.remote == null) {
                FLSUtils.d(TAG, "Uploading a new Sync state file to the cloud " +
                        "(instead of updating an existing one)");
                store.getClient().getCSP().uploadFile(mTuple.local);
            } else {
                FLSUtils.d(TAG, "Updating an existing remote file with new Sync state");
                store.getClient().getCSP().updateFile(mTuple.remote, mTuple.local);
            }
        } catch (Exception e) {
            // Any client failure is wrapped, so callers handle a single checked exception type.
            throw new CloudStoreException(e);
        }
    }

    /**
     * True for an empty list. Otherwise every record must pass Backup.isValid.
     */
    public boolean isValid() {
        if (mInfos != null) {
            for (Backup curr : mInfos) {
                if (!curr.isValid()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "[DeviceBackupState: " + toJson();
    }

    /**
     * Invalid records are logged and left out. When none remain, "backups" is omitted, and
     * fromRemote later rejects such a file. Returns null if JSONObject throws.
     */
    private JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONArray array = new JSONArray();

            if (mInfos != null) {
                for (Backup curr : mInfos) {
                    if (curr.isValid()) {
                        try {
                            array.put(curr.toJson());
                        } catch (Exception e) {
                            FLSUtils.w(TAG, "Skipping " + e.getMessage());
                        }
                    } else {
                        FLSUtils.w(TAG, "Skpping invalid backup info" + curr.toJson());
                    }
                }
                if (array.length() > 0) { json.put("backups", array); }
            }

        } catch (JSONException e) {
            FLSUtils.w(TAG, "Unable to convert to JSON", e);
            json = null;
        }
        return json;
    }

    /**
     * Records are appended to mInfos without clearing it. Entries missing a field are skipped.
     * Success needs a non-empty array and every parsed record valid, so an entry with
     * lastBackupMillis 0 parses but makes the whole load fail.
     */
    private boolean fromJson(JSONObject json) {
        boolean success = false;
        if (json != null && json.has("backups")) {
            try {
                JSONArray array = json.getJSONArray("backups");
                final int len = array.length();
                if (len == 0) {
                    FLSUtils.w(TAG, "No backups in the array");
                } else {
                    for (int i = 0; i < len; ++i) {
                        JSONObject backJson = array.getJSONObject(i);
                        try {
                            Backup curr = new Backup(backJson);
                            mInfos.add(curr);
                        } catch (IllegalArgumentException ie) {
                            FLSUtils.w(TAG, "Skipping invalid backup json " + ie.getMessage());
                        }
                    }
                    success = isValid();
                }

            } catch (JSONException e) {
                FLSUtils.w(TAG, "Unable to parse json", e);
            }
        }
        return success;
    }

    /**
     * Requires both the JSON file type and this category, plus the generic HydraHelper check. The
     * outcome is logged with the file details.
     */
    private static boolean isValid(LocalFileDetails local) {
        boolean filetypeMatch = "application/json".equals(local.getFileType());
        boolean categoryMatch = CANONICALTYPE.equals(local.getCategory());
        boolean valid = filetypeMatch && categoryMatch && HydraHelper.isValid(local);
        FLSUtils.d(TAG, "isValid LocalFileDetails? " + valid + ". File details are: " + HydraHelper.toString(local));
        return valid;
    }

    /**
     * Reflects data about one single backup
     */
    public static class Backup {
        public String modelName;
        public long lastBackupMillis;
        public String deviceId;

        public boolean isValid() {
            return !TextUtils.isEmpty(modelName) && !TextUtils.isEmpty(deviceId) &&
                lastBackupMillis > 0;
        }

        public Backup(String modelName, long lastBackupMillis, String deviceId) {
            this.modelName = modelName;
            this.lastBackupMillis = lastBackupMillis;
            this.deviceId = deviceId;
        }

        /**
         * Any missing key or unparseable value raises JSONException, which becomes
         * IllegalArgumentException. fromJson catches that and skips the entry.
         */
        public Backup(JSONObject json) throws IllegalArgumentException {
            try {
                this.modelName = json.getString("modelName");
                this.lastBackupMillis = json.getLong("lastBackupMillis");
                this.deviceId = json.getString("deviceId");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Missing required values " + json);
            }
        }

        /**
         * Writes the same three keys the JSON constructor reads, so a record survives a round
         * trip.
         */
        public JSONObject toJson() throws IllegalStateException {
            try {
                JSONObject json = new JSONObject();
                json.put("modelName", modelName);
                json.put("lastBackupMillis", lastBackupMillis);
                json.put("deviceId", deviceId);
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException("Unable to create json");
            }
        }

        /**
         * Copies all three fields, including the device id, which update matched on and so stays
         * the same.
         */
        public void copy(Backup other) {
            this.modelName = other.modelName;
            this.deviceId = other.deviceId;
            this.lastBackupMillis = other.lastBackupMillis;
        }
    }
}

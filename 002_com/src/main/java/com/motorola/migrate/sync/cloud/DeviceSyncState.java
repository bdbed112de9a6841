/*
 * Holds this device's sync watermarks: overall and per-DataType last upload and download times,
 * the chosen data types, a display name and the account name. It is stored as one JSON string in
 * private SharedPreferences. fromLocal loads the stored state, or builds a fresh one with every
 * sync-supported type chosen. Callers change it through the setters and then call updateLocal to
 * write it back. A state is valid only with non-negative timestamps and non-empty display and
 * account names, and both creation paths throw otherwise.
 */
package com.motorola.migrate.sync.cloud;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.migrate.R;
import com.motorola.migrate.sync.SyncConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata on a device for sync. Stored in the local shared preferences.
 * The primary job of this class is to watermark what has been uploaded and
 * downloaded.
 *
 */
public class DeviceSyncState {
    /**
     * Serves as the log tag, the preferences file name and the key, so changing it makes earlier
     * stored state unreachable.
     */
    private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("DevSyncState");

    /**
     * Both start at 0 in a new state and are serialized as plain longs.
     */
    private long mLastUploadMillis;
    private long mLastDownloadMillis;

    /**
     * Types missing from these maps read as 0 through getLastDownload and getLastUpload.
     */
    private Map<DataType, Long> mType2LastDownload = new HashMap<DataType, Long>();
    private Map<DataType, Long> mType2LastUpload = new HashMap<DataType, Long>();

    private Set<DataType> mChosenTypes = new HashSet<DataType>();

    private String mDeviceDisplayName;
    private String mGoogleAccountName;

    private DeviceSyncState() {
        // Can only be instantiated via factory methods.
    }

    private static DeviceSyncState newPrototype(Context context, Account acct) throws CloudStoreException {
        DeviceSyncState state = new DeviceSyncState();
        // The display name is formatted from a string resource with the build manufacturer and
        // model. The account name is set only when an account is given. Without one, isValid fails
        // and the method throws.
        state.setDeviceDisplayName(context.getString(R.string.motosync_devicename, Build.MANUFACTURER, Build.MODEL));
        if (acct != null) {
            state.setGoogleAccountName(acct.name);
        }
        // Every type supported by sync starts as chosen.
        for (DataType type : SyncConstants.DATATYPES_SUPPORTED_BY_SYNC) {
          state.addChosenType(type);
        }
        if (!state.isValid()) {
            throw new CloudStoreException("Unable to create valid sync state " + state);
        }
        return state;
    }

    public static DeviceSyncState fromLocal(Context context, Account acct) throws CloudStoreException {
        DeviceSyncState state;
        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String json = pref.getString(TAG, null);
        // The stored JSON is used only when the key exists and holds a non-empty string. Otherwise
        // a prototype is built. In the stored branch the account argument is ignored, and the
        // saved account name is kept.
        if (pref.contains(TAG) && !TextUtils.isEmpty(json)) {
            state = new DeviceSyncState();
            FLSUtils.d(TAG, "Marshalling device sync state from local preferences");
            try {
                // Invalid or partly parsed data raises an error instead of falling back to a
                // prototype.
                if (!state.fromJson(new JSONObject(json))) {
                    throw new CloudStoreException("Unable to marshal valid dev sync state");
                }
            } catch (JSONException e) {
                throw new CloudStoreException("Unable to marshal device sync state from JSON." +
                        " Exception " + e.getMessage());
            }
        } else {
            FLSUtils.d(TAG, "No device sync state found in local pref. Creating new one");
            state = newPrototype(context, acct);
        }
        return state;
    }


    /**
     * commit writes synchronously and returns false on failure. That failure is only logged, so
     * the in-memory state and the stored copy can differ.
     */
    public void updateLocal(Context context) {
        JSONObject json = toJson();
        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(TAG, json.toString());
        if (!editor.commit()) {
            FLSUtils.w(TAG, "Unable to save dev sync state locally");
        }
    }

    public boolean isValid() {
        boolean longsCheck = (mLastDownloadMillis >= 0) && (mLastUploadMillis >= 0);
        boolean stringsCheck = !TextUtils.isEmpty(mDeviceDisplayName) && !TextUtils.isEmpty(mGoogleAccountName);
        // Same as longsCheck && stringsCheck.
        return !(!longsCheck || !stringsCheck);
    }

    //---------------------------------------------------------
    // Getters / Setters
    //---------------------------------------------------------

    public Set<DataType> getChosenTypes() {
        // Returns the live set, so callers' changes are kept by the next updateLocal.
        return mChosenTypes;
    }

    public void addChosenType(DataType type) {
        mChosenTypes.add(type);
    }

    public long getLastUploadMillis() {
        return mLastUploadMillis;
    }

    public void setLastUploadMillis(long lastUploadMillis) {
        mLastUploadMillis = lastUploadMillis;
    }

    public long getLastDownloadMillis() {
        return mLastDownloadMillis;
    }

    public void setLastDownloadMillis(long lastDownloadMillis) {
        mLastDownloadMillis = lastDownloadMillis;
    }

    public void setLastUpload(DataType type, long lastUpload) {
        mType2LastUpload.put(type, lastUpload);
    }

    /**
     * A missing type makes get return null. The resulting NullPointerException is caught, so the
     * result is 0.
     */
    public long getLastUpload(DataType type) {
        long value = 0;
        try {
            value = mType2LastUpload.get(type).longValue();
        } catch (NullPointerException e) {
            // ignore here
        }
        return value;
    }

    public void setLastDownload(DataType type, long lastDownload) {
        mType2LastDownload.put(type, lastDownload);
    }

    /**
     * Same fallback as getLastUpload: a type with no entry reads as 0.
     */
    public long getLastDownload(DataType type) {
        long value = 0;
        try {
            value = mType2LastDownload.get(type).longValue();
        } catch (NullPointerException e) {
            // ignore here
        }
        return value;
    }

    public String getDeviceDisplayName() {
        return mDeviceDisplayName;
    }

    public void setDeviceDisplayName(String deviceDisplayName) {
        mDeviceDisplayName = deviceDisplayName;
    }

    public String getGoogleAccountName() {
        return mGoogleAccountName;
    }

    public void setGoogleAccountName(String googleAccountName) {
        mGoogleAccountName = googleAccountName;
    }

    //---------------------------------
    // Serialization
    //---------------------------------

    @Override
    public String toString() {
        return "[DeviceSyncState: " + mGoogleAccountName + "] " + toJson().toString();
    }

    /**
     * Data types are written by enum name, both as map keys and in the chosenTypes array, which is
     * the form fromJson reads back.
     */
    private JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("lastUploadMillis", mLastUploadMillis);
            json.put("lastDownloadMillis", mLastDownloadMillis);

            json.put("deviceDisplayName", mDeviceDisplayName);
            json.put("googleAccountName", mGoogleAccountName);

            putJson(json, "type2LastDownload", mType2LastDownload);
            putJson(json, "type2LastUpload", mType2LastUpload);

            JSONArray array = new JSONArray();
            for (DataType type : mChosenTypes) {
                array.put(type.name());
            }
            json.put("chosenTypes", array);
        } catch (JSONException e) {
            FLSUtils.w(TAG, "Unable to convert to JSON", e);
            json = null;
        }
        return json;
    }

    /**
     * Builds a nested object from enum name to long. For example, a map with one type at 1000
     * becomes {"<TYPE_NAME>":1000}.
     */
    private void putJson(JSONObject json, String field, Map<DataType, Long> type2Long) throws JSONException {
        JSONObject valueJson = new JSONObject();
        for (DataType key : type2Long.keySet()) {
            valueJson.put(key.name(), type2Long.get(key));
        }
        json.put(field, valueJson);
    }

    /**
     * Every field is required. Any exception, including an unknown type name in chosenTypes from
     * valueOf, makes the result false. Fields assigned before the failure keep their values, which
     * is why fromLocal discards the object on false.
     */
    private boolean fromJson(JSONObject json) {
        boolean result = false;
        try {
            mLastUploadMillis = json.getLong("lastUploadMillis");
            mLastDownloadMillis = json.getLong("lastDownloadMillis");

            mDeviceDisplayName = json.getString("deviceDisplayName");
            mGoogleAccountName = json.getString("googleAccountName");

            fromJson(json, "type2LastDownload", mType2LastDownload);
            fromJson(json, "type2LastUpload", mType2LastUpload);

            JSONArray array = json.getJSONArray("chosenTypes");
            for (int i = 0; i < array.length(); ++i) {
                DataType type = DataType.valueOf(array.getString(i));
                mChosenTypes.add(type);
            }
            result = isValid();
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to parse json", e);
        }
        return result;
    }

    /**
     * Walks the known DataType values rather than the JSON keys, so unknown names in these maps
     * are silently ignored. A missing field throws, which fails the whole parse.
     */
    private void fromJson(JSONObject json, String field, Map<DataType, Long> type2Long) throws JSONException {
        JSONObject valueJson = json.getJSONObject(field);
        for (DataType key : DataType.values()) {
            if (valueJson.has(key.name())) {
                type2Long.put(key, valueJson.getLong(key.name()));
            }
        }
    }
}

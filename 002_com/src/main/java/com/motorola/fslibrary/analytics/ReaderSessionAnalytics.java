/*
 * Collects the old phone's side of a transfer session: device attributes, kilobytes sent, pairing
 * time and mode, and preparation time per data type. One instance is shared through the
 * Application, which must implement SessionAnalytics.HasSessionAnalytics. The activity and service
 * lookups also pass the shared device attributes to initDeviceAttrs. toFile writes the output of
 * toJson to a file, and JsonReader reads those same keys back from a JSONObject. clear resets
 * everything; toString reports the kilobyte total, which the JSON does not contain.
 */
package com.motorola.fslibrary.analytics;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;

import com.motorola.fslibrary.DataType;
import com.motorola.fslibrary.FLSUtils;
import com.motorola.fslibrary.analytics.AndroidAttempt.Attr;
import com.motorola.fslibrary.analytics.AndroidAttempt.DeviceAttr;
import com.motorola.fslibrary.analytics.AndroidAttempt.Elapsed;
import com.motorola.fslibrary.analytics.AndroidAttempt.PairingMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application reference holder for managing current analytics.
 */
public class ReaderSessionAnalytics {

	private static final String TAG = FLSUtils.SummaryTag.FS_Anl.prefix("RdrSessionAnl");

    private AndroidAttempt.DeviceAttr mDeviceAttr;
    /**
     * Only toString reports this value; toJson never writes it.
     */
    private long mTotalKbytesOldPhone = 0;
    private Elapsed mPairing;
    private AndroidAttempt.PairingMode mPairingMode;
    /**
     * Holds one timer per data type, created the first time that type is marked; toJson writes
     * only the sum of all timers.
     */
    private Map<DataType, Elapsed> mPreparing;

	/**
	 * Calling clear here leaves every field non-null except mPairingMode.
	 */
	public ReaderSessionAnalytics() {
		clear();
	}

    /**
     * Every caller receives the single instance held by the Application. Any other application
     * type throws IllegalArgumentException.
     */
    private static ReaderSessionAnalytics getAnalytics(Application app) {
        if (!(app instanceof SessionAnalytics.HasSessionAnalytics))
            throw new IllegalArgumentException("Encountered unexpected app type " + app);
        return ((SessionAnalytics.HasSessionAnalytics) app).getReaderAnalytics();
    }

    /**
     * Every lookup passes the shared mDeviceAttr to initDeviceAttrs before returning it, so each
     * lookup can alter shared state.
     */
    public static ReaderSessionAnalytics getAnalytics(Activity activity) {
        Application app = activity.getApplication();
        ReaderSessionAnalytics analytics = getAnalytics(app);
        AndroidAttempt.DeviceAttr.initDeviceAttrs(activity, analytics.mDeviceAttr);
        return analytics;
    }

    public static ReaderSessionAnalytics getAnalytics(Service service) {
        Application app = service.getApplication();
        ReaderSessionAnalytics analytics = getAnalytics(app);
        AndroidAttempt.DeviceAttr.initDeviceAttrs(service, analytics.mDeviceAttr);
        return analytics;
    }

    /**
     * The total keeps growing until clear. A negative argument lowers it.
     */
    public void incrementTotalTransferredByOldPhone(long kbytes) {
        FLSUtils.d(TAG, "Incrementing kbytes " + kbytes);
		mTotalKbytesOldPhone += kbytes;
	}

	public void markPairingStart() {
		mPairing.start();
	}

	public void markPairingEnd() {
		mPairing.end();
	}

	/**
	 * A repeat call for the same type reuses the existing timer rather than adding a second entry.
	 */
	public void markPrepStart(DataType dataType) {
		Elapsed elapsed = mPreparing.get(dataType);
		if (elapsed == null) {
			elapsed = new Elapsed();
			mPreparing.put(dataType, elapsed);
		}
		elapsed.start();
	}

	/**
	 * An end without a prior start still creates a timer, so that type is counted with whatever
	 * elapsedSecs a never-started Elapsed reports.
	 */
	public void markPrepEnd(DataType dataType) {
		Elapsed elapsed = mPreparing.get(dataType);
		if (elapsed == null) {
			elapsed = new Elapsed();
			mPreparing.put(dataType, elapsed);
		}
		elapsed.end();
	}

	/**
	 * Assigns new objects instead of resetting the old ones, so references already held to the old
	 * objects are not affected. A null mPairingMode makes toJson leave out the pairing-mode key.
	 */
	public void clear() {
        FLSUtils.d(TAG, "Clearing");
		mDeviceAttr = new AndroidAttempt.DeviceAttr();
		mTotalKbytesOldPhone = 0;
		mPairing = new Elapsed();
		mPairingMode = null;
		mPreparing = new HashMap<DataType, Elapsed>();
	}

	public void setPairingMode(PairingMode pairingMode) {
		mPairingMode = pairingMode;
	}

    /**
     * Returns null on failure. If toJson failed and returned null, json.toString() throws
     * NullPointerException, and the catch block below turns that into a null result.
     */
    public File toFile(Context context) {
        JSONObject json = toJson();
        FileOutputStream fos = null;
        try {
            String jsonStr = json.toString();
            File file = new File(context.getFilesDir() + "/com.motorola.analytics.bkup");
            // Deleting and then recreating the file makes it hold only this snapshot, with no
            // leftover bytes from an earlier, longer write.
            if (file.exists()) file.delete();
            try {
                file.createNewFile();
            } catch(IOException ex) {
                FLSUtils.w(TAG, "failed to create file", ex);
                return null;
            }
            fos = new FileOutputStream(file);
            // getBytes uses the platform's default charset.
            byte[] jsonBytes = jsonStr.getBytes();
            fos.write(jsonBytes);
            FLSUtils.d(TAG, "Created json " + jsonStr + " and file of size " + file.length());
            return file;
        } catch(Exception e) {
			FLSUtils.w(TAG, "Unable to convert analytics to a file", e);
        } finally {
            // The stream is closed whether or not the write succeeded. An error while closing is
            // ignored, even after the file has been returned.
            try {
                if (fos != null)
                    fos.close();
            } catch(IOException ex) {

            }
        }
        return null;
    }

    /**
     * Keys are the names of Attr constants. Any JSONException discards the whole object and
     * returns null.
     */
    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Attr.old_secs_pairing.name(), mPairing.elapsedSecs());
            // Writes the combined preparation time of all data types as one value, not a value per
            // type.
            int totalDataPrepSecs = getTotalPrepTime(mPreparing);
            json.put(Attr.old_secs_preparing.name(), totalDataPrepSecs);
            json.put(Attr.old_andver.name(), mDeviceAttr.andver);
            json.put(Attr.old_appver.name(), mDeviceAttr.appver);
            json.put(Attr.old_brand.name(), mDeviceAttr.brand);
            json.put(Attr.old_model.name(), mDeviceAttr.model);
            if (mPairingMode != null)
                json.put(Attr.old_pairing_mode.name(), mPairingMode.name());
            // The errors array is written only when the list is non-empty, so readers must expect
            // old_errors to be missing.
            if (mDeviceAttr.errors != null && mDeviceAttr.errors.size() > 0) {
                JSONArray errorsArray = new JSONArray();
                for(Error error : mDeviceAttr.errors)
                    errorsArray.put(error.name());
                json.put(Attr.old_errors.name(), errorsArray);
            }
            json.put(Attr.old_appver.name(), mDeviceAttr.appver);
        } catch(JSONException e) {
            FLSUtils.w(TAG, "Unable to form json from analytics object", e);
            json = null;
        }
        return json;
    }

    /**
     * Adds up elapsedSecs over every entry, and an empty map gives 0. Example: two types at 12 and
     * 30 seconds give 42.
     */
    private int getTotalPrepTime(Map<DataType, Elapsed> lookup) {
        Set<DataType> dataTypes = lookup.keySet();
        int totalSecs = 0;
        for(DataType dataType : dataTypes) {
            Elapsed elapsed = lookup.get(dataType);
            totalSecs += elapsed.elapsedSecs();
        }
        return totalSecs;
    }

    /**
     * Parses the keys written by toJson. Each getter reads on its own, so callers can take only
     * the values they need.
     */
    public static class JsonReader {

        private JSONObject mSrc;

        public JsonReader(JSONObject src) {
            mSrc = src;
        }

        /**
         * Missing string keys become null. Error names that don't match a constant are logged and
         * skipped, so one bad entry does not fail the read.
         */
        public DeviceAttr getDeviceAttr() throws JSONException {
            DeviceAttr attr = new DeviceAttr();
            attr.andver = mSrc.optString(Attr.old_andver.name(), null);
            attr.appver = mSrc.optString(Attr.old_appver.name(), null);
            attr.brand = mSrc.optString(Attr.old_brand.name(), null);
            attr.model = mSrc.optString(Attr.old_model.name(), null);
            if (mSrc.has(Attr.old_errors.name())) {
                // An old_errors value that is not an array is ignored.
                if (mSrc.get(Attr.old_errors.name()) instanceof JSONArray) {
                    JSONArray array = mSrc.getJSONArray(Attr.old_errors.name());
                    if (array != null && array.length() > 0) {
                        for(int i = 0; i < array.length(); i++) {
                            try {
                                Error error = Error.valueOf(array.getString(i));
                                attr.errors.add(error);
                            } catch (IllegalArgumentException e) {
                                FLSUtils.w(TAG, "Encountered unsupported error " + array.getString(i), e);
                            }
                        }
                    }
                }
            }
            return attr;
        }

        public PairingMode getPairingMode() throws JSONException {
            PairingMode pairingMode = null;
            // isNull is true for a missing key as well as for JSON null, so both cases return
            // null. A name that matches no constant also returns null, after a warning.
            if (!mSrc.isNull(Attr.old_pairing_mode.name())) {
                String pairingModeName = mSrc.getString(Attr.old_pairing_mode.name());
                try {
                    pairingMode = PairingMode.valueOf(pairingModeName);
                } catch(IllegalArgumentException e) {
                    FLSUtils.w(TAG, "Unsupported pairing mode " + pairingModeName, e);
                    pairingMode = null;
                }
            }
            return pairingMode;
        }

        /**
         * Returns null unless the stored value is a positive integer. A missing key, null, 0, or a
         * value optInt can't read (giving -1) all return null. Example: 45 gives an Elapsed set to
         * 45 seconds.
         */
        public Elapsed getElapsed(Attr attr) {
            Elapsed elapsed = null;
            if (!mSrc.isNull(attr.name())) {
                int elapsedSecs = mSrc.optInt(attr.name(), -1);
                if (elapsedSecs > 0) {
                    elapsed = new Elapsed();
                    elapsed.setElapsedSecs(elapsedSecs);
                }
            }
            return elapsed;
        }

    }

    /**
     * Rebuilds the JSON on every call, so a failed build shows as null here instead of throwing.
     */
    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("\n[TotalKbytes] " + mTotalKbytesOldPhone);
        b.append("\n[DeviceAttr] " + mDeviceAttr);
        b.append("\n[Preparing secs] " + getTotalPrepTime(mPreparing));
        b.append("\n[Pairing secs] " + mPairing.elapsedSecs());
        b.append("\n[Pairing mode] " + mPairingMode);
        b.append("\n[JSON] " + toJson());
        return b.toString();
    }
}

/*
 * Collects transfer analytics for the old phone in a reader session: its device attributes,
 * kilobytes sent, pairing time, per-data-type preparation time and an optional pairing mode. The
 * instance comes from the Application, which must implement HasSessionAnalytics; the public
 * getAnalytics overloads fetch it and pass the calling activity or service to
 * DeviceAttr.initDeviceAttrs. Callers bracket phases with the mark start and end calls, then
 * toFile writes toJson's form of the timings, attributes, pairing mode and errors to a file in app
 * storage. JsonReader reads the same Attr-named keys back from such a JSON object.
 */
package com.motorola.frictionless.common.analytics;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.FLSUtils.SummaryTag;
import com.motorola.frictionless.common.analytics.MigrateAttempt.Attr;
import com.motorola.frictionless.common.analytics.MigrateAttempt.DeviceAttr;
import com.motorola.frictionless.common.analytics.MigrateAttempt.Elapsed;
import com.motorola.frictionless.common.analytics.MigrateAttempt.PairingMode;
import com.motorola.frictionless.common.analytics.SessionAnalytics.HasSessionAnalytics;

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
 * Analytics for reader session
 */
public class ReaderSessionAnalytics {
    private static final String TAG = SummaryTag.FS_Anl.prefix("RdrSessionAnl");

    //Old phone, which could either be a fs or nfs phone
    private DeviceAttr mDeviceAttr; //Old phone attributes established.
    /**
     * Grows only through incrementTotalTransferredByOldPhone and resets in clear; toString reports
     * it, while toJson does not write it.
     */
    private long mTotalKbytesOldPhone; //total bytes transferred from Old phone
    private Elapsed mPairing;
    /**
     * Filled lazily by markPrepStart and markPrepEnd, one Elapsed per data type; toJson and
     * toString sum the entries.
     */
    private Map<DataType, Elapsed> mPreparing; //key - type , value - elapsed amt
    /**
     * Stays null until setPairingMode is called; toJson writes it only when non-null.
     */
    private PairingMode mPairingMode; //Only for FS to FS transfer.

    public ReaderSessionAnalytics() {
        clear();
    }


    /**
     * Attempts to retrieve a session analytics class from the application belonging to the
     * given activity
     *
     * @throws IllegalArgumentException If this app does not have an instance of an
     * object implementing <tt>HasSessionAnalytics</tt>
     */
    public static ReaderSessionAnalytics getAnalytics(Activity activity) {
        Application app = activity.getApplication();
        ReaderSessionAnalytics anl = getAnalytics(app);
        // Hands this activity and the instance's attributes object to DeviceAttr.initDeviceAttrs
        // on every lookup, not only the first.
        DeviceAttr.initDeviceAttrs(activity, anl.mDeviceAttr);
        return anl;
    }

    /**
     * Attempts to retrieve a session analytics class from the application belonging to the
     * given service
     *
     * @throws IllegalArgumentException If this app does not have an instance of an
     * object implementing <tt>HasSessionAnalytics</tt>
     */
    public static ReaderSessionAnalytics getAnalytics(Service service) {
        Application app = service.getApplication();
        ReaderSessionAnalytics anl = getAnalytics(app);
        // Same as the Activity overload, with the service as the context.
        DeviceAttr.initDeviceAttrs(service, anl.mDeviceAttr);
        return anl;
    }

    /**
     * Retrieves an analytics class from the instance of the the caller's Application
     */
    private static ReaderSessionAnalytics getAnalytics(Application app) {
        // Any Application not implementing HasSessionAnalytics, null included, ends in
        // IllegalArgumentException rather than a ClassCastException.
        if (!(app instanceof HasSessionAnalytics)) {
            throw new IllegalArgumentException("Encountered unexpected app type " + app);
        }
        return ((HasSessionAnalytics) app).getReaderAnalytics();
    }

    public DeviceAttr getDeviceAttr() {
        // Returns the live object; clear swaps in a new one, so a reference taken earlier stops
        // being tied to this instance.
        return this.mDeviceAttr;
    }

    public long getKbytesTransferredByOldPhone() {
        return this.mTotalKbytesOldPhone;
    }

    public void incrementTotalTransferredByOldPhone(long totalKbytes) {
        FLSUtils.d(TAG, "Incrementing kbytes " + totalKbytes);
        // Adds to the running total with no bounds check, so a negative argument lowers it.
        this.mTotalKbytesOldPhone += totalKbytes;
    }

    public void markPairingStart() {
        this.mPairing.start();
    }

    public void markPairingEnd() {
        this.mPairing.end();
    }

    public void markPrepStart(DataType type) {
        // Creates the type's timer on first use, so each data type is timed separately; a later
        // start on the same type reuses that timer.
        Elapsed e = this.mPreparing.get(type);
        if (e == null) {
            e = new Elapsed();
            this.mPreparing.put(type, e);
        }
        e.start();
    }

    public void markPrepEnd(DataType type) {
        // Creates a fresh timer if end comes before any start for this type, so the map gains an
        // entry either way.
        Elapsed e = this.mPreparing.get(type);
        if (e == null) {
            e = new Elapsed();
            this.mPreparing.put(type, e);
        }
        e.end();
    }

    /**
     * Clears all of the collected analytics
     */
    public void clear() {
        FLSUtils.d(TAG, "Clearing");
        // Builds new objects instead of resetting the old ones, so anything still holding the
        // previous DeviceAttr or timers no longer affects this instance.
        mDeviceAttr = new DeviceAttr();
        mTotalKbytesOldPhone = 0;
        this.mPairing = new Elapsed();
        this.mPairingMode = null;
        this.mPreparing = new HashMap<DataType, Elapsed>();
    }

    /**
     * @return a json file, if successful, containing all of the fields as expressed
     * through the <code>toJson</code> method. null otherwise
     */
    public File toFile(Context context) {
        JSONObject json = toJson();
        File backupFile = null;
        FileOutputStream fos = null;
        try {
            // If toJson returned null, this call throws inside the try and the method returns null
            // through the general catch.
            String jsonS = json.toString();

            // Fixed name under the app's private files directory; an existing file is deleted
            // first so each call writes into an empty file.
            backupFile = new File(context.getFilesDir() + "/com.motorola.analytics.bkup");
            if (backupFile.exists()) {
                backupFile.delete();
            }
            try {
                // A creation failure returns null at once; the finally block still runs but fos is
                // still null.
                backupFile.createNewFile();
            } catch (IOException e) {
                FLSUtils.w(TAG, "failed to create file", e);
                return null;
            }

            fos = new FileOutputStream(backupFile);
            // Writes the JSON text in the platform default charset; a failure from here on clears
            // backupFile so the caller gets null.
            fos.write(jsonS.getBytes());
            FLSUtils.d(TAG, "Created json " + jsonS + " and file of size " + backupFile.length());
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to convert analytics to a file", e);
            backupFile = null;
        } finally {
            try {
                // Close errors are ignored, so a file whose write succeeded is still returned.
                if (fos != null) fos.close();
            } catch (IOException e) {}
        }
        return backupFile;
    }

    /**
     * @return a json object containing all of the fields of this class,
     * or null if it could not be formed
     */
    private JSONObject toJson() {
        // Keys are Attr enum names, the same ones JsonReader reads back.
        JSONObject json = new JSONObject();
        try {
            // Both timings go in as whole seconds; the preparing value is the sum across all data
            // types.
            json.put(Attr.old_secs_pairing.name(), this.mPairing.elapsedSecs());
            int totalPrepSecs = getTotalPrepTime(this.mPreparing);
            json.put(Attr.old_secs_preparing.name(), totalPrepSecs);

            json.put(Attr.old_andver.name(), this.mDeviceAttr.andver);
            json.put(Attr.old_appver.name(), this.mDeviceAttr.appver);
            json.put(Attr.old_brand.name(), this.mDeviceAttr.brand);
            json.put(Attr.old_model.name(), this.mDeviceAttr.model);

            //following only set for fs to fs transfer
            if (this.mPairingMode != null) {
                json.put(Attr.old_pairing_mode.name(), this.mPairingMode.name());
            }

            // Errors are written by constant name only when at least one exists, so the key is
            // absent rather than holding an empty array.
            if (this.mDeviceAttr.errors != null && this.mDeviceAttr.errors.size() > 0) {
                JSONArray errorsArray = new JSONArray();
                for (Error error: this.mDeviceAttr.errors) {
                    errorsArray.put(error.name());
                }
                json.put(Attr.old_errors.name(), errorsArray);
            }

            json.put(Attr.old_appver.name(), this.mDeviceAttr.appver);
        } catch (JSONException e) {
            FLSUtils.w(TAG, "Unable to form json from analytics object", e);
            // Any JSONException discards everything gathered so far and yields null.
            json = null;
        }
        return json;
    }

    private int getTotalPrepTime(Map<DataType, Elapsed> preparing) {
        // Sums each type's elapsedSecs in an int; an empty map gives 0, and two types at 3 and 5
        // seconds give 8.
        int totalPrepSecs = 0;
        Set<DataType> dtSet = preparing.keySet();
        for (DataType type: dtSet) {
            Elapsed e = preparing.get(type);
            totalPrepSecs += e.elapsedSecs();
        }
        return totalPrepSecs;
    }

    /**
     * @return a string containing all of the fields of this class
     * along with their json form.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n[TotalKbytes] " + mTotalKbytesOldPhone);
        sb.append("\n[DeviceAttr] " + mDeviceAttr);
        sb.append("\n[Preparing secs] " + getTotalPrepTime(this.mPreparing));
        sb.append("\n[Pairing secs] " + this.mPairing.elapsedSecs());
        sb.append("\n[Pairing mode] " + this.mPairingMode);
        // Includes toJson's output, which prints as null when the JSON could not be built.
        sb.append("\n[JSON] " + toJson());
        return sb.toString();
    }

    public void setPairingMode(PairingMode pairingMode) {
        mPairingMode = pairingMode;
    }

    /**
     * Reads the reader session fields back from a JSONObject, keyed by
     * <code>MigrateAttempt.Attr</code> names
     */
    public static class JsonReader {
        /**
         * Kept by reference and read afresh by each getter.
         */
        private JSONObject mSrc;

        public JsonReader(JSONObject src) {
            this.mSrc = src;
        }

        public DeviceAttr getDeviceAttr() throws JSONException {
            DeviceAttr deviceAttr = new DeviceAttr();
            // optString with a null fallback leaves absent keys as null instead of empty strings.
            deviceAttr.andver = mSrc.optString(Attr.old_andver.name(), null);
            deviceAttr.appver = mSrc.optString(Attr.old_appver.name(), null);
            deviceAttr.brand = mSrc.optString(Attr.old_brand.name(), null);
            deviceAttr.model = mSrc.optString(Attr.old_model.name(), null);
            // Errors are read only when the key holds an array; any other value type is ignored
            // rather than raising.
            if (mSrc.has(Attr.old_errors.name()) && mSrc.get(Attr.old_errors.name()) instanceof JSONArray) {
                JSONArray errorsArray = mSrc.getJSONArray(Attr.old_errors.name());
                if (errorsArray != null && errorsArray.length() > 0) {
                    for (int i = 0; i < errorsArray.length(); i++) {
                        try {
                            // Names matching no Error constant are logged and skipped, so one
                            // unknown entry does not drop the rest.
                            Error error = Error.valueOf(errorsArray.getString(i));
                            deviceAttr.errors.add(error);
                        } catch (IllegalArgumentException e) {
                            FLSUtils.w(TAG, "Encountered unsupported error " + errorsArray.getString(i), e);
                        }
                    }
                }
            }
            return deviceAttr;
        }

        public PairingMode getPairingMode() throws JSONException {
            PairingMode pairingMode = null;
            // isNull is true for a missing key or an explicit JSON null, both giving null; a name
            // matching no PairingMode is logged and also gives null.
            if (!mSrc.isNull(Attr.old_pairing_mode.name())) {
                String modeStr = mSrc.getString(Attr.old_pairing_mode.name());
                try {
                    pairingMode = PairingMode.valueOf(modeStr);
                } catch (IllegalArgumentException e) {
                    FLSUtils.w(TAG, "Unsupported pairing mode " + modeStr, e);
                }
            }
            return pairingMode;
        }

        public Elapsed getElapsed(Attr elapsedAttr) {
            Elapsed elapsed = null;
            if (!mSrc.isNull(elapsedAttr.name())) {
                // A missing or non-numeric value becomes -1 via optInt, and only positive seconds
                // build an Elapsed; for example 0 or -1 returns null while 42 gives an Elapsed set
                // to 42 seconds.
                int secs = mSrc.optInt(elapsedAttr.name(), -1);
                if (secs > 0) {
                    elapsed = new Elapsed();
                    elapsed.setElapsedSecs(secs);
                }
            }
            return elapsed;
        }
    }
}

/*
 * Collects what is measured during one migration or iPhone-browser attempt: result and reason,
 * entry point, pairing mode, per-data-type kilobytes and item counts, per-step timings, and the
 * attributes and errors of the old and new devices. Callers fill the public fields directly, time
 * steps with Elapsed objects kept in attr2Elapsed, and call normalize so that total_kbytes agrees
 * with the per-type breakdown. Attr supplies the report key names, including keys derived per data
 * type. clear resets only the result, the timing and the UUID lists.
 */
package com.motorola.frictionless.common.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class MigrateAttempt {

    private static final String TAG = FLSUtils.SummaryTag.FS_Anl.prefix("SessionAnl");
    public long startAttemptMillis;
    public EntryPoint entry_point;

    public Result transfer_result;
    public ResultReason transfer_result_reason;
    public AccountPicked account_picked;
    public int elapsed_secs;
    public long total_kbytes;
    public List<String> mPBAPUUIDs = new ArrayList<String>();
    public List<String> mMAPUUIDs = new ArrayList<String>();
    public Type session_type;
    public int session_id;
    public int rescan_count;

    public PairingMode old_pairing_mode; // Type NFC/QR/CLOUD
    public long fp_session_alt_duration;
    public long fp_session_bt_duration;


    /**
     * A step with no entry here reads as 0 seconds through elapsed.
     */
    public Map<Attr, Elapsed> attr2Elapsed = new HashMap<Attr, Elapsed>();
    // breakdown of bytes transferred by DataType
    public Map<DataType, Long> kbytes_by_datatype = new HashMap<DataType, Long>();
    // breakdown of count transferred by DataType
    public Map<DataType, Integer> count_by_datatype = new HashMap<DataType, Integer>();
    // phone attributes and its error information
    public DeviceAttr old_phone = new DeviceAttr();

    public DeviceAttr new_phone = new DeviceAttr();
    public Set<DataType> onstart_select = new HashSet<DataType>();
    public Set<DataType> onerror_select = new HashSet<DataType>();


    /**
     * Collections and device holders start empty through the field initializers; enum fields start
     * null and numbers start at zero.
     */
    public MigrateAttempt() {

    }


    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        // For IPHONE only the result and seconds are printed; any other path calls
        // session_type.name(), so session_type must be set before toString or it throws.
        if (session_type == Type.IPHONE) {
            // iphone attempt
            b.append("IPhoneBrowserAttempt: " + "transfer_result " + transfer_result + ", " + "elapsed_secs " + elapsed_secs);
        }
        else {
            b.append("Session type =" + session_type.name());
            b.append("\nAndroidAttempt: \n[Result] " + transfer_result + "\n[TotalKbytes] " + total_kbytes );
            b.append("\n[EntryPoint] " + entry_point + "\n[PairingMode] " + old_pairing_mode);
            b.append("\n[New Device Attrs] " + new_phone);
            b.append("\n[Old Device Attrs] " + old_phone);

            b.append("\n[Kbytes by type] " + toString(kbytes_by_datatype));
            b.append("\n[Count by type] " + toString(count_by_datatype));
            b.append("\n[Elapsed Times] " + toString(attr2Elapsed));

        }
        return b.toString();
    }


    /**
     * Replaces any total set earlier with the sum of the breakdown; entries of 120 and -1 give
     * 120.
     */
    public void normalize() {
        total_kbytes = getKbytesTransferredByNewPhone();
    }

    /**
     * @return total of all positive entries in kbytes_by_datatype
     */
    public long getKbytesTransferredByNewPhone() {
        long total = 0;
        Set<DataType> keys = kbytes_by_datatype.keySet();
        for (DataType key : keys) {
            // Unboxing requires every map value to be non-null; zero and negative entries add
            // nothing to the total.
            long val = kbytes_by_datatype.get(key);
            if (val > 0) {
                total += val;
            }
        }
        return total;
    }

    /**
     * Each entry becomes a tab-indented "[key] : value" line; HashMap iteration order is
     * undefined, so the lines can come out in any order.
     */
    private String toString(Map<?, ?> map) {
        Set<?> keys = map.keySet();
        StringBuffer b = new StringBuffer();
        for (Object key : keys) {
            b.append("\n\t[" + key + "] : " + map.get(key));
        }
        return b.toString();
    }

    public int elapsed(Attr attr) {
        Elapsed e = attr2Elapsed.get(attr);
        return e == null ? 0 : e.elapsedSecs();
    }

    /**
     * Session type, maps, device attributes and selections are left as they are, so an instance
     * reused after clear still carries them.
     */
    public void clear() {
        transfer_result = null;
        elapsed_secs = 0;
        startAttemptMillis = 0;
        mPBAPUUIDs.clear();
        mMAPUUIDs.clear();
    }

    /**
     * Attributes of a device taking part in the attempt.
     */
    public static final class DeviceAttr {
        // both new/old phone attributes
        public String andver;
        public String appver;
        public String brand;
        public String model;
        /**
         * Starts empty and is printed as it stands by toString.
         */
        public Set<Error> errors = new HashSet<Error>();

        public DeviceAttr() {

        }

        // fill in the values of the device this runs on
        public static void initDeviceAttrs(Context c, DeviceAttr toinit) {
            try {
                toinit.andver = Build.VERSION.RELEASE;
                toinit.appver = c.getPackageManager().
                        getPackageInfo(c.getPackageName(), 0).versionName;
                toinit.brand = TextUtils.isEmpty(Build.BRAND) ? Build.MANUFACTURER : Build.BRAND;
                toinit.model = TextUtils.isEmpty(Build.MODEL) ? Build.PRODUCT : Build.MODEL;
            } catch (Exception e) {
                FLSUtils.w(TAG, "Unable to set device attrs", e);
            }
        }

        @Override
        public String toString() {
            StringBuffer b = new StringBuffer();
            b.append("\nApp ver: " + appver);
            b.append("\nModel: " + model);
            b.append("\nBrand: " + brand);
            b.append("\nAndroid ver: " + andver);
            b.append("\n\t[Errors]" + errors);
            return b.toString();
        }
    }

    // Start and end timestamps in millis
    public static final class Elapsed {
        /**
         * Zero means not yet stamped, which elapsedSecs treats as no measurement.
         */
        public long start;
        public long end;

        public Elapsed() {
        }

        public void start() {
            start = System.currentTimeMillis();
        }

        public void end() {
            end = System.currentTimeMillis();
        }

        /**
         * Gives 0 unless both stamps are set and end is after start; start 10000 and end 15500
         * give 5, because integer division truncates.
         */
        public int elapsedSecs() {
            return (end > start && end > 0 && start > 0) ? (int) (
                    (end - start) / 1000L) : 0;
        }

        /**
         * Builds a span with start fixed at 1000 so that the positivity check passes: secs 7 gives
         * end 8000 and elapsedSecs 7. secs times 1000 is int arithmetic and wraps above about 2.1
         * million seconds.
         */
        public void setElapsedSecs(int secs) {
            start = 1000;
            end = start + secs * 1000;
        }

        @Override
        public String toString() {
            return "[Elapsed] " + elapsedSecs();
        }
    }

    public enum EntryPoint {
        NOTIF, TRAY, SETUP, GALLERY, TEXT_MESSAGING
    }

    public enum Result {
        RESULT_SUCCESS, RESULT_FAILED, RESULT_FAILED_PAIRING, RESULT_CANCELLED,
        POSSIBLE_SUCCESS, POSSIBLE_FAILURE, UNKNOWN;
    }

    public enum ResultReason {
        REASON_PBAP,
        REASON_MIDLET_BT,
        REASON_MIDLET_QR,
        REASON_ALTERNATE_QR;
    }

    public enum Type {
        FEATURE_PHONE, CSP, ANDROID, IPHONE;
    }

    public enum AccountPicked {
        GOOGLE_ACCOUNT, NON_GOOGLE_ACCOUNT, PHONE
    }

    public enum PairingMode {
        NFC, QR, CLOUD;

        /**
         * Scans values() in order; an ordinal outside 0 to 2 returns null instead of throwing as
         * values()[ordinal] would.
         */
        public static PairingMode fromOrdinal(int ordinal) {
            for (PairingMode e : PairingMode.values()) {
                if (e.ordinal() == ordinal) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Checkin attribute names
     */
    public enum Attr {
        // top level: metrics or category
        transfer_result, elapsed_secs, total_kbytes, transfer_rate_allcontent_kbytes_persec,

        entry_point,

        // new phone attributes
        new_appver, new_model, new_andver, new_errors, new_secs_connect, new_secs_transfer,

        // old phone attributes
        old_pairing_mode, old_appver, old_model, old_brand, old_andver, old_errors, old_secs_pairing, old_secs_preparing,
        onstart_select, onerror_select,

        // session attributes
        session_type, session_id, account_picked, transfer_result_reason, rescan_count,

        fp_session_bt_duration,
        fp_session_alt_duration
        ;

        /**
         * Derives a per-type key from the data type's keyName: a keyName of x gives "x_kbytes"
         * here and "x_count" through nameCount.
         */
        public static String nameKbyte(DataType dataType) {
            return dataType.keyName + "_kbytes";
        }

        public static String nameCount(DataType dataType) {
            return dataType.keyName + "_count";
        }

        /**
         * Puts a comma after each name except the last by counting positions, so two types give
         * "A,B" in the set's iteration order and an empty set gives "".
         */
        public static String toSelectedTypesVal(Set<DataType> dataTypes) {
            StringBuffer b = new StringBuffer();
            int i = 0;
            for (DataType dt : dataTypes) {
                b.append(dt.name());
                if (i < dataTypes.size() - 1)
                    b.append(",");
                i++;
            }
            return b.toString();
        }
    }
}

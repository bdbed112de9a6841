/*
 * Turns one recorded migration attempt into analytics reports: a checkin event written through the
 * app's content resolver and, for non-iPhone sessions, a Google Analytics event hit. run() chooses
 * the path from the session type. iPhone sessions get a short event with only the result and
 * elapsed time. Other sessions need a transfer result before anything is sent; they then go to the
 * checkin store first and to Google Analytics second, the latter only when the inherited tracker
 * exists. Every publish method reads the same attempt object, and the Google path loads custom
 * dimensions and metrics onto the tracker, sends one event, then sets those fields back to null.
 */
package com.motorola.frictionless.common.analytics;

import android.app.Application;
import android.util.Log;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.MigrateAttempt.Attr;
import com.motorola.frictionless.common.analytics.MigrateAttempt.DeviceAttr;
import com.motorola.frictionless.common.analytics.MigrateAttempt.Type;

import java.util.Iterator;
import java.util.Set;

/**
 * Relies on two members from CheckinHandler that are not declared in this class: mApp supplies the
 * content resolver for checkin events, and getGaTracker() supplies the Google tracker, which may
 * be null.
 */
public class MigrateAttemptHandler extends CheckinHandler {

    private static final String TAG = MigrateAttemptHandler.class.getSimpleName();

    /**
     * The attempt whose fields every publish method reads; it is assigned once in the constructor
     * and never replaced, so one handler reports exactly one attempt.
     */
    MigrateAttempt mAttempt;
    public static final String[] app_version = {
        "1.3.0.11", "1.4.0.5","1.5.0.0"
    };

    /**
     * Slot numbers passed to Fields.customDimension; each constant picks which Google Analytics
     * custom dimension a string value is stored under on the tracker.
     */
    private interface CustomDimIndex {
        int CONTACTS_SELECTED = 1;
        int ACCOUNT_PICKED = 2;
        int APP_ENTRY_PT = 3;
        int NEW_APP_VER = 4;
        int NEW_ANDROID_VER = 5;
        int NEW_DEVICE_MODEL = 6;
        int OLD_APP_VERSION = 7;
        int OLD_ANDROID_VERSION = 8;
        int OLD_DEVICE_MODEL = 9;
        int OLD_DEVICE_BRAND = 10;
        int NEW_DEVICE_ERROR_DST_NOT_ENOUGH_STORAGE = 11;
        int OLD_DEVICE_ERROR_DST_NOT_ENOUGH_STORAGE = 12;
        int MESSAGES_SELECTED = 13;
        int NEW_DEVICE_ERROR_VCARD_IMPORT_FAILED = 13;
        int CALLLOGS_SELECTED = 14;
        int NEW_DEVICE_ERROR_NO_BT_DEVICE_FOUND = 14;
        int PHOTOS_SELECTED = 15;
        int NEW_DEVICE_ERROR_PAIRING_FAILED = 15;
        int VIDEOS_SELECTED = 16;
        int MUSIC_SELECTED = 17;
        int CALENDAR_SELECTED = 18;
        int OLD_DEVICE_ERROR_BT_PBAP_SERVICE = 16;
        int OLD_DEVICE_ERROR_BT_MAP_SERVICE = 17;
        int OLD_DEVICE_ERROR_OTHERS = 18;

    }

    /**
     * Slot numbers passed to Fields.customMetric; each constant picks which custom metric a
     * numeric string is stored under, and the same slots are reset to null after the event is
     * sent.
     */
    private interface CustomMetricIndex {
        int ELAPSED_SECONDS = 2;
        int RESCAN_COUNT = 1;
        int SESSION_ALT_DURATION = 17;
        int TOTAL_DATA_TRANSFERRED_INKBYTES = 3;
        int TOTAL_CALLLOGS_TRANSFERRED_INKBYTES = 7;
        int TOTAL_CALLLOGS_TRANSFERRED = 10;
        int TRANSFER_RATE = 4;
        int TOTAL_MESSAGES_TRANSFERRED_INKBYTES = 6;
        int TOTAL_MESSAGES_TRANSFERRED = 8;
        int TOTAL_IMAGES_TRANSFERRED_INKBYTES = 5;
        int TOTAL_IMAGES_TRANSFERRED = 9;
        int TOTAL_CONTACTS_TRANSFERRED_INKBYTES = 15;
        int TOTAL_CONTACTS_TRANSFERRED = 16;

        int NEW_SECS_CONNECT = 13;
        int NEW_SECS_TRANSFER = 11;
        int OLD_SECS_PAIRING = 12;
        int OLD_SECS_PREPARING = 14;
    }

    /**
     * Stores the attempt without validating it; the checks on its fields happen later in run() and
     * the publish methods.
     */
    public MigrateAttemptHandler(Application app, MigrateAttempt attempt, Tracker gaTracker) {
        super(app, gaTracker);
        mAttempt = attempt;

    }

    @Override
    public void run() {
        // iPhone sessions skip the transfer_result check here and the Google path entirely,
        // because publishIPhoneToMoto does its own result check and sends only to the checkin
        // store.
        if (mAttempt.session_type == Type.IPHONE) {
            publishIPhoneToMoto();

        } else {
            // A null transfer_result stops both reports, since each one dereferences it to name
            // the outcome; this check is what lets publishToGoogleAnalytics call
            // transfer_result.name() without its own guard.
            if (mAttempt.transfer_result == null) {
                FLSUtils.w(TAG, "Not all data set. Cannot track analytics");
            } else {
                publishToMotoAnalytics();
                // The tracker can be null, in which case only the checkin event is published.
                Tracker gaTracker = getGaTracker();
                if (gaTracker != null) {
                    publishToGoogleAnalytics(gaTracker);
                }
            }
        }
    }

    /**
     * Builds one checkin event field by field and a parallel debug string, adding a value only
     * when it carries information: durations and byte counts only when positive, enums only when
     * non-null, error and selection sets only when non-empty. The event is then published if the
     * app context exists, and the method returns true in every case.
     */
    private boolean publishToMotoAnalytics() {
        FLSUtils.d(TAG, "Publishing to Moto");

        CheckinEventWrapper event = new CheckinEventWrapper("MOT_FSETUP_STATS",
                "TRANSFER_RESULT", "4.0");

        // transfer_result is known to be non-null here because run() checked it before calling.
        event.setValue(Attr.transfer_result.name(), mAttempt.transfer_result.name());

        StringBuffer sb = new StringBuffer();
        sb.append("Checkin: Posting Result: " + mAttempt.transfer_result);

        // Set time values
        for (Attr attr : new Attr[] {Attr.elapsed_secs, Attr.new_secs_connect, Attr.new_secs_transfer,
                Attr.old_secs_pairing, Attr.old_secs_preparing}) {
            // elapsed() is computed once per phase; a zero or negative result leaves the field off
            // the event, but the debug line still records it, which shows phases that never ran.
            long diff = mAttempt.elapsed(attr);
            if (diff > 0) {
                event.setValue(attr.name(), diff);
            }
            sb.append("\n\t[" + attr + "] " + diff);
        }

        // Set kilobytes sent by type of data
        Set<DataType> keys = mAttempt.kbytes_by_datatype.keySet();
        Iterator<DataType> iter = keys.iterator();
        while (iter.hasNext()) {
            DataType key = iter.next();
            long val =  mAttempt.kbytes_by_datatype.get(key);
            if (val > 0) {
                event.setValue(Attr.nameKbyte(key), val);
                sb.append("\n\t[KBytes] " + key + " : " + val);
            }
        }

        // Set total kbytes sent
        sb.append("\n\t[Total Kbytes] " + mAttempt.total_kbytes);
        if (mAttempt.total_kbytes > 0) {
            event.setValue(Attr.total_kbytes.name(), mAttempt.total_kbytes);
        }

        // Count items sent by type of data
        keys = mAttempt.count_by_datatype.keySet();
        iter = keys.iterator();
        while (iter.hasNext()) {
            DataType key = iter.next();
            long val =  mAttempt.count_by_datatype.get(key);
            if (val > 0) {
                event.setValue(Attr.nameCount(key), val);
                sb.append("\n\t[Item Count] " + key + " : " + val);
            }
        }

        // The rate uses only the transfer phase duration, not the whole session, and integer
        // division truncates: 5000 KB over 40 s gives 125, while 30 KB over 40 s gives 0 and is
        // left out; the diff_sec > 0 check also prevents division by zero.
        long diff_sec = mAttempt.elapsed(Attr.new_secs_transfer);
        if (diff_sec > 0 && mAttempt.total_kbytes > 0) {
            long rate = mAttempt.total_kbytes/diff_sec;
            if (rate > 0) {
                sb.append("\n\tOut of total kbytes " + mAttempt.total_kbytes +
                        " and total transfer seconds " + diff_sec + ", transfer rate(kbytes/sec): " + rate);
                event.setValue(Attr.transfer_rate_allcontent_kbytes_persec.name(), rate);
            }
        }

        // Set misc enum values
        if (mAttempt.entry_point != null) {
            event.setValue(Attr.entry_point.name(), mAttempt.entry_point.name());
            sb.append("\n\t[Entry] " + mAttempt.entry_point);
        }

        if (mAttempt.old_pairing_mode != null) {
            event.setValue(Attr.old_pairing_mode.name(), mAttempt.old_pairing_mode.name());
            sb.append("\n\t[PairingMode] " + mAttempt.old_pairing_mode);
        }

        // Set new device parameters
        DeviceAttr attr = mAttempt.new_phone;
        // The new device's version and model fields are set even when they are null; only the
        // error list is skipped when absent or empty, and it is sent as one comma-separated
        // string.
        if (attr != null) {
            event.setValue(Attr.new_andver.name(), attr.andver);
            event.setValue(Attr.new_appver.name(), attr.appver);
            event.setValue(Attr.new_model.name(), attr.model);
            if (attr.errors != null && attr.errors.size() >0) {
                event.setValue(Attr.new_errors.name(), getCommaDelimited(attr.errors));
            }
            sb.append("\n\t[New Device] " + attr);
        }

        // Set old device parameters
        attr = mAttempt.old_phone;
        // Mirrors the new-device block and adds the brand, which is reported only for the old
        // device.
        if (attr != null) {
            event.setValue(Attr.old_andver.name(), attr.andver);
            event.setValue(Attr.old_appver.name(), attr.appver);
            event.setValue(Attr.old_model.name(), attr.model);
            event.setValue(Attr.old_brand.name(), attr.brand);
            if (attr.errors != null && attr.errors.size() >0) {
                event.setValue(Attr.old_errors.name(), getCommaDelimited(attr.errors));
            }
            sb.append("\n\t[Old Device] " + attr);
        }

        // Selected data types are encoded by Attr.toSelectedTypesVal so the whole set fits in a
        // single event field.
        if (mAttempt.onstart_select != null && mAttempt.onstart_select.size() > 0) {
            event.setValue(Attr.onstart_select.name(),
                    MigrateAttempt.Attr.toSelectedTypesVal(mAttempt.onstart_select));
            sb.append("\n\t[OnStart Selected] " + Attr.toSelectedTypesVal(mAttempt.onstart_select));
        }

        if (mAttempt.onerror_select != null && mAttempt.onerror_select.size() > 0) {
            event.setValue(Attr.onerror_select.name(),
                    MigrateAttempt.Attr.toSelectedTypesVal(mAttempt.onerror_select));
            sb.append("\n\t[OnError Selected] " + mAttempt.onerror_select);
        }
        if (mAttempt.account_picked != null) {
            event.setValue(Attr.account_picked.name(), mAttempt.account_picked.name());
            sb.append("\n\t[Account Picked] " + mAttempt.account_picked);
        }

        // The fields in this block, such as the result reason, rescan count and the two session
        // durations, reach the checkin event only for feature-phone sessions; other session types
        // never carry them here.
        if (mAttempt.session_type == Type.FEATURE_PHONE) {
            if (mAttempt.session_type != null) {
                event.setValue(Attr.session_type.name(), mAttempt.session_type.name());
                sb.append("\n\t[Session Type] " + mAttempt.session_type);
            }
            if (mAttempt.account_picked != null) {
                event.setValue(Attr.account_picked.name(), mAttempt.account_picked.name());
                sb.append("\n\t[Account Picked] " + mAttempt.account_picked);
            }
            if (mAttempt.transfer_result_reason != null) {
                event.setValue(Attr.transfer_result_reason.name(), mAttempt.transfer_result_reason.name());
                sb.append("\n\t[Transfer Result Reason] " + mAttempt.transfer_result_reason);
            }
            // The test is >= 0, not > 0, so a rescan count of zero is still reported for
            // feature-phone sessions.
            if (mAttempt.rescan_count >= 0) {
                event.setValue(Attr.rescan_count.name(), mAttempt.rescan_count);
                sb.append("\n\t[Rescan count] " + mAttempt.rescan_count);
            }
            if (mAttempt.fp_session_bt_duration > 0) {
                event.setValue(Attr.fp_session_bt_duration.name(), mAttempt.fp_session_bt_duration);
                sb.append("\n\t[fp_session_bt_duration ] " + mAttempt.fp_session_bt_duration);
            }
            if (mAttempt.fp_session_alt_duration > 0) {
                event.setValue(Attr.fp_session_alt_duration.name(), mAttempt.fp_session_alt_duration);
                sb.append("\n\t[fp_session_alt_duration ] " + mAttempt.fp_session_alt_duration);
            }
        }

        // Without an app context the event is built but never published; the debug summary below
        // is logged either way.
        if (mApp == null) {
            FLSUtils.w(TAG, "App context not available. Unable to publish analytics");
        } else {
            event.publish(mApp.getContentResolver());
        }
        FLSUtils.d(TAG, sb.toString());
        return true;
    }

    /**
     * Loads every dimension and metric onto the tracker, sends one event, and then nulls those
     * same slots. Values set on a Google Analytics tracker stay on it and are attached to later
     * hits, so the reset keeps this attempt's numbers from being added to whatever the tracker
     * sends next.
     */
    private void publishToGoogleAnalytics(Tracker gaTracker) {
        Log.d(TAG, "Google checkin started");

        // Returning here, before any set() call, means no field needs clearing; session_type is
        // also needed later as the event category.
        if (mAttempt.session_type == null) {
            FLSUtils.w(TAG, "session type is not  set. Cannot track analytics");
            return;
        }
        // Sets the selected-content dimensions first; that call requires onstart_select to be
        // non-null.
        sendContentTypeSelected(gaTracker);
        if (mAttempt.account_picked != null) {
            gaTracker.set(Fields.customDimension(CustomDimIndex.ACCOUNT_PICKED), mAttempt.account_picked.name());
        }

        if (mAttempt.entry_point != null) {
            gaTracker.set(Fields.customDimension(CustomDimIndex.APP_ENTRY_PT), mAttempt.entry_point.name());
        }

        // new_phone and old_phone are read from here on without null checks, so this path requires
        // both device records to be filled in.
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_APP_VER), mAttempt.new_phone.appver);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_ANDROID_VER), mAttempt.new_phone.andver);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_ANDROID_VER), mAttempt.new_phone.andver);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_MODEL), mAttempt.new_phone.model);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_APP_VERSION), mAttempt.old_phone.appver);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_ANDROID_VERSION), mAttempt.old_phone.andver);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_MODEL), mAttempt.old_phone.model);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_BRAND), mAttempt.old_phone.brand);

        // Each recognised error sets its own dimension to "1"; errors outside these four cases are
        // ignored for the new device.
        if (mAttempt.new_phone.errors != null) {
            Iterator<Error> itr = mAttempt.new_phone.errors.iterator();
            while (itr.hasNext()) {
                Error error = itr.next();
                if (error == Error.DST_NOT_ENOUGH_STORAGE) {
                    gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_ERROR_DST_NOT_ENOUGH_STORAGE), "1");
                } else if (error == Error.VCARD_IMPORT_FAILED) {
                    gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_ERROR_VCARD_IMPORT_FAILED), "1");
                } else if (error == Error.NO_BT_DEVICE_FOUND) {
                    gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_ERROR_NO_BT_DEVICE_FOUND), "1");
                } else if (error == Error.PAIRING_FAILED) {
                    gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_ERROR_PAIRING_FAILED), "1");
                }
            }
        }

        // For the old device, any error not matched by an earlier case lands in the OTHERS
        // dimension. The two Bluetooth service errors carry the string form of the matching UUID
        // collection instead of "1", so those collections must be non-null when these errors
        // occur.
        if (mAttempt.old_phone.errors != null) {
            Iterator<Error> itr = mAttempt.old_phone.errors.iterator();
            while (itr.hasNext()) {
                Error error = itr.next();
                if (error == Error.DST_NOT_ENOUGH_STORAGE) {
                    gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_ERROR_DST_NOT_ENOUGH_STORAGE), "1");
                } else if (error == Error.BT_PBAP_SERVICE) {
                    gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_ERROR_BT_PBAP_SERVICE), mAttempt.mPBAPUUIDs.toString());
                } else if (error == Error.BT_MAP_SERVICE) {
                    gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_ERROR_BT_MAP_SERVICE), mAttempt.mMAPUUIDs.toString());
                } else {
                    gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_ERROR_OTHERS), "1");
                }
            }
        }
        // Rescan count is always sent here, including zero, unlike the checkin path, which sends
        // it only for feature phones.
        gaTracker.set(Fields.customMetric(CustomMetricIndex.RESCAN_COUNT),
                Integer.toString(mAttempt.rescan_count));
        // For ANDROID sessions the elapsed metric comes from elapsed(); for any other session type
        // that reaches this method, it comes from fp_session_bt_duration.
        if (mAttempt.session_type == MigrateAttempt.Type.ANDROID) {
            gaTracker.set(Fields.customMetric(CustomMetricIndex.ELAPSED_SECONDS),
                    Integer.toString(mAttempt.elapsed(Attr.elapsed_secs)));
        } else {
            gaTracker.set(Fields.customMetric(CustomMetricIndex.ELAPSED_SECONDS), Long.toString(mAttempt.fp_session_bt_duration));
        }
        gaTracker.set(Fields.customMetric(CustomMetricIndex.NEW_SECS_TRANSFER),
                Integer.toString(mAttempt.elapsed(Attr.new_secs_transfer)));

        gaTracker.set(Fields.customMetric(CustomMetricIndex.NEW_SECS_CONNECT),
                Integer.toString(mAttempt.elapsed(Attr.new_secs_connect)));

        gaTracker.set(Fields.customMetric(CustomMetricIndex.OLD_SECS_PAIRING),
                Integer.toString(mAttempt.elapsed(Attr.old_secs_pairing)));

        gaTracker.set(Fields.customMetric(CustomMetricIndex.OLD_SECS_PREPARING),
                Integer.toString(mAttempt.elapsed(Attr.old_secs_preparing)));

        // Only four data types map to kilobyte metrics; other types, such as video or audio, add
        // no Google metric even though they may appear in the checkin event.
        Set<DataType> keys = mAttempt.kbytes_by_datatype.keySet();

        for (DataType key : keys) {
            long val = mAttempt.kbytes_by_datatype.get(key);
            if (val > 0) {
                if (key == DataType.CONTACTS) {
                    gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_CONTACTS_TRANSFERRED_INKBYTES), Long.toString(val));
                }
                if (key == DataType.CALL_LOGS) {
                    gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_CALLLOGS_TRANSFERRED_INKBYTES), Long.toString(val));
                }
                if (key == DataType.SMS) {
                    gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_MESSAGES_TRANSFERRED_INKBYTES), Long.toString(val));
                }
                if (key == DataType.PHOTO) {
                    gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_IMAGES_TRANSFERRED_INKBYTES), Long.toString(val));
                }
            }
        }

        // Item counts are read as int, not long; as above, only contacts, call logs, SMS and
        // photos have metric slots.
        keys = mAttempt.count_by_datatype.keySet();

        for (DataType key : keys) {
            int val = mAttempt.count_by_datatype.get(key);
            if (val > 0) {
                if (key == DataType.CONTACTS) {
                    gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_CONTACTS_TRANSFERRED), Integer.toString(val));
                }
                if (key == DataType.CALL_LOGS) {
                    gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_CALLLOGS_TRANSFERRED), Integer.toString(val));
                }
                if (key == DataType.SMS) {
                    gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_MESSAGES_TRANSFERRED), Integer.toString(val));
                }
                if (key == DataType.PHOTO) {
                    gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_IMAGES_TRANSFERRED), Integer.toString(val));
                }
            }
        }

        // Same calculation as the checkin path: whole kilobytes per second of the transfer phase,
        // dropped when it truncates to zero or when either input is not positive.
        long diff_sec = mAttempt.elapsed(Attr.new_secs_transfer);
        if (diff_sec > 0 && mAttempt.total_kbytes > 0) {
            long rate = mAttempt.total_kbytes/diff_sec;
            if (rate > 0) {
                gaTracker.set(Fields.customMetric(CustomMetricIndex.TRANSFER_RATE), Long.toString(rate));
            }
        }
        if (mAttempt.total_kbytes > 0) {
            gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_DATA_TRANSFERRED_INKBYTES),
                    Long.toString(mAttempt.total_kbytes));
        }

        if (mAttempt.fp_session_alt_duration > 0) {
            gaTracker.set(Fields.customMetric(CustomMetricIndex.SESSION_ALT_DURATION),
                    Long.toString(mAttempt.fp_session_alt_duration));
        }

        // The event category is the session type, the action is the transfer result, and the label
        // is the result reason when one exists; the event value is left null.
        if (mAttempt.transfer_result_reason != null) {
            gaTracker.send(MapBuilder
                    .createEvent(mAttempt.session_type.name(), mAttempt.transfer_result.name(), mAttempt.transfer_result_reason.name(), null)
                    .build());
        } else {
            gaTracker.send(MapBuilder
                    .createEvent(mAttempt.session_type.name(), mAttempt.transfer_result.name(), null, null)
                    .build());
        }

        // Resets the metrics back to null now that the hit has been sent, so a metric set for this
        // attempt is not attached to later hits.
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TRANSFER_RATE), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_CONTACTS_TRANSFERRED_INKBYTES), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_DATA_TRANSFERRED_INKBYTES), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_MESSAGES_TRANSFERRED_INKBYTES), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_CONTACTS_TRANSFERRED), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TRANSFER_RATE), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.ELAPSED_SECONDS), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.NEW_SECS_CONNECT), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.OLD_SECS_PAIRING), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.RESCAN_COUNT), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_CALLLOGS_TRANSFERRED), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_MESSAGES_TRANSFERRED), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_CONTACTS_TRANSFERRED), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_IMAGES_TRANSFERRED), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_IMAGES_TRANSFERRED_INKBYTES), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.TOTAL_CALLLOGS_TRANSFERRED_INKBYTES), null);
        gaTracker.set(Fields.customMetric(CustomMetricIndex.SESSION_ALT_DURATION), null);

        // Resets the dimensions the same way; a dimension slot cleared here may still be set again
        // when another attempt is reported.
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_ERROR_DST_NOT_ENOUGH_STORAGE), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_ERROR_BT_MAP_SERVICE), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_ERROR_BT_PBAP_SERVICE), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_ERROR_OTHERS), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_ERROR_DST_NOT_ENOUGH_STORAGE), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_ERROR_VCARD_IMPORT_FAILED), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_ERROR_DST_NOT_ENOUGH_STORAGE), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_ERROR_NO_BT_DEVICE_FOUND), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.ACCOUNT_PICKED), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.CONTACTS_SELECTED), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.APP_ENTRY_PT), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_ERROR_OTHERS), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_ERROR_NO_BT_DEVICE_FOUND), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_ERROR_VCARD_IMPORT_FAILED), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_ANDROID_VER), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.MUSIC_SELECTED), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_DEVICE_MODEL), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.NEW_ANDROID_VER), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_APP_VERSION), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_ANDROID_VERSION), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_BRAND), null);
        gaTracker.set(Fields.customDimension(CustomDimIndex.OLD_DEVICE_MODEL), null);

        Log.d(TAG, "Google checkin ends");
    }

    /**
     * Reports each content category as "1" or "0" from the start-of-transfer selection, so every
     * one of these dimensions is set on each call rather than only the selected ones. For example,
     * onstart_select = {SMS, PHOTO} gives messages 1 and photos 1, and all others 0.
     */
    private void sendContentTypeSelected(Tracker gaTracker)
    {
        if (mAttempt.onstart_select.contains(DataType.CONTACTS)) {
            gaTracker.set(Fields.customDimension(CustomDimIndex.CONTACTS_SELECTED), String.valueOf(1));
        } else {
            gaTracker.set(Fields.customDimension(CustomDimIndex.CONTACTS_SELECTED), String.valueOf(0));
        }
        // Messages counts as selected if either MMS or SMS is present, so both types fold into one
        // dimension.
        if (mAttempt.onstart_select.contains(DataType.MMS) || mAttempt.onstart_select.contains(DataType.SMS)) {
            gaTracker.set(Fields.customDimension(CustomDimIndex.MESSAGES_SELECTED), String.valueOf(1));
        } else {
            gaTracker.set(Fields.customDimension(CustomDimIndex.MESSAGES_SELECTED), String.valueOf(0));
        }
        if (mAttempt.onstart_select.contains(DataType.CALL_LOGS)) {
            gaTracker.set(Fields.customDimension(CustomDimIndex.CALLLOGS_SELECTED), String.valueOf(1));
        } else {
            gaTracker.set(Fields.customDimension(CustomDimIndex.CALLLOGS_SELECTED), String.valueOf(0));
        }
        if (mAttempt.onstart_select.contains(DataType.PHOTO)) {
            gaTracker.set(Fields.customDimension(CustomDimIndex.PHOTOS_SELECTED), String.valueOf(1));
        } else {
            gaTracker.set(Fields.customDimension(CustomDimIndex.PHOTOS_SELECTED), String.valueOf(0));
        }
        if (mAttempt.onstart_select.contains(DataType.VIDEO)) {
            gaTracker.set(Fields.customDimension(CustomDimIndex.VIDEOS_SELECTED), String.valueOf(1));
        } else {
            gaTracker.set(Fields.customDimension(CustomDimIndex.VIDEOS_SELECTED), String.valueOf(0));
        }
        if (mAttempt.onstart_select.contains(DataType.AUDIO)) {
            gaTracker.set(Fields.customDimension(CustomDimIndex.MUSIC_SELECTED), String.valueOf(1));
        } else {
            gaTracker.set(Fields.customDimension(CustomDimIndex.MUSIC_SELECTED), String.valueOf(0));
        }
        if (mAttempt.onstart_select.contains(DataType.CALENDAR)) {
            gaTracker.set(Fields.customDimension(CustomDimIndex.CALENDAR_SELECTED), String.valueOf(1));
        } else {
            gaTracker.set(Fields.customDimension(CustomDimIndex.CALENDAR_SELECTED), String.valueOf(0));
        }

    }

    /**
     * Joins the error names with commas and no trailing separator: {A, B, C} becomes "A,B,C" and a
     * one-element set gives just the name. The pre-increment compares the count of names already
     * appended with the set size, and iteration order is whatever the set provides.
     */
    private String getCommaDelimited(Set<Error> errors) {
        StringBuffer errStr = new StringBuffer();
        int i = 0;
        for (Error err : errors) {
            errStr.append(err.name());
            if (++i < errors.size()) {
                errStr.append(",");
            }
        }
        FLSUtils.d(TAG, "Produced error string " + errStr);
        return errStr.toString();
    }

    /**
     * Sends a shorter checkin event with only the result and the raw elapsed_secs field, not the
     * elapsed() computation used for other sessions. It returns true once the result is present,
     * even when a missing app context means nothing was published.
     */
    private boolean publishIPhoneToMoto() {
        boolean published = false;
        if (mAttempt.transfer_result == null) {
            FLSUtils.w(TAG, "Not all data set. Cannot track analytics");
        } else {
            CheckinEventWrapper event = new CheckinEventWrapper("MOT_FSETUP_STATS",
                    "IPHONE_BROWSER_ATTEMPT", "1");

            event.setValue(Attr.transfer_result.name(), mAttempt.transfer_result.name());
            // Reads the stored elapsed_secs value directly instead of calling elapsed(), so the
            // number reported is whatever the attempt already holds.
            event.setValue(Attr.elapsed_secs.name(), mAttempt.elapsed_secs);
            FLSUtils.d(TAG, "Publishing IPhone event to Moto: " + mAttempt);

            // As in the full checkin path, a missing app context skips only the publish; the event
            // and its log line are still produced.
            if (mApp == null) {
                FLSUtils.w(TAG, "App context not available. Unable to publish analytics");
            } else {
                event.publish(mApp.getContentResolver());
            }
            published = true;
        }
        return(published);
    }
}

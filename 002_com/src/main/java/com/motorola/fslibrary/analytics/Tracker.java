/*
 * Publishes a SessionAnalytics to Google Analytics through EasyTracker, to a check-in content
 * provider through CheckinEventWrapper, or to both. Google Analytics is enabled only when the
 * build tags lack "release-keys". Check-in is enabled by a boolean manifest meta-data flag.
 * publish sends the iPhone attempt (check-in only) when one was started; otherwise it sends the
 * Android attempt to each enabled sink. Each sink reports the result, positive timings, per-type
 * kilobytes and counts, transfer rate, entry point, pairing mode, device attributes and, for
 * check-in, the selected types. publish returns false when an enabled sink finds no transfer
 * result or any exception is thrown.
 */
package com.motorola.fslibrary.analytics;

import android.app.Application;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.motorola.fslibrary.DataType;
import com.motorola.fslibrary.FLSUtils;
import com.motorola.fslibrary.analytics.AndroidAttempt.Attr;

import java.util.Iterator;
import java.util.Set;

/**
 * The analytics tracker. Posts events to google and/or moto analytics depending on the following:
 * -- Defined boolean meta data in the manifest.
 * -- IsRelease build or not.
 */
public class Tracker {
    private static final String TAG = FLSUtils.SummaryTag.FS_Anl.prefix("Tracker");

    /**
     * Both flags are fixed in the constructor and never change afterwards.
     */
    private boolean mEnableGoogleAnalytics = false;
    private boolean mEnableMotoCheckin = false;
    private Application mApp;

    public Tracker(Application app) {
        // Google Analytics runs only on builds whose tags are not release-keys, including when the
        // tags are null.
        mEnableGoogleAnalytics = !isReleaseTag();
        if (mEnableGoogleAnalytics) {
            // Needs to be set up one time with the app instance.
            EasyTracker.getInstance().setContext(app);
        }
        // Check-in publishing depends only on the manifest meta-data, independent of the build
        // type.
        mEnableMotoCheckin = FLSUtils.isMetaBooleanSet(app, FLSUtils.MigrateFeature.BOOL_ENABLE_MOTOCHECKIN);
        mApp = app;
        FLSUtils.i(TAG, "Google Analytics enabled? " + mEnableGoogleAnalytics
                + ", Moto Checkin analytics enabled? " + mEnableMotoCheckin);
    }

    /**
     * result starts true and is ANDed with each enabled sink. With neither sink enabled, nothing
     * is sent and true is returned. The iPhone branch never goes to Google Analytics.
     */
    public boolean publish(SessionAnalytics session) {
        boolean result = true;
        try {
            IPhoneBrowserAttempt iPhoneAttempt = session.getIPhoneBrowserAttempt();
            if (iPhoneAttempt != null && iPhoneAttempt.isIPhoneMigrationAttempted) {
                FLSUtils.i(TAG, "Publishing iphone event: " + iPhoneAttempt);
                if (mEnableMotoCheckin) {
                    result &= publishIPhoneToMoto(iPhoneAttempt);
                }
            } else {
                // getAttempt() normalizes the attempt as a side effect of building this log line.
                FLSUtils.i(TAG, "Publishing event: \n" + session.getAttempt());
                if (mEnableGoogleAnalytics) {
                    result &= publishToGoogleAnalytics(session);
                }
                if (mEnableMotoCheckin) {
                    result &= publishToMotoAnalytics(session);
                }
            }
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to publish analytics", e);
            // Sends made before the exception are not undone, so a false result can still mean
            // partial delivery.
            result = false;
        }
        return result;
    }

    public boolean isReleaseTag() {
        FLSUtils.i(TAG, "Determining if this is a RELEASE build and found Build.TAGS is "
            + android.os.Build.TAGS);
        // Null tags count as non-release.
        return (android.os.Build.TAGS == null) ? false : android.os.Build.TAGS.contains("release-keys");
    }

    /**
     * Builds one check-in event with a value per populated attribute and publishes it through the
     * app's ContentResolver. It returns false only when transfer_result is null.
     */
    private boolean publishToMotoAnalytics(SessionAnalytics session) {
        boolean result = true;
        AndroidAttempt att = session.getAttempt();
        if (att.transfer_result == null) {
            FLSUtils.w(TAG, "Not all data set. Cannot track analytics");
            result = false;
        } else {
            FLSUtils.d(TAG, "Publishing to Moto");
            CheckinEventWrapper event = new CheckinEventWrapper("MOT_FSETUP_STATS", "TRANSFER_RESULT", "3");
            event.setValue(Attr.transfer_result.name(), att.transfer_result.name());
            StringBuffer log = new StringBuffer();
            log.append("Checkin: Posting Result: " + att.transfer_result);

            // The same five timing attributes are reported to both sinks.
            Attr[] timings = new Attr[] {
                    Attr.elapsed_secs,
                    Attr.new_secs_connect,
                    Attr.new_secs_transfer,
                    Attr.old_secs_pairing,
                    Attr.old_secs_preparing
            };
            for (Attr timing : timings) {
                long secs = att.elapsed(timing);
                // Zero or negative durations, such as an attribute that was never marked, are left
                // out of the event but still logged.
                if (secs > 0) {
                    event.setValue(timing.name(), secs);
                }
                log.append("\n\t[" + timing + "] " + secs);
            }

            // Log caught data types only if the size is > 0.
            Set<DataType> keys = att.kbytes_by_datatype.keySet();
            Iterator<DataType> iterator = keys.iterator();
            DataType key;
            while (iterator.hasNext()) {
                key = iterator.next();
                // Values are unboxed to long, and only positive amounts become event values.
                long kbytes = att.kbytes_by_datatype.get(key);
                if (kbytes > 0) {
                    event.setValue(Attr.nameKbyte(key), kbytes);
                    log.append("\n\t[KBytes] " + key + " : " + kbytes);
                }
            }

            // total_kbytes is read from the attempt, not summed here from the per-type map.
            log.append("\n\t[Total Kbytes] " + att.total_kbytes);
            if (att.total_kbytes > 0) {
                event.setValue(Attr.total_kbytes.name(), att.total_kbytes);
            }

            iterator = att.count_by_datatype.keySet().iterator();
            while (iterator.hasNext()) {
                key = iterator.next();
                long count = att.count_by_datatype.get(key);
                if (count > 0) {
                    event.setValue(Attr.nameCount(key), count);
                    log.append("\n\t[Item Count] " + key + " : " + count);
                }
            }

            long totalElapsedTransferSeconds = att.elapsed(Attr.new_secs_transfer);
            // The rate uses integer division. For example, 5,000 KB over 60 s gives 83, while 50
            // KB over 60 s gives 0 and is skipped by the check below.
            if (totalElapsedTransferSeconds > 0 && att.total_kbytes > 0) {
                // Only record this value if transfer time and size is > 0.
                long kbytesPerSecond = att.total_kbytes / totalElapsedTransferSeconds;
                if (kbytesPerSecond > 0) {
                    log.append("\n\tOut of total kbytes " + att.total_kbytes
                            + " and total transfer seconds " + totalElapsedTransferSeconds
                            + ", transfer rate(kbytes/sec): " + kbytesPerSecond);
                    event.setValue(Attr.transfer_rate_allcontent_kbytes_persec.name(), kbytesPerSecond);
                }
            }

            if (att.entry_point != null) {
                event.setValue(Attr.entry_point.name(), att.entry_point.name());
                log.append("\n\t[Entry] " + att.entry_point);
            }

            if (att.old_pairing_mode != null) {
                event.setValue(Attr.old_pairing_mode.name(), att.old_pairing_mode.name());
                log.append("\n\t[PairingMode] " + att.old_pairing_mode);
            }

            AndroidAttempt.DeviceAttr attr = att.new_phone;
            if (attr != null) {
                // Version and model values are set for the new phone whenever it exists, even when
                // they are empty. Errors are added only when present.
                event.setValue(Attr.new_andver.name(), attr.andver);
                event.setValue(Attr.new_appver.name(), attr.appver);
                event.setValue(Attr.new_model.name(), attr.model);
                if (attr.errors != null && attr.errors.size() > 0) {
                    event.setValue(Attr.new_errors.name(), getCommaDelimited(attr.errors));
                }
                log.append("\n\t[New Device] " + attr);
            }

            AndroidAttempt.DeviceAttr old_attr = att.old_phone;
            if (old_attr != null) {
                event.setValue(Attr.old_andver.name(), old_attr.andver);
                event.setValue(Attr.old_appver.name(), old_attr.appver);
                event.setValue(Attr.old_model.name(), old_attr.model);
                // Only the old phone also reports its brand.
                event.setValue(Attr.old_brand.name(), old_attr.brand);
                if (old_attr.errors != null && old_attr.errors.size() > 0) {
                    event.setValue(Attr.old_errors.name(), getCommaDelimited(old_attr.errors));
                }
                log.append("\n\t[Old Device] " + old_attr);
            }

            if (att.onstart_select != null && att.onstart_select.size() > 0) {
                // Selections are encoded with toSelectedTypesVal. The error-selection log line
                // below prints the raw set instead.
                event.setValue(Attr.onstart_select.name(), Attr.toSelectedTypesVal(att.onstart_select));
                log.append("\n\t[OnStart Selected] " + Attr.toSelectedTypesVal(att.onstart_select));
            }

            if (att.onerror_select != null && att.onerror_select.size() > 0) {
                event.setValue(Attr.onerror_select.name(), Attr.toSelectedTypesVal(att.onerror_select));
                log.append("\n\t[OnError Selected] " + att.onerror_select);
            }

            // When the app is null, the event is dropped but result stays true.
            if (mApp == null) {
                FLSUtils.w(TAG, "App context not available. Unable to publish analytics");
            } else {
                event.publish(mApp.getContentResolver());
            }

            FLSUtils.d(TAG, log.toString());
        }
        return result;
    }

    /**
     * Joins error names in the set's iteration order. For {A,B,C}, i=0 and i=1 are below size-1=2
     * and add commas, and i=2 does not, giving "A,B,C". An empty set gives "".
     */
    private String getCommaDelimited(Set<Error> errors) {
        StringBuffer errStr = new StringBuffer();
        int i = 0;
        for (Error err : errors) {
            errStr.append(err.name());
            if (i++ < errors.size()-1) {
                errStr.append(",");
            }
        }
        FLSUtils.d(TAG, "Produced error string " + errStr);
        return errStr.toString();
    }

    /**
     * Sends several separate Google Analytics events, then calls dispatch, and returns false only
     * when transfer_result is null.
     */
    private boolean publishToGoogleAnalytics(SessionAnalytics session) {
        boolean result = true;
        AndroidAttempt att = session.getAttempt();
        if (att.transfer_result == null) {
            FLSUtils.w(TAG, "Not all data set. Cannot track analytics");
            result = false;
        } else {
            FLSUtils.d(TAG, "Publishing to Google");
            StringBuffer log = new StringBuffer();
            com.google.analytics.tracking.android.Tracker tracker = EasyTracker.getTracker();
            tracker.sendEvent("ANDROID_ATTEMPT",
                    Attr.transfer_result.name(),
                    att.transfer_result.name(),
                    0L);
            log.append("Posting Result: " + att.transfer_result);

            Attr[] timings = new Attr[] {
                    Attr.elapsed_secs,
                    Attr.new_secs_connect,
                    Attr.new_secs_transfer,
                    Attr.old_secs_pairing,
                    Attr.old_secs_preparing
            };
            for (Attr timing : timings) {
                // Timings go out in milliseconds, so 12 s becomes 12,000.
                int secs = att.elapsed(timing);
                if (secs > 0) {
                    tracker.sendTiming("ANDROID_TIMING",
                            att.elapsed(timing) * 1000,
                            timing.name(),
                            null);
                }
                log.append("\n\t[" + timing + "] " + att.elapsed(timing));
            }

            // Log caught data types only if the size is > 0.
            Set<DataType> keys = att.kbytes_by_datatype.keySet();
            Iterator<DataType> iterator = keys.iterator();
            DataType key;
            while (iterator.hasNext()) {
                key = iterator.next();
                long kbytes = att.kbytes_by_datatype.get(key);
                if (kbytes > 0) {
                    // Kilobytes travel as the event value with a null label.
                    tracker.sendEvent("ANDROID_ATTEMPT",
                            Attr.nameKbyte(key),
                            null,
                            kbytes);
                    log.append("\n\t[KBytes] " + key + " : " + kbytes);
                }
            }

            if (att.entry_point != null) {
                tracker.sendEvent("ANDROID_ATTEMPT",
                        Attr.entry_point.name(),
                        att.entry_point.name(),
                        null);
                log.append("\n\t[Entry] " + att.entry_point);
            }

            if (att.old_pairing_mode != null) {
                tracker.sendEvent("ANDROID_ATTEMPT",
                        Attr.old_pairing_mode.name(),
                        att.old_pairing_mode.name(),
                        null);
                log.append("\n\t[PairingMode] " + att.old_pairing_mode);
            }

            AndroidAttempt.DeviceAttr attr = att.new_phone;
            // For the new phone, only its errors are sent to Google Analytics, whereas the
            // check-in event also carries its versions and model.
            if (attr != null && attr.errors != null && attr.errors.size() > 0) {
                tracker.sendEvent("ANDROID_ATTEMPT",
                        Attr.new_errors.name(),
                        getCommaDelimited(attr.errors),
                        null);
            }

            AndroidAttempt.DeviceAttr old_attr = att.old_phone;
            if (old_attr != null) {
                tracker.sendEvent("ANDROID_ATTEMPT",
                        Attr.old_andver.name(),
                        old_attr.andver,
                        null);

                tracker.sendEvent("ANDROID_ATTEMPT",
                        Attr.old_appver.name(),
                        old_attr.appver,
                        null);

                tracker.sendEvent("ANDROID_ATTEMPT",
                        Attr.old_model.name(),
                        old_attr.model,
                        null);

                tracker.sendEvent("ANDROID_ATTEMPT",
                        Attr.old_brand.name(),
                        old_attr.brand,
                        null);
                if (old_attr.errors != null && old_attr.errors.size() > 0) {
                    tracker.sendEvent("ANDROID_ATTEMPT",
                            Attr.old_errors.name(),
                            getCommaDelimited(old_attr.errors),
                            null);
                }
            }

            iterator = att.count_by_datatype.keySet().iterator();
            while (iterator.hasNext()) {
                key = iterator.next();
                // Counts are unboxed to int here and widened to Long for the event value.
                int count = att.count_by_datatype.get(key);
                if (count > 0) {
                    tracker.sendEvent("ANDROID_ATTEMPT",
                            Attr.nameCount(key),
                            null,
                            Long.valueOf(count));
                    log.append("\n\t[Count] " + key + " : " + count);
                }
            }

            long totalElapsedTransferSeconds = att.elapsed(Attr.new_secs_transfer);
            long totalKbytes = att.total_kbytes;
            log.append("\n\t[Total Kbytes] " + totalKbytes);
            log.append("\n\t[Transfer secs] " + totalElapsedTransferSeconds);
            if (totalElapsedTransferSeconds > 0 &&
                    totalKbytes > 0) {
                long kbytesPerSecond = totalKbytes / totalElapsedTransferSeconds;
                if (kbytesPerSecond > 0) {
                    log.append("\n\tOut of total kbytes " + totalKbytes
                            + " and total transfer seconds " + totalElapsedTransferSeconds
                            + ", transfer rate(kbytes/sec): " + kbytesPerSecond);
                    tracker.sendEvent("ANDROID_ATTEMPT",
                            Attr.transfer_rate_allcontent_kbytes_persec.name(),
                            null,
                            kbytesPerSecond);
                }
            }
            // Pushes the queued hits out instead of waiting for the tracker's own dispatch.
            EasyTracker.getInstance().dispatch();
            FLSUtils.d(TAG, log.toString());
        }
        return result;
    }

    /**
     * publishIPhoneEvent fills in UNKNOWN before publishing, so the null-result branch is reached
     * only through other callers of publish.
     */
    private boolean publishIPhoneToMoto(IPhoneBrowserAttempt attempt) {
        boolean result = true;
        if (attempt.transfer_result == null) {
            FLSUtils.w(TAG, "Not all data set. Cannot track analytics");
            result = false;
        } else {
            CheckinEventWrapper event = new CheckinEventWrapper("MOT_FSETUP_STATS", "IPHONE_BROWSER_ATTEMPT", "1");
            event.setValue(IPhoneBrowserAttempt.Attr.transfer_result.name(), attempt.transfer_result.name());
            // The event carries only the result and elapsed seconds.
            event.setValue(IPhoneBrowserAttempt.Attr.elapsed_secs.name(), attempt.elapsed_secs);

            FLSUtils.d(TAG, "Publishing IPhone event to Moto: " + attempt);
            if (mApp == null) {
                FLSUtils.w(TAG, "App context not available. Unable to publish analytics");
            } else {
                event.publish(mApp.getContentResolver());
            }
        }
        return result;
    }
}

/*
 * Holds per-user sync preferences (user, sync interval, Wi-Fi-only flag and device id) and carries
 * them across a Parcel. The wire form is a version int of 1, then user, interval, flag byte and
 * device id. CREATOR reads these back through the setters in the same order. Fields that are never
 * set keep their defaults, and so does every field when a parcel with an unknown version is read.
 */
package com.motorola.csp.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPConstants;
import com.motorola.csp.util.CSPLog;
import com.motorola.csp.util.CSPUtils;

public class CSPSettings implements Parcelable {
    
    private static final String TAG = CSPSettings.class.getSimpleName();
    
    private String user;
    /**
     * A new instance, including one built from an unsupported parcel version, starts with
     * CSPConstants.DEFAULT_SYNC_INTERVAL.
     */
    private long syncInterval = CSPConstants.DEFAULT_SYNC_INTERVAL;
    /**
     * Defaults to true, and stays true when a parcel with an unsupported version is read.
     */
    private boolean syncOnWifiOnly = true;
    private String deviceId;
    
    public static Parcelable.Creator<CSPSettings> CREATOR = new Creator<CSPSettings>() {
        
        public CSPSettings createFromParcel(Parcel source) {
            CSPSettings settings = new CSPSettings();
            int version = source.readInt();
            // Only version 1 is decoded. Any other value is logged as an error, and settings comes
            // back with the field defaults: null user and device id, the default interval, and
            // true.
            if (version == 1) {
                settings.setUser(source.readString());
                settings.setSyncInterval(source.readLong());
                settings.setSyncOnWifiOnly(CSPUtils.byteToBool(source.readByte()));
                settings.setDeviceId(source.readString());
            } else {
                CSPLog.e(TAG, "Version " + version + " of CSPSettings is not supported");
            }
            return settings;
        }

        public CSPSettings[] newArray(int size) {
            return new CSPSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int version = 1;
        dest.writeInt(version);
        dest.writeString(getUser());
        dest.writeLong(getSyncInterval());
        // The flag travels as a single byte via CSPUtils.boolToByte, and CREATOR converts it back
        // with byteToBool.
        dest.writeByte(CSPUtils.boolToByte(isSyncOnWifiOnly()));
        dest.writeString(deviceId);
    }
    
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public void setSyncInterval(long syncInterval) {
        this.syncInterval = syncInterval;
    }

    public boolean isSyncOnWifiOnly() {
        return syncOnWifiOnly;
    }

    public void setSyncOnWifiOnly(boolean syncOnWifiOnly) {
        this.syncOnWifiOnly = syncOnWifiOnly;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}

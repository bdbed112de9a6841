/*
 * Holds five strings (category, file type, owning app, owning app version and device id) and
 * carries them across a Parcel. The wire form is a version int of 1 followed by the five strings
 * in that order. createFromParcel reads them back through the setters in the same order. Any of
 * the fields may be null, and a null written to the parcel reads back as null.
 */
package com.motorola.csp.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPLog;

public class CloudFileFilter implements Parcelable {
    
    public static final String TAG = CloudFileFilter.class.getSimpleName();

    private String category;
    private String fileType;
    private String owningApp;
    private String owningAppVersion;
    /**
     * deviceId has a setter but no getter, so outside this class it only travels through the
     * parcel.
     */
    private String deviceId;
    
    public static Parcelable.Creator<CloudFileFilter> CREATOR = new Parcelable.Creator<CloudFileFilter>() {

        @Override
        public CloudFileFilter createFromParcel(Parcel source) {
            CloudFileFilter filter = new CloudFileFilter();
            int version = source.readInt();
            // Only version 1 is decoded. Any other value logs an error and returns a filter whose
            // five fields are all null.
            if (version == 1) {
                filter.setCategory(source.readString());
                filter.setFileType(source.readString());
                filter.setOwningApp(source.readString());
                filter.setOwningAppVersion(source.readString());
                filter.setDeviceId(source.readString());
            } else {
                CSPLog.e(TAG, "Version " + version + " is not supported");
            }
            return filter;
        }

        @Override
        public CloudFileFilter[] newArray(int size) {
            return new CloudFileFilter[size];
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
        dest.writeString(getCategory());
        dest.writeString(getFileType());
        dest.writeString(getOwningApp());
        dest.writeString(getOwningAppVersion());
        // Written straight from the field because there is no getter for it.
        dest.writeString(deviceId);
    }
    
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getOwningApp() {
        return owningApp;
    }

    public void setOwningApp(String owningApp) {
        this.owningApp = owningApp;
    }

    public String getOwningAppVersion() {
        return owningAppVersion;
    }

    public void setOwningAppVersion(String owningAppVersion) {
        this.owningAppVersion = owningAppVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}

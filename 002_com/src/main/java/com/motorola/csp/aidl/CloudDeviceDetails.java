/*
 * Carries a device id across the CSP binder in a versioned parcel: an int version, now 1, then the
 * id string.
 */
package com.motorola.csp.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPLog;

public class CloudDeviceDetails implements Parcelable {

    private String deviceId;
    public static final String TAG = CloudDeviceDetails.class.getSimpleName();

    public static Parcelable.Creator<CloudDeviceDetails> CREATOR = new Creator<CloudDeviceDetails>() {

        @Override
        public CloudDeviceDetails createFromParcel(Parcel source) {
            CloudDeviceDetails cdd = new CloudDeviceDetails();
            int version = source.readInt();
            // Any other version is logged and gives an object with a null id, and the id string is
            // not read.
            if (version == 1) {
                cdd.deviceId = source.readString();
            } else {
                CSPLog.e(TAG, "Version " + version + " of CloudDeviceDetails is not supported");
            }
            return cdd;
        }

        @Override
        public CloudDeviceDetails[] newArray(int size) {
            return new CloudDeviceDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the id only after version 1, so this method and the CREATOR must
        // change together and keep the same field order.
        int version = 1;
        dest.writeInt(version);
        dest.writeString(deviceId);
    }
}

/*
 * Wraps one CloudFileDetails as a result on top of VoidResult's parceled fields. writeToParcel
 * writes the parent part, a version int of 1, and the details as a nested Parcelable.
 * readFromParcel consumes them in the same order.
 */
package com.motorola.csp.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPLog;

public class CloudFileDetailsResult extends VoidResult {

    public static final String TAG = CloudFileDetails.class.getSimpleName();

    public static Parcelable.Creator<CloudFileDetailsResult> CREATOR = new Creator<CloudFileDetailsResult>() {
        public CloudFileDetailsResult createFromParcel(Parcel source) {
            CloudFileDetailsResult ret = new CloudFileDetailsResult();
            ret.readFromParcel(source);
            return ret;
        }

        public CloudFileDetailsResult[] newArray(int size) {
            return new CloudFileDetailsResult[size];
        }
    };

    private CloudFileDetails cloudFileDetails;

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        int version = parcel.readInt();
        if (version == 1) {
            // readParcelable with this class's loader finds CloudFileDetails.CREATOR from the
            // class name that writeParcelable stored. A null written value reads back as null.
            setCloudFileDetails((CloudFileDetails) parcel.readParcelable(getClass().getClassLoader()));
        } else {
            // Other versions are only logged, and cloudFileDetails stays null.
            CSPLog.e(TAG, "Version " + version + " is not supported");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int version = 1;
        dest.writeInt(version);
        dest.writeParcelable(getCloudFileDetails(), 0);
    }

    public CloudFileDetails getCloudFileDetails() {
        return cloudFileDetails;
    }

    public void setCloudFileDetails(CloudFileDetails cloudFileDetails) {
        this.cloudFileDetails = cloudFileDetails;
    }
}

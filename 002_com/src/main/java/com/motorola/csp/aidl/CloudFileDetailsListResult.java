/*
 * Returns a list of CloudFileDetails as a result, layered on VoidResult's parceled fields.
 * writeToParcel writes the parent part, a version int of 1, and then the list with writeTypedList.
 * readFromParcel reads in that same order and builds each element through
 * CloudFileDetails.CREATOR. The getter and setter log every call at debug level.
 */
package com.motorola.csp.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPLog;

import java.util.ArrayList;
import java.util.List;

public class CloudFileDetailsListResult extends VoidResult {
    public static final String TAG = CloudFileDetailsListResult.class.getSimpleName();

    public static Parcelable.Creator<CloudFileDetailsListResult> CREATOR = new Creator<CloudFileDetailsListResult>() {
        public CloudFileDetailsListResult createFromParcel(Parcel source) {
            CloudFileDetailsListResult ret = new CloudFileDetailsListResult();
            ret.readFromParcel(source);
            return ret;
        }

        public CloudFileDetailsListResult[] newArray(int size) {
            return new CloudFileDetailsListResult[size];
        }
    };
    
    private List<CloudFileDetails> cloudFileDetailsList;

    public List<CloudFileDetails> getCloudFileDetailsList() {
        CSPLog.d(TAG, "getCloudFileDetailsList");
        return cloudFileDetailsList;
    }

    public void setCloudFileDetailsList(List<CloudFileDetails> cloudFileDetailsList) {
        CSPLog.d(TAG, "setCloudFileDetailsList");
        this.cloudFileDetailsList = cloudFileDetailsList;
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        CSPLog.d(TAG, "readFromParcel ");
        int version = parcel.readInt();
        if (version == 1) {
            // readTypedList fills the list it is given in place, so one is created only when none
            // exists yet. A list set earlier is reused and ends up holding exactly the parceled
            // elements.
            if (cloudFileDetailsList == null) {
                cloudFileDetailsList = new ArrayList<CloudFileDetails>();
            }
            parcel.readTypedList(cloudFileDetailsList, CloudFileDetails.CREATOR);
            // The list is already the field, so this call only adds a debug log line.
            setCloudFileDetailsList(cloudFileDetailsList);
        } else {
            // For any version but 1 only an error is logged, and the list is left as it was.
            CSPLog.e(TAG, "Version " + version + " is not supported");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        CSPLog.d(TAG, "writeToParcel");
        int version = 1;
        dest.writeInt(version);
        dest.writeTypedList(getCloudFileDetailsList());
    }
}

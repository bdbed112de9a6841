/*
 * Returns a list of CloudDeviceDetails as a result, layered on VoidResult's parceled fields.
 * writeToParcel writes the parent part, a version int of 1, and then the list with writeTypedList.
 * readFromParcel reads in that same order and builds the elements through
 * CloudDeviceDetails.CREATOR. The getter and setter log each call at debug level.
 */
package com.motorola.csp.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPLog;

import java.util.ArrayList;
import java.util.List;

public class CloudDeviceDetailsListResult extends VoidResult {
    public static final String TAG = CloudDeviceDetailsListResult.class.getSimpleName();

    public static Parcelable.Creator<CloudDeviceDetailsListResult> CREATOR = new Creator<CloudDeviceDetailsListResult>() {
        public CloudDeviceDetailsListResult createFromParcel(Parcel source) {
            CloudDeviceDetailsListResult ret = new CloudDeviceDetailsListResult();
            ret.readFromParcel(source);
            return ret;
        }

        public CloudDeviceDetailsListResult[] newArray(int size) {
            return new CloudDeviceDetailsListResult[size];
        }
    };
    
    private List<CloudDeviceDetails> cloudDeviceDetailsList;

    public List<CloudDeviceDetails> getCloudDeviceDetailsList() {
        CSPLog.d(TAG, "getCloudDeviceDetailsList");
        return cloudDeviceDetailsList;
    }

    public void setCloudDeviceDetailsList(List<CloudDeviceDetails> cloudDeviceDetailsList) {
        CSPLog.d(TAG, "setCloudDeviceDetailsList");
        this.cloudDeviceDetailsList = cloudDeviceDetailsList;
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        CSPLog.d(TAG, "readFromParcel ");
        int version = parcel.readInt();
        if (version == 1) {
            // readTypedList fills the list it is given in place, so one is created only if none
            // exists yet. A list that was already set is reused and ends up holding exactly the
            // parceled elements.
            if (cloudDeviceDetailsList == null) {
                cloudDeviceDetailsList = new ArrayList<CloudDeviceDetails>();
            }
            parcel.readTypedList(cloudDeviceDetailsList, CloudDeviceDetails.CREATOR);
            // The list is already the field, so this call only adds a debug log line.
            setCloudDeviceDetailsList(cloudDeviceDetailsList);
        } else {
            // For any version but 1 only an error is logged, and the list keeps whatever it held
            // before.
            CSPLog.e(TAG, "Version " + version + " is not supported");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        CSPLog.d(TAG, "writeToParcel");
        int version = 1;
        dest.writeInt(version);
        dest.writeTypedList(getCloudDeviceDetailsList());
    }
}

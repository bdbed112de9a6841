/*
 * Wraps a CSPSettings object as a result, layered on VoidResult's parceled fields. The parent's
 * part is written and read first. Then come a version int of 1 and the settings as a nested
 * Parcelable.
 */
package com.motorola.csp.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPLog;

public class CSPSettingsResult extends VoidResult {
    public static Parcelable.Creator<CSPSettingsResult> CREATOR = new Parcelable.Creator<CSPSettingsResult>() {

        public CSPSettingsResult createFromParcel(Parcel source) {
            CSPSettingsResult res = new CSPSettingsResult();
            res.readFromParcel(source);
            return res;
        }

        public CSPSettingsResult[] newArray(int size) {
            return new CSPSettingsResult[size];
        }
    };
    private CSPSettings settings;

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        int version = parcel.readInt();
        switch (version) {
        case 1:
            // readParcelable uses this class's loader to find the CSPSettings CREATOR by the class
            // name that writeParcelable stored. A null settings written on the other side reads
            // back as null.
            setSettings((CSPSettings) parcel.readParcelable(getClass().getClassLoader()));
            break;
        default:
            // On an unknown version nothing after the version int is read, and settings stays
            // null.
            CSPLog.e(TAG, "Version " + version + " of CSPSettingsResult is not supported");
        }
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int version = 1;
        dest.writeInt(version);
        dest.writeParcelable(getSettings(), 0);
    }
    
    public CSPSettings getSettings() {
        return settings;
    }

    public void setSettings(CSPSettings settings) {
        this.settings = settings;
    }
}

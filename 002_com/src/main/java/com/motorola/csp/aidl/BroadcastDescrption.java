/*
 * Describes a broadcast by its action, receiver permission and notify flag, and carries these
 * across a Parcel. writeToParcel writes a version int of 1, then action, permission and flag in
 * that order. The CREATOR reads them back in the same order, so a new field must be added to both
 * sides at the same position.
 */
package com.motorola.csp.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPLog;
import com.motorola.csp.util.CSPUtils;

public class BroadcastDescrption implements Parcelable {

    private String action;
    private String receiverPermission;
    /**
     * Starts as false and keeps that value when a parcel with an unsupported version is read.
     */
    private boolean notify = false;
    
    public static final String TAG = BroadcastDescrption.class.getSimpleName();

    public static Parcelable.Creator<BroadcastDescrption> CREATOR = new Creator<BroadcastDescrption>() {

        @Override
        public BroadcastDescrption createFromParcel(Parcel source) {
            int version = source.readInt();
            BroadcastDescrption lfd = new BroadcastDescrption();
            // Only version 1 is decoded. For any other value an error is logged and nothing past
            // the version int is read. The instance comes back with a null action, a null
            // permission and notify false.
            if (version == 1) {
                lfd.action = source.readString();
                lfd.receiverPermission = source.readString();
                lfd.notify = CSPUtils.byteToBool(source.readByte());
            } else {
                CSPLog.e(TAG, "Version " + version + " of BroadcastDescrption is not supported");
            }
            return lfd;
        }

        @Override
        public BroadcastDescrption[] newArray(int size) {
            return new BroadcastDescrption[size];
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
        dest.writeString(action);
        dest.writeString(receiverPermission);
        dest.writeByte(CSPUtils.boolToByte(notify));
    }

    @Override
    public String toString() {
        // Builds a multi-line dump of action and permission only; the notify flag isn't printed,
        // and null strings appear as "null".
        StringBuilder sb = new StringBuilder();
        sb.append(LocalFileDetails.class.getSimpleName()).append(" {\n");
        sb.append("action = ").append(getAction()).append("\n");
        sb.append("receiverPermission = ").append(getReceiverPermission()).append("\n");
        sb.append("}");
        return sb.toString();
    }
    
    public String getAction() {
        return action;
    }

    public String getReceiverPermission() {
        return receiverPermission;
    }
}

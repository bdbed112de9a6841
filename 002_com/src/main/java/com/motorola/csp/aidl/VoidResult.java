/*
 * Parcelable result of a CSP call that holds an optional Exception. writeToParcel sends a version
 * int and then the exception as a Serializable. The CREATOR reads them back through
 * readFromParcel.
 */
package com.motorola.csp.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPLog;

/**
 * Result of a CSP call; carries across the exception the service met, if any.
 */
public class VoidResult implements Parcelable {
    public static final String TAG = VoidResult.class.getSimpleName();

    public static Parcelable.Creator<VoidResult> CREATOR = new Parcelable.Creator<VoidResult>() {

        public VoidResult createFromParcel(Parcel source) {
            VoidResult res = new VoidResult();
            res.readFromParcel(source);
            return res;
        }

        public VoidResult[] newArray(int size) {
            return new VoidResult[size];
        }
    };
    /**
     * Null when the service met no exception; hasException tests just that.
     */
    private Exception exception;

    /**
     * Protected, so a subclass can call it. Version 1 reads the exception; any other version is
     * logged and leaves the exception null.
     */
    protected void readFromParcel(Parcel parcel) {
        int version = parcel.readInt();
        if (version == 1) {
            setException((Exception) parcel.readSerializable());
        } else {
            CSPLog.e(TAG, "Version " + version + " of VoidResult is not supported");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int version = 1;
        dest.writeInt(version);
        // A null exception is written and read back as null; a non-null one travels as a
        // serialized object.
        dest.writeSerializable(exception);
    }

    public boolean hasException() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}

/*
 * Carries one boolean across a Parcel, on top of the fields VoidResult writes. writeToParcel lets
 * the parent write first, then writes a version int of 1 and then the value as one byte.
 * readFromParcel reads in the same order, so the parent's part must be consumed before the version
 * is read.
 */
package com.motorola.csp.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.csp.util.CSPLog;
import com.motorola.csp.util.CSPUtils;

public class BooleanResult extends VoidResult {
    public static Parcelable.Creator<BooleanResult> CREATOR = new Parcelable.Creator<BooleanResult>() {

        @Override
        public BooleanResult[] newArray(int size) {
            return new BooleanResult[size];
        }

        @Override
        public BooleanResult createFromParcel(Parcel source) {
            BooleanResult res = new BooleanResult();
            res.readFromParcel(source);
            return res;
        }
    };
    private boolean result;
    public static final String TAG = BooleanResult.class.getSimpleName();

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // An unknown version is only logged: nothing after the version int is read, and result
        // keeps its default of false.
        int version = parcel.readInt();
        switch (version) {
        case 1:
            setResult(CSPUtils.byteToBool(parcel.readByte()));
            break;
        default:
            CSPLog.e(TAG, "Version " + version + " is not supported");
        }
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int version = 1;
        dest.writeInt(version);
        // CSPUtils.boolToByte here pairs with CSPUtils.byteToBool on the reading side, so the
        // value fits in a single byte.
        dest.writeByte(CSPUtils.boolToByte(getResult()));
    }
    
    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}

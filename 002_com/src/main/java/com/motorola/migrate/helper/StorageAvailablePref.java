/*
 * Preference row that compares the kilobytes selected for transfer with the free space left after
 * a reserved buffer, colouring the selected amount and showing an error line when it does not fit.
 * Callers supply the figures through set, and later setOccupied as the selection changes;
 * onBindView fills the layout only once all four values are non-null, and set always fills all
 * four. initTitle writes the selected and available texts, getPretty formats the leave-free amount
 * and setError reveals the error row.
 */
package com.motorola.migrate.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.Preference;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.migrate.R;

/**
 * Custom summary view for amount of storage available etc.
 */
public class StorageAvailablePref extends Preference {
    private static final String TAG = FLSUtils.SummaryTag.FS_Dst.prefix("StoragePref");
    /**
     * Also used as the kilobyte-to-byte factor, since formatFileSize expects bytes.
     */
    public static final int KBYTES_TO_MB = 1024;
    public static final int KBYTES_TO_GB = 1024 * KBYTES_TO_MB;

    private Long mAvailKb;
    private Long mOccupiedKb;
    private Long mOrigOccupiedKb;
    private Long mBufferKb;

    public StorageAvailablePref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public StorageAvailablePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StorageAvailablePref(Context context) {
        super(context);
        init();
    }

    public static final float toGb(long availKb) {
        return Float.valueOf(Long.valueOf(availKb).floatValue() / KBYTES_TO_GB);
    }

    private void init() {
        setLayoutResource(R.layout.layout_pref_available_storage);
    }


    /**
     * All sizes are in kilobytes; occupied starts at the original occupied value until setOccupied
     * changes it.
     */
    public void set(long availKb, long originalOccupiedKb, long bufferKb) {
        mAvailKb = availKb;
        mBufferKb = bufferKb;
        mOrigOccupiedKb = originalOccupiedKb;
        setOccupied(mOrigOccupiedKb);
    }

    public void setOccupied(long occupiedKb) {
        mOccupiedKb = occupiedKb;
    }

    protected void onBindView(View view) {
        if (mAvailKb != null && mBufferKb != null && mOccupiedKb != null && mOrigOccupiedKb != null) {
            View errorParent = view.findViewById(R.id.layout_pref_error_parent);
            // Hidden on every bind so an error shown earlier goes away once the selection fits.
            errorParent.setVisibility(View.INVISIBLE);

            // Free space minus buffer, floored at zero: 5,000,000 KB free with a 1,000,000 KB
            // buffer leaves 4,000,000.
            long availDiscountBufferKb = ((mAvailKb - mBufferKb) < 0) ? 0 : (mAvailKb - mBufferKb);

            // Show the info on pull-up summary screen
            initTitle(availDiscountBufferKb, mOccupiedKb, view);

            // Used only in the log below: free space minus occupied, or all free space if occupied
            // exceeds it, capped at the buffer.
            long availAfterRestoreKb = ((mAvailKb - mOccupiedKb) < 0) ? mAvailKb : (mAvailKb - mOccupiedKb);
            availAfterRestoreKb = Math.min(availAfterRestoreKb, mBufferKb);

            TextView origAvailGb = (TextView) view.findViewById(R.id.layout_pref_leavefree);
            origAvailGb.setText(getContext().getString(R.string.will_leave_space, getPretty(Math.min(mAvailKb, mBufferKb))));


            // 2) Let user know about not being enough storage or currently selected contents may add up to more than total free minus buffer
            if (mOccupiedKb > availDiscountBufferKb) {
                // Default message; with an SD card slot it is replaced when the card lacks room or
                // is not mounted.
                int error = R.string.error_not_everything_xfer_uncheck;

                if (FLSUtils.isSdcardSlotAvailable(getContext())) {
                    if (FLSUtils.isSdcardNotEnoughAvail(getContext(), mOccupiedKb)) {
                        error = R.string.error_sdcard_notenough;
                    } else if (!FLSUtils.isSdcardMounted(getContext())) {
                        error = R.string.error_sdcard_notmounted;
                    }
                }

                // Set error message
                setError(error, errorParent);
            }

            FLSUtils.d(TAG, "onBindView: avail " + availDiscountBufferKb / 1024 + ", max " + mOrigOccupiedKb/1024  + ", availAfterRestore " + availAfterRestoreKb/1024 + ", origAvail " + mAvailKb/1024);
            super.onBindView(view);
        }
    }

    @SuppressLint("ResourceAsColor")
    private void initTitle(long availDiscountBufferKb, long occupiedKb, View parent) {
        // 1) show how much selected for xfer
        TextView selected = (TextView) parent.findViewById(R.id.layout_pref_selectedspace);
        selected.setText(getContext().getString(R.string.selected_space, Formatter.formatFileSize(getContext(), occupiedKb * KBYTES_TO_MB)));

        // 2a) color if over space allowed
        if (occupiedKb/1024 > availDiscountBufferKb/1024) {
            // Compared in whole megabytes, so 4,000,500 KB against 4,000,000 KB is 3906 to 3906
            // and stays green, though onBindView's kilobyte check still shows the error.
            selected.setTextColor(getContext().getResources().getColor(R.color.red));
        } else {
            selected.setTextColor(getContext().getResources().getColor(R.color.green));
        }

        // 2) show how much avail
        TextView available = (TextView) parent.findViewById(R.id.layout_pref_availspace);
        available.setText(getContext().getString(R.string.available_space, Formatter.formatFileSize(getContext(), availDiscountBufferKb * KBYTES_TO_MB)));
    }

    private String getPretty(long kb) {
        String rtn = null;
        // Under 1024 KB shown as KB, under 1,048,576 as whole MB truncated (1,536 KB gives 1),
        // larger as a fractional GB (2,621,440 KB gives 2.5).
        if (kb < KBYTES_TO_MB) {
            rtn = getContext().getString(R.string.xfer_kb, kb);
        } else if (kb < KBYTES_TO_GB) {
            long mb = kb / KBYTES_TO_MB;
            rtn = getContext().getString(R.string.xfer_mb, mb);
        } else {
            float gb = toGb(kb);
            rtn = getContext().getString(R.string.xfer_gb, gb);
        }
        return rtn;
    }

    private void setError(int resId, View parent) {
        // Grab the text view within the prefernece view
        TextView errorMsg = (TextView) parent.findViewById(R.id.layout_pref_error);
        // Makes visible the error row that onBindView hides at the start of each bind.
        parent.setVisibility(View.VISIBLE);
        errorMsg.setText(resId);
    }
}

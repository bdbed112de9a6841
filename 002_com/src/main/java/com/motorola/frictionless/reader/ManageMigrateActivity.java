/*
 * Reads a migrate state and a bitmask transfer method from the launching intent and reduces the
 * method to 1 for reader or 2 for writer. If the writer is enabled and the state is "before", it
 * shows a managed single-choice transfer-method dialog; otherwise it shows a prompt whose web
 * links can be tapped. The list listener records the pick in mSelectedTransferMethod, which
 * onCreateDialog first seeds from mTransferMethod. Pressing OK with a different pick returns
 * RESULT_OK carrying "selected_method". Cancel, back or the negative button finish with no result
 * set.
 */
package com.motorola.frictionless.reader;

import static com.motorola.frictionless.common.FLSUtils.d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.FSDialogFactory;
import com.motorola.frictionless.common.FSDialogFactory.OnTwoOptionClickListener;
import com.motorola.migrate.R;

import java.util.ArrayList;
import java.util.List;

public class ManageMigrateActivity extends Activity {
    private static final String TAG = FLSUtils.SummaryTag.FS_Rdr.prefix("ManageMigrate");
    /**
     * Id passed to showDialog and matched in onCreateDialog's switch.
     */
    private static final int DIALOG_TRANSFER_METHOD = 0;

    List<SettingItemPair> mManageItems = null;
    private Dialog mDialog;
    /**
     * Holds 4 until onCreate reduces it to 1 (reader) or 2 (writer).
     */
    private int mTransferMethod = 4;
    /**
     * Pick made in the dialog list, in the same 1/2 coding as mTransferMethod.
     */
    private int mSelectedTransferMethod = 0;
    /**
     * Only the value "before" leads to the transfer-method dialog.
     */
    private String mMigrateState = null;
    private Context mContext = null;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mManageItems = new ArrayList<SettingItemPair>();

        Intent intent = getIntent();

        mMigrateState = intent.getStringExtra("migrate_state");
        d(TAG, "mMigrateState=" + mMigrateState);

        // A missing extra gives 4, and 4 & 1 is 0, so the default is writer mode (2). A value of 3
        // has bit 1 set and gives reader mode (1).
        int transferMethod = intent.getIntExtra("selected_method", 4);
        d(TAG, "transferMethod=" + transferMethod);

        // Bit 1 selects reader mode, otherwise writer mode
        if ((transferMethod & 1) != 0) {
            d(TAG, "Migrate in Reader mode");
            mTransferMethod = 1;
        } else {
            d(TAG, "Migrate in Writer mode");
            mTransferMethod = 2;
        }

        final String writerText = this.getString(R.string.transfer_method_writer);
        String desc = writerText;
        if ((transferMethod & 1) != 0) {
            desc = this.getString(R.string.transfer_method_reader);
        } else if ((transferMethod & 2) != 0) {
            desc = this.getString(R.string.transfer_method_writer);
        }

        // mMigrateState is checked for null before equals, because the extra may be absent.
        if (FLSUtils.isWriterEnabled(mContext)
                && mMigrateState != null
                && mMigrateState.equals("before")) {
            // On the first call the activity builds the dialog through onCreateDialog and then
            // manages it itself.
            showDialog(DIALOG_TRANSFER_METHOD);
        } else {
            showReaderPrompt();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog ret = null;
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        OnCancelListener onCancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        };

        FSDialogFactory dialogFactory = FSDialogFactory.getFactory();
        switch (id) {
            case DIALOG_TRANSFER_METHOD:
                OnTwoOptionClickListener transferMethodDialogOnClickListener
                        = new FSDialogFactory.OnTwoOptionClickListener() {
                            @Override
                            public void onNegativeClicked() {
                                finish();
                            }

                            @Override
                            public void onPositiveClicked() {
                                onTransferMethodChange();
                            }
                        };

                // List index 1 is the reader, index 0 the writer
                OnClickListener transferMethodSelectedListener = new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Indices other than 0 and 1 leave the earlier pick unchanged.
                                if (which == 1) {
                                    mSelectedTransferMethod = 1;
                                } else if (which == 0) {
                                    mSelectedTransferMethod = 2;
                                }
                            }
                        };
                // Maps the method to a list index, the reverse of the listener's mapping: method 1
                // checks index 1 and method 2 checks index 0.
                int checkedItem = 0;
                d(TAG, "onCreateDialog mTransferMethod = " + mTransferMethod);
                if (mTransferMethod == 1) {
                    checkedItem = 1;
                } else if (mTransferMethod == 2) {
                    checkedItem = 0;
                }
                // The seed means pressing OK without touching the list counts as no change.
                mSelectedTransferMethod = mTransferMethod;
                // Cancel is the negative button and OK the positive; onCancelListener handles back
                // or touches outside the dialog.
                ret = dialogFactory.build(this,
                        R.string.transfer_method,
                        R.array.transfer_method_list,
                        checkedItem,
                        android.R.string.cancel,
                        android.R.string.ok,
                        transferMethodDialogOnClickListener,
                        onCancelListener,
                        transferMethodSelectedListener);
                break;
            default:
                // Any other id is left to the platform.
                ret = super.onCreateDialog(id, args);
        }
        return ret;
    }

    private void onTransferMethodChange() {

        d(TAG, "onTransferMethodChange = " + mTransferMethod);
        // The result is set only on a real change. For example, starting in writer (2) and picking
        // index 1 gives 1, so "selected_method" is 1. Picking the same method finishes with
        // RESULT_CANCELED.
        if (mSelectedTransferMethod != mTransferMethod) {
            Intent intent = new Intent();
            intent.putExtra("selected_method", mSelectedTransferMethod);

            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onStop() {
        // mDialog only ever holds the reader prompt, so it is dismissed here and the field
        // cleared. The managed transfer dialog is not stored in it.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
        super.onStop();
    }

    private void showReaderPrompt() {
        // Closes any earlier prompt so only one is shown at a time.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        SpannableString message =
                new SpannableString(mContext.getText(R.string.reader_prompt_message));
        // Turns web URLs in the message text into link spans; LinkMovementMethod below makes them
        // respond to taps.
        Linkify.addLinks(message, Linkify.WEB_URLS);

        // A null listener on OK means the button only dismisses the dialog.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                    .setTitle(R.string.reader_prompt_title)
                    /** Cancellable with back key or touch outside */
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, null)
                        .setMessage(message);
        // setting up the dialog
        mDialog = builder.create();

        // show the dialog
        mDialog.show();

        // Make the textview clickable. Must be called after show()
        ((TextView) mDialog.findViewById(android.R.id.message)).setMovementMethod(
                LinkMovementMethod.getInstance());
    }

    /**
     * Fixed name and state pair, set only through the constructor.
     */
    private class SettingItemPair {
        private String name;
        private String state;

        SettingItemPair(String nm, String st) {
            name = nm;
            state = st;
        }

        public String getName() {
            return name;
        }

        public String getState() {
            return state;
        }
    }
}

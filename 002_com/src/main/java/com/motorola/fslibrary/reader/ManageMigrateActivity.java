/*
 * Shows a settings list and lets the user pick a transfer method in a dialog, returning the choice
 * to the caller. onCreate reads the migrate_state and selected_method extras and reduces the
 * method to 1 (reader) or 2 (writer). It adds the single transfer-method row only when the writer
 * is enabled and the state is "before". Tapping that row opens dialog 0, whose radio choice
 * updates mSelectedTransferMethod. OK calls onTransferMethodChange, which sets RESULT_OK with the
 * new method only if it changed and then finishes. Cancel, back and the negative button finish
 * without calling setResult.
 */
package com.motorola.fslibrary.reader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.motorola.fslibrary.FLSUtils;
import com.motorola.fslibrary.FSDialogFactory;
import com.motorola.migrate.R;

import java.util.ArrayList;
import java.util.List;

public class ManageMigrateActivity extends ListActivity {
    private static final String TAG = FLSUtils.SummaryTag.FS_Rdr.prefix("ManageMigrate");

    // transfer method bits: 1 = reader, 2 = writer, 4 = all
    private int mTransferMethod = 4;
    /**
     * Pending choice from the dialog, seeded from mTransferMethod when dialog 0 is built and
     * compared against it on OK.
     */
    private int mSelectedTransferMethod = 0;

    private String mMigrateState = null;
    private Context mContext = null;

    /**
     * The same list backs the adapter and is read directly by getView, so rows and entries share
     * positions.
     */
    List<SettingItemPair> mManageItems = null;

    /**
     * Row model: the name fills a row's first line and the state fills its second.
     */
    private class SettingItemPair {
        private String name;
        private String state;

        SettingItemPair(String name, String state) {
            this.name = name;
            this.state = state;
        }

        public String getName() {
            return this.name;
        }

        public String getState() {
            return this.state;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        mManageItems = new ArrayList<ManageMigrateActivity.SettingItemPair>();

        Intent i = getIntent();
        mMigrateState = i.getStringExtra("migrate_state");
        FLSUtils.d(TAG,  "mMigrateState=" + mMigrateState);
        // A missing extra defaults to 4, whose reader bit is clear, so it leads to writer mode
        // below.
        int transferMethod = i.getIntExtra("selected_method", 4);
        FLSUtils.d(TAG, "transferMethod=" + transferMethod);

        // For example, 1 or 3 has bit 1 set and becomes reader (1); 2 or 4 becomes writer (2).
        // setTheme runs before setContentView so the reader theme reaches the inflated views.
        if ((transferMethod & 1) != 0) {
            setTheme(R.style.ReaderAppTheme);
            FLSUtils.d(TAG, "Migrate in Reader mode");
            mTransferMethod = 1;
        } else {
            FLSUtils.d(TAG, "Migrate in Writer mode");
            mTransferMethod = 2;
        }

        setContentView(R.layout.activity_manage_migrate);

        if (FLSUtils.isWriterEnabled(mContext)) {
            // The constant-first check is unneeded here because null is tested first; any state
            // other than "before", such as "after", leaves the list empty.
            if (mMigrateState != null && mMigrateState.equals("before")) {
                String state = getString(R.string.transfer_method_writer);
                // Bit 1 wins over bit 2, and a value with neither bit set, such as 4, keeps the
                // writer label.
                if ((transferMethod & 1) != 0) {
                    state = getString(R.string.transfer_method_reader);
                } else if ((transferMethod & 2) != 0) {
                    state = getString(R.string.transfer_method_writer);
                }

                mManageItems.add(new SettingItemPair(getString(R.string.transfer_method), state));
            }
        }

        ArrayAdapter<SettingItemPair> adapter = new ArrayAdapter<SettingItemPair>(
                this, android.R.layout.simple_list_item_2, mManageItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TwoLineListItem row;
                // Recycled rows are reused; new ones are inflated without a parent.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = (TwoLineListItem) inflater.inflate(android.R.layout.simple_list_item_2, null);

                } else {
                    row = (TwoLineListItem) convertView;
                }

                // Text appearance is reapplied on every bind because a recycled row may carry
                // earlier styling.
                SettingItemPair data = mManageItems.get(position);
                row.getText1().setText(data.getName());
                row.getText1().setTextAppearance(mContext, R.style.InstructionalCopyHAppearance);
                row.getText2().setText(data.getState());
                row.getText2().setTextAppearance(mContext, R.style.InstructionalCopyBodyAppearance);
                return row;
            }
        };

        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        CharSequence title, summary;

        String itemName = "";
        String itemState;

        // The cast relies on every row being the TwoLineListItem built in getView.
        TwoLineListItem item = (TwoLineListItem)v;
        if (item != null) {
            title = item.getText1().getText();
            summary = item.getText2().getText();
            if (title != null) {
                itemName = title.toString();
                FLSUtils.d(TAG,  "itemName=" + itemName);
            }

            if (summary != null) {
                itemState = summary.toString();
                FLSUtils.d(TAG,  "itemState=" + itemState);
            }
        }

        // The row is identified by comparing its displayed title with the transfer_method string.
        if (itemName != null && itemName.equals(getString(R.string.transfer_method))) {
            // Through the activity-managed dialog mechanism, onCreateDialog runs for id 0 only on
            // its first show.
            showDialog(0);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        Dialog dialog = null;

        // Cancelling ends the activity without calling setResult, so the caller gets no new
        // method.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // simply exiting
                finish();
            }
        };

        FSDialogFactory dFactory = FSDialogFactory.getFactory();
        switch (id) {
            case 0:

                FSDialogFactory.OnTwoOptionClickListener transferMethodDialogListener =
                        new FSDialogFactory.OnTwoOptionClickListener() {
                    @Override
                    public void onNegativeClicked() {
                        finish();
                    }

                    @Override
                    public void onPositiveClicked() {
                        onTransferMethodChange();
                    }
                };

                DialogInterface.OnClickListener transferMethodSelectedListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Index 0 of transfer_method_list maps to writer (2) and index 1 maps to
                        // reader (1); other indexes leave the selection unchanged.
                        if (which == 1) {
                            mSelectedTransferMethod = 1;
                        } else if (which == 0) {
                            mSelectedTransferMethod = 2;
                        }
                    }
                };

                // The preselected index mirrors the mapping above: reader 1 checks index 1 and
                // writer 2 checks index 0.
                int checkedItem = 0;
                FLSUtils.d(TAG,  "onCreateDialog mTransferMethod = " + mTransferMethod);
                if (mTransferMethod == 1) {
                    checkedItem = 1;
                } else if (mTransferMethod == 2) {
                    checkedItem = 0;
                }

                // Seeding with the current method means pressing OK without changing the choice
                // produces no result.
                mSelectedTransferMethod = mTransferMethod;
                dialog = dFactory.build(this, R.string.transfer_method, R.array.transfer_method_list,
                        checkedItem, android.R.string.cancel, android.R.string.ok,
                        transferMethodDialogListener, cancelListener,
                        transferMethodSelectedListener);
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    private void onTransferMethodChange() {
        FLSUtils.d(TAG,  "onTransferMethodChange = " + mTransferMethod);
        // For example, opened in reader mode (1) and switched to index 0 gives 2, which differs,
        // so RESULT_OK carries selected_method=2. An unchanged choice only finishes.
        if (mSelectedTransferMethod != mTransferMethod) {
            Intent result = new Intent();
            result.putExtra("selected_method", mSelectedTransferMethod);

            setResult(RESULT_OK, result);
        }
        finish();
    }
}

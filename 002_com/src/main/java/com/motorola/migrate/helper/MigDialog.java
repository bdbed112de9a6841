/*
 * Shows a fixed set of non-cancelable alert dialogs, each described by an enum constant that holds
 * string resource ids for its buttons, title and message. A caller creates one with newInstance,
 * which stores the constant's name in the fragment arguments, and then calls showDialog, which
 * removes any fragment already shown under that name before showing this one. In onCreate the name
 * is turned back into the constant, and onCreateDialog builds the dialog from its resource ids.
 * Button clicks go to a handler given at creation or, if none was given, to the hosting activity
 * when it implements the handler interface.
 */
package com.motorola.migrate.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.migrate.R;

@TargetApi(17)
public class MigDialog extends DialogFragment {
    /**
     * Each constant holds four string resource ids in the order positive button, negative button,
     * title, message; onCreateDialog adds a button only when its id is above zero.
     */
    public enum MigDialogType {
        ERROR_UNABLE_TO_CLOUDPAIR(android.R.string.ok, R.string.exit, R.string.cloudpair_fail_title,
                R.string.cloudpair_fail_msg),
        ERROR_NO_HYDRA_USER_SELECTED(R.string.cloudpair_add_account, R.string.exit,
                R.string.cloudpair_nouser_title, R.string.cloudpair_nouser_msg),
        CONFIRM_DELETE_CLOUD_DATA(R.string.motosync_delete, android.R.string.cancel,
                R.string.motosync_deletecloud_command, R.string.motosync_sure_delete_cloud);

        public int positiveStr;
        public int negativeStr;
        public int titleStr;
        public int msgStr;

        MigDialogType(int positiveStr, int negativeStr, int titleStr, int msgStr) {
            this.positiveStr = positiveStr;
            this.negativeStr = negativeStr;
            this.titleStr = titleStr;
            this.msgStr = msgStr;
        }
    }

    public static interface OnInteractionHandler {
        public void onDialogInteraction(MigDialogType type, MigDialogInteraction interaction);
    }

    /**
     * Only the constant's name goes into the arguments; the handler is kept in a plain field, so a
     * fragment the system recreates gets a handler back only through onAttach.
     */
    public static MigDialog newInstance(MigDialogType type, OnInteractionHandler handler) {
        MigDialog f = new MigDialog();
        Bundle args = new Bundle();
        args.putString("type", type.name());
        f.setArguments(args);
        f.setOnButtonHandler(handler);
        return f;
    }

    /**
     * The constant name doubles as the fragment tag, so an earlier dialog of the same type is
     * removed in the same transaction; with no arguments or an empty name, nothing is shown.
     */
    public void showDialog(Activity activity) {
        if (this.getArguments() != null) {
            String type = this.getArguments().getString("type");
            if (!TextUtils.isEmpty(type)) {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                Fragment prev = activity.getFragmentManager().findFragmentByTag(type);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                this.show(ft, type);
            }
        }
    }

    private MigDialogType mType;
    private OnInteractionHandler mButtonHandler;

    public void setOnButtonHandler(OnInteractionHandler handler) {
        mButtonHandler = handler;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A handler set explicitly takes precedence; the activity is used only when no handler was
        // set.
        if (mButtonHandler == null && activity instanceof OnInteractionHandler) {
            mButtonHandler = (OnInteractionHandler) activity;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // valueOf throws IllegalArgumentException for a name that matches no constant; with no
        // name stored, mType stays null and onCreateDialog throws.
        if (args != null && args.containsKey("type") && !TextUtils.isEmpty(args.getString("type"))) {
            mType = MigDialogType.valueOf(args.getString("type"));
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mType == null) {
            throw new IllegalStateException("Type must be set before dialog can be created");
        }

        // buttons
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        if (mType.positiveStr > 0) {
            initPositiveButton(b);
        }
        if (mType.negativeStr > 0) {
            initNegativeButton(b);
        }

        // Back presses and touches outside do not close the dialog, so the user has to pick a
        // button.
        b.setCancelable(false);
        b.setTitle(mType.titleStr);
        b.setMessage(mType.msgStr);

        return b.show();
    }

    private void initNegativeButton(AlertDialog.Builder b) {
        b.setNegativeButton(mType.negativeStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mButtonHandler != null) {
                    mButtonHandler.onDialogInteraction(mType,
                            MigDialogInteraction.ON_NEGATIVE_BUTTON);
                }
                // The handler runs before the fragment is dismissed, so it is called while the
                // dialog is still showing.
                MigDialog.this.dismiss();
            }
        });
    }

    private void initPositiveButton(AlertDialog.Builder b) {
        b.setPositiveButton(mType.positiveStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports the positive choice; unlike the negative listener, this one makes no
                // dismiss call of its own.
                if (mButtonHandler != null) {
                    mButtonHandler.onDialogInteraction(mType,
                            MigDialogInteraction.ON_POSITIVE_BUTTON);
                }

            }
        });
    }

    /**
     * Passed as the second argument to onDialogInteraction to tell the handler which button was
     * pressed.
     */
    public enum MigDialogInteraction {
        ON_POSITIVE_BUTTON, ON_NEGATIVE_BUTTON;
    }
}

package com.motorola.frictionless.common;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

/**
 * Dialog Factory for displaying dialogs with a different number of buttons.
 */
public class FSDialogFactory {
    private static FSDialogFactory instance = null;

    /**
     * Callback for things that need to happen on the user choice
     */
    public static interface OnThreeOptionClickListener {
        void onPositiveClicked();
        void onNetualClicked();
        void onNegativeClicked();
    }
    public static interface OnTwoOptionClickListener {
        void onPositiveClicked();
        void onNegativeClicked();
    }
    public static interface OnOneOptionClickListener {
        void onPositiveClicked();
    }
    private FSDialogFactory () {
        // Preventing this class from getting instanciated
    }

    public static FSDialogFactory getFactory () {
        if (null == instance) {
            instance = new FSDialogFactory();
        }
        return instance;
    }

    /**
     * Dialog with 1 option.
     * @param ctx
     * @param title resource id of the dialog title
     * @param message resource id for the dialog message
     * @param positiveButton
     * @param clickListener {@link OnOneOptionClickListener}
     * used to signal to user about the option chosen.
     * @param cancelListener {@link OnCancelListener} used to get notification that dialog is cancelled.
     * @return Dialog
     */
    public Dialog build (Context ctx, final int title, final int message,
                          final int positiveButton,
                          final OnOneOptionClickListener clickListener,
                          OnCancelListener cancelListener) {
        Builder bdr = new Builder(ctx);
        bdr.setTitle(title);
        bdr.setMessage(message);
        bdr.setCancelable(true);

        if(null != cancelListener) {
            bdr.setOnCancelListener(cancelListener);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        clickListener.onPositiveClicked();
                        break;
                }
            }
        };

        bdr.setPositiveButton(positiveButton, listener);
        return bdr.create();
    }

    /**
     * Dialog with 2 options.
     * @param ctx
     * @param title resource id of the dialog title.
     * @param message resource id of the dialog message.
     * @param negativeButton
     * @param positiveButton
     * @param clickListener {@link OnTwoOptionClickListener}
     * used to signal to user about the option chosen.
     * @param cancelListener {@link OnCancelListener} used to get notification that dialog is cancelled.
     * @return Dialog
     */
    public Dialog build (Context ctx, final int title, final int message,
            final int negativeButton, final int positiveButton,
            final OnTwoOptionClickListener clickListener,
            OnCancelListener cancelListener) {
        Builder bdr = new Builder(ctx);
        if(title > 0) {
            bdr.setTitle(title);
        }

        if(message > 0) {
            bdr.setMessage(message);
        }
        bdr.setCancelable(true);

        if(null != cancelListener) {
            bdr.setOnCancelListener(cancelListener);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        clickListener.onPositiveClicked();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        clickListener.onNegativeClicked();
                        break;
                }
            }
        };

        bdr.setPositiveButton(positiveButton, listener);
        bdr.setNegativeButton(negativeButton, listener);
        return bdr.create();
    }

    /**
     * Dialog with 3 options.
     * @param ctx
     * @param title resource id of the dialog title.
     * @param message resource id of the dialog message.
     * @param neutralButton
     * @param negativeButton
     * @param positiveButton
     * @param clickListener {@link OnThreeOptionClickListener}
     * used to signal to user about the option chosen.
     * @param cancelListener {@link OnCancelListener} used to get notification that dialog is cancelled.
     * @return Dialog
     */
    public Dialog build (Context ctx, final int title, final int message,
            final int neutralButton, final int negativeButton,
            final int positiveButton,
            final OnThreeOptionClickListener clickListener,
            OnCancelListener cancelListener) {
        Builder bdr = new Builder(ctx);
        bdr.setTitle(title);
        bdr.setMessage(message);
        bdr.setCancelable(true);

        if(null != cancelListener) {
            bdr.setOnCancelListener(cancelListener);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        clickListener.onPositiveClicked();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        clickListener.onNetualClicked();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        clickListener.onNegativeClicked();
                        break;
                }
            }
        };

        bdr.setPositiveButton(positiveButton, listener);
        bdr.setNeutralButton(neutralButton, listener);
        bdr.setNegativeButton(negativeButton, listener);
        return bdr.create();
    }

    /**
     * A wrapper over {@link #buildSingleChoiceAlertDialog} method
     * @param ctx
     * @param title
     * @param itemArrayID
     * @param negativeButton
     * @param positiveButton
     * @param clickListener
     * @param cancelListener
     * @param selectedListener
     * @return Dialog
     */
    public Dialog build (Context ctx, final int title, final int itemArrayID,
            final int negativeButton, final int positiveButton,
            final OnTwoOptionClickListener clickListener,
            OnCancelListener cancelListener,
            DialogInterface.OnClickListener selectedListener) {
            return buildSingleChoiceAlertDialog(ctx, title, itemArrayID, -1,
                                  negativeButton, positiveButton,
                                  clickListener, cancelListener,
                                  selectedListener);
    }

    /**
     * A wrapper over {@link #buildSingleChoiceAlertDialog} method
     * @param ctx
     * @param title
     * @param itemArrayID
     * @param selectedItem
     * @param negativeButton
     * @param positiveButton
     * @param clickListener
     * @param cancelListener
     * @param selectedListener
     * @return Dialog
     */
    public Dialog build (Context ctx, final int title, final int itemArrayID, int selectedItem,
            final int negativeButton, final int positiveButton,
            final OnTwoOptionClickListener clickListener,
            OnCancelListener cancelListener,
            DialogInterface.OnClickListener selectedListener) {
        return buildSingleChoiceAlertDialog(ctx, title, itemArrayID, selectedItem, negativeButton,
                                      positiveButton, clickListener, cancelListener, selectedListener);
    }

    /**
     * Dialog with 2 button and item array with Checked radio buttons
     *
     * @param ctx
     * @param title
     * @param itemArrayID
     * @param selectedItem
     * @param negativeButton
     * @param positiveButton
     * @param clickListener
     * @param cancelListener
     * @param selectedListener
     * @return Dialog
     */
    private Dialog buildSingleChoiceAlertDialog(Context ctx, final int title, final int itemArrayID,
            int selectedItem, final int negativeButton, final int positiveButton,
            final OnTwoOptionClickListener clickListener, OnCancelListener cancelListener,
            DialogInterface.OnClickListener selectedListener) {

        Builder builder = new Builder(ctx);
        builder.setTitle(title);
        builder.setCancelable(true);
        if(null != cancelListener) {
            builder.setOnCancelListener(cancelListener);
        }
        builder.setSingleChoiceItems(itemArrayID, selectedItem, selectedListener);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        clickListener.onPositiveClicked();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        clickListener.onNegativeClicked();
                        break;
                }
            }
        };
        builder.setPositiveButton(positiveButton, listener);
        builder.setNegativeButton(negativeButton, listener);
        return builder.create();
    }
}

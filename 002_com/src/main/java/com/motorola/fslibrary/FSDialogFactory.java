/*
 * Builds Android alert dialogs from string resource ids and returns them unshown, so the caller
 * must call show(). All dialogs come from one lazily created instance returned by getFactory().
 * Three build overloads cover a one-button dialog, a two-button dialog and a single-choice list
 * with two buttons. Each overload makes one anonymous click listener, shares it across its
 * buttons, and routes each press by its which value to the matching method of the caller's
 * callback interface.
 */
package com.motorola.fslibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class FSDialogFactory {

    /**
     * Created on the first getFactory() call and reused after that; the private constructor means
     * no other instance can be made.
     */
    private static FSDialogFactory sInstance = null;
    /**
     * Callback for dialogs that show only a positive button.
     */
    public interface OnOneOptionClickListener {
        void onPositiveClicked();
    }

    /**
     * Callback shared by the two-button and single-choice dialogs; each button press reaches
     * exactly one of these methods.
     */
    public interface OnTwoOptionClickListener {
        void onPositiveClicked();
        void onNegativeClicked();
    }

    /**
     * Each call after the first returns the same instance, so the factory holds no per-dialog
     * state.
     */
    public static FSDialogFactory getFactory() {
        if (sInstance == null) {
            sInstance = new FSDialogFactory();
        }
        return sInstance;
    }

    /**
     * Factory for creating an alert dialog with 1 button
     */
    public Dialog build(Context context, int titleId, int bodyId, int positiveBtnId, final OnOneOptionClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Builds a dialog with title, message and one positive button; all text comes from
        // resource ids, not strings.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(titleId);
        alertBuilder.setMessage(bodyId);
        // Back cancels the dialog, which reaches cancelListener and not the button callback; a
        // button press dismisses without calling cancelListener.
        alertBuilder.setCancelable(true);
        if (cancelListener != null) {
            alertBuilder.setOnCancelListener(cancelListener);
        }

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button is set, so other which values are not expected and are
                // ignored.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:{
                        listener.onPositiveClicked();
                        break;
                    }
                    default: break;
                }
            }
        };
        alertBuilder.setPositiveButton(positiveBtnId, clickListener);
        // create() only builds the dialog; nothing appears until the caller shows it.
        AlertDialog alertDialog = alertBuilder.create();

        return alertDialog;
    }

    /**
     *  Factory for creating an alert dialog with 2 buttons
     */
    public Dialog build(Context context, int titleId, int bodyId, int negativeBtnId, int positiveBtnId, final OnTwoOptionClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Same flow as the one-button version, with a negative button added and an optional
        // message.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(titleId);
        // A message id of 0 or below leaves the message out, so the dialog shows only its title
        // and the two buttons.
        if (bodyId > 0) {
            alertBuilder.setMessage(bodyId);
        }

        alertBuilder.setCancelable(true);
        if (cancelListener != null) {
            alertBuilder.setOnCancelListener(cancelListener);
        }
        // Both buttons share this listener; the which constant tells them apart.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:{
                        listener.onPositiveClicked();
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:{
                        listener.onNegativeClicked();
                        break;
                    }
                    default: break;
                }
            }
        };
        alertBuilder.setPositiveButton(positiveBtnId, clickListener);
        alertBuilder.setNegativeButton(negativeBtnId, clickListener);
        AlertDialog alertDialog = alertBuilder.create();

        return alertDialog;
    }


    /**
     * Public entry for the single-choice dialog; it passes every argument unchanged to the private
     * builder.
     */
    public Dialog build(Context context, int titleId, int optionsId, int selected, int negativeBtnId, int positiveBtnId, final OnTwoOptionClickListener listener, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnClickListener selectedListener) {

        return buildSingleChoiceAlertDialog(context, titleId, optionsId, selected, negativeBtnId, positiveBtnId, listener, cancelListener, selectedListener);
    }


    private Dialog buildSingleChoiceAlertDialog(Context context, int titleId, int optionsId, int selected,
                                                int negativeBtnId, int positiveBtnId, final OnTwoOptionClickListener listener,
                                                DialogInterface.OnCancelListener cancelListener, DialogInterface.OnClickListener clickListenerSelected) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(titleId);

        alertBuilder.setCancelable(true);
        if (cancelListener != null) {
            alertBuilder.setOnCancelListener(cancelListener);
        }

        // Taps on list items go to clickListenerSelected with which set to the zero-based item
        // index, not to the two-option callback; selected is the row checked at first.
        alertBuilder.setSingleChoiceItems(optionsId, selected, clickListenerSelected);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Button constants are negative, so they never clash with item indices, which
                // reach a different listener anyway.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:{
                        listener.onPositiveClicked();
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:{
                        listener.onNegativeClicked();
                        break;
                    }
                    default: break;
                }
            }
        };
        alertBuilder.setPositiveButton(positiveBtnId, clickListener);
        alertBuilder.setNegativeButton(negativeBtnId, clickListener);
        AlertDialog alertDialog = alertBuilder.create();

        return alertDialog;
    }


    /**
     * Private so getFactory() is the only way to obtain an instance.
     */
    private FSDialogFactory() {}


}

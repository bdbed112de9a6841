/*
 * Shows a non-cancelable alert after a Bluetooth scan finds no phones, and records the no-device
 * error and screen check-in when the fragment is created. Its OK button removes the fragment and
 * then takes one of two routes, chosen by FLSUtils.isFixedFocusCamera(). One route turns Bluetooth
 * off, moves the rescan counter into session analytics and returns to MigrateLaunchActivity; the
 * other opens AlternativeStepsActivity. Either way the hosting activity is finished. Its Rescan
 * button bumps the shared rescan counter and shows a fresh ScanBTDialogFragment in place of this
 * one.
 */
package com.motorola.migrate.featurephone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.frictionless.common.FLSPreferences;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.CheckinManager;
import com.motorola.frictionless.common.analytics.MigrateScreen;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.writer.MigrateLaunchActivity;
import com.motorola.migrate.R;

@SuppressLint("NewApi")
public class NoBTDeviceDialogFragment extends DialogFragment {
	protected static final String TAG = NoBTDeviceDialogFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both records are made in onCreate, so they happen once for each new instance, and
		// ScanBTDialogFragment creates a new instance every time a scan finishes with an empty
		// list.
		SessionAnalytics.getAnalytics(getActivity())
				.addNewPhoneError(com.motorola.frictionless.common.analytics.Error.NO_BT_DEVICE_FOUND);
		CheckinManager.getInstance(getActivity().getApplication())
				.checkInScreen(MigrateScreen.NO_BT_DEVICE_FOUND);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// With setCancelable(false), back presses and outside taps do nothing, so the two buttons
		// are the only way out of this dialog.
		builder.setTitle(getString(R.string.scan_complete))
				.setMessage(getString(R.string.no_devices_found))
				.setCancelable(false)
				.setNegativeButton(R.string.ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								// The fragment is removed before any activity starts, so the
								// dialog is not left attached to the activity that is about to
								// finish.
								getActivity().getFragmentManager().beginTransaction().remove(NoBTDeviceDialogFragment.this).commit();
								
								if(FLSUtils.isFixedFocusCamera()) {
									FLSUtils.turnOffBt(getActivity().getApplicationContext());
									// The counter is copied into analytics before it is reset;
									// swapping the two calls would always record 0.
									SessionAnalytics.getAnalytics(getActivity()).setRescanCount(FLSUtils.getRescanCount());
									FLSUtils.setRescanCount(0);									
									FLSPreferences.setFpSessionState(getActivity(), 24);
									getActivity().startActivity(
											new Intent(getActivity(), MigrateLaunchActivity.class));									
								} else {
									FLSPreferences.setFpSessionState(getActivity(), 21);
									Intent alternatingStepsIntent = new Intent(getActivity(),
											AlternativeStepsActivity.class);
									// Both extras use plain string keys, so
									// AlternativeStepsActivity must read exactly these keys.
									alternatingStepsIntent.putExtra("extra_show_next_steps", true);
									alternatingStepsIntent.putExtra("extra_show_screen_id", 0);
									getActivity().startActivity(alternatingStepsIntent);
								}
								// This runs on both routes, so after OK this activity never stays
								// on screen.
								getActivity().finish();
							}
						})
				.setPositiveButton(R.string.rescan,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								FLSUtils.i(TAG, "onClick() positive button! --> rescan!!!");
								// The counter keeps growing across chained rescans and is only
								// reported and reset when a flow ends, either by OK here or by OK
								// or Cancel in ScanBTDialogFragment.
								FLSUtils.incrementRescanCount();
								getActivity().getFragmentManager().beginTransaction().remove(NoBTDeviceDialogFragment.this).commit();
								ScanBTDialogFragment scanBtFragment = new ScanBTDialogFragment();
								// show() adds the new fragment under ScanBTDialogFragment.TAG and
								// commits the transaction. Its onStart then registers a receiver
								// and begins a new scan.
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								scanBtFragment.show(transaction, ScanBTDialogFragment.TAG);
							}
						});

		Dialog dialog = builder.create();
		return dialog;
	}
}

/*
 * Scans for nearby Bluetooth phones and lets the user pick one from a single-choice dialog.
 * onStart registers a BTReceiver for found-device, adapter-state and discovery broadcasts. It then
 * runs scanBT on a worker thread, which either enables the adapter, so that discovery starts when
 * STATE_ON arrives, or starts discovery at once. Found phones are appended to parallel address and
 * name lists that back the dialog list; when discovery finishes, the receiver either swaps in
 * NoBTDeviceDialogFragment or enables Rescan. OK turns the chosen address into a BluetoothDevice
 * and hands it to BluetoothFileTransferService and FeaturePhoneTransferActivity, Cancel turns
 * Bluetooth off and returns to MigrateLaunchActivity, and Rescan replaces this fragment with a new
 * instance.
 */
package com.motorola.migrate.featurephone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.frictionless.common.FLSPreferences;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.CheckinManager;
import com.motorola.frictionless.common.analytics.MigrateScreen;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.writer.MigrateLaunchActivity;
import com.motorola.migrate.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ScanBTDialogFragment extends DialogFragment {
	public final static String TAG = ScanBTDialogFragment.class.getSimpleName();

	/**
	 * Non-null only while registered. onStop, onCancel and the discovery-finished branch each
	 * unregister it and null it, and their null checks keep unregisterReceiver from being called
	 * twice, which would throw IllegalArgumentException.
	 */
	private BTReceiver mReceiver;
	private ArrayAdapter<String> mAdapter;
	/**
	 * The address and name lists are parallel: index i in both refers to the same device, and
	 * mSelectedItem indexes both. They must therefore always be added to and cleared together.
	 */
	private List<String> mDeviceAddrList;
	private List<String> mDeviceNameList;
	private AlertDialog mScanDeviceDialog;
	private BluetoothAdapter mBTAdapter;
	private IntentFilter mFilter;
	private ProgressBar mProgressBar;
	private TextView mTitle;
	/**
	 * Holds this fragment so the anonymous listeners and the inner receiver can remove it, since
	 * inside them plain "this" names the listener.
	 */
	private Fragment mFragment;
	/**
	 * Captured in onCreate so that scanBT, which runs on a worker thread, gets the activity
	 * without calling getActivity() there.
	 */
	private Activity mActivity;

	/**
	 * -1 means no row is chosen. The OK action needs a value of 0 or more, and Rescan resets the
	 * value to -1.
	 */
	private int mSelectedItem;

	/**
	 * Only sets defaults. The real lists, adapter and Bluetooth adapter are built in onCreate,
	 * which runs before onCreateDialog uses mAdapter.
	 */
	public ScanBTDialogFragment() {
		this.mReceiver = null;
		this.mAdapter = null;
		this.mDeviceAddrList = null;
		this.mDeviceNameList = null;
		this.mScanDeviceDialog = null;
		this.mBTAdapter = null;
		this.mFilter = null;
		this.mProgressBar = null;
		this.mTitle = null;

		this.mSelectedItem = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FLSUtils.d(TAG, "onCreate");
		mFragment = this;
		mActivity = getActivity();

		mDeviceNameList = new ArrayList<String>();
		mDeviceAddrList = new ArrayList<String>();
		// The adapter is built over mDeviceNameList, and the code changes that list directly and
		// then calls notifyDataSetChanged instead of adding through the adapter.
		mAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice,
				android.R.id.text1, mDeviceNameList);
		// May be null on hardware without Bluetooth, so each later use checks for null first.
		mBTAdapter = BluetoothAdapter.getDefaultAdapter();
		CheckinManager.getInstance(getActivity().getApplication())
				.checkInScreen(MigrateScreen.START_PAIRING);
	}

	@SuppressLint("NewApi")
	private void updateDialogTitle(String title, boolean showProgressBar) {
			// Relies on onCreateDialog having already set mTitle and mProgressBar; calling this
			// earlier would throw a NullPointerException.
			mTitle.setText(title);
			
			if(showProgressBar) {
				mProgressBar.setVisibility(View.VISIBLE);	
			} else {
				mProgressBar.setVisibility(View.GONE);
			}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FLSUtils.d(TAG, "onCreateDialog");
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The title is a custom view holding a text and a progress bar, so it can change from a
		// scanning state to a result without rebuilding the dialog.
		View view = layoutInflater.inflate(R.layout.scan_bt_title, null);
		mTitle = (TextView) view.findViewById(R.id.bt_title_id);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_id);
		mTitle.setSingleLine(false);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCustomTitle(view);
		// A checked index of -1 starts with no row selected. A tap records the row and enables OK,
		// which stays disabled until then.
		builder.setSingleChoiceItems(mAdapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item >= 0) {
					if (mScanDeviceDialog != null) {
						mScanDeviceDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					}
					mSelectedItem = item;
				}
			}
		});
		builder.setNeutralButton(R.string.rescan, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FLSUtils.incrementRescanCount();
				FLSUtils.d(TAG, "Scan count "+FLSUtils.getRescanCount());
				// Clears the lists and disables OK before the fragment is replaced, so nothing
				// from this scan can be selected during the switch.
				mDeviceAddrList.clear();
				mDeviceNameList.clear();
				mAdapter.notifyDataSetChanged();
				mSelectedItem = -1;
				if(mScanDeviceDialog != null) {
					mScanDeviceDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
				// The new instance runs its own onCreate and onStart, so it gets new lists,
				// registers its own receiver and starts a new scan, while this fragment's receiver
				// is dropped in its onStop.
				getActivity().getFragmentManager().beginTransaction().remove(mFragment).commit();
				ScanBTDialogFragment scanBtFragment = new ScanBTDialogFragment();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				scanBtFragment.show(transaction, ScanBTDialogFragment.TAG);
			}
		});
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Activity parent = getActivity();
				// Proceeds only with a present, enabled adapter and a chosen row. In every other
				// case the else branch shows a toast and finishes the activity.
				if ((mBTAdapter != null) && mBTAdapter.isEnabled() && mSelectedItem >= 0) {
					// Moving to next screen
					parent.getFragmentManager().beginTransaction().remove(mFragment).commit();

					FLSPreferences.setFpSessionState(parent.getApplicationContext(), 1);
					SessionAnalytics.getAnalytics(parent).markBTAttemptStart();

					// The selected row index is used directly on the address list, which works
					// because both lists are appended in the same order. For example, the third
					// phone found is row 2, and its address is at index 2.
					BluetoothDevice device = mBTAdapter.getRemoteDevice(mDeviceAddrList.get(mSelectedItem));
					FLSPreferences.setFpSessionDevice(parent.getApplicationContext(), device);
					Intent intent = new Intent(parent, BluetoothFileTransferService.class);
					intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
					// The same device is stored in preferences and passed under EXTRA_DEVICE to
					// both the service and the transfer activity.
					getActivity().startService(intent);

					Intent fpTransferIntent = new Intent(parent, FeaturePhoneTransferActivity.class);
					fpTransferIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
					startActivity(fpTransferIntent);
					// Reports the accumulated rescan count to analytics, then resets it to 0 for
					// the next session.
					SessionAnalytics.getAnalytics(getActivity()).setRescanCount(FLSUtils.getRescanCount());
					FLSUtils.setRescanCount(0);
					parent.finish();
				} else {
					// Bt Adapter is disabled, nothing selected or has been turned off by user.
					mSelectedItem = -1;
					if (mScanDeviceDialog != null) {
						mScanDeviceDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
					Toast.makeText(parent.getApplicationContext(), getString(R.string.bt_disabled),
							Toast.LENGTH_SHORT).show();
					parent.finish();
				}
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FLSUtils.d(TAG, "onClick() negative button! --> cancel!!!");
				// Cancel turns Bluetooth off, reports and resets the rescan count, then returns to
				// MigrateLaunchActivity and finishes this activity.
				FLSUtils.turnOffBt(getActivity().getApplicationContext());
				SessionAnalytics.getAnalytics(getActivity()).setRescanCount(FLSUtils.getRescanCount());
				FLSUtils.setRescanCount(0);
				getActivity().getFragmentManager().beginTransaction().remove(ScanBTDialogFragment.this).commit();
				FLSPreferences.setFpSessionState(getActivity(), 24);
				getActivity().startActivity(new Intent(getActivity(), MigrateLaunchActivity.class));
				getActivity().finish();
			}
		});
		
		mScanDeviceDialog = builder.create();
		// Stops an outside tap from cancelling the dialog, which would otherwise run onCancel and
		// turn Bluetooth off.
		mScanDeviceDialog.setCanceledOnTouchOutside(false);
		// The dialog is shown here because AlertDialog.getButton returns null until the dialog is
		// shown, and the next lines need the buttons.
		mScanDeviceDialog.show();
		// OK stays off until a row is chosen, and Rescan stays off until BTReceiver sees discovery
		// finish with at least one device.
		mScanDeviceDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		mScanDeviceDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);

		if (mScanDeviceDialog.getListView() != null) {
			// Let's increase a bit our list view padding to add a margin between its items and the edges of the dialog
			int nPadding = (int) getActivity().getResources().getDimension(R.dimen.small_padding);
			// Adds only left and right padding, so the rows keep a gap from the dialog edges while
			// the vertical spacing is unchanged.
			mScanDeviceDialog.getListView().setPadding(nPadding, 0, nPadding, 0);
		}

		if(FLSUtils.isAndroidLCompatible()) {
			resizeButtons();	
		}
		return mScanDeviceDialog;
	}

	@SuppressLint("NewApi")
	private void resizeButtons() {
		// Gives each of the three buttons weight 1, wrap-content height, multi-line text and all
		// caps, so they share the row equally and long labels wrap instead of being cut. The casts
		// assume the buttons sit in a LinearLayout.
		if (mScanDeviceDialog != null) {
			Button lButton = mScanDeviceDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			Button rButton = mScanDeviceDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			Button nButton = mScanDeviceDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)lButton.getLayoutParams();
			lParams.weight = 1;
			lParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			lButton.setSingleLine(false);
			lButton.setAllCaps(true);

			LinearLayout.LayoutParams rParams = (LinearLayout.LayoutParams)rButton.getLayoutParams();
			rParams.weight = 1;
			rParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			rButton.setSingleLine(false);
			rButton.setAllCaps(true);
			
			LinearLayout.LayoutParams nParams = (LinearLayout.LayoutParams)nButton.getLayoutParams();
			nParams.weight = 1;
			nParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			nButton.setSingleLine(false);
			nButton.setAllCaps(true);
			
			lButton.setLayoutParams(lParams);
			rButton.setLayoutParams(rParams);
			nButton.setLayoutParams(nParams);
		}
	}

	/**
	 * If the adapter is off, this only enables it and records that the app turned it on; discovery
	 * then starts from the STATE_ON broadcast. If the adapter is already on, discovery starts
	 * here.
	 */
	private void scanBT(Activity mActivity) {
		if (mBTAdapter != null && !mBTAdapter.isEnabled()) {
			mBTAdapter.enable();
			if (mActivity != null) {
				FLSPreferences.setFpBtTurnedOn(mActivity, true);
			}
		} else if (mBTAdapter != null) {
			mBTAdapter.startDiscovery();
		}
	}

	@Override
	public void onDetach() {
		FLSUtils.d(TAG, "onDetach()!!!");
		// Stops any discovery still running when the fragment leaves its activity, for example
		// after a button removes it.
		if (mBTAdapter != null && mBTAdapter.isDiscovering()) {
			mBTAdapter.cancelDiscovery();
		}
		super.onDetach();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling unregisters the receiver and turns Bluetooth off.
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		FLSUtils.turnOffBt(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		FLSUtils.d(TAG, "on STop");
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FLSUtils.d(TAG, "on Start");
		// Rebuilt on every start because onStop, or the end of discovery, drops the registration.
		mFilter = new IntentFilter();
		mFilter.addAction(BluetoothDevice.ACTION_FOUND);
		mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		if (mReceiver == null) {
			mReceiver = new BTReceiver();
		}

		// Registration happens before the scan thread starts, so the STATE_ON and ACTION_FOUND
		// broadcasts caused by scanBT are not missed.
		getActivity().registerReceiver(mReceiver, mFilter);
		
		new Thread(new Runnable() {
			public void run() {
				// Runs off the main thread and uses the mActivity captured in onCreate.
				scanBT(mActivity);
			}
		}).start();
	}

	@SuppressLint("NewApi")
	class BTReceiver extends BroadcastReceiver {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing extra yields -1, which matches no case and is ignored.
				int nState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch (nState) {
				case BluetoothAdapter.STATE_ON:
					if (mBTAdapter != null) {
						mBTAdapter.startDiscovery();
					}
					break;
				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_TURNING_OFF:
					// When Bluetooth goes off, both lists are emptied together so the visible rows
					// and the address list stay aligned.
					mDeviceAddrList.clear();
					mDeviceNameList.clear();
					mAdapter.notifyDataSetChanged();
					break;
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if (mBTAdapter != null && mBTAdapter.isDiscovering()) {
					mBTAdapter.cancelDiscovery();
				}

				// Unregisters itself once discovery ends, so later broadcasts are ignored until
				// onStart registers a new receiver.
				getActivity().unregisterReceiver(mReceiver);
				mReceiver = null;
				// With an empty list, this dialog is closed and replaced by
				// NoBTDeviceDialogFragment. Both commits allow state loss because the broadcast
				// can arrive after the activity has saved its state.
				if (mDeviceNameList.size() == 0) {
					updateDialogTitle(getString(R.string.no_devices_found), false);
					mScanDeviceDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString(R.string.ok_button));
					mScanDeviceDialog.dismiss();
					getActivity().getFragmentManager().beginTransaction().remove(mFragment).commitAllowingStateLoss();
					NoBTDeviceDialogFragment noBTDeviceDialogFragment = new NoBTDeviceDialogFragment();
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.add(noBTDeviceDialogFragment, NoBTDeviceDialogFragment.TAG);
					transaction.commitAllowingStateLoss();
				} else {
					// With at least one device, the title becomes the selection prompt and the
					// progress bar hides.
					updateDialogTitle(getString(R.string.select_device_title), false);
					if (mScanDeviceDialog != null) {
						mScanDeviceDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
					}
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {
					BluetoothClass bClass = device.getBluetoothClass();
					// Accepts devices whose class is unknown (null) or whose major class is PHONE;
					// all other devices are ignored.
					if ((bClass == null) || bClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE) {
						// Skips devices already listed, since discovery can report the same
						// address more than once, and skips all devices once the activity is
						// finishing.
						if (!getActivity().isFinishing() && !mDeviceAddrList.contains(device.getAddress())) {
							mDeviceAddrList.add(device.getAddress());
							// Falls back to the address when the name is null, so every row has a
							// label.
							if (device.getName() == null) {
								mDeviceNameList.add(device.getAddress());
							} else {
								mDeviceNameList.add(device.getName());
							}
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}

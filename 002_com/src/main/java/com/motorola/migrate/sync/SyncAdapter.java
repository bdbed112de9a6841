/*
 * Runs one sync pass for an account. It resolves the linked Google account, opens a cloud store,
 * uploads each chosen data type and records this device in a shared backup log, then downloads and
 * restores newer data stored under this device's id. A DeviceSyncState holds the overall and
 * per-type upload and download times that decide what work is due, and it is saved locally only
 * when the whole pass finishes without an exception. Cancellation is shared through
 * mSyncCancelled, which onSyncCanceled sets and the backup and restore loops poll. The store
 * opened at the start is always released at the end.
 */
package com.motorola.migrate.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.csp.aidl.CloudFileDetailsResult;
import com.motorola.csp.aidl.CloudFileFilter;
import com.motorola.csp.aidl.LocalFileDetails;
import com.motorola.frictionless.writer.server.SMSServlet;
import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.migrate.R;
import com.motorola.migrate.sync.cloud.BadAuthCloudStoreException;
import com.motorola.migrate.sync.cloud.CloudStoreException;
import com.motorola.migrate.sync.cloud.DeviceBackupState;
import com.motorola.migrate.sync.cloud.DeviceSyncState;
import com.motorola.migrate.sync.cloud.HydraCloudStore;
import com.motorola.migrate.sync.cloud.HydraHelper;
import com.motorola.migrate.sync.cloud.UserDataSyncer;

import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = FLSUtils.SummaryTag.FS_Sync.prefix("SyncAdp");
	
	/**
	 * Used as both the PendingIntent request code and the notification id, so each repeat of the
	 * missing-account notice replaces the last one instead of adding another.
	 */
	private static final int NOTIF_NOGOOGLE_ACCOUNT = 201; 
    private final Context mContext;
	/**
	 * Set by onSyncCanceled and checked by the loops between steps. Only the InterruptedException
	 * handler in onPerformSync resets it to false.
	 */
	private boolean mSyncCancelled;
	
	public SyncAdapter(Context context) {
		// Passing true as autoInitialize makes the base class mark the account syncable when it
		// receives an initialize request.
		super(context, true);
		mContext = context;
		SyncUtils.initSyncAdapter(context);
		SMSServlet.setSMSMode(mContext);
	}

	/**
	 * Flags the running sync to stop; backup and restore check the flag between steps.
	 */
	@Override
    public void onSyncCanceled() {
	    super.onSyncCanceled();
	    FLSUtils.d(TAG, "Marking that Sync should be cancelled. Will stop at earliest convenience");
	    // Nothing is interrupted here. The sync thread notices the flag at its next check.
	    mSyncCancelled = true;
    }

	@Override
    public void onPerformSync(Account account, Bundle extras, String authority, final ContentProviderClient provider, SyncResult syncResult) {
		boolean syncActive = ContentResolver.isSyncActive(account, authority);
		// Taken before any work starts, so the overall upload and download marks record the start
		// of this pass, not its end.
		long syncStart = System.currentTimeMillis();
		
		HydraCloudStore cloudStore = null;
		try {
			FLSUtils.i(TAG, "======> STARTING sync attempt for Hydrate account: Other sync active? " + syncActive + " at time " + new Date());
			/**
			 * Even though we create a Motorola Sync account stub that isn't necessarily tied to an actual
			 * Google account, for the purposes of doing an actual sync a user should have an associated
			 * Google account
			 */
			Account gAccount = getGoogleAccountByHydraAccount(account);
			// Assigned inside the try so the finally block can release it. It stays null if the
			// account lookup throws.
			cloudStore = new HydraCloudStore(getContext(), gAccount);
			
			DeviceSyncState devSyncState = DeviceSyncState.fromLocal(mContext, gAccount);
			FLSUtils.i(TAG, "DeviceSyncState is " + devSyncState);
			
			UserDataSyncer dataSyncer = new UserDataSyncer(mContext);
			String deviceId = HydraHelper.getDeviceId(cloudStore);
			// Backup always runs before restore within a single pass.
			if (shouldBackup(devSyncState)) {
				handleBackup(syncResult, devSyncState, dataSyncer, cloudStore);
				// If this throws, the pass skips to a catch block. updateLocal never runs, so the
				// per-type upload times set by handleBackup are not persisted and the next pass
				// repeats the backup.
				updateDeviceBackupState(mContext, deviceId, cloudStore);
				// Mark when completed upload
				devSyncState.setLastUploadMillis(syncStart);
			}
			
			// Restore downloads only files tagged with this device id, so an empty id skips it.
			if (!TextUtils.isEmpty(deviceId) && shouldRestore(devSyncState)) {
				handleRestore(syncResult, devSyncState, dataSyncer, cloudStore, deviceId);
				// Mark when completed download
				devSyncState.setLastDownloadMillis(syncStart);
			}
			// Update local changes
			devSyncState.updateLocal(mContext);
		}
		catch (BadAuthCloudStoreException e) {
			// SyncResult treats auth exceptions as a hard error. The IO count below is a soft
			// error, which the framework may retry later.
			syncResult.stats.numAuthExceptions++;
			FLSUtils.w(TAG, "User not authorized to use cloud store", e);
		}
		catch (CloudStoreException e) {
			/**
			 * We write our syncs to a cloud store, which means an IO exception that isn't the other types
			 * of exceptions we catch (i.e. Auth) represents an IO failure with the store
			 */
			syncResult.stats.numIoExceptions++;
			FLSUtils.w(TAG, "Error attempting to interact with the cloud store", e);
		}
		catch (InterruptedException e) {
			FLSUtils.w(TAG, "Adapter cancelled ", e);
			// Clears the flag so the next pass does not stop at once. Because updateLocal was
			// skipped, no timestamps from this pass are saved.
			mSyncCancelled = false;
		}
		catch (Exception e) {
			// No stat is incremented here, so the framework sees this failure as a success with no
			// errors.
			FLSUtils.w(TAG, "Unable to sync", e);
		}
		finally {
			if (cloudStore != null) {
				cloudStore.onDestroy();
			}
		}
		FLSUtils.i(TAG, "======> ENDING sync attempt. SyncResults were " + toString(syncResult));
	}
	
	/**
	 * Fetches the single shared backup log from the cloud. An empty result or more than one copy
	 * raises a CloudStoreException, which the catch turns into a fresh local prototype. Duplicate
	 * copies are deleted from the remote store first. Exceptions of other types still propagate to
	 * the caller.
	 */
	private DeviceBackupState getDeviceBackupState(HydraCloudStore cloudStore) throws CloudStoreException {
		List<HydraCloudStore.LocalRemoteTuple> outFiles = null;
		DeviceBackupState devBackupState = null;
		try {
			outFiles = cloudStore.download(DeviceBackupState.newFilter(mContext), 0L, null);
			if (outFiles == null || outFiles.size() == 0) {
				throw new CloudStoreException("No DeviceBackupState in the cloud");
			}
			if (outFiles.size() > 1) {
				/**
				 * Clean up the cloud and locals
				 */
				HydraHelper.deleteRemoteByTuple(outFiles, cloudStore);
				// Thrown inside the try, so the catch below handles it and the caller receives a
				// new prototype.
				throw new CloudStoreException("Expected only a single DeviceSyncSTate file, but saw " + outFiles.size());
			}
			
			devBackupState = DeviceBackupState.fromRemote(outFiles.get(0));
		}
		catch (CloudStoreException e) {
			FLSUtils.w(TAG, "Unable to retrieve remote DeviceBackupState. Creating a new empty one locally", e);
			devBackupState = DeviceBackupState.newPrototype(mContext);
		}
		finally {
			// Local downloads are removed on every path, including after fromRemote has read them.
			// A failed delete is only logged.
			if (outFiles != null) {
				for (HydraCloudStore.LocalRemoteTuple f : outFiles) {
					try {
						HydraHelper.deleteLocal(f.local);
					}
					catch (Exception e) {
						FLSUtils.w(TAG, "Unable to delete local file");
					}
				}
			}
		}	
		
		return devBackupState;
		
	}

	/**
	 * Read-modify-write of the shared log: it fetches the log, adds an entry with this model, the
	 * current time and the device id, then uploads the result.
	 */
	private void updateDeviceBackupState(Context context, 
	                                           String deviceId,
	                                           HydraCloudStore store) 
		throws Exception {

		DeviceBackupState backupState = getDeviceBackupState(store);
		FLSUtils.d(TAG, "Before update, backup state " + backupState);
		
		DeviceBackupState.Backup lastBackup = new DeviceBackupState.Backup(Build.MODEL, System
				.currentTimeMillis(), deviceId);
		
		backupState.update(lastBackup);
		backupState.updateRemote(context, store);
		FLSUtils.d(TAG, "After update, backup state " + backupState);
	}
	
	/**
	 * Per type, it downloads files newer than that type's last download time and restores them. It
	 * counts them, deletes the local copies, and then advances that type's time to now. The cancel
	 * flag is checked once before each type. Example: 3 files restored raises numEntries by 3.
	 */
	private void handleRestore(final SyncResult syncResult, final DeviceSyncState devSyncState, final UserDataSyncer syncer, final HydraCloudStore cloudStore, String deviceId)
	    throws InterruptedException {
		
		for (DataType type : devSyncState.getChosenTypes()) {
			
			if (mSyncCancelled) {
				throw new InterruptedException("Cancelled at restoring up " + type);
			}
			
			long idx = devSyncState.getLastDownload(type);
			FLSUtils.d(TAG, "For type " + type + " and device id " + deviceId +
					", restoring data that was restored on this time or later: "  + new Date(idx));
			CloudFileFilter filter = syncer.newFilter(type);
			List<HydraCloudStore.LocalRemoteTuple> outFiles = cloudStore.download(filter, idx, deviceId);
			// With nothing to restore, the type's download time is left as it was.
			if (outFiles == null || outFiles.size() <= 0) {
				FLSUtils.d(TAG, "Won't restore. Nothing in the cloud for type " + type);
				continue;
			}
			
			FLSUtils.d(TAG, "Restoring data type " + type + " from " + outFiles.size() + " remote files");
			syncer.restore(type, outFiles, syncResult);
			// Record the work that was done
			syncResult.stats.numEntries += outFiles.size();
			cleanupLocal(outFiles);
			
			// Mark that we've downloaded our data
			devSyncState.setLastDownload(type, System.currentTimeMillis());
		}
	}
	
	/**
	 * Per type, syncer.backup produces the local files changed since the type's last upload, and
	 * each file is uploaded in turn. The type's upload time advances only if every upload
	 * succeeded. Example: with 5 files and 1 failure, numEntries rises by 4, numIoExceptions and
	 * numSkippedEntries rise by 1 each, and the next pass starts again from the same time.
	 */
	private void handleBackup(final SyncResult syncResult, final DeviceSyncState devSyncState, final UserDataSyncer syncer, final HydraCloudStore cloudStore)
        throws InterruptedException{
		for (DataType type : devSyncState.getChosenTypes()) {
			
			long idx = devSyncState.getLastUpload(type);
			FLSUtils.d(TAG, "For data type " + type + ", backing up data that was last backed up on this time or later: "  + new Date(idx));
			List<LocalFileDetails> backupFiles = syncer.backup(type, idx, syncResult);
			boolean uploadFailed = false;
			FLSUtils.d(TAG, "Backing up data type " + type + " and need to upload " + backupFiles.size() + " + files");
			for (LocalFileDetails f : backupFiles) {
				
				/**
				 * Check we were cancelled during Sync operation before upping more files
				 */
				if (mSyncCancelled) {
					// Cancellation is checked before each file, so the backup() call for a type
					// has already run when the flag is seen.
					throw new InterruptedException("Cancelled at backing up " + type);
				}
				
				try {
					CloudFileDetailsResult result = cloudStore.getClient().getCSP().uploadFile(f);
					if (result == null || result.hasException()) {
						// A null result and a reported error both go to the catch below. For a
						// null result the thrown Exception has no cause.
						throw new Exception(result == null ? null : result.getException());
					}
					FLSUtils.v(TAG, "Successfully uploaded file for type " + type + " of size " + f.getFileSize() + 
					        " and name " + f.getFileTitle());
					/**
					 * Record the work that was actually done
					 */
					syncResult.stats.numEntries++;
				}
				catch (Exception e) {
					syncResult.stats.numIoExceptions++;
					syncResult.stats.numSkippedEntries++;
					FLSUtils.w(TAG, "Skipping. Unable to upload file " + f, e);
					uploadFailed = true;
				}
			}
			
			// Mark that we've uploaded our data
			if (!uploadFailed) {
				devSyncState.setLastUpload(type, System.currentTimeMillis());
			}
			// The generated files are deleted whether or not their uploads succeeded.
			cleanup(backupFiles);
		}
	}
	
	private boolean shouldBackup(DeviceSyncState devSyncState) {
		// INTERVAL_DAY is 86,400,000 ms, so the window is 172,800,000 ms. Example: a last upload
		// at 1,000,000,000,000 allows the next one only after 1,000,172,800,000.
		long allowable = devSyncState.getLastUploadMillis() +  (AlarmManager.INTERVAL_DAY * 2);
		long now = System.currentTimeMillis();
		// The comparison is strict, so a call exactly at the window edge returns false.
		boolean shouldBackup = allowable < now;

		FLSUtils.d(TAG, "Should Backup? " + shouldBackup + ". Last backup (+window): " + new Date(allowable)
		        + ". Current time: " + new Date(now));
		return shouldBackup;
	}
	
	private boolean shouldRestore(DeviceSyncState devSyncState) {
		// Uses the same two-day rule as shouldBackup, applied to the separate overall download
		// time.
		long allowable = devSyncState.getLastDownloadMillis() + (AlarmManager.INTERVAL_DAY * 2);
		long now = System.currentTimeMillis();
		boolean shouldRestore = allowable < now;
		FLSUtils.d(TAG, "Should Restore? " + shouldRestore + ". Last restore (+window): " + new Date(allowable)
		        + ". Current time: " + new Date(now));
		return shouldRestore;
	}
	
	/**
	 * Deletes the local copies of downloaded files after a restore.
	 */
	private void cleanupLocal(List<HydraCloudStore.LocalRemoteTuple> outFiles) {
		for (HydraCloudStore.LocalRemoteTuple t : outFiles) {
			// Tuples without a local copy are skipped. A failed delete is logged and the loop
			// continues.
			if (t.local != null) {
				try {
					HydraHelper.deleteLocal(t.local);
				}
				catch (CloudStoreException e) {
					FLSUtils.w(TAG, "Unable to delete local file. Skipping", e);
				}
			}
		}			
	}
	
	/**
	 * Deletes the local files generated for a backup, ignoring failures.
	 */
	private void cleanup(List<LocalFileDetails> inFiles) {
		// Delete failures are ignored silently. Unlike cleanupLocal, entries are not checked for
		// null.
		for (LocalFileDetails tmp : inFiles) {
			try {
				HydraHelper.deleteLocal(tmp);
			}
			catch (CloudStoreException e) {
			}
		}
	}
	
	/**
	 * Both failure cases throw BadAuthCloudStoreException, which onPerformSync counts as an auth
	 * exception. Only a missing Google account also posts the notification.
	 */
	private Account getGoogleAccountByHydraAccount(Account hydraAccount) throws BadAuthCloudStoreException {
		if (hydraAccount == null || TextUtils.isEmpty(hydraAccount.name)) {
			throw new BadAuthCloudStoreException("Hydra account is malformed");
		}
		Account gAccount = SyncUtils.getGoogleAccount(getContext(), hydraAccount.name);
		if (gAccount == null) {
			postMissingGoogleAccountNotif(mContext);
			throw new BadAuthCloudStoreException("Can't find google account associated with Hydra account.");
		}
		
		FLSUtils.d(TAG, "Got Hydra account " + hydraAccount.name + " and google account " + gAccount.name);
		return gAccount;
	}
	
	private void postMissingGoogleAccountNotif(Context context) {
		Intent intent = new Intent(mContext, AddAccountActivity.class);
		intent.putExtra("EXTRA_BOOL_REMOVE_EXISTING_ACCOUNT", true);
		// FLAG_ONE_SHOT lets the PendingIntent be sent only once.
		PendingIntent pIntent = PendingIntent.getActivity(context, NOTIF_NOGOOGLE_ACCOUNT, intent, PendingIntent.FLAG_ONE_SHOT, null);
		Notification.Builder b = new Notification.Builder(context);
		b.setSmallIcon(R.drawable.ic_launcher).
			setTicker(mContext.getString(R.string.motosync_error_googlemissing_title)).
			setContentTitle(context.getString(R.string.motosync_error_googlemissing_title)).
			setContentText(context.getString(R.string.motosync_error_googlemissing)).
			setContentIntent(pIntent);
		NotificationManager mgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		FLSUtils.d(TAG, "Notifying user to re-add their Motorola Sync account");
		mgr.notify(NOTIF_NOGOOGLE_ACCOUNT, b.build());
	}
	
	/**
	 * Formats a subset of the stats for logging. numEntries is not included.
	 */
	private String toString(SyncResult r) {
	    StringBuffer b = new StringBuffer();
	    b.append("[SyncResult] ");
	    b.append("\n\t dbError " + r.databaseError);
	    b.append("\n\t numAuth" + r.stats.numAuthExceptions);
	    b.append("\n\t numSkip " + r.stats.numSkippedEntries);
	    b.append("\n\t numParse " + r.stats.numParseExceptions);
	    b.append("\n\t numIoErr " + r.stats.numIoExceptions);
	    b.append("\n\t numUpdate " + r.stats.numUpdates);
	    b.append("\n\t numInsert " + r.stats.numInserts);
	    b.append("\n\t numDelete " + r.stats.numDeletes);
	    return b.toString();
    }
}

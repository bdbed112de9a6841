/*
 * Uploads the selected photo, audio and video files to a peer through a SocketClient, interleaving
 * the three media stores so files go out in order of modification date across types. The
 * constructor opens one cursor per selected type, and getTotalUnitsProgress is expected to run
 * before doInBackground to set the total byte count and the per-step byte increment; until then
 * both stay 0 and updateProgress reports no steps. backup() repeatedly picks the cursor whose
 * current row is oldest, sends that file, then advances or closes that cursor. The transfer
 * listener feeds byte counts into updateProgress, which turns them into progress steps and a speed
 * and time-left estimate over two-minute windows.
 */
package com.motorola.frictionless.reader.tasks;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.MediaFiles;
import com.motorola.frictionless.reader.SocketClient;
import com.motorola.migrate.R;

import java.util.Date;
import java.util.Set;

public class BackupMedia extends BackupTask {
    /**
     * Length in ms of the speed window; updateProgress only computes a speed once at least this
     * much time has passed since checkSpeedStart.
     */
    private static final int CHECK_SPEED_WINDOW = 120 * 1000; // ms

    private static final String TAG = FLSUtils.SummaryTag.FS_Tsk.prefix("BkpMedia");

    /**
     * One entry per media type; stays null when the type was not selected or its store query
     * returned no cursor.
     */
    MediaData mDataImages = null;
    MediaData mDataAudios = null;
    MediaData mDataVideos = null;
    private Context mContext = null;
    private SocketClient mClient = null;

    /**
     * Number of progress steps the whole media transfer is split into, set by
     * getTotalUnitsProgress to 0, 50, 60, 70 or 80, and used here only for logging.
     */
    private int mTotalUpdates;
    
    // bytes since our last progress bar update
    private long mBytesSinceLastUpdate = 0;

    // how many bytes we expect to transfer in between progress bar increments
    private long mBytesIncrement = 0;

    // how many times we have updated the progress bar
    private int mUpdateCount = 0;

    // TEXT string in progress indicator. True indicates
    // a "Media" string has been shown, so no more messages
    // should override it
    private boolean mMediaProgress = false;

    // how many bytes of media files we still need to transfer.
    // When this reaches 0, we are done.
    private long mBytesToTransfer = 0;

    /**
     * Set when a send ends with an error status; doInBackground reads it after backup() returns to
     * choose onError over onSuccess.
     */
    private boolean mTransferError = false;

    // check speed
    private long checkSpeedStart = -1;
    /**
     * Together with checkSpeedStart, which is -1 until the first send begins, holds the data
     * counted since the current speed window began; both restart after each sample that yields a
     * nonzero speed.
     */
    private long checkSpeedDataAmount = 0;

    /**
     * Last computed rate per second and estimated seconds remaining; -1 means no estimate, and any
     * update inside an unfinished window resets both to -1.
     */
    private int mMigrateSpeed = -1;
    private int mLeftMigrateTime = -1;

    /**
     * Each cursor is moved to its first row so getNextMedia can read that row's date at once; an
     * empty cursor ends up after its last row, which isValid treats as exhausted.
     */
    public BackupMedia(Context context, SocketClient client, Set<DataType> selected) {
    	FLSUtils.d(TAG, "BackupMedia selected: "+selected);
        mContext = context;
        mClient = client;        
        
        if (selected.contains(DataType.PHOTO)) {
        	// Photo backup
        	Cursor cur = MediaFiles.getImage(mContext);
            if (cur == null) {
                FLSUtils.d(TAG,"No images on the phone");        // no images to backup
            } else {
                mDataImages = new MediaData();
                mDataImages.cursor = cur;
                cur.moveToFirst();
                // The row count is the point at which backup() closes this type's cursor.
                mDataImages.total = cur.getCount();
                mDataImages.type = SocketClient.MediaType.IMAGE;
                mDataImages.event = DataType.PHOTO;
                FLSUtils.d(TAG,"Total images need to be backed up is: "+mDataImages.total);
            }
        }
        
        if (selected.contains(DataType.AUDIO)) {
        	// Audio backup
        	Cursor cur = MediaFiles.getAudio(mContext);
            if (cur == null) {
                FLSUtils.d(TAG,"No audio on the phone");     // no audios to backup
            } else {
                mDataAudios = new MediaData();
                mDataAudios.cursor = cur;
                cur.moveToFirst();
                mDataAudios.total = cur.getCount();
                mDataAudios.type = SocketClient.MediaType.MUSIC;
                mDataAudios.event = DataType.AUDIO;
                FLSUtils.d(TAG,"Total audios need to be backed up is: "+mDataAudios.total);
            }
        }
        
        if (selected.contains(DataType.VIDEO)) {
        	// Video backup
        	Cursor cur = MediaFiles.getVideo(mContext);
            if (cur == null) {
                FLSUtils.d(TAG,"No video on the phone");    // no videos to backup
            } else {
                mDataVideos = new MediaData();
                mDataVideos.cursor = cur;
                cur.moveToFirst();
                mDataVideos.total = cur.getCount();
                mDataVideos.type = SocketClient.MediaType.VIDEO;
                mDataVideos.event = DataType.VIDEO;
                FLSUtils.d(TAG,"Total videos need to be backed up is: "+mDataVideos.total);
            }
        }

    }

    /**
     * Each pass stops on a null selection or cancellation, otherwise reads the current row's path
     * and size and sends that one file. setCheckSpeedStart only takes effect on the first file, so
     * a speed window can span several files.
     */
    private void backup() {
        
        if (mDataImages == null && mDataAudios == null && mDataVideos == null) {
            FLSUtils.d(TAG,"No media on the phone");    // no media to backup
            return;
        }        
        mMediaProgress = false;
        mTransferError = false;
        while (true) {  // Backup here
            MediaData data = getNextMedia();
            if (data == null || isCancelled()) {
                return;
            }
            String path = getMediaPath(data.cursor);
            long filesize = getMediaSize(data.cursor);
            FLSUtils.d(TAG,"About to upload media "+path);
            // start check speed
            setCheckSpeedStart();
            // The listener updates progress under the task's lock, and onTransferStart shows the
            // media label only once per run because mMediaProgress is reset at the top of
            // backup().
            SocketClient.Result result = mClient.sendWithRetry(data.type, path,
                    new SocketClient.OnProgressListener() {
                        public void onTransferUpdate(long kbytes, boolean success) {
                            synchronized(BackupMedia.this) {
                                updateProgress(kbytes);
                            }

                            // Only update count when success
                            if (success) {
                                // Only successful updates add to the total transferred, divided by
                                // 1024 with integer division.
                                incrementTotalDataTransferred(kbytes / 1024);
                            }
                        }
                        public void onTransferStart() {
                            synchronized(BackupMedia.this) {
                                if (!mMediaProgress) {
                                    mMediaProgress = true;
                                    onProgress(mContext.getString(R.string.media));
                                }
                            }
                        }
                    }, mBytesIncrement);
            int status = result.status;
            FLSUtils.d(TAG,"backup status[" + status+ "]  and kbytes="+result.numKbytes+", for path "+result.path);
            // cancelled by user
            if (status == 197) {
                closeAllCursor();
                return;
            }
            
            data.finished ++;
            // Any error status closes every cursor and ends the whole run instead of moving on to
            // the next file.
            if (SocketClient.isError(status)) {
                closeAllCursor();
                mTransferError = true;
                return;
            }
            // file skipped by the server
            else if (status == 195) {
                // The file's size from the store is fed through updateProgress so the progress bar
                // and remaining count still advance as if it had been sent.
                updateProgress(filesize);
            }
            logProgress();
            // Once a type's last row is done its cursor is closed and nulled, which drops that
            // type from selection in isValid.
            if (data.finished == data.total) {
                if (data.cursor != null) {
                    data.cursor.close();
					data.cursor = null;
                    // close cursor of that type
                }
            } else {
                if (data.cursor != null)
                    data.cursor.moveToNext();
            }
        }
    }

    /**
     * Records only the first window's start; later windows restart inside updateProgress.
     */
    private void setCheckSpeedStart() {
        if (checkSpeedStart == -1) {
            checkSpeedStart = (new Date()).getTime();
            FLSUtils.d(TAG,"checkSpeedStart="+checkSpeedStart);
        }
    }

    private void setDontCheckSpeed() {
        mMigrateSpeed = -1;
        mLeftMigrateTime = -1;
    }

    /**
     * Once CHECK_SPEED_WINDOW ms have passed and data was counted, speed is data*1000/elapsed. For
     * example 24,000,000 over 120,000 ms gives 200,000 per second; with 10,000,000 left, the time
     * left is 50 s and the window restarts. A speed that rounds down to 0, or an unfinished
     * window, clears the estimate to -1.
     */
    private void updateProgress(long kbytes) {
        mBytesSinceLastUpdate += kbytes;
        mBytesToTransfer -= kbytes;

        // check speed
        checkSpeedDataAmount += kbytes;
        long checkSpeedEnd = (new Date()).getTime();
        long checkSpeedTime = checkSpeedEnd - checkSpeedStart;
        if (checkSpeedTime >= CHECK_SPEED_WINDOW && checkSpeedDataAmount != 0) {
            // Transfer 0 bytes within that window, we don't think this is a error cases.
            mMigrateSpeed = (int)(checkSpeedDataAmount * 1000 / checkSpeedTime);
            if (mMigrateSpeed == 0) {
                // very tiny data needing 120+ seconds, it is impossible, so set that case don't check speed.
                setDontCheckSpeed();
            } else {
                mLeftMigrateTime = (int)(mBytesToTransfer/mMigrateSpeed);
                FLSUtils.d(TAG,"Have transferred [" + checkSpeedDataAmount + "bytes] within [" + checkSpeedTime + "ms]"
                       + " Migrate speed[" + mMigrateSpeed + "bps] leftMigrateTime[" + mLeftMigrateTime + "s]"
                       + " reset start point and transfer data amount");
                checkSpeedStart = (new Date()).getTime();
                checkSpeedDataAmount = 0;
            }
        } else {
            setDontCheckSpeed();
        }

        // Whole increments are emitted together and the remainder is carried: with an increment of
        // 1,000,000 and 2,500,000 accumulated, 2 steps are reported and 500,000 carried. Reaching
        // zero remaining forces one final step, and a full window with nothing new reports 0 steps
        // so the speed still refreshes.
        if (mBytesSinceLastUpdate >= mBytesIncrement) {
            if (mBytesIncrement != 0) {
                int done = (int)(mBytesSinceLastUpdate / mBytesIncrement);
                onProgress(done, mMigrateSpeed, mLeftMigrateTime);
                mUpdateCount += done;
                mBytesSinceLastUpdate %= mBytesIncrement;
            }
        } else if (mBytesToTransfer == 0) {
            // we aren't going to transfer any more bytes out, so this is the last update
            // to give chance of showing mTotalUpdates as last progress.
            onProgress(1, mMigrateSpeed, mLeftMigrateTime);
            mUpdateCount += 1;
            mBytesSinceLastUpdate = 0;
        } else if (checkSpeedTime >= CHECK_SPEED_WINDOW) {
            // care 120+ seconds not to transfer any bytes.
            onProgress(0, mMigrateSpeed, mLeftMigrateTime);
        }

        FLSUtils.d(TAG,  "[finished/total] progress count=" + mUpdateCount+"/"+mTotalUpdates
                + " bytesTransferred in last update=" + kbytes
                + " mBytesSinceLastUpdate=" + mBytesSinceLastUpdate
                + " mBytesToTransfer=" + mBytesToTransfer);
    }

    /**
     * Unselected types are logged as 0/0.
     */
    private void logProgress() {
        FLSUtils.d(TAG,  "[finished/total for audio, images and vids] = " 
                + (mDataAudios == null ? 0 : mDataAudios.finished) + "/" + (mDataAudios == null ? 0 : mDataAudios.total) + ", "
                + (mDataImages == null ? 0 : mDataImages.finished) + "/" + (mDataImages == null ? 0 : mDataImages.total) + ", "
                + (mDataVideos == null ? 0 : mDataVideos.finished) + "/" + (mDataVideos == null ? 0 : mDataVideos.total));
    }

    /**
     * Reports exactly one of onError(NETWORK_ERROR) or onSuccess after the run, and returns TRUE
     * in both cases.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        backup();

        if(mTransferError)
            onError(BackupError.NETWORK_ERROR);
        else
            onSuccess();
        
        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Override default behavior so we don't display errors
    	FLSUtils.d(TAG,"onPostExecute");
    }

    @Override
    protected void onCancelled(Boolean result) {
        FLSUtils.d(TAG,  "onCancelled: BackupMedia task");
        // Override default behavior so we don't display errors
    }
    /**
     * Queries the total size on each call, picks a step count from it, and sets the increment to
     * ceil(total/steps). For example 250,000,000 bytes gives 60 steps and an increment of
     * 4,166,667. It also resets the remaining count to that total.
     */
    public int getTotalUnitsProgress() {
        long mTotalMediaBytes = MediaFiles.getTotalMediaSizeBytes(mContext);

        if (mTotalMediaBytes == 0) {
            mTotalUpdates = 0;
        }
        else if (mTotalMediaBytes < 100000000) { //<100 MB
            mTotalUpdates = 50;
        }
        else if(mTotalMediaBytes < 500000000) { //<500 MB
            mTotalUpdates = 60;
        }
        else if(mTotalMediaBytes < 1000000000) { //<1 GB
            mTotalUpdates = 70;
        }
        else {
             mTotalUpdates = 80;
        }

        // A zero total leaves the increment at its current value, 0 unless set by an earlier call.
        if (mTotalUpdates != 0) {
            float temp = (float)mTotalMediaBytes / (float)mTotalUpdates;
            mBytesIncrement = Math.round (Math.ceil(temp));
        }
        FLSUtils.d(TAG,  "mBytesIncrement = " + mBytesIncrement);
        FLSUtils.d(TAG,  "mTotalIncrement = " + mTotalUpdates);
        FLSUtils.d(TAG,  "mTotalMediaBytes = " + mTotalMediaBytes);
        mBytesToTransfer = mTotalMediaBytes;
        return mTotalUpdates;
    }

    /**
     * Skips entries or cursors that are already null; nulling each closed cursor makes isValid
     * report that type exhausted.
     */
    private void closeAllCursor() {
        FLSUtils.d(TAG,"closeAllCursor()");
        if (mDataImages != null) {
            if (mDataImages.cursor != null) {
                mDataImages.cursor.close();
                mDataImages.cursor = null;
            }
        }
        if (mDataAudios != null) {
            if (mDataAudios.cursor != null) {
                mDataAudios.cursor.close();
                mDataAudios.cursor = null;
            }
        }
        if (mDataVideos != null) {
            if (mDataVideos.cursor != null) {
                mDataVideos.cursor.close();
                mDataVideos.cursor = null;
            }
        }
    }

    /**
     * Per-type state: a cursor positioned at the next file to send, the client media type, the
     * progress event type, and the row total and finished counts.
     */
    private class MediaData {
        public Cursor cursor = null;
        public SocketClient.MediaType type = null;
        public int total = 0;
        public int finished = 0;
        public long kBytes = 0;
        public DataType event = null;
    }

    /**
     * Returns null when the cursor has no DATA column.
     */
    private String getMediaPath(Cursor c) {
        String ret = null;

        int i = c.getColumnIndex(MediaStore.MediaColumns.DATA);

        if(i != -1) {
            ret = c.getString(i);
        }

        return ret;
    }

    /**
     * Returns 0 when the SIZE column is absent; backup() uses this size only for files the server
     * skipped.
     */
    private long getMediaSize(Cursor c) {
        long ret = 0;

        int i = c.getColumnIndex(MediaStore.MediaColumns.SIZE);

        if(i != -1) {
            ret = c.getLong(i);
        }

        return ret;
    }

    /**
     * Returns 0 when the column is absent, so such rows sort as earliest.
     */
    private long getMediaDate(Cursor cursor) {
        long ret = 0;
        int i = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        if (i != -1) {
            ret = cursor.getLong(i);
        }
        return ret;
    }

    /**
     * When any one type is exhausted, the other two are compared; with all three valid, all three
     * are. A null result ends backup().
     */
    private MediaData getNextMedia() {
        if (!isValid(mDataVideos)) {
            return getEarlier(mDataImages, mDataAudios);
        }
        if (!isValid(mDataImages)) {
            return getEarlier(mDataVideos, mDataAudios);
        }
        if (!isValid(mDataAudios)) {
            return getEarlier(mDataVideos, mDataImages);
        }
        return getEarliest(mDataImages, mDataAudios, mDataVideos);
    }

    /**
     * Returns the valid argument with the earlier modified date, data1 on ties, or null if neither
     * is valid.
     */
    private MediaData getEarlier(MediaData data1, MediaData data2) {
        MediaData ret = null;
        if (!isValid(data1)) {
            if (isValid(data2)) {
                ret = data2;
            }
        } else {
            if (!isValid(data2)) {
                ret = data1;
            } else {
                if (getMediaDate(data1.cursor) <= getMediaDate(data2.cursor)) {
                    ret = data1;
                } else {
                    ret = data2;
                }
            }
        }
        return ret;
    }

    /**
     * Ties go to the earlier argument: dates 300, 200, 200 take the else branch, then 200 <= 200
     * picks data2.
     */
    private MediaData getEarliest(MediaData data1, MediaData data2, MediaData data3) {

        MediaData ret = null;
        if (data1 == null || data2 == null || data3 == null) {
            // nothing now.
            ret = null;
        } else {
            long date1 = getMediaDate(data1.cursor);
            long date2 = getMediaDate(data2.cursor);
            long date3 = getMediaDate(data3.cursor);
            if (date1 <= date2) {
                if (getMediaDate(data1.cursor) <= getMediaDate(data3.cursor)) {
                    ret = data1;
                } else {
                    ret = data3;
                }
            } else {
                if (getMediaDate(data2.cursor) <= getMediaDate(data3.cursor)) {
                    ret = data2;
                } else {
                    ret = data3;
                }
            }

        }
        return ret;
    }

    /**
     * True only for a non-null entry whose cursor is open and not past its last row.
     */
    private boolean isValid(MediaData data) {
        boolean ret = false;
        if (data != null && data.cursor != null &&
                !data.cursor.isClosed() && !data.cursor.isAfterLast()) {
            ret = true;
        }
        return ret;
    }
}

/*
 * Queries the Android media content provider for image, video and audio files on external storage,
 * and derives storage root directories and per-type size totals from the results. getImage,
 * getVideo and getAudio each return a cursor already positioned on its first row, or null when the
 * query returns nothing. getType2KBytes walks those cursors from that row to the end, sums the
 * size column per type in kilobytes and closes them, and getTotalMediaSizeBytes adds those figures
 * and scales them back to bytes. getRootDirs works on its own: it asks the files table for rows
 * whose parent id is 0 and collects their parent directories, or returns the single external
 * storage directory on SDK 10 and below.
 */
package com.motorola.frictionless.common;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MediaFiles {
    private static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix("Media");
    /**
     * The three media getters share this projection; getType2KBytes reads only the size column
     * from it, looked up by name.
     */
    private static final String[] MEDIA_PROJECTION = new String[] {
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_MODIFIED
    };  // Returned file properties

    /**
     * Media type codes that toDataType maps to DataType values.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;

    /**
     * Any code other than the three TYPE_ constants, such as 0 or 4, falls through the switch and
     * returns null, so callers must handle null.
     */
    public static DataType toDataType(int type) {
        DataType dataType = null;
        switch (type) {
            case TYPE_IMAGE:
                dataType = DataType.PHOTO;
                break;
            case TYPE_VIDEO:
                dataType = DataType.VIDEO;
                break;
            case TYPE_AUDIO:
                dataType = DataType.AUDIO;
                break;
        }
        return dataType;
    }

    /**
     * The lint check is suppressed because the MediaStore.Files calls run only in the branch taken
     * when SDK_INT is above 10.
     */
    @SuppressLint("NewApi")
    public static Set<String> getRootDirs(Context ctx) {
        // A set, so several top-level entries under the same directory yield one root.
        Set<String> rootdir_set = new HashSet<String>();

        if (Build.VERSION.SDK_INT <= 10) {
            /* In case of  2.3 and lower (doesn't support multiple storage
             * like emmc or external sd), return  getExternalStorageDirectory()*/
            FLSUtils.i(TAG, "Gingerbread MR1 or lower");
            File extStorageDir = Environment.getExternalStorageDirectory();
            rootdir_set.add(extStorageDir.getPath());
        } else {
            ContentResolver cr = null;
            String[] projection = new String[] {
                    MediaStore.Files.FileColumns.PARENT,
                    MediaStore.Files.FileColumns.DATA
                };

            // Matches entries with parent id 0; the parent directory of each such path is taken as
            // a storage root, e.g. a row with path /storage/sdcard0/DCIM gives
            // "/storage/sdcard0/".
            final String selection =
                    "(("+MediaStore.Files.FileColumns.PARENT+"= 0 ))";
            cr = ctx.getContentResolver();
            Cursor fileCursor = null;
            // A failed query is only logged; fileCursor stays null, the loop is skipped and an
            // empty set is returned.
            try {
                fileCursor = cr.query(MediaStore.Files.getContentUri("external"),
                                       projection,
                                       selection,
                                       null,
                                       null);
            } catch (Exception e) {
                FLSUtils.i(TAG, "Exception while query" + e);
            }

            while ((fileCursor != null) && fileCursor.moveToNext()) {
                // Each row has its own try, so a bad row is logged and skipped without ending the
                // loop; for example, a null DATA value makes new File throw a
                // NullPointerException.
                try {
                    String dataName = fileCursor.getString(fileCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File file = new File(dataName);
                    String rootDir = null;
                    if (file != null)
                        rootDir = file.getParent();
                    // A null parent (a path with no directory part) or the filesystem root "/" is
                    // skipped; any other parent gets a trailing separator, so "/mnt/sdcard" is
                    // stored as "/mnt/sdcard/".
                    if (!(rootDir == null || rootDir.equals(File.separator))) {
                        rootDir = rootDir + File.separator;
                        rootdir_set.add(rootDir);
                    }
                } catch (Exception e) {
                    FLSUtils.i(TAG, "Exception in getRootDir " + e);
                }
            }
            if(fileCursor != null)
                fileCursor.close();
        }
        return rootdir_set;
    }
    /**
     * Sorted by modification time with no direction given, so ascending. When a cursor is
     * returned, the caller owns it and must close it.
     */
    public static Cursor getImage(Context ctx) {
        Cursor cursor = ctx.getContentResolver().query(
                                           MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                           MEDIA_PROJECTION,
                                           null,
                                           null,
                                           MediaStore.Images.Media.DATE_MODIFIED);

        // moveToFirst both tests for an empty result and positions the cursor; getType2KBytes
        // relies on this because it reads the current row before calling moveToNext. An empty
        // cursor is closed here so that it does not leak.
        if (cursor == null || !cursor.moveToFirst()) {
            FLSUtils.d(TAG, "No images in " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if(cursor != null)
                cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Same contract as getImage, for the video table.
     */
    public static Cursor getVideo(Context ctx) {
        Cursor cursor = ctx.getContentResolver().query(
                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                            MEDIA_PROJECTION,
                                            null,
                                            null,
                                            MediaStore.Video.Media.DATE_MODIFIED);

        if (cursor == null || !cursor.moveToFirst()) {
            FLSUtils.d(TAG, "No videos in " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            if(cursor != null)
                cursor.close();
            cursor = null;
        }
        return cursor;
    }


    /**
     * Same contract as getImage, for the audio table.
     */
    public static Cursor getAudio(Context context) {
        Uri musicMediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(
                                         musicMediaUri,
                                         MEDIA_PROJECTION,
                                         null,
                                         null,
                                         MediaStore.Audio.Media.DATE_MODIFIED);
        // Check bounds on returned data
        if (cursor == null || !cursor.moveToFirst()) {
            FLSUtils.d(TAG, "No Music in " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            if(cursor != null)
                cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Get total size of all data on disk. From media content provider. Assume this is correct.
     * @param ctx
     * @return size of all files in bytes or 0 if error or no result
     */
    public static long getTotalMediaSizeBytes(Context ctx) {
        // If getType2KBytes failed partway, the map holds only the types summed before the
        // failure; an empty map gives a total of 0.
        Map<DataType, Long> type2Bytes = getType2KBytes(ctx);
        long total = 0l;
        for (Long size: type2Bytes.values()) {
            total += size;
        }
        // Each type was already truncated to whole kilobytes, so the result is rounded down per
        // type: 1500 bytes of photos plus 1500 bytes of audio give 1 + 1 = 2 KB, returned as 2048
        // bytes rather than 3000.
        total *= 1024l;
        return total;
    }

    /**
     * Get size of the data on disk per media type. From media content provider. Assume this is correct.
     * @param context
     * @return map of media type to size of its files in KBytes
     */
    public static Map<DataType, Long> getType2KBytes(Context context) {
        int sizecolumn = 0;
        long total_size = 0;
        Cursor curImages = null;
        Cursor curVideos = null;
        Cursor curAudios = null;
        Map<DataType, Long> type2KBytes = new HashMap<DataType, Long>();

        try {
            curImages = getImage(context);
            total_size = 0;
            // The loop starts on the row getImage already moved to; a null cursor skips the loop,
            // and PHOTO is recorded as 0.
            while (curImages != null && !curImages.isAfterLast()) {
                sizecolumn = curImages.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
                // If the size column is missing, every row adds 0.
                total_size += sizecolumn != -1 ? curImages.getLong(sizecolumn) : 0;
                curImages.moveToNext();
            }
            // Integer division truncates, so 2047 bytes are stored as 1 KB.
            type2KBytes.put(DataType.PHOTO, total_size / (1024));

            curAudios = getAudio(context);
            total_size = 0;
            while (curAudios != null && !curAudios.isAfterLast()) {
                sizecolumn = curAudios.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
                total_size += sizecolumn != -1 ? curAudios.getLong(sizecolumn) : 0;
                curAudios.moveToNext();
            }
            type2KBytes.put(DataType.AUDIO, total_size / (1024));

            curVideos = getVideo(context);
            total_size = 0;
            while (curVideos != null && !curVideos.isAfterLast()) {
                sizecolumn = curVideos.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
                total_size += sizecolumn != -1 ? curVideos.getLong(sizecolumn) : 0;
                curVideos.moveToNext();
            }
            type2KBytes.put(DataType.VIDEO, total_size / (1024));
        } catch (Exception e) {
            FLSUtils.d(TAG, "IOexception" + e);
        } finally {
            if (curImages != null)
                curImages.close();
            if (curVideos != null)
                curVideos.close();
            if (curAudios != null)
                curAudios.close();
        }
        FLSUtils.d(TAG, "type2KBytes " + type2KBytes);
        return type2KBytes;
    }
}

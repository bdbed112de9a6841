/*
 * Reads the platform media store to find top-level storage directories and to sum the sizes of
 * images, audio and video. Three query helpers return a cursor already placed on its first row, or
 * null when nothing matches; getType2KBytes walks those cursors, sums the SIZE column per type,
 * and closes them. getTotalMediaSizeBytes adds the per-type sums back into one byte count.
 * toDataType maps the integer flags 1 to 3 to media types.
 */
package com.motorola.fslibrary;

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

@SuppressWarnings("deprecation")
public class MediaFiles {

    private static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix("Media");

    /**
     * Columns shared by the three media queries; only SIZE is read by the size code here.
     */
    private static final String[] MEDIA_PROJECTION = new String[] {
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED
    };

    /**
     * Returns null for any flag other than 1, 2 or 3, so callers must handle a null result.
     */
    public static DataType toDataType(int dataFlag) {
        DataType result = null;
        switch (dataFlag) {
            case 1:{
                result = DataType.PHOTO;
                break;
            }
            case 2:{
                result = DataType.VIDEO;
                break;
            }
            case 3:{
                result = DataType.AUDIO;
                break;
            }
            default: {
                result = null;
                break;
            }
        }
        return result;

    }


    @SuppressLint("NewApi")
    public static Set<String> getRootDirs(Context context) {

        Set<String> rootdir_set = new HashSet<String>();
        // The Files content URI exists only from API 11 on, so older devices report just the
        // primary external storage path, without the trailing separator the other branch adds.
        if (Build.VERSION.SDK_INT <= 10) {
            FLSUtils.i(TAG, "Gingerbread MR1 or lower");
            File extStorageDir = Environment.getExternalStorageDirectory();
            rootdir_set.add(extStorageDir.getPath());
        } else {
            // Url to get all files without specifying rootdirs
            String[] projection = new String[] {
                    "parent",
                    MediaStore.Files.FileColumns.DATA
            };
            // Keeps only rows whose parent column is 0, the entries with no parent row in the
            // media table.
            String selection = "((" + "parent" + "= 0 ))";

            ContentResolver cr = context.getContentResolver();
            Cursor fileCursor = cr.query(MediaStore.Files.getContentUri("external"), projection, selection, null, null);
            while (fileCursor != null && fileCursor.moveToNext()) {

                try {
                    String dataName = fileCursor.getString(fileCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    File file = new File(dataName);
                    String rootDir = null;
                    if(file != null) {
                        rootDir = file.getParent();
                    }

                    // skip entries without a parent or directly under the filesystem root
                    if ((rootDir == null || rootDir.equals(File.separator)) == false) {
                        rootDir = rootDir + File.separator;
                        rootdir_set.add(rootDir);
                    }
                } catch (Exception e) {
                    // A failing row is logged and skipped; the loop carries on with the next row.
                    FLSUtils.i(TAG, "Exception in getRootDir " + e);

                }
            }
            // Closed here because this cursor never leaves the method.
            if (fileCursor != null) {
                fileCursor.close();
            }
        }

        return rootdir_set;
    }

    public static Cursor getImage(Context context){
        Uri u=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        String orderBy= MediaStore.Images.Media.DATE_MODIFIED;
        // Sorted by modification date, oldest first, since no direction is given.
        Cursor cursor = cr.query(u, MEDIA_PROJECTION, null, null, orderBy);
        // An empty or failed query gives null, so any cursor returned is non-null and already on
        // its first row.
        if (cursor == null || !cursor.moveToFirst()) {
            FLSUtils.d(TAG, "No images in " + u);
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        // When cursor is returned, caller is responsible for closing it
        return cursor;
    }

    public static Cursor getVideo(Context context){
        Uri u=MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        String orderBy= MediaStore.Video.Media.DATE_MODIFIED;
        Cursor cursor = cr.query(u, MEDIA_PROJECTION, null, null, orderBy);
        if (cursor == null || !cursor.moveToFirst()) {
            FLSUtils.d(TAG, "No videos in " + u);
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        // When cursor is returned, caller is responsible for closing it
        return cursor;

    }

    public static Cursor getAudio(Context context){
        Uri musicMediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        String orderBy= MediaStore.Audio.Media.DATE_MODIFIED;
        // Same contract as getImage: null when empty, otherwise positioned on the first row.
        Cursor cursor = cr.query(musicMediaUri, MEDIA_PROJECTION, null, null, orderBy);
        if (cursor == null || !cursor.moveToFirst()) {
            FLSUtils.d(TAG, "No Music in " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        // When cursor is returned, caller is responsible for closing it
        return cursor;
    }

    /**
     * Sums the truncated per-type thousands and scales back up, so each type rounds down: 2500
     * bytes of images and 1999 of audio give 2 + 1 = 3, returned as 3000.
     */
    public static long getTotalMediaSizeBytes(Context context) {
        Map<DataType,Long> type2KBytes = getType2KBytes(context);
        long totalSize=0;
        // Only types that made it into the map count; a type skipped by an exception adds nothing.
        for(long val : type2KBytes.values()){
            totalSize = totalSize + val;
        }
        return totalSize * 1000;
    }

    public static Map<DataType,Long> getType2KBytes(Context context) {
        long imageSize=0, audioSize=0, vidSize=0;
        Cursor curImages = null;
        Cursor curVideos = null;
        Cursor curAudios = null;

        Map<DataType,Long> type2KBytes = new HashMap<DataType, Long>();

        try {
            //Image
            curImages = getImage(context);
            // Relies on the helper having moved the cursor to its first row; no moveToFirst is
            // done here, and the loop stops once isAfterLast is true.
            while(curImages != null && !curImages.isAfterLast()){
                int sizecolumn = curImages.getColumnIndex(MediaStore.MediaColumns.SIZE);
                // If the SIZE column is missing, each row adds 0 rather than failing.
                imageSize += (sizecolumn != -1) ? curImages.getLong(sizecolumn) : 0;
                curImages.moveToNext();
            }
            // Divides by 1000, not 1024, and integer division drops the remainder, so 999 bytes
            // become 0.
            type2KBytes.put(DataType.PHOTO, (imageSize/1000));

            //Audio
            curAudios =  getAudio(context);
            while(curAudios != null && !curAudios.isAfterLast()){
                int sizecolumn = curAudios.getColumnIndex(MediaStore.MediaColumns.SIZE);
                audioSize += (sizecolumn != -1) ? curAudios.getLong(sizecolumn) : 0;
                curAudios.moveToNext();
            }
            type2KBytes.put(DataType.AUDIO, (audioSize/1000));

            //Video
            curVideos =  getVideo(context);
            while(curVideos != null && !curVideos.isAfterLast()){
                int sizecolumn = curVideos.getColumnIndex(MediaStore.MediaColumns.SIZE);
                vidSize += (sizecolumn != -1) ? curVideos.getLong(sizecolumn) : 0;
                curVideos.moveToNext();
            }
            type2KBytes.put(DataType.VIDEO, (vidSize/1000));
        }catch( Exception e){
            FLSUtils.d(TAG,"IOexception"+e);
        } finally {
            // close any potentially opened cursors
            if (curImages != null) {
                curImages.close();
            }
            if (curVideos != null) {
                curVideos.close();
            }
            if (curAudios != null) {
                curAudios.close();
            }
        }
        FLSUtils.d(TAG,"type2KBytes "+type2KBytes);
        return type2KBytes;
    }

}

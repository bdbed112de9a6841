/*
 * Backs up the device's SMS table into files of Base64-encoded, compressed JSON, and restores such
 * files by inserting rows back through the SMS content provider. On backup, backupSms calls
 * getFromDb, which reads every row (or rows newer than a given date) through Col.fromCursorToJson
 * and groups the messages into JSON arrays of at most 100. For group threads, or messages with no
 * address, getFromDb also attaches the thread's address list. Each array is wrapped with a version
 * tag, compressed, encoded and written to its own file. On restore, the caller first builds a
 * date-to-addresses index with mapDate2Address and passes it to restoreSms for each file, passing
 * isLast true on the final file so thread dates are updated once at the end.
 */
package com.motorola.fslibrary.msg;

import static com.motorola.fslibrary.FLSUtils.d;
import static com.motorola.fslibrary.FLSUtils.e;
import static com.motorola.fslibrary.FLSUtils.i;
import static com.motorola.fslibrary.FLSUtils.w;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.motorola.fslibrary.FLSUtils;
import com.motorola.fslibrary.ZipUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions for backup and restore of text(sms) messages.
 */
public class TextMessaging {
    private static final String TAG = FLSUtils.SummaryTag.FS_Msg.prefix("Sms");

    /**
     * Each constant links a JSON key of the backup format to an SMS provider column and the Java
     * type used to read and write it. Backup and restore both loop over Col.values(), so a new
     * constant takes part in both directions. The JSON keys define the file format, so renaming
     * one stops older backups from restoring that field.
     */
    public static enum Col {
        ADDRESS("smsAddress", Telephony.TextBasedSmsColumns.ADDRESS, String.class),
        PERSON("smsPerson", Telephony.TextBasedSmsColumns.PERSON, Long.class),
        DATE("smsDate", Telephony.TextBasedSmsColumns.DATE, Long.class),
        DATE_SENT("smsDateSent", Telephony.TextBasedSmsColumns.DATE_SENT, Long.class),
        PROTOCOL("smsProtocol", Telephony.TextBasedSmsColumns.PROTOCOL, Integer.class),
        READ("smsRead", Telephony.TextBasedSmsColumns.READ, Integer.class),
        STATUS("smsStatus", Telephony.TextBasedSmsColumns.STATUS, Integer.class),
        TYPE("smsType", Telephony.TextBasedSmsColumns.TYPE, Integer.class),
        REPLYPATH_PRESENT("smsReplyPathPresent", Telephony.TextBasedSmsColumns.REPLY_PATH_PRESENT, Integer.class),
        SUBJECT("smsSubject", Telephony.TextBasedSmsColumns.SUBJECT, String.class),
        BODY("smsBody", Telephony.TextBasedSmsColumns.BODY, String.class),
        LOCKED("smsLocked", Telephony.TextBasedSmsColumns.LOCKED, Integer.class),
        SUBJECT_ID("smsSubID", Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID, Long.class),
        ERROR_CODE( "smsErrorCode", Telephony.TextBasedSmsColumns.ERROR_CODE, Integer.class ),
        SEEN( "smsSeen", Telephony.TextBasedSmsColumns.SEEN, Integer.class );

        public String json;
        public String col;
        public Class type;

        Col(String json, String col, Class type) {
            this.json = json;
            this.col = col;
            this.type = type;
        }

        /**
         * A key missing from the JSON leaves the column out of the insert entirely. A value that
         * cannot be converted to the declared type is logged and skipped, so one bad field does
         * not drop the whole message.
         */
        public static void fromJsonToContentVal(ContentValues values, JSONObject object, Col col) {
            if (object.has(col.json)) {
                try {
                    if (col.type.equals(String.class)) {
                        values.put(col.col, object.getString(col.json));
                    } else if (col.type.equals(Long.class)) {
                        values.put(col.col, object.getLong(col.json));
                    } else if (col.type.equals(Integer.class)) {
                        values.put(col.col, object.getInt(col.json));
                    } else {
                        w(TAG, "Encountered an unsupported column type, " + col);
                    }
                } catch (JSONException e) {
                    w(TAG, "Unable to copy column " + col);
                }
            }
        }

        /**
         * A column the cursor does not have (index -1) is skipped without a warning. String
         * columns that are NULL are left out of the JSON because putOpt ignores null values, so
         * restore will not set them.
         */
        public static void fromCursorToJson(Cursor cursor, JSONObject object, Col col) throws JSONException {
            int column = cursor.getColumnIndex(col.col);

            if (column >= 0) {
                if (col.type.equals(String.class)) {
                    object.putOpt(col.json, cursor.getString(column));
                } else if (col.type.equals(Long.class)) {
                    object.putOpt(col.json, cursor.getLong(column));
                } else if (col.type.equals(Integer.class)) {
                    object.putOpt(col.json, cursor.getInt(column));
                } else {
                    w(TAG, "Encountered an unsupported column type, " + col);
                }
            }
        }
    };

    /**
     * Used for the backup query, the inserts, the duplicate index and the count; the projection
     * below is used only by mapDate2Address.
     */
    static final Uri CONTENT_SMS = Uri.parse("content://sms");
    static final String[] CONTENT_SMS_PROJ = {Col.DATE.col, Col.ADDRESS.col};

    /**
     * Passing 0 turns off the date filter in getFromDb, so every message is backed up.
     */
    public static ArrayList<File> backupSms(Context context) {
        return backupSms(context, 0);
    }

    /** Generate a backup of Sms database table from a given time
     * @param context
     * @param fromDateMillis
     * @return files with sms data or null
     */
    public static ArrayList<File> backupSms(Context context, long fromDateMillis) {
        // A missing URI is only logged; the backup still goes ahead.
        if (!MsgUtil.isSmsUriSupported(context)) {
            w(TAG, "Not all URI's required for transferring SMS are supported");
        }

        ArrayList<JSONArray> smss = getFromDb(context, fromDateMillis);
        ArrayList<File> smsFiles = null;

        // Returns null rather than an empty list when there are no messages, so callers must check
        // for null.
        if (smss != null && !smss.isEmpty()) {
            smsFiles = new ArrayList<File>();

            // The batch index becomes the file-name suffix; for example, 250 messages give batches
            // of 100, 100 and 50, written to _0, _1 and _2.
            for (int q = 0; q < smss.size(); q++) {
                JSONArray smsMsgs = smss.get(q);

                try {
                    JSONObject all_info = new JSONObject();
                    all_info.put("version", "1.0");
                    all_info.put("sms_data", smsMsgs);
                    String sms_str = all_info.toString();
                    byte[] encodedData =
                            Base64.encode(ZipUtility.compress(sms_str), Base64.NO_WRAP);

                    // The name depends only on the batch index, so files from an earlier backup
                    // with the same index are replaced.
                    File file = new File(context.getFilesDir() + "/com.motorola.messaging_" + q + ".bkup");

                    if (file.exists()) {
                        file.delete();
                    }

                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        w(TAG, "Failed to create empty backup file for SMS");
                        // If a file cannot be created, the whole result becomes null, including
                        // batches already written in earlier iterations, and the loop stops.
                        smsFiles = null;
                        break;
                    }

                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(encodedData);
                    fos.close();
                    smsFiles.add(file);

                } catch (IOException ioException) {
                    e(TAG, "Error compress sms data: " + ioException.getMessage());
                } catch (JSONException jsonException) {
                    e(TAG, "Exception processing sms json string: " + jsonException.getMessage());
                } catch (Exception ex) {
                    e(TAG, "Exception reading Sms data: " + ex.getMessage(), ex);
                } catch (OutOfMemoryError error) {
                    e(TAG, "Out of memory processing sms data: " + error.getMessage(), error);
                }
            }
        }

        return smsFiles;
    }

    /**
     * Returns the number of rows inserted, or -1 for a null name, an unreadable file, or a
     * decoding or JSON error. sms_table is the map from mapDate2Address and is only read here.
     */
    public static int restoreSms(Context context, String smsFileName, Map<String, Set<String>> sms_table, boolean isLast) {
        d(TAG, "restoreSms(" + smsFileName + ")");

        if (smsFileName == null) {
            i(TAG, "No sms data to restore");
            return -1;
        }

        try {
            JSONArray smsMsgs = getJsonFromFile(smsFileName);

            if (smsMsgs == null) {
                return -1;
            }

            ContentResolver cr = context.getContentResolver();
            int dup_count = 0;
            int insert_count = 0;
            d(TAG, "Found " + smsMsgs.length() + " sms to restore");

            for (int q = 0; q < smsMsgs.length(); q++) {
                JSONObject sms = smsMsgs.getJSONObject(q);

                // A message counts as a duplicate when a device message with the same date string
                // and address already exists.
                if (isDuplicate(sms, sms_table)) {
                    // don't insert dup sms
                    dup_count++;
                    continue;
                }

                ContentValues values = new ContentValues();

                for (Col col : Col.values()) {
                    Col.fromJsonToContentVal(values, sms, col);
                }

                // The values are empty only when none of the Col keys were present in the JSON
                // object.
                if (values.size() == 0) {
                    w(TAG, "No sms inserted for json ");
                } else {
                    // JSON_ADDR_LIST is written by getFromDb for group threads and for messages
                    // without an address. It takes precedence so that every message of a group
                    // lands in one thread with all its participants.
                    JSONArray jsonAddrs = sms.optJSONArray("JSON_ADDR_LIST");

                    if (jsonAddrs != null) {
                        setLocalThreadId(values, jsonAddrs, context);
                    } else {
                        String address = values.getAsString(Col.ADDRESS.col);
                        setLocalThreadId(values, address, context);
                    }

                    // The row is inserted even when no thread id was found; THREAD_ID is then
                    // simply left unset.
                    Uri newuri = cr.insert(CONTENT_SMS, values);

                    if (newuri == null) {
                        w(TAG, "Sms data insert failed");
                    } else {
                        insert_count++;

                        // mark sms as read in the newly created thread
                        if (sms.has(Col.READ.json)) {
                            // The read flag is applied to the thread after insert, since the
                            // thread may have been created by this very insert.
                            MsgUtil.smsUpdateThreadIsRead(context, newuri, sms.getInt(Col.READ.json) == 1);
                        }
                    }
                }
            }

            // Thread dates are updated only after the last file, so when several files are
            // restored only the final call should pass true.
            if (isLast) {
                processPostRestore(context);
            }

            i(TAG, "Total sms inserted: " + insert_count + " total dups: " + dup_count);
            return insert_count;

        } catch (JSONException jsonException) {
            e(TAG, "Exception processing json data: " + jsonException.getMessage());
            return -1;
        } catch (IOException ioException) {
            e(TAG, "Error decompressing account info" + ioException.getMessage());
            return -1;
        }
    }

    /**
     * This method will process anything that will be necessary after all sms messages
     * are restored. Currently it updates the thread dates.
     *
     * @param context
     */
    public static void processPostRestore(Context context) {
        MsgUtil.smsUpdateThreadDate(context);
    }

    /**
     * This finds the thread id for the given addresses, and
     * associates the thread_id to the SMS in DB.
     *
     * @param values the SMS that is going to associated to a thread id.
     * @param jsonAddrs the addresses that must belong to a single thread.
     * @param context
     */
    private static void setLocalThreadId(ContentValues values, JSONArray jsonAddrs, Context context) {
        List<String> list = new ArrayList<String>();
        int length = jsonAddrs.length();

        for (int i = 0; i < length; i++) {
            try {
                list.add(jsonAddrs.getString(i));
            } catch (JSONException ex) {
                w(TAG, "Unable to get sms address. Aborting.", ex);
                // if at least one address cannot be obtained, there is no other option but cancel.
                return;
            }
        }

        int threadId = MsgUtil.getThreadId(list, context);

        if (threadId > 0) {
            d(TAG, "For addresses " + list + ", associating this SMS to the thread " + threadId);
            values.put(Telephony.TextBasedSmsColumns.THREAD_ID, threadId);
        }
    }

    /**
     * This finds the thread id for the given address, and
     * associates the thread_id to the SMS in DB.
     *
     * @param values the SMS that is going to associated to a thread id.
     * @param address the address that must belong to a single thread.
     * @param context
     */
    private static void setLocalThreadId(ContentValues values, String address, Context context) {
        if (address == null || values == null || context == null) {
            return;
        }

        List<String> list = new ArrayList<String>();
        list.add(address);
        int threadId = MsgUtil.getThreadId(list, context);

        if (threadId > 0) {
            values.put(Telephony.TextBasedSmsColumns.THREAD_ID, threadId);
        }
    }

    /**
     * Messages lacking either an address or a date are never treated as duplicates. For example, a
     * message whose date is 1700000000000 and whose address is A is a duplicate only if the map's
     * entry under key "1700000000000" contains A. This works because getString gives the number's
     * decimal text, which matches the string read from the DATE column in mapDate2Address.
     */
    private static boolean isDuplicate(JSONObject sms, Map<String, Set<String>> sms_table) {
        boolean result = false;
        try {
            String address = sms.has(Col.ADDRESS.json) ? sms.getString(Col.ADDRESS.json) : null;
            String time = sms.has(Col.DATE.json) ? sms.getString(Col.DATE.json) : null;
            if (address != null && time != null) {
                if (sms_table.containsKey(time)) {
                    Set<String> address_set = sms_table.get(time);
                    result = address_set.contains(address);
                }
            }

        } catch (JSONException e) {
            w(TAG, "Unable to extract time and address from JSON", e);
        }

        return result;
    }

    private static JSONArray getJsonFromFile(String inputFile) throws IOException, JSONException {
        File file = new File(inputFile);
        // The whole file is read into one buffer sized from the file length.
        byte[] bytes = new byte[(int) file.length()];
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);

            // Hitting end of stream is only logged, and decoding still goes ahead on the buffer.
            if (inputStream.read(bytes) == -1) {
                e(TAG, "Error reading sms file!");
            }

        } catch (Exception e) {
            e(TAG, "Exception reading sms file! e: " + e.getMessage(), e);
            // A read failure returns null, which restoreSms turns into -1; decode and JSON errors
            // after this point are thrown to the caller instead.
            return null;
        } finally {
            MsgUtil.close(inputStream);
        }

        // Reverses backupSms step by step: Base64 decode, decompress, parse, then take the
        // sms_data array; the version field is not checked.
        byte[] decodedData = Base64.decode(bytes, Base64.NO_WRAP);
        String sms_str = ZipUtility.decompress(decodedData);
        JSONObject all_info = new JSONObject(sms_str);
        JSONArray smsMsgs = all_info.getJSONArray("sms_data");
        return smsMsgs;
    }

    private static ArrayList<JSONArray> getFromDb(Context context, long fromDateMillis) {
        // The comparison is strict, so with fromDateMillis 1000 a message dated 1000 is left out
        // and one dated 1001 is included.
        String selection = fromDateMillis > 0 ? "DATE > ?"
                : null;
        String[] selectionArgs = fromDateMillis > 0 ? new String[] {String.valueOf(fromDateMillis)}
                : null;

        Cursor sms = null;

        ArrayList<JSONArray> smss = null;
        ContentResolver cr = context.getContentResolver();

        try {
            // A null projection fetches every column, and ordering by _id makes the batches follow
            // row order.
            sms = cr.query(CONTENT_SMS, null, selection, selectionArgs, "_id");

            if (sms == null || sms.getCount() == 0) {
                i(TAG, "Sms is empty!");
                return null;
            }

            // Built once per backup and used to look up each message's thread addresses.
            SparseArray<Set<String>> thread2Addrs = MsgUtil.createThread2AddrsMap(context);

            int ids = sms.getCount();
            d(TAG, "Got " + ids + " sms");
            int promise100 = 0;
            smss = new ArrayList<JSONArray>();
            JSONArray smsMsgs = new JSONArray();
            smss.add(smsMsgs);
            // If the provider has no thread_id column, this is -1 and no thread addresses are
            // found.
            int threadIndex = sms.getColumnIndex("thread_id");

            while (sms.moveToNext()) {
                // start a new batch every 100 messages
                if (promise100 == 100) {
                    smsMsgs = new JSONArray();
                    smss.add(smsMsgs);
                    promise100 = 0;
                }

                JSONObject message = new JSONObject();

                try {
                    for (Col col : Col.values()) {
                        Col.fromCursorToJson(sms, message, col);
                    }
                } catch (JSONException e) {
                    w(TAG, "Unable to process sms");
                    // The skipped message does not advance the counter, so only written messages
                    // count toward the 100.
                    continue;
                }

                // Narrowed to int because SparseArray keys are ints; a missing column gives key
                // -1.
                int threadId = (int) ((threadIndex == -1) ? -1 : sms.getLong(threadIndex));
                Set<String> threadAddresses = thread2Addrs.get(threadId);

                // The list is attached when the message has no address, in which case ADDRESS is
                // also filled from the list, or when its thread has more than one address. A
                // single-address message with its address present gets nothing extra.
                if (!message.has(Col.ADDRESS.json) || (threadAddresses != null && threadAddresses.size() > 1)) {
                    /*
                     * For group messages all addresses of the thread are backed up,
                     * so that the restore can keep these messages in a single thread.
                     */
                    boolean setSingleAddressAttr = !message.has(Col.ADDRESS.json);
                    setAddressAttributes(message, threadAddresses, setSingleAddressAttr, /* setMultiAddressAttr*/true);
                }

                smsMsgs.put(message);
                promise100++;
            }

        } finally {
            if (sms != null) {
                sms.close();
            }
        }

        return smss;
    }

    /**
     * Sets addresses to the given JSONObject, so it gets backed up.
     *
     * @param message
     * @param addresses the addresses to be added to the message
     * @param setSingleAddressAttr if true, it sets the {@link Col#ADDRESS} attribute with the first element in the addresses array
     * @param setMultiAddressAttr if true, it sets the "JSON_ADDR_LIST" attribute as a JSON array, containing all addresses
     */
    private static void setAddressAttributes(JSONObject message, Set<String> addresses, boolean setSingleAddressAttr, boolean setMultiAddressAttr) {
        // A null set leaves the message unchanged, and empty strings are dropped. The "first"
        // address used for ADDRESS follows the set's iteration order.
        if (addresses != null) {
            JSONArray jsonAddrs = new JSONArray();

            for (String address : addresses) {
                if (!TextUtils.isEmpty(address)) {
                    jsonAddrs.put(address);
                }
            }

            if (jsonAddrs.length() == 0) {
                w(TAG, "No valid addresses found. Can't set address attributes");
            } else {
                try {
                    if (setSingleAddressAttr) {
                        message.put(Col.ADDRESS.json, jsonAddrs.get(0));
                    }

                    if (setMultiAddressAttr) {
                        message.put("JSON_ADDR_LIST", jsonAddrs);
                    }
                } catch (JSONException e) {
                    w(TAG, "Unable to set addrs", e);
                }
            }
        }
    }

    /**
     * Builds the duplicate index that restoreSms reads: every current SMS date string mapped to
     * the set of addresses that have a message at that date. Never returns null; an empty or null
     * cursor gives an empty map.
     */
    public static Map<String, Set<String>> mapDate2Address(Context context) {
        ContentResolver cr = context.getContentResolver();
        Map<String, Set<String>> sms_table;
        Cursor sms = null;

        try {
            sms = cr.query(CONTENT_SMS, CONTENT_SMS_PROJ, null, null, "_id");
            sms_table = new HashMap<String, Set<String>>();

            if (sms == null || (!sms.moveToFirst())) {
                i(TAG, "Sms is empty!");
                return sms_table;
            }

            int idx;
            int ids = sms.getCount();
            d(TAG, "Device has " + ids + " Sms!");

            while (!sms.isAfterLast()) {
                String address = null;
                idx = sms.getColumnIndex(Col.ADDRESS.col);

                if (idx != -1) {
                    address = sms.getString(idx);
                }

                String date = null;
                idx = sms.getColumnIndex(Col.DATE.col);

                if (idx != -1) {
                    date = sms.getString(idx);
                }

                // Messages that share the same date string add their addresses to a single set, so
                // one date can match several addresses.
                if (sms_table.containsKey(date)) {
                    Set<String> address_set = sms_table.get(date);
                    address_set.add(address);

                } else {
                    Set<String> address_set = new HashSet<String>();
                    address_set.add(address);
                    sms_table.put(date, address_set);
                }
                sms.moveToNext();
            }

        } finally {
            if (sms != null) {
                sms.close();
            }
        }

        return sms_table;
    }

    /**
     * Return the number of units for Sms per backup and restore.
     *
     * @param context
     * @return the number of units for Sms.
     */
    public static int getMsgUnit(Context context) {
        // The count is turned into units of 100, the same batch size getFromDb uses. For example,
        // 250 messages give 3 units, and 0 messages or a null cursor give 1.
        ContentResolver cr = context.getContentResolver();
        Cursor sms = null;
        int capacity = 0;

        try {
            sms = cr.query(CONTENT_SMS, new String[] { "count(*) AS count" }, null, null, null);

            if (sms != null) {
                if (sms.moveToFirst()) {
                    capacity = sms.getInt(0);
                }
            }
        } finally {
            if (sms != null) {
                sms.close();
            }
        }

        return capacity / 100 + 1;
    }

}

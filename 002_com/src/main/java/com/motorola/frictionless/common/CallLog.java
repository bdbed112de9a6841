/*
 * Backs up the device call log to a file and restores it again. For backup it queries the call log
 * provider with a column list chosen by SDK level and turns each row into a JSON object keyed by
 * column name. It then compresses the array text with ZipUtility, Base64-encodes it, and writes it
 * to a fixed file in the app's files directory. Restore reverses those steps and skips entries
 * whose date and number already exist on the device. It normalises type, read state and number
 * presentation before bulk-inserting the rest. Both halves share the JSON format, so the keys
 * restore reads must match the column names backup writes.
 */
package com.motorola.frictionless.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** @brief Handle backup and restore of the call log database.
 */
public class CallLog {
    private static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix(CallLog.class.getSimpleName());
    public final static String CT_CALL_HISTORY = "CALL_HISTORY";

    /**
     * Sentinel values that may appear in a backed-up number. On KitKat and later, restore turns
     * them into a presentation code and blanks the number: "-1" to 3, "-2" to 2, "-3" to 4.
     */
    private final static String PRIVATE_NUMBER = "-2";
    private final static String PAYPHONE_NUMBER = "-3";
    private final static String UNKNOWN_NUMBER = "-1";
    /**
     * String form of a false flag, compared with the IS_READ column read as text.
     */
    private final static String FALSE = "0";


    /** @fn getCallHistoryData
    *   @brief Get call history data for backup to phone.
    *   @param context is context
    *   @return File with call history data
    */
    public static File getCallHistoryData(Context context) { // get all phone logs when backup
        // A fromDate of 0 turns off date filtering in getCallLogCursor, so every row is exported.
        return getCallHistoryData(context, 0); // get all phone logs
    }

    /** @fn getCallHistoryData
    *   @brief Get call history data for backup to phone.
    *   @param context is context
    *   @param fromDate backup logs after this time.
    *   @return File with call history data
    */
    public static File getCallHistoryData(Context context, long fromDate) {
        FLSUtils.d(TAG, "backupCallHistory");

        String[] projection;
        // Columns are chosen by API level: IS_READ is added from Ice Cream Sandwich and
        // NUMBER_PRESENTATION from KitKat. A column not in the projection gives index -1 below, so
        // that field stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            projection = new String[] { android.provider.CallLog.Calls._ID,
                android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, android.provider.CallLog.Calls.NUMBER,
                android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.DATE,
                android.provider.CallLog.Calls.CACHED_NUMBER_TYPE, android.provider.CallLog.Calls.NEW,
                android.provider.CallLog.Calls.DURATION, android.provider.CallLog.Calls.CACHED_NAME,
                android.provider.CallLog.Calls.IS_READ, android.provider.CallLog.Calls.NUMBER_PRESENTATION };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            projection = new String[] { android.provider.CallLog.Calls._ID,
                android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, android.provider.CallLog.Calls.NUMBER,
                android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.DATE,
                android.provider.CallLog.Calls.CACHED_NUMBER_TYPE, android.provider.CallLog.Calls.NEW,
                android.provider.CallLog.Calls.DURATION, android.provider.CallLog.Calls.CACHED_NAME,
                android.provider.CallLog.Calls.IS_READ };
        } else {
            projection = new String[] { android.provider.CallLog.Calls._ID,
                android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, android.provider.CallLog.Calls.NUMBER,
                android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.DATE,
                android.provider.CallLog.Calls.CACHED_NUMBER_TYPE, android.provider.CallLog.Calls.NEW,
                android.provider.CallLog.Calls.DURATION, android.provider.CallLog.Calls.CACHED_NAME };
        }

        // The cursor comes back already on its first row. It is null when the log is empty or the
        // query failed, and then no file is produced.
        Cursor cursor = getCallLogCursor(context, projection, fromDate);
        if (cursor == null) {
            FLSUtils.d(TAG, "Call History cursor null");
            return null;
        }

        File callHistoryFile = null;

        FLSUtils.d(TAG, "Reading call logs");
        JSONArray    callLogs = new JSONArray();

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {

            int index;
            // Every column is read as a string, including numeric ones, so the JSON holds values
            // such as type "3" and date as text.
            String label = null, number = null, type = null, date = null;
            String numbertype = null, newentry = null, duration = null, name = null, isRead = null;
            String presentation = null;

            index = cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL);
            if (index != -1)
                label = cursor.getString(index);

            index = cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
            if (index != -1)
                number = cursor.getString(index);

            index = cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
            if (index != -1)
                type = cursor.getString(index);

            index = cursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
            if (index != -1)
                date = cursor.getString(index);

            index = cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE);
            if (index != -1)
                numbertype = cursor.getString(index);

            index = cursor.getColumnIndex(android.provider.CallLog.Calls.NEW);
            if (index != -1)
                newentry = cursor.getString(index);

            index = cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION);
            if (index != -1)
                duration = cursor.getString(index);

            index = cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME);
            if (index != -1)
                name = cursor.getString(index);

            index = cursor.getColumnIndex(android.provider.CallLog.Calls.IS_READ);
            if (index != -1)
                isRead = cursor.getString(index);

            index = cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER_PRESENTATION);
            if (index != -1)
                presentation = cursor.getString(index);

            // org.json's put with a null value removes the key, so fields that are null on the
            // device are simply absent from the backup object.
            JSONObject log = new JSONObject();
            try {
                log.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL,
                        label);
                log.put(android.provider.CallLog.Calls.NUMBER,
                        number);
                log.put(android.provider.CallLog.Calls.TYPE,
                        type);
                log.put(android.provider.CallLog.Calls.DATE,
                        date);
                log.put(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE,
                        numbertype);
                log.put(android.provider.CallLog.Calls.NEW,
                        newentry);
                log.put(android.provider.CallLog.Calls.DURATION,
                        duration);
                log.put(android.provider.CallLog.Calls.CACHED_NAME,
                        name);

                // The read flag is exported only for missed calls still marked unread, giving
                // IS_READ "0"; every other row gets null, which drops the key. Example: type "3"
                // (MISSED_TYPE) with is_read "0" keeps "0", and type "1" with is_read "0" drops
                // it.
                if (type != null && type.equals(String.valueOf(android.provider.CallLog.Calls.MISSED_TYPE))
                                && FALSE.equals(isRead)) {
                    log.put(android.provider.CallLog.Calls.IS_READ, FALSE);
                } else {
                    log.put(android.provider.CallLog.Calls.IS_READ, null);
                }
                log.put(android.provider.CallLog.Calls.NUMBER_PRESENTATION,
                  presentation);
            } catch (JSONException e1) {
                FLSUtils.e(TAG, "Got JSONException while creating jason object");
                e1.printStackTrace();
            }
            try {
                log.toString(4);
            } catch (JSONException e) {
                FLSUtils.w(TAG, "Got JSONException while coverting JSON object to string");
            }

            // The object is appended even if a put above threw, so it may carry only the keys set
            // before the failure.
            callLogs.put(log); // to JSONArray
            cursor.moveToNext();
        }
        if(cursor!=null){
            cursor.close();
        }

        String callLogsStr;

        try {
            // Pipeline: pretty-printed JSON text, then compressed bytes, then Base64 text;
            // restoreCallHistory undoes these steps in reverse order.
            callLogsStr = callLogs.toString(4);
            byte []comp_data = ZipUtility.compress(callLogsStr);
            String encodedStr = Base64.encodeToString(comp_data, Base64.DEFAULT);

            // Fixed file name in the files directory. Any existing file is deleted first, so each
            // backup replaces the previous one.
            callHistoryFile = new File(context.getFilesDir() + "/com.motorola.callhistory.bkup");
            if(callHistoryFile.exists()) {
                callHistoryFile.delete();
            }

            try {
                callHistoryFile.createNewFile();
            } catch (IOException e) {
                FLSUtils.w(TAG, "failed to create empty backup file for call history");
                return null;
            }
            FileOutputStream fos = new FileOutputStream(callHistoryFile);
            // Base64 output is ASCII, so the platform default charset used by getBytes does not
            // change the bytes.
            byte[] data = encodedStr.getBytes();
            fos.write(data);
            fos.close();
        } catch(JSONException e) {
            FLSUtils.w(TAG, "Got JSONException while covert JSON array to string");
            callHistoryFile = null;
        } catch(FileNotFoundException e) {
            FLSUtils.w(TAG, "file not found exception" + e);
            e.printStackTrace();
            callHistoryFile = null;
        }
        catch(IOException e) {
            FLSUtils.w(TAG, "got ioexception" + e);
            e.printStackTrace();
            callHistoryFile = null;
        }

        return callHistoryFile;
    }

    /**
     * Builds a strict "date > ?" filter only when fromDate is positive. Example: fromDate 1000
     * selects rows with DATE greater than 1000, and a row at exactly 1000 is excluded. It returns
     * a cursor positioned on its first row, or null after closing an empty cursor or when the
     * query throws.
     */
    private static Cursor getCallLogCursor(Context context, String []projection, long fromDate) {
        Cursor cursor = null;
        String selection = null;
        String []selectionArgs = null;

        if (fromDate > 0) {
            selection = android.provider.CallLog.Calls.DATE + " > ?";
            selectionArgs = new String[] { String.valueOf(fromDate) };
        }

        try {
            cursor = context.getContentResolver().query(
                    android.provider.CallLog.Calls.CONTENT_URI,
                    projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst())
                return cursor;

            // Nothing to backup
            FLSUtils.d(TAG, "Empty Call History, nothing to backup!");
            if (cursor != null)
                cursor.close();
        } catch (IllegalArgumentException e) {
            FLSUtils.d(TAG, "IllegalArgumentException " + e);
        } catch (Exception e) {
            FLSUtils.d(TAG, "Exception reading CallLog DB " + e);
        }
        return null;
    }

    /**
     * Returns the number of rows inserted: -1 for a null path, and 0 when the data cannot be
     * decoded, parsed or inserted.
     */
    public static int restoreCallHistory (Context context, String path) {
        final String[] CALL_PROJECTION = new String[] { android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.DATE };
        int num_new_entries = 0;

        FLSUtils.i(TAG, "restoreCallHistory " + path);
        if (path == null) {
            FLSUtils.i(TAG, "No call history data to restore");
            return -1;
        }
        File file = new File(path);
        // The buffer is sized from the file length, which limits it to the int range, and a single
        // read fills it.
        byte[]buffer = new byte[(int) file.length()];

        InputStream fileIn = null;
        try {
            fileIn = new FileInputStream(file);
            int read_len;
            read_len = fileIn.read(buffer);
            if (read_len == -1) {
                FLSUtils.e(TAG, "Error reading call history file!");
            }
        } catch (Exception e) {
            FLSUtils.e(TAG, "Exception reading call history file! e: " + e.getMessage());
        } finally {
            try {
                if (fileIn != null)
                    fileIn.close();
            } catch (IOException e) {}
        }

        try {
            // The bytes are Base64 text, so decoding them with the default charset gives the same
            // characters.
            String comp_callHistoryJStr = new String(buffer);

            String callHistoryJStr = ZipUtility.decompress(Base64.decode(comp_callHistoryJStr, Base64.DEFAULT));

            JSONArray    jArrayContent = new JSONArray(callHistoryJStr);
            JSONObject   content;
            int received_count = jArrayContent.length();
            FLSUtils.d(TAG,"data to restore count " + received_count);
            ContentValues[] callHistories = new ContentValues[received_count];

            int dup_count  = 0;
            num_new_entries = 0;

            // add existing log number to HashMap
            Map<String, Set<String>> call_table =  new HashMap<String, Set<String>>();
            Cursor cursor = context.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, CALL_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                FLSUtils.i(TAG, "Device has " + cursor.getCount() + " call logs");
                while (cursor.isAfterLast() == false) {
                    String dupnumber = null;
                    String calltime = null;
                    int index;
                    index = cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
                    if (index != -1)
                        dupnumber = cursor.getString(index);

                    index = cursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
                    if (index != -1)
                        calltime = cursor.getString(index);

                    if (call_table.containsKey(calltime)) {
                        Set<String> number_set = call_table.get(calltime);
                        number_set.add(dupnumber);
                    } else {
                        Set<String> number_set = new HashSet<String>();
                        number_set.add(dupnumber);
                        call_table.put(calltime, number_set);
                    }
                    cursor.moveToNext();
                }
            } else {
                FLSUtils.d(TAG, "calls DB empty");
            }

            if(cursor != null) {
                cursor.close();
            }

            for(int i =0; i < received_count; ++i) {
                content  = (JSONObject) jArrayContent.get(i);
                // getString throws JSONException when "number", "date" or "type" is missing; that
                // aborts the whole restore with 0 and nothing is inserted.
                String phone_number = content.getString("number");
                String dup_number = phone_number;
                String call_time = content.getString("date");
                // From KitKat on, sentinel numbers are inserted as "" further down, so they are
                // compared as "" to recognise entries restored earlier.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if(UNKNOWN_NUMBER.equals(phone_number) || PRIVATE_NUMBER.equals(phone_number) || PAYPHONE_NUMBER.equals(phone_number)) {
                        dup_number = "";
                    }
                }

                // Example: a backup entry dated "1500" with number "-2" on KitKat, while the
                // device has {"1500": {""}}, is counted as a duplicate and skipped.
                if (call_table.containsKey(call_time)) {
                    Set<String> number_set = call_table.get(call_time);
                    if (number_set.contains(dup_number)) {
                        dup_count++;
                        continue;
                    }
                }
                String val = (String) content.getString("type");
                String isRead = null;
                if (val != null) {
                    int calltype;
                    try {
                        calltype = Integer.parseInt(val);

                        // Any type outside outgoing, incoming, missed and voicemail is rewritten
                        // as missed. Example: "7" becomes "3" and is then handled as a missed
                        // call.
                        if (calltype != android.provider.CallLog.Calls.OUTGOING_TYPE && calltype != android.provider.CallLog.Calls.INCOMING_TYPE &&
                            calltype != android.provider.CallLog.Calls.MISSED_TYPE && calltype != android.provider.CallLog.Calls.VOICEMAIL_TYPE) {
                            FLSUtils.d(TAG, "Call type not recognizable value: " + val);
                            content.put("type", Integer.toString(android.provider.CallLog.Calls.MISSED_TYPE));
                            calltype = android.provider.CallLog.Calls.MISSED_TYPE;
                        }

                        // Restored missed calls are marked read ("1"). Other types, and a
                        // non-numeric type left unchanged, get null, which removes is_read from
                        // the entry.
                        if(calltype == android.provider.CallLog.Calls.MISSED_TYPE) {
                            isRead = "1";
                        }
                    } catch (NumberFormatException e) {
                        FLSUtils.e(TAG, "Exception getting int value for call type! e=" + e.getMessage());
                    }
                }

                content.put("is_read", isRead);

                String presentation = null;

                // A presentation already in the backup is kept, and one is derived from a sentinel
                // number only when it is absent. Below KitKat the key is removed, because the
                // projection there has no such column.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if(content.has("presentation")) {
                        presentation = content.getString("presentation");
                    }
                    if(presentation == null) {
                        if (UNKNOWN_NUMBER.equals(phone_number)) {
                            content.put("presentation", 3);
                            content.put("number", "");
                        } else if (PRIVATE_NUMBER.equals(phone_number)) {
                            content.put("presentation", 2);
                            content.put("number", "");
                        } else if (PAYPHONE_NUMBER.equals(phone_number)) {
                            content.put("presentation", 4);
                            content.put("number", "");
                        }
                    }

                } else {
                    if(content.has("presentation")) {
                        content.remove("presentation");
                    }
                }

                // Every remaining key is copied as a string into ContentValues, so each key must
                // be a call log column. If one is not, the IllegalArgumentException handler below
                // makes the method report 0.
                ContentValues cHistory = new ContentValues();
                Iterator<String> iter = content.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value =  content.getString(key);
                    cHistory.put(key, value);
                }
                // The counter also serves as the write index, so kept entries are packed at the
                // start and any skipped duplicates leave null slots at the end.
                callHistories[num_new_entries++] = cHistory;
            }
            FLSUtils.d(TAG,"Total call logs to be inserted: " + num_new_entries + " total dup count: " + dup_count);
            // When duplicates were skipped, only the filled prefix is copied into an exact-size
            // array before inserting.
            if(num_new_entries > 0) {
                if (received_count == num_new_entries) {
                    context.getContentResolver().bulkInsert(android.provider.CallLog.Calls.CONTENT_URI, callHistories);
                } else {
                    ContentValues[] to_insert = new ContentValues[num_new_entries];
                    for(int i = 0; i < num_new_entries; i++) {
                        to_insert[i] = callHistories[i];
                    }
                    context.getContentResolver().bulkInsert(android.provider.CallLog.Calls.CONTENT_URI, to_insert);
                }
            }
        } catch (IllegalArgumentException e) {
            FLSUtils.w(TAG, "Invalid DB field");
            num_new_entries = 0;
        } catch(JSONException e) {
            FLSUtils.w(TAG, "Exception while convert json string to json array" + e);
            num_new_entries = 0;
        }
        catch (IOException e) {
            FLSUtils.e(TAG, "Error decompressing call logs" + e);
            num_new_entries = 0;
        }
        return num_new_entries;
    }
}

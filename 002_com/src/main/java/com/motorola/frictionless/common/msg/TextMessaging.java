package com.motorola.frictionless.common.msg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.ZipUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextMessaging {

    // Backup data version written into every backup file
    private static final String DATA_VERSION = "1.0";
    private static final int SMS_CHUNK = 100;

    public static final String CT_SMS_DATA = "settings_sms_data";

    static final Uri CONTENT_SMS = Uri.parse("content://sms");
    static final String CONTENT_SMS_COLTHREADID = "thread_id";
    static final String[] CONTENT_SMS_PROJ = new String[]{Col.DATE.col, Col.ADDRESS.col};

    private static final String TAG = FLSUtils.SummaryTag.FS_Msg.prefix("Sms");

    public static ArrayList<File> backupSms(Context context) {
        return backupSms(context, 0);
    }

    /**
     * Retrieves sms from database and formats sms into a JSON package/string then
     * does the following:
     * 1.) a zip package
     * 2.) a BASE64 encoding to protect the data from hidden chars and trailing
     * control chars like eof (null termination).
     * 3.) If the file already exists: remove it
     * 4.) Creates an empty sms file
     * 5.) writes the encoded file to private data storage
     *
     * @param context
     */
    public static ArrayList<File> backupSms(Context context, long time) {

        if (!MsgUtil.isSmsUriSupported(context)) {
            FLSUtils.w(TAG, "Not all URI's required for transferring SMS are supported");
        }

        ArrayList<JSONArray> smsDataList = getFromDb(context, time);
        if (smsDataList == null || smsDataList.isEmpty()) {
            return null;
        }

        ArrayList<File> tmpFiles = new ArrayList<>();

        byte[] encodedData;
        FileOutputStream fos;
        for (int i = 0; i < smsDataList.size(); i++) {
            JSONArray smsData = smsDataList.get(i);

            try {
                JSONObject allInfo = new JSONObject();
                allInfo.put("version", DATA_VERSION);
                allInfo.put("sms_data", smsData);
                String dataStr = allInfo.toString();
                encodedData = Base64.encode(ZipUtility.compress(dataStr), Base64.NO_WRAP);

                //step 3: create backup file
                File tmpFile = new File(context.getFilesDir() + "/com.motorola.messaging_" + i + ".bkup");
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }

                try {
                    tmpFile.createNewFile();

                } catch (IOException e) {
                    FLSUtils.w(TAG, "Failed to create empty backup file for SMS");
                    return null;
                }

                //step 4: create an output stream and write the file out
                fos = new FileOutputStream(tmpFile);
                fos.write(encodedData);
                fos.close();

                tmpFiles.add(tmpFile);
            } catch (IOException e) {
                FLSUtils.e(TAG, "Error compress sms data: " + e.getMessage());

            } catch (JSONException e) {
                FLSUtils.e(TAG, "Exception processing sms json string: " + e.getMessage());

            } catch (Exception e) {
                FLSUtils.e(TAG, "Exception reading Sms data: " + e.getMessage(), e);

            } catch (OutOfMemoryError e) {
                FLSUtils.e(TAG, "Out of memory processing sms data: " + e.getMessage(), e);
            }
        }

        return tmpFiles;
    }

    /**
     * Reads data from a JSON file with the data to restore from FLS
     *
     * @param context: the context from which to save this information
     * @param jsonFile: the name of the file that holds the JSON data from which to restore
     * @param map: a map of the destination date and the addresses related to the date
     *
     */
    public static int restoreSms(Context context, String jsonFile,  Map<String, Set<String>> map, boolean lastRestore) {
        int retval = -1;

        FLSUtils.d(TAG, "restoreSms("+ jsonFile +")");

        if (jsonFile == null) {
            FLSUtils.i(TAG, "No sms data to restore");
            return retval;
        }

        try {
            JSONArray jsonArr = getJsonFromFile(jsonFile);
            if (jsonArr == null) {
                return retval;
            }

            ContentResolver cr = context.getContentResolver();

            int totalSmsWritten = 0;
            int totalDups = 0;

            FLSUtils.d(TAG, "Found " + jsonArr.length() + " sms to restore");
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject json = jsonArr.getJSONObject(i);

                if (isDuplicate(json, map)) {
                    ++totalDups;
                    continue;
                }

                ContentValues values = new ContentValues();
                for (Col col : Col.values()) {
                    col.fromJsonToContentVal(values, json, col);
                }
                if (values.size() == 0) {
                    FLSUtils.w(TAG, "No sms inserted for json ");
                    continue;
                }

                // Multiple addresses may have been saved together - if this
                // field is present use them to find the local thread
                JSONArray jsonAddrs = json.optJSONArray(Col.JSON_ADDR_LIST);
                if (jsonAddrs != null) {
                    setLocalThreadId(values, jsonAddrs, context);
                } else {
                    setLocalThreadId(values, values.getAsString(Col.ADDRESS.col), context);
                }

                Uri uri = cr.insert(CONTENT_SMS, values);
                if (uri == null) {
                    FLSUtils.w(TAG, "Sms data insert failed");
                    continue;
                }

                ++totalSmsWritten;

                // Update the thread's read state if appropriate
                if (json.has(Col.READ.json))
                    MsgUtil.smsUpdateThreadIsRead(context, uri, json.getInt(Col.READ.json) == 1);
            }

            // Post process all messages restored here
            if (lastRestore) {
                processPostRestore(context);
            }

            retval = totalSmsWritten;
            FLSUtils.i(TAG, "Total sms inserted: " + totalSmsWritten + " total dups: " + totalDups);
        } catch (JSONException e) {
            FLSUtils.e(TAG, "Exception processing json data: " + e.getMessage());
        } catch (IOException e) {
            FLSUtils.e(TAG, "Error decompressing account info" + e.getMessage());
        }

        return retval;
    }

    public static void processPostRestore(Context context) {
        MsgUtil.smsUpdateThreadDate(context);
    }

    private static void setLocalThreadId(ContentValues values, JSONArray jsonAddrs, Context context) {
        List<String> addrs = new ArrayList<>();

        int numAddrs = jsonAddrs.length();
        for (int i = 0; i < numAddrs; ++i) {
            try {
                addrs.add(jsonAddrs.getString(i));
            } catch (JSONException e) {
                FLSUtils.w(TAG, "Unable to get sms address. Aborting.", e);
                return;
            }
        }

        int threadId = MsgUtil.getThreadId(addrs, context);
        if (threadId > 0) {
            FLSUtils.d(TAG, "For addresses " + addrs + ", associating this SMS to the thread " + threadId);
            values.put(CONTENT_SMS_COLTHREADID, threadId);
        }
    }

    private static void setLocalThreadId(ContentValues values, String addr, Context context) {
        if (null != addr && null != values && null != context) {
            List<String> addrs = new ArrayList<>();
            addrs.add(addr);
            int threadId = MsgUtil.getThreadId(addrs, context);
            if (threadId > 0) {
                values.put(CONTENT_SMS_COLTHREADID, threadId);
            }
        }
    }

    private static boolean isDuplicate(JSONObject json, Map<String, Set<String>> dateToAddr) {
        String addr = null;
        String date = null;

        try {
            if (json.has(Col.ADDRESS.json)) {
                addr = json.getString(Col.ADDRESS.json);
            }

            if (json.has(Col.DATE.json)) {
                date = json.getString(Col.DATE.json);
            }
        } catch (JSONException e) {
            FLSUtils.w(TAG, "Unable to extract time and address from JSON", e);
            return false;
        }

        if (addr == null || date == null || !dateToAddr.containsKey(date)) {
            return false;
        }

        // Compare the addresses
        Set<String> addrToCompare = dateToAddr.get(date);
        return addrToCompare.contains(addr);
    }

    private static JSONArray getJsonFromFile(String jsonFile) throws IOException, JSONException {

        File tmpFile = new File(jsonFile);
        byte[] encodedData = new byte[(int) tmpFile.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(tmpFile);

            //We read BASE64 format data
            if (fis.read(encodedData) == -1) {
                FLSUtils.e(TAG, "Error reading sms file!");
            }

        } catch (Exception e) {
            FLSUtils.e(TAG, "Exception reading sms file! e: " + e.getMessage(), e);
            return null;

        } finally {
            MsgUtil.close(fis);
        }

        byte[] zipStr = Base64.decode(encodedData, Base64.NO_WRAP);
        String jsonStr = ZipUtility.decompress(zipStr);

        JSONObject data = new JSONObject(jsonStr);
        return data.getJSONArray("sms_data");
    }


    private static ArrayList<JSONArray> getFromDb(Context context, long time) {
        ArrayList<JSONArray> retList;
        //create a cursor that will read the sms stored on the phone
        String selection = time > 0 ? Col.DATE.col + " > ?" : null;
        String[] selectionArgs = time > 0 ? new String[]{String.valueOf(time)} : null;
        Cursor cursor = context.getContentResolver().query(CONTENT_SMS, null, selection, selectionArgs, "_id");

        try {
            if (cursor == null || cursor.getCount() == 0) {
                FLSUtils.i(TAG, "Sms is empty!");
                return null;
            }

            SparseArray<Set<String>> threadIdToAddrs = MsgUtil.createThread2AddrsMap(context);

            //create a JSON array to store all the sms
            FLSUtils.d(TAG, "Got " + cursor.getCount() + " sms");
            retList = new ArrayList<>();
            JSONArray jsonArr = new JSONArray();
            retList.add(jsonArr);

            int k = 0;
            int idx = cursor.getColumnIndex(CONTENT_SMS_COLTHREADID);
            while (cursor.moveToNext()) {
                if (k == SMS_CHUNK) {
                    jsonArr = new JSONArray();
                    retList.add(jsonArr);
                    k = 0;
                }

                JSONObject sms = new JSONObject();

                try {
                    for (Col col : Col.values()) {
                        col.fromCursorToJson(cursor, sms, col);
                    }
                } catch (JSONException e) {
                    FLSUtils.w(TAG, "Unable to process sms");
                    continue;
                }

                // Look up addresses tracked in this thread. If this message does not
                // have a single address set or if there are multiple addresses involved
                // in this conversation, fill in the multiple address attributes.
                int threadId = (int) (idx == -1 ? -1 : cursor.getLong(idx));
                Set<String> addrs = threadIdToAddrs.get(threadId);
                if (!sms.has(Col.ADDRESS.json) || (addrs != null && addrs.size() > 1)) {
                    setAddressAttributes(sms, addrs, !sms.has(Col.ADDRESS.json), true);
                }

                jsonArr.put(sms);
                ++k;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retList;
    }

    /**
     * Will set the address(es) to either the single address or plural based on input.
     * Note that if the set holds no valid address, attributes are not set.
     *
     * @param sms                   - The SMS to store properties on
     * @param addrs                 - A set of addresses to store properties for
     * @param setSingleAddressAttr  - If true, will set the ADDRESS (single) attribute
     * @param setMultiAddressAttr   - If true, will set the JSON_ADDR_LIST (multi) attribute
     */
    private static void setAddressAttributes(JSONObject sms, Set<String> addrs,
            boolean setSingleAddressAttr, boolean setMultiAddressAttr) {
        // Make sure we have a valid set
        if (addrs == null) {
            return;
        }

        // Iterate through addresses to get all the valid ones
        JSONArray addrList = new JSONArray();
        for (String addr : addrs) {
            if (!TextUtils.isEmpty(addr)) {
                addrList.put(addr);
            }
        }

        // Verify we have a valid list
        if (addrList.length() == 0) {
            FLSUtils.w(TAG, "No valid addresses found. Can't set address attributes");
            return;
        }

        // Set attributes on message
        try {
            if (setSingleAddressAttr) {
                sms.put(Col.ADDRESS.json, addrList.get(0));
            }

            if (setMultiAddressAttr) {
                sms.put(Col.JSON_ADDR_LIST, addrList);
            }

        } catch (JSONException e) {
            FLSUtils.w(TAG, "Unable to set addrs", e);
            return;
        }
    }


    /*
     * Maps each sms date on the device to the set of addresses with messages at that date.
     */
    public static Map<String, Set<String>> mapDate2Address(Context context) {

        //create a cursor that will read all the sms stored on the phone
        Cursor cursor = context.getContentResolver().query(CONTENT_SMS, CONTENT_SMS_PROJ, null, null, "_id");

        Map<String, Set<String>> dateToAddr;
        try {
            dateToAddr = new HashMap<>();

            if (cursor == null || !cursor.moveToFirst()) {
                FLSUtils.i(TAG, "Sms is empty!");
                return dateToAddr;
            }

            FLSUtils.d(TAG, "Device has " + cursor.getCount() + " Sms!");
            //traverse all the sms and group their addresses by date
            while (!cursor.isAfterLast()) {
                int idx = cursor.getColumnIndex(Col.ADDRESS.col);
                String addr = idx != -1 ? cursor.getString(idx) : null;

                idx = cursor.getColumnIndex(Col.DATE.col);
                String date = idx != -1 ? cursor.getString(idx) : null;

                if (dateToAddr.containsKey(date)) {
                    Set<String> addrs = dateToAddr.get(date);
                    addrs.add(addr);

                } else {
                    Set<String> addrs = new HashSet<>();
                    addrs.add(addr);
                    dateToAddr.put(date, addrs);
                }

                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return dateToAddr;
    }

    public enum Col {
        ADDRESS("smsAddress", "address", String.class),
        PERSON("smsPerson", "person", Long.class),
        DATE("smsDate", "date", Long.class),
        DATE_SENT("smsDateSent", "date_sent", Long.class),
        PROTOCOL("smsProtocol", "protocol", Integer.class),
        READ("smsRead", "read", Integer.class),
        STATUS("smsStatus", "status", Integer.class),
        TYPE("smsType", "type", Integer.class),
        REPLYPATH_PRESENT("smsReplyPathPresent", "reply_path_present", Integer.class),
        SUBJECT("smsSubject", "subject", String.class),
        BODY("smsBody", "body", String.class),
        LOCKED("smsLocked", "locked", Integer.class),
        SUBJECT_ID("smsSubID", "sub_id", Long.class),
        ERROR_CODE("smsErrorCode", "error_code", Integer.class),
        SEEN("smsSeen", "seen", Integer.class);

        public static final String JSON_ADDR_LIST = "JSON_ADDR_LIST";
        public String json;
        public String col;
        public Class type;

        Col(String json, String col, Class type) {
            this.json = json;
            this.col = col;
            this.type = type;
        }

        public static void fromJsonToContentVal(ContentValues values, JSONObject json, Col col) {
            if (json.has(col.json)) {
                try {
                    if (col.type.equals(String.class)) {
                        values.put(col.col, json.getString(col.json));
                    } else if (col.type.equals(Long.class)) {
                        values.put(col.col, json.getLong(col.json));
                    } else if (col.type.equals(Integer.class)) {
                        values.put(col.col, json.getInt(col.json));
                    } else {
                        FLSUtils.w(TAG, "Encountered an unsupported column type, " + col);
                    }
                } catch (JSONException e) {
                    FLSUtils.w(TAG, "Unable to copy column " + col);
                }
            }
        }

        public static void fromCursorToJson(Cursor cursor, JSONObject sms, Col col) throws JSONException {
            int idx = cursor.getColumnIndex(col.col);
            if (idx >= 0) {
                if (col.type.equals(String.class)) {
                    sms.putOpt(col.json, cursor.getString(idx));
                } else if (col.type.equals(Long.class)) {
                    sms.putOpt(col.json, cursor.getLong(idx));
                } else if (col.type.equals(Integer.class)) {
                    sms.putOpt(col.json, cursor.getInt(idx));
                } else {
                    FLSUtils.w(TAG, "Encountered an unsupported column type, " + col);
                }
            }
        }
    }

    /**
     * Get number of messages' units which needed to backup.
     * One unit means SMS_CHUNK number of messages to compute the number of split files to be used
     * for sms/mms backups and its use should be the same for both sms & mms
     *
     * @param context
     * @return message unit
     */
    public static int getMsgUnit(Context context) {
        int category = 0;
        Cursor cursor = context.getContentResolver().query(CONTENT_SMS,
                new String[]{"count(*) AS count"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                category = cursor.getInt(0);
            }
            cursor.close();
        }

        //Get the messages' category which was to be backup to divide per SMS_CHUNK messages per unit
        int messagUnit = category / SMS_CHUNK;
        messagUnit ++;
        return messagUnit;
    }

}

package com.motorola.frictionless.common.msg;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.frictionless.common.FLSUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MmsDeserializer {
    /**
     * 106 is the IANA character-set number for UTF-8, the form MMS charset fields use.
     */
    public static final int CHARSET_UTF_8 = 106;
    private static final String TAG = FLSUtils.SummaryTag.FS_Msg.prefix("MmsDeser");
    private static final String ADDR_COL_MSGID = "msg_id";
    private static final String ADDR_COL_TYPE = "type";
    private static final String ADDR_COL_ADDRESS = "address";
    private static final String ADDR_COL_CHARSET = "charset";
    private static final int PDUHEADER_TO = 0x97;
    private Context mContext = null;

    public MmsDeserializer(Context context) {
        mContext = context;
    }

    /**
     * Returns true if mms and mms parts are supported
     */
    public boolean isSupported() {
        return MsgUtil.isMmsAndPartSupported(mContext);
    }

    /**
     * Deserializes the given parts into an MMS instance.
     * In the map of parts, it looks for the entry "mms_json", which is the json
     * form of an mms. This json references the identifiers of the other parts.
     * If successful, returns an MMS instance. Otherwise, return null
     */
    public Mms deserialize(final Map<String, InputStream> parts) {
        final JSONObject object;
        Mms mms;
        // A null or empty map, or one without "mms_json", is rejected before any stream is read.
        if (parts == null || parts.isEmpty() || !parts.containsKey("mms_json")) {
            FLSUtils.w(TAG, "Encountered invalid parts. Cannot deserialize. "
                    + parts);
            return null;
        }

        // read the json file as a json object
        object = getMmsAsJson(parts.get("mms_json"));
        if (object == null) {
            FLSUtils.w(TAG, "Unable to deserialize json form of the MMS, "
                    + parts.get("mms_json"));
            return null;
        }

        // read the json representation of the mms
        mms = Mms.deserialize(object);
        if (mms == null) {
            FLSUtils.w(TAG, "Unable to deserialize MMS from json "
                    + object);
            return null;
        }
        // loop through each part and set the file for the part
        final List<MmsPart> list = mms.getParts();
        for (final MmsPart part : list) {
            final String identifier = part.getIdentifier();
            // A single missing or null part stream makes the whole result null, so a partially
            // filled Mms is never returned.
            if (!parts.containsKey(identifier)) {
                FLSUtils.w(TAG, "Expected part " + identifier
                        + " to be in the list of parts. Aborting. " + parts);
                return null;
            }
            final InputStream is = parts.get(identifier);
            if (is == null) {
                FLSUtils.w(TAG, "Expected file to be available for part "
                        + identifier);
                return null;
            }
            // The stream is only attached here. It is read later, when the part's content is
            // written.
            part.setSerializedContentAsInputStream(is);
        }
        FLSUtils.d(TAG, "Successfully deserialized MMS from parts, " + parts + " and formed the MMS: "
                + mms);
        return mms;
    }

    /**
     * Writes the mms to the database; the parts are inserted with a batch operation.
     * Writes the entire mms, all associated parts, and the associated addresses.
     * If anything fails, the inserted mms is deleted again and the exception is rethrown.
     * Returns the uri of the newly added mms, or null if it already exists
     */
    public Uri writeToDatabase(final Mms mms) throws Exception, IllegalArgumentException {
        // check if this is a valid mms
        Uri inserted = null;
        // Invalid input is rejected before any database access, so there is nothing to roll back.
        if (mms == null || !mms.isValid()) {
            throw new IllegalArgumentException("Encountered invalid mms: " + mms);
        }
        // A duplicate is not an error. It returns null without writing anything.
        if (alreadyExists(mms)) {
            FLSUtils.d(TAG, "Mms already exists. Skipping "
                    + mms.getVals().getAsString(Mms.Col.MSG_ID.name()));
            return null;
        }

        FLSUtils.d(TAG, "Inserting the following MMS into the database: "
                + mms);
        try {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            // add the mms
            inserted = insertMmsOnly(mms);
            if (inserted == null) {
                throw new Exception("Unable to insert mms "
                        + mms);
            }
            final List<MmsPart> list = mms.getParts();
            // add each of the parts
            final long id = ContentUris.parseId(inserted);
            final Uri partsUri = MmsPart.toUri(id);
            for (final MmsPart part : list) {
                // add the part
                final ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(partsUri);
                final ContentValues partVal = part.getDatabaseVals();
                checkName(partVal);
                // The local id and data column are dropped so they are not copied into the new
                // row. Binary content is written afterwards through the result uri.
                partVal.remove(MmsPart.Col.LOCAL_ID.dbCol);
                partVal.remove(MmsPart.Col.DATA.dbCol);
                builder.withValues(partVal);
                // This is set after withValues, so it replaces any message id carried in the part
                // values with the row id of the newly inserted mms.
                builder.withValue(MmsPart.Col.MSGID.dbCol, id);
                operations.add(builder.build());
            }

            // write the batch
            final ContentProviderResult[] results = mContext
                    .getContentResolver().applyBatch("mms", operations);
            // The batch holds exactly one insert per part, in list order. Requiring all three
            // counts to match lets the loop below pair results[i] with the i-th part.
            if (results == null || results.length != operations.size() ||
                    results.length != list.size()) {
                final Exception exception = new Exception(
                        "Did not write to MMS successfully. Expected "
                                + operations.size() + " db ops but instead saw # results: "
                                + (results == null ? 0 : results.length));
                throw exception;
            }
            // now write the file for each part
            int i = 0;
            for (final MmsPart part : list) {
                // This pairing relies on applyBatch returning results in the same order as the
                // operations.
                final ContentProviderResult res = results[i++];
                if (res.uri == null) {
                    throw new Exception("No uri available in result. Aborting while on part "
                            + part);
                }
                // text parts already carry their content in the values.
                // Otherwise, write this as a stream
                final String text = part.getVals().getAsString(
                        MmsPart.Col.TEXT.name());
                // Text parts already carry their content in the values. Only parts without text
                // get a stream written, and a failed write aborts the whole mms.
                if (!TextUtils.isEmpty(text)) {
                    continue;
                }
                if (!writeStreamToDatabase(res.uri, part.getSerializedContentAsFile())) {
                    throw new Exception(
                            "Unable to write part's binary to database URI " + res.uri
                                    + " for part, " + part);
                }
            }

            // do local update of the thread's read status
            if (mms.getVals().containsKey(Mms.Col.READ.name())) {
                // The thread's read state is updated only when the source mms carries a READ
                // value.
                MsgUtil.mmsUpdateThreadIsRead(mContext, inserted,
                        mms.getVals().getAsBoolean(Mms.Col.READ.name()));
            }

        } catch (Exception e) {
            FLSUtils.e(TAG, "Unable to write MMS to database. Rolling back operations on mms: "
                    + inserted, e);
            // Rollback for any failure. Here inserted is null if insertMmsOnly failed, and delete
            // ignores null.
            delete(inserted);
            // The exception is rethrown after rollback, so the caller sees the failure rather than
            // a null uri, which means "already exists".
            throw e;
        }
        return inserted;
    }

    private boolean alreadyExists(Mms mms) {
        StringBuffer sb = new StringBuffer();
        List<String> args = new ArrayList<String>();
        Cursor cursor = null;
        boolean exists = false;
        try {
            String id = mms.getVals().getAsString(Mms.Col.MSG_ID.name());
            String tid = mms.getVals().getAsString(Mms.Col.TXN_ID.name());

            // With neither id present, duplicates cannot be detected and the mms is always
            // inserted.
            if (TextUtils.isEmpty(id) && TextUtils.isEmpty(tid)) {
                FLSUtils.v(TAG, "Mms missing MSG_ID and TXN_ID. Can't determine if it's a dupe or not");
                return exists;
            }

            // A null id is matched with "is null" because "=?" never matches a NULL column in SQL.
            // An empty but non-null id is still bound with "=?".
            if (id == null) {
                sb.append(Mms.Col.MSG_ID.dbCol).append(" is null");
            } else {
                sb.append(Mms.Col.MSG_ID.dbCol).append("=?");
                args.add(id);
            }

            if (tid == null) {
                sb.append(" and ").append(Mms.Col.TXN_ID.dbCol).append(" is null");

            } else {
                sb.append(" and ").append(Mms.Col.TXN_ID.dbCol).append("=?");
                args.add(tid);
            }
            sb.append(" and ").append(Mms.Col.MSG_TYPE.dbCol).append("=").append(mms.getVals().getAsInteger(Mms.Col.MSG_TYPE.name()));

            cursor = mContext.getContentResolver().query(
                    Mms.CONTENT_URI_MMS,
                    new String[] { Mms.Col.LOCAL_ID.dbCol },
                    sb.toString(),
                    args.toArray(new String[0]),
                    null);

            exists = (cursor != null && cursor.getCount() > 0) ? true : false;

        } catch (Exception e) {
            FLSUtils.e(TAG, "Error reading mms from database. e=[" + e.getMessage() + "]");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return exists;
    }

    private boolean writeStreamToDatabase(final Uri uri, final InputStream is) {
        boolean isWritten = false;
        OutputStream os = null;
        BufferedInputStream bis = null;
        try {
            os = mContext.getContentResolver().openOutputStream(uri);
            bis = new BufferedInputStream(is);
            MsgUtil.writeAsBinary(bis, os);
            os.flush();
            isWritten = true;
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to write file to database, " + is
                    + ", to uri " + uri, e);
        } finally {
            MsgUtil.close(os);
            MsgUtil.close(bis);
        }
        return isWritten;
    }

    private Uri insertMmsOnly(Mms mms) {
        Uri inserted = null;
        ContentValues mmsVal = mms.getDatabaseVals();
        mmsVal.remove(Mms.Col.LOCAL_ID.dbCol);
        final int threadId = MsgUtil.getThreadId(mms.getAddresses(), mContext);
        // Without a positive thread id nothing is inserted. The null return makes writeToDatabase
        // throw.
        if (threadId <= 0) {
            FLSUtils.w(TAG, "Unable to get thread id for mms. Aborting. " + mms);
            return null;
        }
        FLSUtils.d(TAG, "Obtained thread id " + threadId);

        mmsVal.put(Mms.Col.THREAD_ID.dbCol, threadId);
        inserted = mContext.getContentResolver().insert(
                Mms.CONTENT_URI_MMS, mmsVal);
        /*
         * Insert a dummy sms into this thread and delete it again,
         * so that the thread's date value gets updated.
         */
        final ContentValues values = new ContentValues();
        // The dummy row exists only for the insert and delete below. Its body never persists once
        // the delete succeeds.
        values.put("thread_id", threadId);
        values.put(TextMessaging.Col.BODY.col, "build/source/r");
        Uri sms = mContext.getContentResolver().insert(
                TextMessaging.CONTENT_SMS, values);
        // Failing to refresh the thread date is only logged, and the mms insert still stands.
        if (sms == null || mContext.getContentResolver().delete(sms, null, null) != 1) {
            FLSUtils.w(TAG,
                    "Unable to update the thread's date value, " + threadId
                            + ", for mms " + inserted);
        }

        /*
         * Now insert the address.
         */
        insertAddress(inserted, mms);
        return inserted;
    }

    private void insertAddress(final Uri inserted, final Mms mms) {
        final List<MmsAddr> addrs = mms.getAddrs();
        // An mms with no addresses is kept. Only a warning is logged.
        if (addrs == null || addrs.isEmpty()) {
            FLSUtils.w(TAG,
                    "No canonical addresses. Unable to insert addresses for mms, "
                            + inserted);
            return;
        }

        long msgId = ContentUris.parseId(inserted);
        final Map<String, Uri> added = new HashMap<String, Uri>();

        ContentValues val;
        for (MmsAddr addr : addrs) {
            String canonicalAddr = addr.address;
            val = new ContentValues();
            val.put(ADDR_COL_MSGID, msgId);
            val.put(ADDR_COL_ADDRESS, canonicalAddr);
            val.put(ADDR_COL_TYPE, addr.type);
            val.put(ADDR_COL_CHARSET, addr.charset);
            Uri result = mContext.getContentResolver().insert(
                    Mms.getSingleMsgAddress(msgId), val);
            // The map is only for the log line. A repeated address overwrites its entry here but
            // is still inserted each time.
            added.put(canonicalAddr, result);
        }
        FLSUtils.d(TAG, "For mms " + msgId + ", Inserted addresses " + added);
        added.clear();
    }

    /**
     * Attempts to remove the mms message from the database with the given URI
     */
    private void delete(final Uri mms) {
        if (mms != null) {
            mContext.getContentResolver().delete(mms, null, null);
        }
    }

    /**
     * Reads in the json form of the mms from the stream and returns a JSONObject
     */
    private JSONObject getMmsAsJson(final InputStream is) {
        JSONObject object = null;
        if (is == null) {
            return object;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            // read line by line; the line breaks are dropped
            final StringWriter sw = new StringWriter();
            // Joining lines with no separator is enough because JSON ignores whitespace between
            // tokens.
            String line = br.readLine();
            while (line != null) {
                sw.write(line);
                line = br.readLine();
            }
            // Malformed JSON throws here, is caught below, and yields null.
            object = new JSONObject(sw.toString());
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to deserialize json from file, " + is, e);
        } finally {
            MsgUtil.close(br);
        }
        return object;
    }

    /*
     * For parts other than the smil part that have no name but a content location, the content location
     * is used as the name, and the content location is stored re-encoded as ISO-8859-1.
     */
    private void checkName(final ContentValues mmsp) {
        if (null == mmsp) {
            return;
        }

        try {
            final String cidt = mmsp.getAsString(MmsPart.Col.CONTENT_ID.dbCol);
            // The smil part is identified by this content id and always keeps its name and content
            // location.
            if ("<smil>".equals(cidt)) {
                return;
            }

            final String name = mmsp.getAsString(MmsPart.Col.NAME.dbCol);
            // An existing name is never replaced, and in that case the content location is left
            // unchanged too.
            if (!TextUtils.isEmpty(name)) {
                return;
            }

            final String cl = mmsp.getAsString(MmsPart.Col.CONTENT_LOCATION.dbCol);
            if (TextUtils.isEmpty(cl)) {
                return;
            }

            mmsp.put(MmsPart.Col.NAME.dbCol, cl);

            // cl.getBytes() uses the platform default charset, and each resulting byte then
            // becomes one ISO-8859-1 char. With UTF-8 as the default, "é" (bytes 0xC3 0xA9) is
            // stored as "Ã©". NAME keeps the unconverted string.
            final String nameIso = new String(cl.getBytes(), "ISO-8859-1");
            mmsp.put(MmsPart.Col.CONTENT_LOCATION.dbCol, nameIso);

        } catch (final Exception e) {
            FLSUtils.e(TAG, "Exception checking name!!! e=[" + e.getMessage() + "]");
        }
    }

}

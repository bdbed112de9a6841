/*
 * Holds one MMS message as column values keyed by Col names, a list of parts and two address
 * lists, and converts it to and from JSON and to provider content values. deserialize reads a
 * JSONObject in stages: keys that are not JsonKey names go through putVal into mVals, both JsonKey
 * arrays must be present, parts are decoded by MmsPart, plain addresses must give at least one
 * non-empty string, and MmsAddr entries come from "JSON_KEY_ADDRARRAY" or are built from the plain
 * addresses. serialize reverses this once isValid confirms the required columns, and
 * getDatabaseVals renames each key from its Col name to its provider column. Failures in either
 * direction are logged and yield null.
 */
package com.motorola.frictionless.common.msg;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.frictionless.common.FLSUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Mms {

    public static final String CONTENT_AUTHORITY = "mms";
    /**
     * Base of getSingleMsgAddress; the conversation and address URIs below are built on the
     * "mms-sms" authority instead.
     */
    public static final Uri CONTENT_URI_MMS = Uri.parse("content://" + CONTENT_AUTHORITY);

    // MMS/SMS conversations
    public static final Uri CONTENT_URI_CONV =
            Uri.parse("content://" + CONTENT_AUTHORITY + "-sms/conversations?simple=true");
    public static final String CONV_COL_RECIPIENTS = "recipient_ids";
    public static final String CONV_COL_THREAD = "_id";

    // The canonical addresses database. If you want to map ID -> a Phone#
    public static final Uri CONTENT_URI_ADDR = Uri.parse(
            "content://"+ CONTENT_AUTHORITY +"-sms/canonical-addresses");
    public static final String ADDR_COL_ADDR = "address";

    // Used to find threadId based on a given address list
    public static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://"+ CONTENT_AUTHORITY +
            "-sms/threadID");

    public static final Uri CONTENT_SMSTHREAD = Uri.parse("content://sms/conversations");

    /**
     * Plain address strings as carried under JSON_KEY_ADDRESSARRAY; null until setAddresses is
     * called.
     */
    private List<String> mAddresses;

    /**
     * Per-address type and charset, carried under the literal key "JSON_KEY_ADDRARRAY"; null until
     * setAddrs is called.
     */
    private List<MmsAddr> mAddrs;

    /**
     * Keyed by Col.name() such as "LOCAL_ID", not by provider column; getDatabaseVals does the
     * renaming.
     */
    private ContentValues mVals;

    private List<MmsPart> mParts;

    private static final String TAG = FLSUtils.SummaryTag.FS_Msg.prefix("Mms");

    static final String PATH_ADDRESS = "addr";

    /**
     * Only mVals and mParts are created here, so both address lists stay null until deserialize or
     * a caller sets them.
     */
    Mms() {
        mVals = new ContentValues();
        mParts = new ArrayList<MmsPart>();
    }

    public static final Uri getSingleMsgAddress(long msgId) {
        return Uri.parse(CONTENT_URI_MMS + "/" + msgId + "/" + PATH_ADDRESS);
    }

    /**
     * Returns null rather than throwing: every exception, including the IllegalArgumentExceptions
     * raised in stages 2 and 4, is caught at the end.
     */
    public static Mms deserialize(JSONObject json) {
        try {
            Mms mms = new Mms();

            // Stage 1) Import primitives
            ContentValues vals = mms.getVals();
            Iterator<?> jkeyit = json.keys();

            while (jkeyit.hasNext()) {
                String key = (String) jkeyit.next();

                // The literal "JSON_KEY_ADDRARRAY" and any unknown field also reach putVal, where
                // Col.valueOf fails and the key is logged and dropped.
                if (!JsonKey.isA(key)) {
                    // Not a JSON special, but a MMS field, import it
                    putVal(vals, json, key);
                }
            }

            // Stage 2) Sanity check JSONObject
            for (JsonKey key : JsonKey.values()) {
                // An object serialized while mAddresses was null or empty lacks
                // JSON_KEY_ADDRESSARRAY and is rejected here.
                if (!json.has(key.name())) {
                    throw new IllegalArgumentException(
                            "Json missing required json key, " + key);
                }
            }

            // Stage 3) Import parts
            int partCnt;
            JSONArray partArray = json.getJSONArray(JsonKey.JSON_KEY_PARTSARRAY.name());
            partCnt = partArray.length();

            for (int i = 0; i < partCnt; i++) {
                JSONObject part = partArray.getJSONObject(i);
                // A part that fails to decode is skipped with a warning; it does not abort the
                // message.
                MmsPart imported = MmsPart.deserialize(part);
                if (imported == null) {
                    FLSUtils.w(TAG, "Unable to deserialize a part from JSON. Skipping. " + (i));
                } else {
                    mms.getParts().add(imported);
                }
            }

            // Stage 4) Import addresses
            JSONArray jsonAddrs = json.getJSONArray(JsonKey.JSON_KEY_ADDRESSARRAY.name());
            List<String> addresses = new ArrayList<String>();
            for (int i = 0; i < jsonAddrs.length(); i++) {
                String addr = jsonAddrs.getString(i);
                // Empty entries are dropped, so an array holding only empty strings still ends in
                // the exception below.
                if (!TextUtils.isEmpty(addr)) {
                    addresses.add(addr);
                }
            }

            if (addresses.size() == 0) {
                throw new IllegalArgumentException("No MMS addresses in the JSON");
            }

            mms.setAddresses(addresses);

            // Stage 5) Address array update
            JSONArray jsonAddrArrays = json.optJSONArray("JSON_KEY_ADDRARRAY");
            ArrayList<MmsAddr> addrs = new ArrayList<MmsAddr>();
            if (jsonAddrArrays != null) {
                // The sending phone sent address field values!
                for (int i = 0; i < jsonAddrArrays.length(); i++) {
                    // A non-object entry makes getJSONObject throw, failing the whole message; an
                    // entry without "addr" gets a null address and is filtered out below.
                    MmsAddr addr = MmsAddr.fromJson(jsonAddrArrays.getJSONObject(i));
                    if (!TextUtils.isEmpty(addr.address)) {
                        addrs.add(addr);
                    }
                }
            } else {
                // Fallback when the sender doesn't send address details
                for (int i = 0; i < jsonAddrs.length(); i++) {
                    String addrStr = jsonAddrs.getString(i);
                    if (!TextUtils.isEmpty(addrStr)) {
                        // Each fallback entry gets the same fixed type and charset, since only the
                        // address string is known.
                        MmsAddr addr = new MmsAddr(
                                addrStr,
                                151,  // PduHeaders.TO
                                106); // CharacterSets.UTF_8.
                        addrs.add(addr);
                    }
                }
            }
            mms.setAddrs(addrs);

            return mms;
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to deserialize MMS", e);
            return null;
        }
    }

    /**
     * The key must equal a Col name exactly; the Col's type picks getInt or getString, and a value
     * of the wrong kind throws, which is caught and logged like an unknown key.
     */
    private static void putVal(ContentValues vals, JSONObject json, String key) {
        try {
            Col col = Col.valueOf(key);
            if (col.type.equals(Integer.class)) {
                vals.put(col.name(), json.getInt(key));
            } else if (col.type.equals(String.class)) {
                vals.put(col.name(), json.getString(key));
            } else {
                FLSUtils.w(TAG, "Encountered an unsupported column type, " + col);
            }
        } catch (Exception e) {
            FLSUtils.w(TAG, "Key doesn't map to a MMS column, " + key);
        }
    }

    /**
     * Copies one value from its Col-name key to its provider column, e.g. LOCAL_ID becomes "_id";
     * for an absent key the getter returns null, so the destination still gets the column with a
     * null value.
     */
    private static void putVal(ContentValues src, ContentValues dst, Col col) {
        if (col.type.equals(Integer.class)) {
            dst.put(col.dbCol, src.getAsInteger(col.name()));
        } else if (col.type.equals(String.class)) {
            dst.put(col.dbCol, src.getAsString(col.name()));
        } else if (col.type.equals(Long.class)) {
            dst.put(col.dbCol, src.getAsLong(col.name()));
        } else {
            FLSUtils.w(TAG, "Encountered an unsupported column type, " + col);
        }
    }

    public List<String> getAddresses() {
        return mAddresses;
    }

    public void setAddresses(List<String> addresses) {
        mAddresses = addresses;
    }

    List<MmsAddr> getAddrs() {
        return mAddrs;
    }

    void setAddrs(List<MmsAddr> addrs) {
        mAddrs = addrs;
    }

    public List<MmsPart> getParts() {
        return mParts;
    }

    public ContentValues getVals() {
        return mVals;
    }

    /**
     * The result holds one entry for each Col constant, absent ones as null, because putVal is
     * called for all of them.
     */
    public ContentValues getDatabaseVals() {
        ContentValues vals = new ContentValues();
        for (Col col : Col.values()) {
            putVal(mVals, vals, col);
        }
        return vals;
    }

    public JSONObject serialize() {
        JSONObject json;
        json = new JSONObject();

        if (!isValid()) {
            FLSUtils.w(TAG, "Invalid mms. can't serialize");
            return null;
        }

        // JSON keys are Col names, which is what deserialize's putVal expects back.
        for (Col col : Col.values()) {
            if (mVals.containsKey(col.name())) {
                try {
                    json.put(col.name(), mVals.get(col.name()));
                } catch (JSONException e) {
                    // A failed put aborts only for a required column; optional columns are
                    // skipped.
                    if (col.required) {
                        FLSUtils.w(TAG, "Aborting. Unable to set a required field " + col);
                        return null;
                    } else {
                        FLSUtils.w(TAG, "Unable to set value in json. Skipping " + col);
                    }
                }
            }
        }

        List<MmsPart> parts = getParts();
        JSONArray partJsonArray = new JSONArray();

        // One part that cannot be serialized aborts the whole message.
        for (MmsPart mmsPart : parts) {
            JSONObject partJson = mmsPart.serialize();
            if (partJson == null) {
                FLSUtils.w(TAG, "Unable to serialize part. Aborting " + mmsPart.getIdentifier());
                return null;
            }

            partJsonArray.put(partJson);
        }

        try {
            json.put(JsonKey.JSON_KEY_PARTSARRAY.name(), partJsonArray);

            // The plain address array is left out when there are no addresses, which deserialize
            // would then reject.
            if (mAddresses != null && mAddresses.size() > 0) {
                JSONArray addArray = new JSONArray();
                for (String add : mAddresses) {
                    addArray.put(add);
                }
                json.put(JsonKey.JSON_KEY_ADDRESSARRAY.name(), addArray);
            }

            if (mAddrs != null && mAddrs.size() > 0) {
                JSONArray addrArray = new JSONArray();
                for (MmsAddr addr : mAddrs) {
                    addrArray.put(addr.toJson());
                }
                // Written under a literal key outside JsonKey, so deserialize treats it as
                // optional.
                json.put("JSON_KEY_ADDRARRAY", addrArray);
            }
        } catch (JSONException e) {
            FLSUtils.w(TAG, "Unable to add parts array. Aborting");
            return null;
        }

        return json;

    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer("\n==== MMS Msg ===\n");

        b.append("Primitive vals: \n\n\t");
        if (mVals != null) {
            b.append(mVals.toString());
        }

        if (mAddresses != null) {
            b.append(", with address = " + mAddresses);
        }

        if (mParts != null) {
            b.append(", with " + mParts.size() + " parts.\n");
        }

        return b.toString();
    }

    /**
     * Checks only that each required column (LOCAL_ID, DATE, MSG_BOX) has a key in mVals, not what
     * its value is.
     */
    public boolean isValid() {
        for (Col col : Col.values()) {
            if (col.required) {
                if (!mVals.containsKey(col.name())) {
                    return false;
                }
            }
        }

        return true;
    }

    public int getLocalId() {
        // LOCAL_ID is required, but if it is absent getAsInteger returns null and unboxing throws
        // NullPointerException.
        return mVals.getAsInteger(Col.LOCAL_ID.name());
    }

    public int getDateReceived() {
        return mVals.getAsInteger(Col.DATE.name());
    }

    /**
     * THREAD_ID is not required, so this throws on unboxing when the message has no thread id.
     */
    public int getThreadId() {
        return mVals.getAsInteger(Col.THREAD_ID.name());
    }

    /**
     * The constant name is the JSON and mVals key, dbCol the provider column, type selects the
     * getter in putVal, and required drives isValid and serialize.
     */
    public static enum Col {
        LOCAL_ID(Integer.class, "_id", true),
        THREAD_ID(Integer.class, "thread_id"),
        DATE(Integer.class, "date", true),
        DATE_SENT(Integer.class, "date_sent"),
        MSG_BOX(Integer.class, "msg_box", true),
        READ(Integer.class, "read"),
        SEEN(Integer.class, "seen"),
        MSG_ID(String.class, "m_id"),
        SUBJECT(String.class, "sub"),
        SUBJECT_CHARSET(Integer.class, "sub_cs"),
        CONTENT_TYPE(String.class, "ct_t"),
        CONTENT_LOCATION(String.class, "ct_l"),
        MSG_CLASS(String.class, "m_cls"),
        MSG_TYPE(Integer.class, "m_type"),
        MSG_VER(Integer.class, "v"),
        MSG_SIZE(Integer.class, "m_size"),
        PRIORITY(Integer.class, "pri"),
        TXN_ID(String.class, "tr_id"),
        EXPIRE_DATE(Integer.class, "exp");

        public Class<?> type;
        public String dbCol;
        public boolean required;

        Col(Class<?> type, String dbCol) {
            this.type = type;
            this.dbCol = dbCol;
            required = false;
        }

        Col(Class<?> type, String dbCol, boolean required) {
            this(type, dbCol);
            this.required = required;
        }
    }

    ;

    @SuppressWarnings("unused")
    public static enum JsonKey {
        JSON_KEY_PARTSARRAY,
        JSON_KEY_ADDRESSARRAY;

        /**
         * Membership is tested by letting valueOf throw for names that are not constants.
         */
        public static boolean isA(String key) {
            boolean answer = false;
            try {
                valueOf(key);
                answer = true;
            } catch (IllegalArgumentException iae) {
                // fall through, answer = false
            }

            return answer;
        }
    }

    ;

}

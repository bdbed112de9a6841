package com.motorola.frictionless.common.msg;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.frictionless.common.FLSUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This represents an MMS Part, as defined in the database
 */
public final class MmsPart {
    private static final String TAG = FLSUtils.SummaryTag.FS_Msg.prefix("MmsPart");
    /**
     * URI for all mms parts
     */
    public static final Uri CONTENT_URI_ALL = Mms.CONTENT_URI_MMS.buildUpon().appendPath("part").build();
    /**
     * The different supported database columns
     */
    public enum Col {
        LOCAL_ID(Integer.class, "_id", true),
        CONTENT_ID(String.class, "cid"),
        MSGID(Integer.class, "mid", true),
        SEQUENCE(Integer.class, "seq"),
        CONTENT_TYPE(String.class, "ct", true),
        NAME(String.class, "name"),
        CHARSET(Integer.class, "chset"),
        CONTENT_DISPOSITION(String.class, "cd"),
        CONTENT_LOCATION(String.class, "cl"),
        FILENAME(String.class, "fn"),
        DATA(String.class, "_data"),
        TEXT(String.class, "text");

        public Class<?> type;
        public String dbCol;
        /**
         * Indicates whether or not the serialized version needs to contain this column
         */
        public boolean required;

        Col(Class<?> type, String dbCol) {
            this.type = type;
            this.dbCol = dbCol;
            this.required = false;
        }

        Col(Class<?> type, String dbCol, boolean required) {
            this(type, dbCol);
            this.required = required;
        }
    }

    private ContentValues mVals = new ContentValues();

    /**
     * If this part is created from a serialized version, then we want to keep track of the file.
     * This should NOT be serialized
     */
    private InputStream mSerializedInputStream = null;

    MmsPart() {
    }

    /**
     * Returns a uri for all of the parts associated with the given mms
     */
    public static Uri toUri(long mmsId) {
        return Mms.CONTENT_URI_MMS.buildUpon().appendPath(String.valueOf(mmsId)).appendPath("part").build();
    }

    public static MmsPart deserialize(JSONObject json) {
        try {
            final MmsPart part = new MmsPart();
            final ContentValues vals = part.getVals();
            final Iterator<?> iter = json.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                putVal(vals, json, key);
            }
            return part;
        } catch (final Exception e) {
            FLSUtils.w(TAG, "Unable to deserialize MmsPart from JSON", e);
            return null;
        }
    }

    private static void putVal(ContentValues vals, JSONObject json, String key) {
        try {
            final Col col = Col.valueOf(key);
            // map from json to local. map from local to json
            if (col.type.equals(Integer.class)) {
                vals.put(col.name(), json.getInt(key));
            } else if (col.type.equals(String.class)) {
                vals.put(col.name(), json.getString(key));
            } else {
                FLSUtils.w(TAG, "Encountered an unsupported column type, " + col);
            }
        } catch (final Exception e) {
            FLSUtils.w(TAG, "Key doesn't map to a MmsPart column, " + key, e);
        }

    }

    private static void putVal(ContentValues orig, ContentValues newVals, Col col) {
        if (col.type.equals(Integer.class)) {
            newVals.put(col.dbCol, orig.getAsInteger(col.name()));
        } else if (col.type.equals(String.class)) {
            newVals.put(col.dbCol, orig.getAsString(col.name()));
        } else if (col.type.equals(Long.class)) {
            newVals.put(col.dbCol, orig.getAsLong(col.name()));
        } else {
            FLSUtils.w(TAG, "Encountered an unsupported column type, " + col);
        }
    }

    /**
     * Returns a string identifier for this part
     * This is basically the local id
     */
    public String getIdentifier() {
        final String id = mVals.getAsString(Col.LOCAL_ID.name());
        if (TextUtils.isEmpty(id)) {
            FLSUtils.w(TAG, "Unable to determine identifier for part");
        }
        return id;
    }

    /**
     * Returns the ContentValues associates with this part
     */
    public ContentValues getVals() {
        return mVals;
    }

    /**
     * Returns the content values for this object designed for inserting into the database
     */
    public ContentValues getDatabaseVals() {
        final ContentValues databaseVals = new ContentValues();
        for (final Col col : Col.values()) {
            putVal(mVals, databaseVals, col);
        }
        return databaseVals;
    }

    /**
     * Returns the content type associated with this part
     */
    public String getContentType() {
        return mVals.getAsString(Col.CONTENT_TYPE.name());
    }

    /**
     * Returns the actual binary content of this part from the database
     */
    public InputStream getDatabaseContentAsStream(Context context) {
        InputStream is = null;
        if (!mVals.containsKey(Col.LOCAL_ID.name())) {
            FLSUtils.w(TAG, "Mms part doesn't have an id");
            return is;
        }
        // ok, let's go ah set the stream
        final Uri partURI = ContentUris.withAppendedId(CONTENT_URI_ALL,
                mVals.getAsInteger(Col.LOCAL_ID.name()));
        try {
            is = context.getContentResolver().openInputStream(partURI);
        } catch (FileNotFoundException e) {
            // no stream available, null is returned
        }
        return is;
    }

    /**
     * Returns the text content of this MMS Part
     */
    public String getContentAsText() {
        return mVals.getAsString(Col.TEXT.name());
    }

    /**
     * Returns the actual binary content of this part from the previously serialized mms
     */
    public InputStream getSerializedContentAsFile() {
        return mSerializedInputStream;
    }

    /**
     * Sets the serialized content from a serialized version of the mms
     */
    public void setSerializedContentAsInputStream(InputStream is) {
        mSerializedInputStream = is;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("\n==== Part ===\n");
        // print out the primitive vals
        sb.append("Primitive vals: \n\n\t");
        if (mVals != null) {
            sb.append(mVals.toString());
        }
        return sb.toString();
    }

    /**
     * Indicates whether this part is a valid one to serialize or not
     * A part is valid if all fields marked as required are present
     */
    public boolean isValid() {
        // make sure all mandatory fields are there
        for (final Col col : Col.values()) {
            if (col.required && !mVals.containsKey(col.name())) {
                FLSUtils.w(TAG, "Part " + getIdentifier() + " missing required column, " + col);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the json object representation
     */
    public JSONObject serialize() {
        final JSONObject jsonObj = new JSONObject();
        if (!isValid()) {
            FLSUtils.w(TAG, "Invalid mms part. can't serialize");
            return null;
        }

        // now serialize all primitive values
        final ContentValues vals = mVals;
        for (final Col col : Col.values()) {
            if (vals.containsKey(col.name())) {
                try {
                    jsonObj.put(col.name(), vals.get(col.name()));
                } catch (final JSONException e) {
                    if (col.required) {
                        FLSUtils.w(TAG, "Aborting. Unable to set a required field " + col);
                        return null;
                    } else {
                        FLSUtils.w(TAG, "Unable to set value in json. Skipping " + col);
                    }
                }
            }
        }
        return jsonObj;
    }
}

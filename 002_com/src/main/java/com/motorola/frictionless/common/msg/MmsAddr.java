/*
 * Holds one MMS address with a type and a charset and converts it to and from a JSON object with
 * the keys "addr", "type" and "charset", which Mms uses for its detailed address list.
 */
package com.motorola.frictionless.common.msg;

import com.motorola.frictionless.common.FLSUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MmsAddr {
    private static final String TAG = FLSUtils.SummaryTag.FS_Msg.prefix("MmsAddr");
    String address;
    int type;
    int charset;

    public MmsAddr () {
        address = null;
        type = 0;
        charset = 0;
    }

    public MmsAddr (String addr, int type, int charset) {
        this.address = addr;
        this.type = type;
        this.charset = charset;
    }

    /**
     * Missing fields fall back to a null address and zero type and charset; a null argument gives
     * null.
     */
    public static MmsAddr fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        MmsAddr addr = new MmsAddr();
        addr.address = json.optString("addr", null);
        addr.type = json.optInt("type", 0);
        addr.charset = json.optInt("charset", 0);
        return addr;
    }

    /**
     * Returns null if any put fails, and Mms adds that result to its array unchanged.
     */
    public JSONObject toJson () {
        JSONObject obj = null;

        try {
            obj = new JSONObject();
            obj.put("addr", address);
            obj.put("type", type);
            obj.put("charset", charset);
        } catch (JSONException e) {
            FLSUtils.w(TAG, "Unable to convert address to JSON : " + e.getMessage());
            obj = null;
        }

        return obj;
    }
}

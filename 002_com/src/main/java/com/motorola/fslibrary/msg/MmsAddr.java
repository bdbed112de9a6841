package com.motorola.fslibrary.msg;

import com.motorola.fslibrary.FLSUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to create JSON representation of an MMS address
 */
public final class MmsAddr {
    
    private static final String TAG = FLSUtils.SummaryTag.FS_Msg.prefix("MmsAddr");

    String address = null;
    int type = 0;
    int charset = 0;

    public MmsAddr() {
    }

    public MmsAddr(String addr, int type, int charset) {
        this.address = addr;
        this.type = type;
        this.charset = charset;
    }

    /**
     * Get the JSONObject that corresponds to this instance of MmsAddr
     * @return JSONObejct or null
     */
    public JSONObject toJson() {
        JSONObject ret = null;
        try {
            ret = new JSONObject()
                        .put("addr", this.address)
                        .put("type", this.type)
                        .put("charset", this.charset);
        } catch (JSONException je) {
            FLSUtils.w(TAG, "Unable to convert address to JSON : " + je.getMessage());
        }
        return ret;
    }

    /**
     * Converts the JSONObject to this instance and returns it
     * @param j JSON representation of a MmsAddr
     * @return converted instance of MmsAddr
     */
    public static MmsAddr fromJson(JSONObject j) {
        MmsAddr ret = null;
        if (j != null) {
            ret = new MmsAddr();
            ret.address = j.optString("addr", null);
            ret.type = j.optInt("type", 0);
            ret.charset = j.optInt("charset", 0);
        }
        return ret;
    }

}

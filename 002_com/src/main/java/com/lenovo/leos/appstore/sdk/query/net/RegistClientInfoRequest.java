/*
 * Builds the device registration body and parses the store's reply. getPost gathers device facts
 * from PsDeviceInfo on each call. getPostMd5 hashes that same body, so a stored digest can be
 * compared with a fresh one. RegistClientInfoResponse turns the reply bytes into client id, pa and
 * error strings.
 */
package com.lenovo.leos.appstore.sdk.query.net;

import android.content.Context;

import com.lenovo.leos.appstore.sdk.query.device.PsDeviceInfo;
import com.lenovo.leos.appstore.sdk.query.utils.LogHelper;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Registers this device with the store: POST ams/registclientinfo.do with the device facts; the
 * store answers with a client id and pa.
 */
public class RegistClientInfoRequest {
    private static final String TAG = "RegistClientInfoRequest";
    private Context context;

    public RegistClientInfoRequest(Context context) {
        this.context = context;
    }

    public String getUrl() {
        return AmsRequest.PATH + "registclientinfo.do";
    }

    public String getPost() {
        // Only di and ov pass through urlEncode; the other values are appended exactly as
        // PsDeviceInfo returns them.
        return "dit=" + PsDeviceInfo.getDeviceidType(context)
                + "&di=" + PsDeviceInfo.urlEncode(PsDeviceInfo.getDeviceId(context))
                + "&db=" + PsDeviceInfo.getDeviceBrand(context)
                + "&dm=" + PsDeviceInfo.getDeviceModel(context)
                + "&ov=" + PsDeviceInfo.urlEncode(PsDeviceInfo.getOsVersion(context))
                + "&lang=" + PsDeviceInfo.getLanguage(context)
                + "&pn=" + PsDeviceInfo.getAppstorePackageName(context);
    }

    /** MD5 of the registration post, kept to see when the device facts change. */
    public static String getPostMd5(Context context) {
        try {
            // Builds a throwaway request to reuse getPost, so the digest covers the same body that
            // would be sent.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(new RegistClientInfoRequest(context).getPost().getBytes("UTF-8"));
            // BigInteger(1, ...) reads the digest as a positive number, and %032x pads it to 32
            // hex digits. A digest beginning with byte 0x0a therefore gives "0a..." instead of
            // dropping the leading zero.
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            LogHelper.e(TAG, "", e);
            // Any failure gives "", which can never equal a real 32-digit digest.
            return "";
        }
    }

    /** The store's answer, JSON: {"clientid":"...","pa":"..."} or {"error":"..."}. */
    public static class RegistClientInfoResponse {
        private String clientId;
        private String pa;
        private String error;

        public void parseFrom(byte[] bytes) {
            try {
                JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                // The null fallback makes each missing key read as null rather than "". On a parse
                // failure all three fields keep their earlier values.
                clientId = json.optString("clientid", null);
                pa = json.optString("pa", null);
                error = json.optString("error", null);
            } catch (Exception e) {
                LogHelper.e(TAG, "", e);
            }
        }

        public String getClientId() {
            return clientId;
        }

        public String getPa() {
            return pa;
        }

        public String getError() {
            return error;
        }
    }
}

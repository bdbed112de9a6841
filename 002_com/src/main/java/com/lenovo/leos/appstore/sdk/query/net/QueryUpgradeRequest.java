/*
 * Builds the store's upgrade query and reads its answer. setData must come before getPost, which
 * turns the stored lcaId and app list into a form body. getUrl, getPost, getPriority and
 * getHttpMode describe the request to whatever sends it. The reply bytes go to
 * QueryUpgradeResponse.parseFrom, and after that getIsSuccess and getUpdatableApps give the
 * result.
 */
package com.lenovo.leos.appstore.sdk.query.net;

import android.content.Context;

import com.lenovo.leos.appstore.sdk.query.Application;
import com.lenovo.leos.appstore.sdk.query.utils.LogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the store which of the given apps have a newer version: POST ams/queryupgrade.do with
 * lcaid=..., then pn=, vc=, sf= (package, versionCode, system app flag) for each app.
 */
public class QueryUpgradeRequest implements AmsRequest {
    private static final String TAG = "QueryUpgradeRequest";
    private int lcaId;
    /**
     * Starts empty, so getPost without setData yields just the lcaid part, for example lcaid=0.
     */
    private List<Application> apps = new ArrayList<Application>();

    public QueryUpgradeRequest(Context context) {
    }

    /**
     * Keeps the caller's list itself, not a copy, so apps added to it later still appear in the
     * post.
     */
    public void setData(int lcaId, List<Application> apps) {
        this.lcaId = lcaId;
        this.apps = apps;
    }

    public String getUrl() {
        return PATH + "queryupgrade.do";
    }

    public String getPost() {
        // Example: lcaId 7 and one app com.a with version code 12 and flag 0 give
        // lcaid=7&pn=com.a&vc=12&sf=0. Each further app appends its own pn, vc and sf triple, so
        // the keys repeat.
        StringBuilder sb = new StringBuilder("lcaid=").append(lcaId);
        try {
            for (Application app : apps) {
                sb.append("&pn=").append(URLEncoder.encode(app.getPackageName(), "UTF-8"))
                  .append("&vc=").append(URLEncoder.encode(app.getVersionCode(), "UTF-8"))
                  .append("&sf=").append(app.getSystemAppFlag());
            }
        } catch (UnsupportedEncodingException e) {
            // On the encoding exception the body built so far is returned as it stands.
            LogHelper.e(TAG, "", e);
        }
        return sb.toString();
    }

    public String getPriority() {
        return "high";
    }

    public int getHttpMode() {
        return 1;
    }

    /**
     * The store's answer, JSON: {"success":true,"apps":[{"packageName","versionCode","version","updateDesc"}]}.
     */
    public static class QueryUpgradeResponse {
        private boolean isSuccess = false;
        private List<Application> updatableApps = new ArrayList<Application>();

        /**
         * Any failure, including a missing "apps" key or a missing required item key, is logged
         * and leaves isSuccess false. Apps parsed before the failure stay in the list. updateDesc
         * is optional and becomes "" when absent; the other three item keys are required.
         */
        public void parseFrom(byte[] bytes) {
            try {
                JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                JSONArray list = json.getJSONArray("apps");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    Application app = new Application();
                    app.setPackageName(item.getString("packageName"));
                    app.setVersionCode(item.getString("versionCode"));
                    app.setVersion(item.getString("version"));
                    app.setUpdateDesc(item.optString("updateDesc"));
                    updatableApps.add(app);
                }
                // Read after the loop, so success can be true only when every item parsed. A
                // "success":false answer still keeps the apps that were parsed.
                isSuccess = json.getBoolean("success");
            } catch (Exception e) {
                LogHelper.e(TAG, "", e);
            }
        }

        public boolean getIsSuccess() {
            return isSuccess;
        }

        public List<Application> getUpdatableApps() {
            return updatableApps;
        }
    }
}

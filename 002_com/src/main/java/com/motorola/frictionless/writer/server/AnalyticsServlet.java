/*
 * Takes the old phone's analytics JSON, which FileServlet.doPost copies into the cache file
 * analytics.json, and copies its device attributes, pairing mode and two elapsed times into the
 * MigrateAttempt held by the server's SessionAnalytics. doPost then deletes the file and records
 * the result under Analytics.
 */
package com.motorola.frictionless.writer.server;

import android.content.Context;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.MigrateAttempt;
import com.motorola.frictionless.common.analytics.MigrateAttempt.Attr;
import com.motorola.frictionless.common.analytics.ReaderSessionAnalytics;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * Receives the old phone's session analytics into this phone's attempt
 */
public class AnalyticsServlet extends FileServlet {
    private static final String TAG = FLSUtils.SummaryTag.FS_Svr.prefix("AnlSvlt");

    public AnalyticsServlet(Context ctxt, WebServer server) {
        super(ctxt, server);
        mCachefile = "analytics.json";
        mAppName = "Analytics";
    }

    @Override
    protected boolean processData() {
        try {
            // The buffer is sized from the file length, so readFully fills it exactly; the bytes
            // are decoded with the platform default charset before JSON parsing.
            byte[] buf = new byte[(int) new File(mCachepath).length()];
            DataInputStream in = new DataInputStream(new FileInputStream(mCachepath));
            in.readFully(buf);
            in.close();
            ReaderSessionAnalytics.JsonReader reader =
                    new ReaderSessionAnalytics.JsonReader(new JSONObject(new String(buf)));
            MigrateAttempt attempt = mServer.getAnalytics().getAttempt();
            attempt.old_phone = reader.getDeviceAttr();
            attempt.old_pairing_mode = reader.getPairingMode();
            // Only the old phone's pairing and preparing times are taken, and a time missing from
            // the JSON leaves any existing entry as it was.
            for (Attr attr : new Attr[] {Attr.old_secs_pairing, Attr.old_secs_preparing}) {
                MigrateAttempt.Elapsed elapsed = reader.getElapsed(attr);
                if (elapsed != null) {
                    attempt.attr2Elapsed.put(attr, elapsed);
                }
            }
            return true;
        } catch (Exception e) {
            FLSUtils.e(TAG, "Unable to read analytics! e=[" + e.getMessage() + "]");
            return false;
        }
    }
}

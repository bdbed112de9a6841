/*
 * Restores SIM and phone contacts from the contactdata.json upload that FileServlet saved in the
 * cache, and records the result under Contact.
 */
package com.motorola.frictionless.writer.server;

import android.content.Context;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.SimPhoneContacts;

public class ContactServlet extends FileServlet {
    private static final String TAG = FLSUtils.SummaryTag.FS_Svr.prefix("ContactSvlt");

    public ContactServlet(Context ctxt, WebServer server) {
        super(ctxt, server);
        mCachefile = "contactdata.json";
        mAppName = "Contact";
    }

    @Override
    protected boolean processData() {
        int numRestored = SimPhoneContacts.restoreSimPhoneContacts(mContext, mCachepath);
        FLSUtils.d(TAG, "----> after calling restoreSimPhoneContacts(), result = [" + numRestored + "]");
        // restoreSimPhoneContacts returns a count, negative on failure; only a count of zero or
        // more reaches the analytics and makes doPost answer 200 rather than 202.
        if (numRestored >= 0) {
            addToAnalytics(numRestored, DataType.CONTACTS);
        }
        return numRestored >= 0;
    }
}

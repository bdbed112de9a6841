/*
 * Reads device information from an NFC NDEF tag delivered to an Activity, and manages how that
 * Activity takes part in NFC dispatch. parseDeviceInfo checks that an adapter exists and NFC is
 * on. If the activity's current intent is ACTION_NDEF_DISCOVERED, it passes the intent to
 * parseNFCTag, which splits the first record's payload into mDeviceInfo for getDeviceInfo, and
 * then clears the intent. enableForegroundDispatch and disableForegroundDispatch route matching
 * tags to the activity while it is shown. enableSilently and disableSilently switch the adapter on
 * and off by reflection and share mEnabledSilently, so disableSilently acts only after a silent
 * enable reported success.
 */
package com.motorola.p2pbinder.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public final class NFCHelper
{
    private final static String TAG = "NFCHelper: ";
    /**
     * Splits the tag payload into fields. String.split treats this as a regex, and ';' has no
     * special meaning there.
     */
    private static final String SEPERATOR = ";";

    /**
     * Every method checks this for null before touching NFC. When it is null, methods report no
     * capability, return false or do nothing.
     */
    private NfcAdapter mAdapter = null;
    private Activity mActivity;
    /**
     * Fields of the last parsed payload. It stays null until parseNFCTag finds a first record, and
     * each later successful parse replaces it.
     */
    private String[] mDeviceInfo;
    /**
     * Set from the Boolean returned by the reflective enable call. disableSilently only acts while
     * it is true, and clears it once disable returns normally.
     */
    private boolean mEnabledSilently = false;

    /**
     * Stores the activity. When asked, and when an adapter is present, it stops the activity from
     * pushing NDEF data: below API 14, with the activity on top of its task, it calls
     * disableForegroundNdefPush; otherwise it clears the push message with
     * setNdefPushMessage(null, activity). The lint suppression covers these API-level-dependent
     * NFC calls.
     */
    @SuppressLint("NewApi")
    protected NFCHelper(Activity inActivity, boolean disableNDFPush)
    {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
        }

        mActivity = inActivity;
        if(disableNDFPush && mAdapter != null)
        {
            if(Build.VERSION.SDK_INT < 14 && inActivity != null && isForegroundActivity(inActivity.getClass().getName()))
            {
                mAdapter.disableForegroundNdefPush(inActivity);
            }
            else
            {
                mAdapter.setNdefPushMessage(null, inActivity);
            }
        }
    }

    protected boolean isDeviceNfcCapable()
    {
        return (mAdapter != null);
    }

    protected boolean isNfcOn()
    {
        // False when there is no adapter, so callers need not check isDeviceNfcCapable first.
        return mAdapter != null ? mAdapter.isEnabled() : false;
    }

    /**
     * Reads only the first entry of getRunningTasks(1) and compares its top activity's class name
     * with className. It returns false when that task info or its top activity is null, or when
     * the names differ.
     */
    private boolean isForegroundActivity(String className)
    {
        boolean isForeground = true;
        ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo info = list.get(0);
        if(info != null && info.topActivity != null)
        {
            if(!className.equals(info.topActivity.getClassName()))
            {
                isForeground = false;
            }
        }
        else
        {
            isForeground = false;
        }
        return isForeground;
    }

    /**
     * Reads only the first NDEF message and its first record, decodes the payload bytes with the
     * platform default charset and splits them on SEPERATOR into mDeviceInfo. For example, a
     * payload reading "A;B;C" gives {"A","B","C"}, and "A;;B;" gives {"A","","B"} because split
     * drops trailing empty fields. When the intent has no messages or records, mDeviceInfo keeps
     * its previous value.
     */
    private void parseNFCTag(Intent intent)
    {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if(rawMsgs != null && intent != null)
        {
            P2PLog.v(TAG, "NDEF Raw Message Recived");

            if(rawMsgs.length > 0)
            {
                NdefMessage msg = (NdefMessage)rawMsgs[0];
                
                NdefRecord[] records = msg.getRecords();

                if(records.length > 0)
                {
                    byte[] payload = records[0].getPayload();

                    String data = new String(payload);
                    if (data != null)
                    {
                        mDeviceInfo =  data.split(SEPERATOR);

                        // The message and record numbers are logged as 0 because only the first of
                        // each is read.
                        P2PLog.v(TAG,"Tag Message no is:" + 0 + " Recrord no is:"
                                + 0 + " Data is:" + data);
                    }
                }
            }
        }
        else
        {
            P2PLog.v(TAG, "Raw Message is null");
        }
    }

    /**
     * Looks only at the action of the activity's current intent. Unlike parseDeviceInfo, it
     * neither parses nor clears the intent and does not check whether NFC is switched on.
     */
    protected boolean isNfcIntent()
    {
        boolean ret = false;

        if(mAdapter != null && mActivity != null)
        {
            Intent intent = mActivity.getIntent();

            if (intent != null)
            {
                String action = intent.getAction();

                if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
                {
                    ret = true;
                }
                else
                {
                    P2PLog.d(TAG,"Intent is not a ACTION_NDEF_DISCOVERED Intent.");
                }
            }
        }
        return ret;
    }

    /**
     * Returns true only when an adapter exists, NFC is on and the activity's intent is
     * ACTION_NDEF_DISCOVERED. True means the intent was handed to parseNFCTag, not that a record
     * was found, so getDeviceInfo may still return null. Each false path logs its cause: no
     * adapter, NFC off, or another action.
     */
    protected boolean parseDeviceInfo()
    {
        boolean ret = false;

        if(mAdapter != null)
        {
            if(mAdapter.isEnabled())
            {
                if(mActivity != null)
                {
                    Intent intent = mActivity.getIntent();

                    if (intent != null)
                    {
                        String action = intent.getAction();

                        if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
                        {
                            parseNFCTag(intent);
                            ret = true;  // We got the Info
                        }
                        else
                        {
                            P2PLog.d(TAG,"Intent is not a ACTION_NDEF_DISCOVERED Intent.");
                        }
                    }

                    // Clears the activity's intent after any look at it, NDEF or not, so a later
                    // call does not parse the same tag again. isNfcIntent then sees no intent
                    // either.
                    mActivity.setIntent(null);
                }
            }
            else
            {
                P2PLog.d(TAG,"Enable NFC via settings app");
            }
        }
        else
        {
            P2PLog.v(TAG,"Device is not NFC capable, use QR scanner.");
        }
        return ret;
    }

    /**
     * Sends NDEF intents carrying the app-specific MIME type to this activity while it is in the
     * foreground. The PendingIntent relaunches the activity's own class. Android expects this call
     * while the activity is resumed, paired with disableForegroundDispatch before it pauses.
     */
    protected void enableForegroundDispatch()
    {
        if(mAdapter != null && mActivity != null)
        {
            PendingIntent mNfcPendingIntent = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, mActivity.getClass()), 0);
            IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try
            {
                intentFilter.addDataType("application/com.motorola.p2pbinder");
            }
            catch(IntentFilter.MalformedMimeTypeException ex)
            {
                // A malformed MIME type here is a fixed-string programming error, so it is
                // rethrown unchecked instead of being reported to callers.
                throw new RuntimeException("fail", ex);
            }
            IntentFilter[] intentFilters = new IntentFilter[]{ intentFilter};
            // With a null tech list, only the intent filter decides which tags are dispatched
            // here.
            mAdapter.enableForegroundDispatch(mActivity, mNfcPendingIntent, intentFilters, null);

        }
    }

    protected void disableForegroundDispatch()
    {
        if(mAdapter != null && mActivity != null)
        {
            mAdapter.disableForegroundDispatch(mActivity);
        }
    }

    /**
     * Returns the stored array itself, which is null until a payload has been parsed.
     */
    protected String[] getDeviceInfo()
    {
        return mDeviceInfo;
    }
    
    /**
     * Looks up the adapter's public no-argument method named METHOD_ENABLE_NFC and invokes it. Any
     * reflection failure is logged, and the previous value of mEnabledSilently is returned
     * unchanged. Without an adapter, it returns the current flag.
     */
    protected boolean enableSilently()
    {
        Object retval = null;
        
        if(mAdapter != null)
        {
            try
            {
                Method enableNfc = mAdapter.getClass().getMethod(P2PInternalApiLoader.METHOD_ENABLE_NFC);
                
                try
                {
                    retval = enableNfc.invoke(mAdapter);
                    
                    // A false result leaves the flag false, so disableSilently will not act.
                    mEnabledSilently = (Boolean) retval;
                }
                catch(IllegalArgumentException e)
                {
                    P2PLog.v(TAG,"Method is found but IllegalArgumentException");
                    
                    e.printStackTrace();
                }
                catch(IllegalAccessException e)
                {
                    P2PLog.v(TAG,"Method is found but IllegalAccessException");
                    
                    e.printStackTrace();
                }
                catch(InvocationTargetException e)
                {
                    P2PLog.v(TAG,"Method is found but InvocationTargetException");
                    
                    e.printStackTrace();
                }
            }
            catch(NoSuchMethodException e)
            {
                e.printStackTrace();
            }
        }
       
        return mEnabledSilently;
    }
    
    /**
     * Does nothing unless a previous enableSilently reported success. It then invokes the
     * adapter's no-argument method named METHOD_DISABLE_NFC by reflection.
     */
    protected void disableSilently()
    {
        if(mAdapter != null && mEnabledSilently)
        {
            try
            {
                Method enableNfc = mAdapter.getClass().getMethod(P2PInternalApiLoader.METHOD_DISABLE_NFC);
                
                try
                {
                    enableNfc.invoke(mAdapter);
                    // Cleared only after the call returns normally. After an exception the flag
                    // stays set, so a later call tries again.
                    mEnabledSilently = false;
                }
                catch(IllegalArgumentException e)
                {
                    P2PLog.v(TAG,"Method is found but IllegalArgumentException");
                    
                    e.printStackTrace();
                }
                catch(IllegalAccessException e)
                {
                    P2PLog.v(TAG,"Method is found but IllegalAccessException");
                    
                    e.printStackTrace();
                }
                catch(InvocationTargetException e)
                {
                    P2PLog.v(TAG,"Method is found but InvocationTargetException");
                    
                    e.printStackTrace();
                }
            }
            catch(NoSuchMethodException e)
            {
                e.printStackTrace();
            }
        }
    }
}

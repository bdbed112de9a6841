/*
 * Saves and restores a transfer session in one private SharedPreferences file. The stored values
 * are a Bluetooth device address, the numeric session state, the target account, whether Bluetooth
 * was switched on, the old phone's brand and whether to show a consent dialog. Every getter except
 * the device one falls back to a fixed default when its key is absent. Each setter uses its own
 * editor, so separate calls are never grouped into one write.
 */
package com.motorola.frictionless.common;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.migrate.R;

public class FLSPreferences {
    private static final String FP_SHARED_PREFERENCES_NAME = "fls_ftrphone";
    private static final String KEY_FP_SESSION_DEVICE = "key_fp_session_device";
    private static final String KEY_FP_SESSION_STATE = "key_fp_session_state";
    private static final String KEY_FP_ACCOUNT_TYPE = "key_fp_account_type";
    private  static final String KEY_FP_ACCOUNT_NAME="key_fp_account_name";
    private static final String KEY_FP_BT_TURNED_ON="key_fp_bt_turned_on";
    private static final String KEY_SHOW_CONSENT_DIALOG = "key_show_consent_dialog";
    private static final String KEY_FP_OLD_BRAND_NAME =
            "key_fp_old_brand_name";

    private static SharedPreferences getFpSharedPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, which limits the file to this app.
        return context.getSharedPreferences(FP_SHARED_PREFERENCES_NAME, 0);
    }

    /**
     * Only the address is stored, and the device object is rebuilt from it through the default
     * adapter. Returns null when no address is saved or the device has no Bluetooth adapter.
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public static BluetoothDevice getFpSessionDevice(Context context) {
        String address;

        address = getFpSharedPreferences(context).getString(KEY_FP_SESSION_DEVICE,
                null);
        if (address != null && BluetoothAdapter.getDefaultAdapter() != null) {
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
        return null;
    }

    public static int getFpSessionState(Context context) {
        return getFpSharedPreferences(context).getInt(KEY_FP_SESSION_STATE,
                Constants.FP_STATE_NONE);
    }

    @SuppressLint("NewApi")
    public static void setFpSessionDevice(Context context, BluetoothDevice device) {
        SharedPreferences.Editor editor = getFpSharedPreferences(context).edit();
        if (device != null) {
            editor.putString(KEY_FP_SESSION_DEVICE, device.getAddress());
        } else {
            // Putting null through a SharedPreferences editor removes the key, so the next
            // getFpSessionDevice returns null.
            editor.putString(KEY_FP_SESSION_DEVICE, null);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this already sees the new address.
        editor.apply();
    }

    @SuppressLint("NewApi")
    public static void setFpSessionState(Context context, int state) {
        SharedPreferences.Editor editor = getFpSharedPreferences(context).edit();
        editor.putInt(KEY_FP_SESSION_STATE, state);

        // apply only exists from API level 9. On older platforms the call raises
        // NoSuchMethodError, and commit then writes synchronously. Only this setter has that
        // fallback.
        try {
            // Try asynch method first
            editor.apply();
        } catch (NoSuchMethodError e) {
            // If not available go to synchronous method
            editor.commit();
        }
    }

    /**
     * With nothing saved, the name defaults to the localized R.string.phone and the type below to
     * Constants.PHONE_BOOK.
     */
    public static String getSavedAccountName(Context context){
        return getFpSharedPreferences(context).getString(KEY_FP_ACCOUNT_NAME,
               context.getString(R.string.phone));
    }

    public static String getSavedAccountType(Context context){
        return getFpSharedPreferences(context).getString(KEY_FP_ACCOUNT_TYPE,
               Constants.PHONE_BOOK);
    }

    @SuppressLint("NewApi")
    public static void setFpSessionAccount(
            Context context, String name, String type) {
        // Name and type go through one editor and one apply, so they are saved together.
        SharedPreferences.Editor editor = getFpSharedPreferences(context).edit();
        editor.putString(KEY_FP_ACCOUNT_NAME, name);
        editor.putString(KEY_FP_ACCOUNT_TYPE, type);
        editor.apply();
    }

    /**
     * Stays false until setFpBtTurnedOn stores true.
     */
    public static boolean getFpBtTurnedOn(Context context) {
        return getFpSharedPreferences(context).getBoolean(KEY_FP_BT_TURNED_ON, false);
    }

    @SuppressLint("NewApi")
    public static void setFpBtTurnedOn(Context context, boolean isBtEnabled) {
        SharedPreferences.Editor editor = getFpSharedPreferences(context).edit();
        editor.putBoolean(KEY_FP_BT_TURNED_ON, isBtEnabled);
        editor.apply();
    }

    /**
     * Returns Constants.BRAND_OTHER when no brand has been saved.
     */
    public static String getFpBrandName(Context context) {
        return getFpSharedPreferences(context).getString(KEY_FP_OLD_BRAND_NAME,
                Constants.BRAND_OTHER);
    }

    @SuppressLint("NewApi")
    public static void setFpBrandName(Context context, String oldBrand) {
        FLSUtils.d("brand_name_pref", "brand = " + oldBrand);
        SharedPreferences.Editor editor = getFpSharedPreferences(context).edit();
        editor.putString(KEY_FP_OLD_BRAND_NAME, oldBrand);
        editor.apply();
    }

    /**
     * Defaults to true, so the dialog is shown until setConsentDialogPref stores false.
     */
    public static boolean getConsentDialogPref (Context context) {
        return getFpSharedPreferences(context).getBoolean(KEY_SHOW_CONSENT_DIALOG, true);
    }

    @SuppressLint("NewApi")
    public static void setConsentDialogPref (Context context, boolean show) {
        SharedPreferences.Editor editor = getFpSharedPreferences(context).edit();
        editor.putBoolean(KEY_SHOW_CONSENT_DIALOG, show);
        editor.apply();
    }

}

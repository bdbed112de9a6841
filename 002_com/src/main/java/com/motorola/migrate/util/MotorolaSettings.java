/*
 * Reads and writes integer settings through a vendor settings class that exists only on some
 * devices, reached by reflection. initReflected looks up the class and its static getInt and
 * putInt methods once. getInt and putInt then invoke those methods; when lookup or invocation
 * fails, they return the caller's default or false instead.
 */
package com.motorola.migrate.util;

import android.content.ContentResolver;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MotorolaSettings {
	
	public static final String ACTION_MOTOROLA_PRIVACY_CONTROLS = "com.motorola.intent.action.PRIVACY_CONTROLS_SETTINGS";
    public static final String PRIVACY_HELP_IMPROVE_PRODUCTS = "privacy_help_improve_products";
    public static final String PRIVACY_SUPPORT_DEVICE = "privacy_support_device";
    
	private static final String TAG ="MotorolaSettings";
	private static Class<?> mMotorolaSettingsClass;
	private static Method mGetInt;
	private static Method mPutInt;
	private static boolean mReflectionInitialized;

	/**
	 * Synchronized so that concurrent first calls perform only one lookup. The finally block marks
	 * the lookup done even when it fails, so a failed lookup is never retried and the Method
	 * fields stay null.
	 */
	public static synchronized void initReflected() {
		if (!mReflectionInitialized) {
			try {
				mMotorolaSettingsClass = Class.forName("com.motorola.android.provider.MotorolaSettings");
				mGetInt = mMotorolaSettingsClass.getMethod("getInt", ContentResolver.class, String.class, int.class);
				mPutInt = mMotorolaSettingsClass.getMethod("putInt", ContentResolver.class, String.class, int.class);
			} catch (ClassNotFoundException e) {
				/*
				 * This would happen on non-Motorola devices. It is ok to
				 * suppress this exception here; callers fall back to the
				 * default value in that case.
				 */
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				/*
				 * The class exists but does not expose these methods;
				 * callers fall back to the default value.
				 */
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally{
				mReflectionInitialized = true;
			}
		}
	}

	public static int getInt(ContentResolver cr, String name, int def){
		initReflected();
		try{
			if (mGetInt != null) {
				// The method is static, so the invoke target is null; the Integer it returns is
				// unboxed.
				return ((Integer) mGetInt.invoke(null, cr, name, def)).intValue();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Reached when the method is missing or the call threw; for example, getInt(cr, key, 0)
		// yields 0 on a device without the class.
		Log.d(TAG, "API-FALLBACK - getInt");
		return def;
	}
	
	public static boolean putInt(ContentResolver cr, String name, int value){
		initReflected();
		try{
			if (mPutInt != null) {
				return ((Boolean) mPutInt.invoke(null, cr, name, value)).booleanValue();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "API-FALLBACK - putInt");
		// false means nothing was written, because either the method is missing or the call
		// failed.
		return false;
	}
}

/*
 * Reads Android system properties through a static get(String, String) method found by reflection.
 * It returns the caller's default whenever that method cannot be found, the call fails, or the
 * value is empty. initialize() looks up the Method once and caches it in sGetMethod, and
 * getProperty calls it before each read.
 */
package com.motorola.frictionless.common;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemProperties {
	private static final String SYS_PROP_CLASS = "android.os.SystemProperties";
	private static final String GET_PROPERTY_METHOD = "get";
	/**
	 * Stays null after a failed lookup, so initialize() tries again on the next call.
	 */
	private static Method sGetMethod;

    public static String getProperty(String property, String def) {
        return initialize() ? invokeMethod(property, def) : def;
    }

    private static String invokeMethod(String property, String def) {
        String value = def;
        try {
            value = (String) sGetMethod.invoke(null, property, def);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // A null or empty result falls back to def; for example, getProperty("x", "1") yields "1"
        // if the call returns "".
        return (!TextUtils.isEmpty(value)) ? (value) : (def);
    }

    private static boolean initialize() {
        boolean ok = true;
        if (sGetMethod == null) {
            try {
                Class<?> sysclass = Class.forName(SYS_PROP_CLASS);
                sGetMethod = sysclass.getMethod(GET_PROPERTY_METHOD, String.class, String.class);
                return (sGetMethod != null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return false;
        }
        return ok;
    }
}

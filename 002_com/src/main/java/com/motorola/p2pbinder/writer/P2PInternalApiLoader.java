/*
 * Resolves platform and vendor classes, methods and fields by reflection at runtime and caches
 * them so callers can fetch them by member name through getMethod and getField.
 * loadAllMethodsAndFields fills two static lists of string descriptors, holding a class name, a
 * member name and, for methods, parameter type names. It resolves each descriptor through
 * loadClass plus loadMethod or loadField. Results go into two static maps keyed only by member
 * name. A class or member that cannot be found is logged as a warning and left out, and every
 * lookup returns null until loadAllMethodsAndFields has run.
 */
package com.motorola.p2pbinder.writer;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is to load the methods and fields we want to use.
 *@hide
 */
public final class P2PInternalApiLoader {

    protected static final String WIFI_MANAGER = "android.net.wifi.WifiManager";
    protected static final String WIFI_P2P_MANAGER = "android.net.wifi.p2p.WifiP2pManager";
    protected static final String WIFI_FREQ_BAND_AUTO = "WIFI_FREQUENCY_BAND_AUTO";
    protected static final String WIFI_FREQUENCY_BAND_2GHZ = "WIFI_FREQUENCY_BAND_2GHZ";
    protected static final String WIFI_SLEEP_POLICY = "WIFI_SLEEP_POLICY";
    protected static final String WIFI_P2P_GROUP = "android.net.wifi.p2p.WifiP2pGroup";
    protected static final String CONTENT_RESOLVER = "android.content.ContentResolver";
    private static final String TAG = "P2PInternalApiLoader: ";

    protected static final String GET_FREQ_BAND = "getFrequencyBand";
    protected static final String SET_FREQ_BAND = "setFrequencyBand";
    protected static final String DELETE_PERSISTENT_GROUP = "deletePersistentGroup";
    protected static final String SET_P2P_CONFIGURE_DEVICE = "setP2pConfigureDevice";

    protected static final String IS_DUAL_BAND_SUPPORTED = "isDualBandSupported";
    protected static final String GET_NETWORK_ID = "getNetworkId";

    protected static final int WHAT = 1;
    protected static final String ACTION_LISTENER = "android.net.wifi.p2p.WifiP2pManager$ActionListener";
    protected static final String WIFI_P2P_INFO = "android.net.wifi.p2p.WifiP2pInfo";
    protected static final String MCC_MODE = "mccMode";

    protected static final String DISABLE_NFC = "disable";
    protected static final String ENABLE_NFC = "enable";
    protected static final String SET_AUTO_CONNECT_SUPPORT = "setP2pAutoConnectSupport";

    /**
     * Method descriptors: index 0 is the fully qualified class name, index 1 the method name, and
     * any further entries name parameter types, each either a primitive keyword or a class name.
     */
    private static ArrayList<String[]> methodsToLoad = new ArrayList<String[]>();
    /**
     * Field descriptors: class name at index 0 and field name at index 1.
     */
    private static ArrayList<String[]> fieldsToLoad = new ArrayList<String[]>();
    /**
     * Resolved methods are keyed by method name alone and paired with the class they came from, so
     * a later descriptor with the same name would replace an earlier entry, whichever class it
     * names.
     */
    private static HashMap<String, Pair<Class, Method>> loadedMethods = new HashMap<String, Pair<Class, Method>>();
    private static HashMap<String, Pair<Class, Field>> loadedFields = new HashMap<String, Pair<Class, Field>>();
    protected static final String P2P_CHANNEL = "android.net.wifi.p2p.WifiP2pManager$Channel";
    protected static final String NFC_ADAPTER = "android.nfc.NfcAdapter";
    protected static final String MOTOROLA_SETTINGS = "com.motorola.android.provider.MotorolaSettings";
    protected static final String MOTOROLA_PUT_INT = "putInt";
    protected static final String MOTOROLA_GET_INT = "getInt";
    protected static final String MOTOROLA_PUT_STRING = "putString";
    protected static final String MOTOROLA_GET_STRING = "getString";

    /**
     * These spellings are read as primitive parameter types in method descriptors; loadClass
     * resolves any other string.
     */
    private static final String BOOLEAN = "boolean";
    private static final String INT = "int";
    private static final String FLOAT = "float";
    private static final String DOUBLE = "double";
    private static final String LONG = "long";
    private static final String CHAR = "char";
    private static final String BYTE = "byte";
    private static final String SHORT = "short";
    private static final String STRING = "java.lang.String";

    /**
     * Descriptor indexes; methods and fields both keep the member name at index 1.
     */
    private static int CLASS_NAME = 0;
    private static int METHOD_NAME = 1;
    private static int FIELD_NAME = 1;


    private P2PInternalApiLoader() {

    }

    /**
     * Add all of the methods and fields my class uses to our list to load
     * 1. Get the class
     * 2. If it is not null, get the method
     * 3. Add the method to our hashtable
     */
    public static void loadAllMethodsAndFields() {
        // The lists are filled only while empty, so repeated calls add no duplicate descriptors,
        // though each call resolves all of them again and overwrites the map entries.
        if (methodsToLoad.isEmpty()) {
            methodsToLoad.add(new String[] { WIFI_MANAGER, GET_FREQ_BAND });
            methodsToLoad.add(new String[] { WIFI_MANAGER, SET_FREQ_BAND, INT, BOOLEAN });
            methodsToLoad.add(new String[] { WIFI_MANAGER, IS_DUAL_BAND_SUPPORTED });
            // The parameter types must match the declared signature exactly, here (Channel, int,
            // ActionListener), or NoSuchMethodException is caught and logged and no entry is
            // stored.
            methodsToLoad.add(new String[] { WIFI_P2P_MANAGER,  DELETE_PERSISTENT_GROUP,
                    P2P_CHANNEL, INT, ACTION_LISTENER });
            methodsToLoad.add(new String[] {WIFI_P2P_MANAGER, SET_AUTO_CONNECT_SUPPORT,
                    P2P_CHANNEL, ACTION_LISTENER });
            methodsToLoad.add(new String[] {WIFI_P2P_MANAGER, SET_P2P_CONFIGURE_DEVICE,
                    P2P_CHANNEL, ACTION_LISTENER });
            methodsToLoad.add(new String[] { WIFI_P2P_GROUP, GET_NETWORK_ID, });
            methodsToLoad.add(new String[] { NFC_ADAPTER, ENABLE_NFC, });
            methodsToLoad.add(new String[] { NFC_ADAPTER, DISABLE_NFC, });
            // The settings accessors take a ContentResolver and a String key, then an int or
            // String value for the put methods and an int for getInt.
            methodsToLoad.add(new String[] { MOTOROLA_SETTINGS,
                    MOTOROLA_PUT_INT,
                    CONTENT_RESOLVER, STRING, INT });
            methodsToLoad.add(new String[] { MOTOROLA_SETTINGS,
                    MOTOROLA_GET_INT,
                    CONTENT_RESOLVER, STRING, INT });
            methodsToLoad.add(new String[] { MOTOROLA_SETTINGS,
                    MOTOROLA_PUT_STRING,
                    CONTENT_RESOLVER, STRING, STRING });
            methodsToLoad.add(new String[] { MOTOROLA_SETTINGS,
                    MOTOROLA_GET_STRING,
                    CONTENT_RESOLVER, STRING });
        }


        if (fieldsToLoad.isEmpty()) {
            fieldsToLoad.add(new String[] { WIFI_MANAGER, WIFI_FREQ_BAND_AUTO });
            fieldsToLoad.add(new String[] { WIFI_MANAGER, WIFI_FREQUENCY_BAND_2GHZ });
            fieldsToLoad.add(new String[] { WIFI_P2P_INFO, MCC_MODE });
        }

        // Each descriptor is resolved on its own, and a failure is only logged, so the loop still
        // reaches the later ones.
        for (String[] temp: methodsToLoad) {
            loadMethod(temp);
        }

        for (String[] temp: fieldsToLoad) {
            loadField(temp);
        }
    }

    /**
     * Get a method from the hash map
     * @return method or null if we couldn't find the method
     */
    protected static Pair<Class, Method> getMethod(String methodName) {
        // Null also comes back for every name before loadAllMethodsAndFields has run.
        return loadedMethods.get(methodName);
    }

    /**
     * Same lookup for fields, keyed by field name such as mccMode, with null if the field was
     * never loaded or its class or field was missing.
     */
    protected static Pair<Class, Field> getField(String fieldName) {
        return loadedFields.get(fieldName);
    }

    /**
     * Returns the class for a binary name, which uses $ for nested types as in ActionListener.
     * Returns null, after logging a warning, when no such class exists, and returns null without a
     * warning when the name is null.
     */
    private static Class loadClass(String argument) {
        Class cls = null;
        if (argument != null) {
            try {
                cls = Class.forName(argument);
            } catch (ClassNotFoundException nex) {
                P2PLog.w(TAG, argument + " Class not found.");
            }
        }
        return cls;
    }

    private static void loadField(String[] arguments) {
        try {
            if (arguments.length > 0) {
                Class cls = loadClass(arguments[CLASS_NAME]);
                if (arguments.length > 1 && cls != null) {
                    // getDeclaredField finds fields declared in this class itself at any
                    // visibility, but not inherited ones.
                    Field field = cls.getDeclaredField(arguments[FIELD_NAME]);
                        // Keyed by field name alone, like the method map.
                        loadedFields.put(arguments[FIELD_NAME], Pair.create(cls, field));
                        P2PLog.v(TAG, "Added Field: " + arguments[FIELD_NAME]
                                + " Class: " + arguments[CLASS_NAME]);
                }
            }
        } catch (NoSuchFieldException nex) {
            P2PLog.w(TAG, "Field: " + arguments[FIELD_NAME]
                    + " in Class: " + arguments[CLASS_NAME] + " not found");
        }
    }

    private static void loadMethod(String[] arguments) {
        try {
            Method method;
            if (arguments.length > 0) {
                Class cls = loadClass(arguments[CLASS_NAME]);
                if (arguments.length > 1 && cls != null) {
                    // Everything after the class and method names is a parameter type:
                    // {WifiManager, setFrequencyBand, int, boolean} has length 4 and yields
                    // [int.class, boolean.class].
                    Class[] parameterTypes = new Class[arguments.length - 2];
                    int paramIndex = 0;
                    //get the types for each of the parameters and add them to parameterTypes
                    for (int i = 2; i < arguments.length; i++, paramIndex++) {
                        if (arguments[i].equals(BOOLEAN)) {
                            parameterTypes[paramIndex] = boolean.class;
                        } else if (arguments[i].equals(INT)) {
                            parameterTypes[paramIndex] = int.class;
                        } else if (arguments[i].equals(FLOAT)) {
                            parameterTypes[paramIndex] = float.class;
                        } else if (arguments[i].equals(DOUBLE)) {
                            parameterTypes[paramIndex] = double.class;
                        } else if (arguments[i].equals(LONG)) {
                            parameterTypes[paramIndex] = long.class;
                        } else if (arguments[i].equals(CHAR)) {
                            parameterTypes[paramIndex] = char.class;
                        } else if (arguments[i].equals(BYTE)) {
                            parameterTypes[paramIndex] = byte.class;
                        } else if (arguments[i].equals(SHORT)) {
                            parameterTypes[paramIndex] = short.class;
                        } else {
                            // Non-primitive names are loaded as classes, such as the Channel and
                            // ActionListener types nested in WifiP2pManager.
                            parameterTypes[paramIndex] = loadClass(arguments[i]);
                        }
                    }
                    // With parameters, getDeclaredMethod searches only this class but also finds
                    // non-public methods. With none, getMethod finds public methods, including
                    // inherited ones, as for getFrequencyBand or enable.
                    if (parameterTypes.length > 0) {
                        method = cls.getDeclaredMethod(arguments[METHOD_NAME], parameterTypes);
                    } else {
                        method = cls.getMethod(arguments[METHOD_NAME]);
                    }
                    // Stored under the bare method name, so a caller must already know which class
                    // and parameter list that name was resolved against.
                    loadedMethods.put(arguments[METHOD_NAME], Pair.create(cls, method));
                    P2PLog.v(TAG, "Added Method:" + arguments[METHOD_NAME]
                            + " Class: " + arguments[CLASS_NAME]);
                }
            }
        } catch (NoSuchMethodException exception) {
            // A missing method leaves no map entry, so getMethod returns null for it.
            P2PLog.w(TAG, arguments[METHOD_NAME] + " Method not found in class "
                    + arguments[CLASS_NAME]);
        }
    }
}

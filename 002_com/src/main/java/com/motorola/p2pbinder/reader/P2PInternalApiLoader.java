/*
 * Looks up platform networking, Wi-Fi and NFC classes and their members by name through
 * reflection, and keeps them in static caches for other classes to fetch. loadAll fills four
 * descriptor lists once, each entry a string array with a class name first, then the member name
 * and parameter type names as the list needs. It passes every entry to loadMethod,
 * loadConstructor, loadField or loadEnum. These share loadClass and its class cache, map primitive
 * type names through getPrimitiveClass, and log class, method, constructor and field lookup
 * failures instead of throwing, leaving no cache entry. The getters only read the caches, so they
 * return null until loadAll has run and for anything that did not resolve.
 */
package com.motorola.p2pbinder.reader;

import android.util.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public final class P2PInternalApiLoader
{
    private final static String TAG = "P2PInternalApiLoader: ";

    // Class names needed to pfoceed
    protected final static String CLASS_WIFI_CONFIGURATION = "android.net.wifi.WifiConfiguration";
    /**
     * Fully qualified names passed to Class.forName through loadClass. They also serve as keys in
     * loadedClasses and, for constructors, in loadedConstructors.
     */
    protected final static String CLASS_WIFI_MANAGER = "android.net.wifi.WifiManager";
    protected final static String CLASS_NETWORK_UTILS = "android.net.NetworkUtils";
    protected final static String CLASS_LINK_PROPERTIES = "android.net.LinkProperties";
    protected final static String CLASS_INET_ADDRESS = "java.net.InetAddress";
    protected final static String CLASS_LINK_ADDRESS = "android.net.LinkAddress";
    protected final static String CLASS_ROUTE_INFO = "android.net.RouteInfo";
    protected final static String CLASS_NFC_ADAPTER = "android.nfc.NfcAdapter";

    // Lookup names 
    protected final static String METHOD_NUMERIC_TO_INET_ADDRESS = "numericToInetAddress";
    /**
     * Field names are looked up with getDeclaredField, so each must be declared in the named class
     * itself, not inherited.
     */
    protected final static String FIELD_LINK_PROPERTIES = "linkProperties";
    protected final static String FIELD_IP_ASSIGNMENT = "ipAssignment";
    protected final static String FIELD_PROXY_SETTINGS = "proxySettings";
    protected final static String ENUM_STATIC = "STATIC";
    protected final static String ENUM_NONE = "NONE";
    /**
     * Nested enums use the binary name with '$', which is the form Class.forName expects for a
     * nested class.
     */
    protected final static String ENUM_IP_ASSIGNMENT = "android.net.wifi.WifiConfiguration$IpAssignment";
    protected final static String ENUM_PROXY_SETTINGS = "android.net.wifi.WifiConfiguration$ProxySettings";

    // LinkProperties methods to be load
    protected final static String METHOD_ADD_LINK_ADDRESS = "addLinkAddress";
    protected final static String METHOD_ADD_ROUTE = "addRoute";
    protected final static String METHOD_ADD_DNS = "addDns";

    // NetworkUtils
    protected final static String METHOD_GET_NETWORK_PART = "getNetworkPart";
    
    // NFCAdapter
    protected final static String METHOD_ENABLE_NFC = "enable";
    /**
     * NFCHelper also looks these names up directly on its adapter's class, outside the
     * loaded-method cache.
     */
    protected final static String METHOD_DISABLE_NFC = "disable";
    
    // Dual Band Support
    protected final static String METHOD_GET_FREQUENCY_BAND = "getFrequencyBand";
    protected final static String METHOD_SET_FREQ_BAND = "setFrequencyBand";
    protected final static String METHOD_IS_DUAL_BAND_SUPPORTED = "isDualBandSupported";
    
    // Class names to be perimitives
    private final static String BOOLEAN = "boolean";
    /**
     * Keyword names recognised by getPrimitiveClass. Any other type name in a descriptor is loaded
     * as a class.
     */
    private final static String INT = "int";
    private final static String FLOAT = "float";
    private final static String DOUBLE = "double";
    private final static String LONG = "long";
    private final static String CHAR = "char";
    private final static String BYTE = "byte";
    private final static String SHORT = "short";
    /**
     * Not a primitive: getPrimitiveClass returns null for it, so descriptors using it resolve it
     * through loadClass.
     */
    private final static String STRING = "java.lang.String";

    /**
     * Descriptor lists filled once by loadAll. Each array starts with the class name, followed by
     * the method, field or constant name where the list needs one, and for methods and
     * constructors the parameter type names in order.
     */
    private static ArrayList<String[]> methodsToLoad = new ArrayList<String[]>();
    private static ArrayList<String[]> fieldsToLoad = new ArrayList<String[]>();
    private static ArrayList<String[]> enumsToLoad = new ArrayList<String[]>();
    private static ArrayList<String[]> constructorsToLoad = new ArrayList<String[]>();

    /**
     * Caches of resolved members. Methods, fields and enum constants are keyed by member name
     * alone, so a later entry with the same name overwrites an earlier one even from another
     * class.
     */
    private static HashMap<String, Pair<Class, Method>> loadedMethods = new HashMap<String, Pair<Class, Method>>();
    private static HashMap<String, Pair<Class, Field>> loadedFields = new HashMap<String, Pair<Class, Field>>();
    private static HashMap<String, Pair<Class, Enum>> loadedEnums = new HashMap<String, Pair<Class, Enum>>();
    /**
     * Keyed by class name, so only one constructor per class can be cached.
     */
    private static HashMap<String, Pair<Class, Constructor>> loadedConstructors = new HashMap<String, Pair<Class, Constructor>>();
    /**
     * Holds only classes that were found. A missing class is looked up, and warned about, again on
     * every request.
     */
    private static HashMap<String, Class> loadedClasses = new HashMap<String, Class>();

    /**
     * Positions inside a descriptor array. Index 1 is the method, field or constant name depending
     * on which list the array came from.
     */
    private static int CLASS_NAME = 0;
    private static int METHOD_NAME = 1;
    private static int FIELD_NAME = 1;
    private static int ENUM_VALUE_NAME = 1;

    private P2PInternalApiLoader()
    {
        // Do not instantiate it
    }

    /**
     * Returns the cached Class for a fully qualified name, or loads it with Class.forName and
     * caches it. It returns null for a null name or for a class that cannot be found.
     */
    private static Class loadClass(String argument)
    {
        Class cls = null;
        if(argument != null)
        {
            if(loadedClasses.containsKey(argument))
            {
                cls = loadedClasses.get(argument);
            }
            else
            {
                try
                {
                    cls = Class.forName(argument);
                }
                catch(ClassNotFoundException e)
                {
                    P2PLog.w(TAG,argument + " Class not found!");
                }
                if(cls != null)
                    loadedClasses.put(argument, cls);
            }
        }
        return cls;
    }

    /**
     * Needs at least {enumClassName, constantName}. A constant already cached under its name is
     * returned without checking its class; otherwise the enum class is loaded, Enum.valueOf
     * resolves the constant, and the (class, constant) pair is cached. For example,
     * {ENUM_IP_ASSIGNMENT, ENUM_STATIC} is stored under "STATIC". It returns null when the class
     * cannot be loaded.
     */
    private static Enum loadEnum(String[] args)
    {
        Enum enm = null;
        if(args != null && args.length > 1)
        {
            if(loadedEnums.containsKey(args[ENUM_VALUE_NAME]))
            {
                Pair <Class, Enum> pair = loadedEnums.get(args[ENUM_VALUE_NAME]);
                enm = pair.second;
            }
            else
            {
                Class cls = loadClass(args[CLASS_NAME]);
                if(null != cls)
                {
                    enm = Enum.valueOf(cls, args[ENUM_VALUE_NAME]);
                    loadedEnums.put(args[ENUM_VALUE_NAME], Pair.<Class, Enum> create(cls, enm));
                }
            }
        }
        return enm;
    }

    /**
     * Resolves a public constructor from {className, paramType...}. Each type after the class name
     * becomes a primitive class or a loaded class, in order, and getConstructor is called with
     * those types, or with none when only the class name is given. For example,
     * {CLASS_LINK_ADDRESS, CLASS_INET_ADDRESS, INT} gives constArguments [InetAddress.class,
     * int.class]. The result is cached under the class name. It returns null when the class or the
     * constructor is not found.
     */
    private static Constructor loadConstructor(String[] arguments)
    {
        Constructor constructor = null;
        if(arguments.length > 0)
        {
            try
            {
                Class cls = loadClass(arguments[CLASS_NAME]);
                P2PLog.d(TAG,"Loading class: " + arguments[CLASS_NAME]);
                if(cls != null)
                {
                    Class[] constArguments = new Class[arguments.length - 1];// not
                                                                             // inlcuding
                                                                             // class
                                                                             // name
                    if(constArguments.length > 0)
                    {
                        for(int i = 0; i < constArguments.length; ++i)
                        {
                                Class primitive = getPrimitiveClass(arguments[i+1]);

                                if(primitive == null)
                                {
                                    Class nonPrimitiveClass = loadClass(arguments[i+1]);
                                    if(nonPrimitiveClass != null)
                                    {
                                        P2PLog.v(TAG, "Loaded non primitive class: "
                                                + arguments[i+1]);
                                        constArguments[i] = nonPrimitiveClass;
                                    }
                                    else
                                    {
                                        P2PLog.w(TAG, "Failed to load non primitive class: "
                                                + arguments[i+1]);
                                    }
                                }
                                else
                                {
                                    constArguments[i] = primitive;
                                    P2PLog.d(TAG, "Primitive class loaded "
                                            + arguments[i+1]);
                                }
                        }

                        constructor = cls.getConstructor(constArguments);
                    }
                    else
                    {
                        constructor = cls.getConstructor();
                    }

                    Pair<Class, Constructor> pair = Pair.<Class, Constructor>create(cls, constructor);
                    loadedConstructors.put(arguments[CLASS_NAME], pair);
                    
                    P2PLog.v(TAG,"Added Constructor: " + arguments[CLASS_NAME]);

                }
            }
            catch(NoSuchMethodException e)
            {
                P2PLog.w(TAG,arguments[CLASS_NAME] + " constructor not found");
            }
        }
        else
        {
            P2PLog.w(TAG,"Cannot load constructor args length is 0");
        }
        return constructor;
    }

    /**
     * Resolves {className, methodName, paramType...}. With parameter types it uses
     * getDeclaredMethod, which finds methods of any access declared in that class but not
     * inherited ones. With none it uses getMethod, which finds only public methods, inherited ones
     * included. For example, {CLASS_NETWORK_UTILS, METHOD_GET_NETWORK_PART, CLASS_INET_ADDRESS,
     * INT} builds [InetAddress.class, int.class], and {CLASS_NFC_ADAPTER, METHOD_ENABLE_NFC}
     * builds an empty array and goes through getMethod. A method that is not found is logged and
     * nothing is cached.
     */
    private static void loadMethod(String[] arguments)
    {
        Class[] parameterTypes;
        try
        {
            if(arguments.length > 0)
            {
                Class cls = loadClass(arguments[CLASS_NAME]);
                // A one-element descriptor would make the parameter array size below negative, so
                // at least a class and a method name are required. Shorter descriptors are skipped
                // without a log line.
                if(arguments.length > 1 && cls != null)
                {
                    parameterTypes = new Class[arguments.length - 2];// not
                                                                     // including
                                                                     // CLASS
                                                                     // NAME and
                                                                     // METHOD
                                                                     // NAME
                    for(int i = 2, j = 0; i < arguments.length; ++i, ++j)
                    {
                        parameterTypes[j] = getPrimitiveClass(arguments[i]);
                        if(parameterTypes[j] == null)
                        {
                            // this class must be a non primitive can try loading it
                            parameterTypes[j] = loadClass(arguments[i]);
                        }
                    }
                    Method method;
                    if(parameterTypes.length > 0)
                    {
                        method = cls.getDeclaredMethod(arguments[METHOD_NAME],
                                parameterTypes);
                    }
                    else
                    {
                        method = cls.getMethod(arguments[METHOD_NAME]);
                    }

                    loadedMethods.put(arguments[METHOD_NAME], Pair
                            .<Class, Method> create(cls, method));

                    P2PLog.v(TAG,"Added Method:" + arguments[METHOD_NAME] + " Class: "
                            + arguments[CLASS_NAME]);
                }
            }
            else
            {
                P2PLog.w(TAG,"Cannot load method args length is 0");
            }
        }
        catch(NoSuchMethodException e)
        {
            P2PLog.w(TAG,arguments[METHOD_NAME] + " Method not found in class " + arguments[CLASS_NAME]);
        }
    }

    /**
     * Resolves {className, fieldName} with getDeclaredField, which sees fields of any access
     * declared in that class but not inherited ones, and caches the (class, field) pair by field
     * name. A class that fails to load, or a descriptor shorter than two, leaves nothing cached; a
     * missing field is logged.
     */
    private static void loadField(String[] arguments)
    {
        try
        {
            if(arguments.length > 0)
            {
                Class cls = loadClass(arguments[CLASS_NAME]);
                if(arguments.length > 1 && cls != null)
                {
                    Field field = cls.getDeclaredField(arguments[FIELD_NAME]);
                    loadedFields.put(arguments[FIELD_NAME], Pair
                            .<Class, Field> create(cls, field));

                    P2PLog.v(TAG,"Added Field: " + arguments[FIELD_NAME] + " Class: "
                            + arguments[CLASS_NAME]);
                }
            }
        }
        catch(NoSuchFieldException e)
        {
            P2PLog.w(TAG,"Field: " + arguments[FIELD_NAME] + " in Class: "
                    + arguments[CLASS_NAME] + " not found");
        }
    }

    /**
     * Maps the eight primitive keyword names to their Class objects, for example "int" to
     * int.class. Any other string, including "java.lang.String", yields null, which callers take
     * as the cue to load a real class.
     */
    private static Class getPrimitiveClass(String argument)
    {
        Class cls = null;
        if(argument.equals(BOOLEAN))
            cls = boolean.class;
        else if(argument.equals(INT))
            cls = int.class;
        else if(argument.equals(FLOAT))
            cls = float.class;
        else if(argument.equals(DOUBLE))
            cls = double.class;
        else if(argument.equals(LONG))
            cls = long.class;
        else if(argument.equals(CHAR))
            cls = char.class;
        else if(argument.equals(BYTE))
            cls = byte.class;
        else if(argument.equals(SHORT))
            cls = short.class;
        return cls;
    }

    /**
     * Must run before any getter can return a value. The descriptor lists are filled only while
     * empty, so repeat calls add no duplicates. Every call still walks all four lists and resolves
     * each entry again, replacing cached pairs; classes come back from the loadedClasses cache.
     * Methods load first, then constructors, fields and enum constants.
     */
    protected static void loadAll()
    {
        // The isEmpty guards make list filling a one-time step, even though the resolving loops
        // below run on every call.
        if(methodsToLoad.isEmpty())
        {
            // Methods to be loaded
            // method NumericToInetAddress
            methodsToLoad.add(new String[]
                    {   CLASS_NETWORK_UTILS, METHOD_NUMERIC_TO_INET_ADDRESS, STRING});

            methodsToLoad.add(new String[]
                    {   CLASS_LINK_PROPERTIES, METHOD_ADD_LINK_ADDRESS, CLASS_LINK_ADDRESS});

            methodsToLoad.add(new String[]
                    {   CLASS_LINK_PROPERTIES, METHOD_ADD_ROUTE, CLASS_ROUTE_INFO});

            methodsToLoad.add(new String[]
                    {   CLASS_LINK_PROPERTIES, METHOD_ADD_DNS, CLASS_INET_ADDRESS});

            methodsToLoad
                    .add(new String[]
                    {   CLASS_NETWORK_UTILS, METHOD_GET_NETWORK_PART, CLASS_INET_ADDRESS, INT});
            
            // Entries without parameter types are resolved through getMethod, so these may be
            // public methods the class inherits.
            methodsToLoad.add(new String[]
                    {CLASS_NFC_ADAPTER, METHOD_ENABLE_NFC});
   
            methodsToLoad.add(new String[]
                    {CLASS_NFC_ADAPTER, METHOD_DISABLE_NFC});
            
            methodsToLoad.add(new String[]
                    {CLASS_WIFI_MANAGER, METHOD_GET_FREQUENCY_BAND});
            
            // Takes (int, boolean). Because it has parameters, the lookup uses getDeclaredMethod
            // on the WifiManager class itself.
            methodsToLoad.add(new String[]
                    {CLASS_WIFI_MANAGER, METHOD_SET_FREQ_BAND, INT, BOOLEAN});

            methodsToLoad.add(new String[]
                    {CLASS_WIFI_MANAGER, METHOD_IS_DUAL_BAND_SUPPORTED});
        }

        // The LinkProperties entry lists no parameter types, so its public no-argument constructor
        // is requested.
        if(constructorsToLoad.isEmpty())
        {
            // LinkProperties Constructor
            constructorsToLoad.add(new String[] {CLASS_LINK_PROPERTIES});

            // LinkAddress COnstructor
            constructorsToLoad.add(new String[]
                    {CLASS_LINK_ADDRESS, CLASS_INET_ADDRESS, INT});

            // RouteInfo Constructor
            constructorsToLoad.add(new String[] {CLASS_ROUTE_INFO, CLASS_INET_ADDRESS});
        }

        if(fieldsToLoad.isEmpty())
        {
            fieldsToLoad.add(new String[]
                    {CLASS_WIFI_CONFIGURATION, FIELD_LINK_PROPERTIES});

            fieldsToLoad.add(new String[]
                    {CLASS_WIFI_CONFIGURATION, FIELD_IP_ASSIGNMENT});

            fieldsToLoad.add(new String[]
                    {CLASS_WIFI_CONFIGURATION, FIELD_PROXY_SETTINGS});
        }

        if(enumsToLoad.isEmpty())
        {
            // ProxySettings.NONE
            enumsToLoad.add(new String[]
                    {ENUM_PROXY_SETTINGS, ENUM_NONE});

            // IpAssignment.STATIC
            enumsToLoad.add(new String[]
                    {ENUM_IP_ASSIGNMENT, ENUM_STATIC});
        }

        // Load all Methods
        for(String[] temp : methodsToLoad)
        {
            loadMethod(temp);
        }

        // Load all Constructors
        for(String[] temp : constructorsToLoad)
        {
            // The returned constructor is discarded here. Callers reach it only through
            // getConstructor by class name.
            loadConstructor(temp);
        }

        // Load all Feilds Stated
        for(String[] temp : fieldsToLoad)
        {
            loadField(temp);
        }

        // load all Enum
        for(String[] temp : enumsToLoad)
        {
            loadEnum(temp);
        }
    }

    /**
     * Keyed by method name alone, for example getMethod(METHOD_ADD_DNS). The Pair carries the
     * owning class next to the Method, and the result is null when loadAll has not run or the
     * method was not found.
     */
    protected static Pair<Class, Method> getMethod(String methodName)
    {
        return loadedMethods.get(methodName);
    }

    /**
     * Keyed by class name, for example getConstructor(CLASS_ROUTE_INFO), with no parameter list in
     * the key.
     */
    protected static Pair<Class, Constructor> getConstructor(String constName)
    {
        return loadedConstructors.get(constName);
    }

    /**
     * Keyed by field name, for example getField(FIELD_IP_ASSIGNMENT), and null when it was not
     * loaded.
     */
    protected static Pair<Class, Field> getField(String fieldName)
    {
        return loadedFields.get(fieldName);
    }

    /**
     * Keyed by constant name such as ENUM_STATIC or ENUM_NONE, not by the enum class name. The
     * Pair's first element is the enum class.
     */
    protected static Pair<Class, Enum> getEnumValue(String enumName)
    {
        return loadedEnums.get(enumName);
    }
}

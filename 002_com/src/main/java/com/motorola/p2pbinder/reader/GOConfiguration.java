/*
 * Builds a WifiConfiguration for joining a WPA_PSK network by SSID and passphrase, preferring a
 * static IP. getConfig first sets hidden fields to enum values found through P2PInternalApiLoader,
 * which switches the config to static addressing. addLinkProperties then fills a LinkProperties
 * object by reflection with a random host address, gateway, prefix and DNS servers. The helpers
 * numericToInetAddress and getNewInstance return null when a member is missing, and
 * addLinkProperties turns that null into a NullPointerException. Any failure makes getConfig
 * return a fresh DHCP configuration instead.
 */
package com.motorola.p2pbinder.reader;

import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;
import android.util.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Random;

public final class GOConfiguration {
    private static final String TAG = "GOConfiguration";

    public static WifiConfiguration getConfig(String networkSSID, String password) {
        WifiConfiguration wConfig;
        boolean isConnectionSuccess = false;

        wConfig = new WifiConfiguration();
        // SSID and preSharedKey are wrapped in double quotes so the platform reads them as text
        // rather than hex.
        wConfig.SSID = "\"" + networkSSID + "\"";
        wConfig.preSharedKey = "\"" + password + "\"";
        wConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        Pair<Class, Field> pairIp = P2PInternalApiLoader.getField("ipAssignment");
        Pair<Class, Enum> pairStatic = P2PInternalApiLoader.getEnumValue("STATIC");
        Pair<Class, Field> pairProxy = P2PInternalApiLoader.getField("proxySettings");
        Pair<Class, Enum> pairNone = P2PInternalApiLoader.getEnumValue("NONE");
        // All four reflected members are required; if any is missing, the static-IP path is
        // skipped and isConnectionSuccess stays false, which leads to the DHCP fallback.
        if ((pairIp != null) && (pairStatic != null)
                && (pairProxy != null) && (pairNone != null)) {
            Field ipAssignment = pairIp.second;
            Field proxySettings = pairProxy.second;
            try {
                // setAccessible is called on ipAssignment only; if setting proxySettings throws,
                // isConnectionSuccess stays false and DHCP is used.
                ipAssignment.setAccessible(true);
                P2PLog.v(TAG, pairStatic.second.toString());
                ipAssignment.set(wConfig, pairStatic.second);
                P2PLog.v(TAG, pairNone.second.toString());
                proxySettings.set(wConfig,pairNone.second);
                isConnectionSuccess = true;
            } catch (IllegalAccessException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
                isConnectionSuccess = false;
            } catch (IllegalArgumentException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
            }
        } else {
            P2PLog.d(TAG, "FIELD or ENUM is null");
        }

        if (isConnectionSuccess) {
            Random rand = new Random();
            rand.setSeed(System.currentTimeMillis());
            // nextInt(249) returns 0 to 248, so adding 2 gives a last octet from 2 to 250. For
            // example, 0 gives .2 and 248 gives .250, which keeps clear of .1, the address passed
            // as the gateway.
            int staticIpLastOctet = rand.nextInt(249) + 2 ;// range from 2 to 250
            String hostAddress = "192.168.49." + String.valueOf(staticIpLastOctet);
            P2PLog.d(TAG, "Connecting with static IP address : " + hostAddress);
            try {
                // Prefix 24 makes the first three octets the network part, matching the gateway.
                // addLinkProperties returns false only for an out-of-range prefix; otherwise it
                // either succeeds or throws.
                isConnectionSuccess = addLinkProperties(wConfig, hostAddress,
                        "192.168.49.1", 24, "8.8.8.8", "8.8.4.4");
            } catch (InvocationTargetException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
                isConnectionSuccess = false;
            } catch (IllegalAccessException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
                isConnectionSuccess = false;
            } catch (NullPointerException e) {
                // NullPointerException is caught because addLinkProperties uses it to report any
                // missing reflected member or unparsable address.
                P2PLog.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
                isConnectionSuccess = false;
            } catch (IllegalArgumentException e) {
                P2PLog.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
                isConnectionSuccess = false;
            }
        }

        // Connect using DHCP, if application fails to add Link Properties
        if (!isConnectionSuccess) {
            P2PLog.d(TAG, "Add Link Properties failed, using DHCP");
            // A new object is built rather than reusing wConfig, because the static-IP attempt may
            // already have set hidden fields on it.
            wConfig = new WifiConfiguration();
            wConfig.SSID = "\"" + networkSSID + "\"";
            wConfig.preSharedKey = "\"" + password + "\"";
            wConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }

        return wConfig;
    }

    /**
     * Builds a LinkProperties object by reflection and stores it in the config's hidden
     * linkProperties field. The order is: link address with prefix, then gateway, then DNS1 if
     * given, then DNS2. Returns false only for a prefix outside 0 to 32. Each missing member or
     * null address throws NullPointerException, and errors raised inside invoked methods propagate
     * as InvocationTargetException.
     */
    private static boolean addLinkProperties(WifiConfiguration wifiConfig, String ipAddress,
            String gateway, int networkPrefixLength, String dns1, String dns2)
            throws InvocationTargetException, IllegalAccessException, NullPointerException,
            IllegalArgumentException {

        boolean returnValue = true;

        // creating the new linkProperties object
        Object linkProperties = getNewInstance("android.net.LinkProperties", null);

        if (linkProperties == null) {
            throw new NullPointerException("link properties is null");
        }

        // creating the inetAddress object
        InetAddress inetAddress = numericToInetAddress(ipAddress);

        if (inetAddress == null) {
            throw new NullPointerException("InetAddress is null");
        }

        // check for correct network prefix
        if (networkPrefixLength < 0 || networkPrefixLength > 32) {
            // A prefix counts the leading network bits of an IPv4 address, so only 0 to 32 is
            // accepted; outside that range nothing is attached and false is returned.
            P2PLog.e(TAG, "Invalid network prefix");
            returnValue = false;
        } else {
            // add the link address in link Properties
            Pair<Class, Method> pairLinkAddress = P2PInternalApiLoader
                    .getMethod("addLinkAddress");
            if (pairLinkAddress == null) {
                throw new NullPointerException("METHOD_ADD_LINK_ADDRESS pair is null");
            }

            // The arguments are the address and the prefix boxed to Integer; getNewInstance
            // spreads the array into the constructor call.
            Object linkAddress = getNewInstance("android.net.LinkAddress",
                    new Object[] { inetAddress, networkPrefixLength });

            if (linkAddress == null) {
                throw new NullPointerException("link Address is null");
            }

            Method methodToInvoke = pairLinkAddress.second;
            methodToInvoke.invoke(linkProperties, linkAddress);

            // handle the gateway
            InetAddress gatewayInetAddress;
            // When no gateway is given, the network part of the host address is computed, and this
            // branch adds no route.
            if (TextUtils.isEmpty(gateway)) {
                Pair<Class, Method> pairGetNetwork = P2PInternalApiLoader
                        .getMethod("getNetworkPart");

                if (pairGetNetwork == null) {
                    throw new NullPointerException("METHOD_GET_NETWORK_PART pair is null");
                }

                Class netUtil = pairGetNetwork.first;
                Method methodToInvoke1 = pairGetNetwork.second;
                gatewayInetAddress = (InetAddress) methodToInvoke1.invoke(netUtil, inetAddress,
                        networkPrefixLength);

                if (gatewayInetAddress == null) {
                    throw new NullPointerException("InetAddress is null");
                }

                byte[] addr = gatewayInetAddress.getAddress();
                addr[addr.length - 1] = 1;
            } else {
                gatewayInetAddress = numericToInetAddress(gateway);
                if (gatewayInetAddress == null) {
                    throw new NullPointerException("gatewayAddress is null");
                }

                Pair<Class, Method> pairAddRoute = P2PInternalApiLoader.getMethod("addRoute");
                if (pairAddRoute == null) {
                    throw new NullPointerException("METHOD_ADD_ROUTE pair is null");
                }

                Object routeInfo = getNewInstance("android.net.RouteInfo",
                        new Object[] { gatewayInetAddress });
                Method methodToInvoke1 = pairAddRoute.second;
                methodToInvoke1.invoke(linkProperties, routeInfo);
            }

            InetAddress dnsNumericAddress;

            // assign the DNS1
            if (!TextUtils.isEmpty(dns1)) {
                // DNS1 is optional and this block is skipped when it is null or empty, whereas
                // DNS2 below is parsed unconditionally.
                dnsNumericAddress = numericToInetAddress(dns1);
                if (dnsNumericAddress == null) {
                    throw new NullPointerException("Invalid DNS1 Address");
                }

                Pair<Class, Method> pairAddDns1 = P2PInternalApiLoader.getMethod("addDns");
                if (pairAddDns1 == null) {
                    throw new NullPointerException("METHOD_ADD_DNS pair is null");
                }
                Method methodToInvoke1 = pairAddDns1.second;
                methodToInvoke1.invoke(linkProperties,dnsNumericAddress);
            }

            // assign the DNS2
            dnsNumericAddress = numericToInetAddress(dns2);
            if (dnsNumericAddress == null) {
                throw new NullPointerException("Invalid DNS2 Address");
            }

            Pair<Class, Method> pairAddDns2 = P2PInternalApiLoader.getMethod("addDns");
            if (pairAddDns2 == null) {
                throw new NullPointerException("METHOD_ADD_DNS pair is null");
            }
            Method methodToInvoke1 = pairAddDns2.second;
            methodToInvoke1.invoke(linkProperties, dnsNumericAddress);

            Pair<Class, Field> pairLinkProp = P2PInternalApiLoader.getField("linkProperties");
            if (pairLinkProp == null) {
                throw new NullPointerException("FIELD_LINK_PROPERTIES is null");
            }
            Field linkProp = pairLinkProp.second;
            // Within this method the config is written only here, after every reflected call above
            // has succeeded.
            linkProp.set(wifiConfig, linkProperties);
        }
        return returnValue;
    }

    /**
     * Parses a numeric address string with the hidden static parser found through
     * P2PInternalApiLoader. Returns null when that parser is missing; errors thrown by the parser
     * arrive wrapped in InvocationTargetException.
     */
    private static InetAddress numericToInetAddress(String ipAddress)
            throws InvocationTargetException, IllegalAccessException {
        InetAddress inetAddressObj = null;
        Pair<Class, Method> pair = P2PInternalApiLoader.getMethod("numericToInetAddress");
        if (pair != null) {
            Class netUtil = pair.first;
            Method methodToInvoke = pair.second;
            // The class object is passed as the target, which invoke ignores for a static method.
            inetAddressObj = (InetAddress) methodToInvoke.invoke(netUtil, ipAddress);
        } else {
            P2PLog.d(TAG, "METHOD_NUMERIC_TO_INET_ADDRESS pair is null");
        }
        return inetAddressObj;
    }

    /**
     * Creates an instance of the named class through the constructor returned by
     * P2PInternalApiLoader, using the no-argument form when args is null or empty. Logs and
     * returns null when the constructor is missing or construction throws.
     */
    private static Object getNewInstance(String name, Object[] args) {
        Object link = null;
        Pair<Class, Constructor> pair = P2PInternalApiLoader.getConstructor(name);
        if (pair != null) {
            Constructor classConstructor = pair.second;
            try {
                if (args == null || args.length <= 0) {
                    link = classConstructor.newInstance();
                } else {
                    link = classConstructor.newInstance(args);
                }
            } catch (InstantiationException exception) {
                P2PLog.e(TAG, exception.getLocalizedMessage());
            } catch (IllegalAccessException exception) {
                P2PLog.e(TAG, exception.getLocalizedMessage());
            } catch (InvocationTargetException exception) {
                P2PLog.e(TAG, exception.getLocalizedMessage());
            }
        } else {
            P2PLog.d(TAG, name + " pair is null");
        }
        return link;
    }
}

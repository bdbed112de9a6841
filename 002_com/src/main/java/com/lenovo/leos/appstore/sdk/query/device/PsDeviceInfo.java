/*
 * Gathers device, SIM, network and app-package facts from Android system services, Build constants
 * and system files, and returns them as strings. Network-type lookup lazily parses the system APN
 * XML into a shared map from lowercased carrier name to an MCC+MNC code; getActiveNetType uses
 * that map before falling back to prefix matching. updateMobileInfo records mobile extra-info
 * values in a system setting, which getMobileInfo and checkDualSimCard later read back. Channel
 * id, CTA mode and virtual device id are static state that keep their defaults until the matching
 * init method is called with a Context.
 */
package com.lenovo.leos.appstore.sdk.query.device;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lenovo.leos.appstore.sdk.query.utils.DeviceDataImpl;
import com.lenovo.leos.appstore.sdk.query.utils.LogHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PsDeviceInfo {

	public static final String DEFAULT_PACKAGE_NAME = "com.lenovo.leos.appstore";

	public static final String CHN_UNICOM = "unicom";

	public static final String CHN_TELCOM = "telcom";

	public static final String CHN_MOBILE = "mobile";


	/**
	 * Settings.System key under which updateMobileInfo keeps a comma-separated list of every
	 * mobile extra-info value it has seen.
	 */
	public static final String MOBILE_INFO_KEY = "com.lenovo.leos.appstore.mobile_extra_info";

	/**
	 * Stays empty until initVirtualDeviceId runs; afterwards it holds the Wi-Fi MAC as read at
	 * that moment.
	 */
	private static String virtualDeviceId = "";

	/**
	 * Default channel returned by getChannelId until initChannelId finds a nonzero meta-data
	 * value, or sets "0" on failure.
	 */
	private static String channelId = "88888";

	/**
	 * Boxed so initCtaMode can set it to null on failure; isCtaMode reads null as false.
	 */
	private static Boolean ctaMode = false;

	/**
	 * Returns the text before the first space, so "armeabi-v7a" comes back whole; falls back to
	 * "arm" when Build.CPU_ABI is null.
	 */
	public static String getShortCpuType(Context context) {
		String cpuAbi = "arm";
		if (Build.CPU_ABI != null) {
			int pos = Build.CPU_ABI.trim().indexOf(' ');
			if (pos > 0) {
				cpuAbi = Build.CPU_ABI.substring(0, pos);
			} else {
				cpuAbi = Build.CPU_ABI;
			}
		}
		return cpuAbi;
	}

	/**
	 * Percent-escapes the characters that would break a query string, e.g. "x86 64" becomes
	 * "x86%2064"; other characters pass through unchanged.
	 */
	public static String getCpuType(Context context) {
		if (Build.CPU_ABI != null) {
			return Build.CPU_ABI
			.replace(" ", "%20")
			.replace(",", "%2C")
			.replace("&", "%26")
			.replace("/", "%2F")
			.replace(":", "%3A")
			.replace("=", "%3D");
		}
		return "arm";
	}

	public static String getImeiAddr(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Returns null when there is no telephony service, whereas getSubscriberId and the other
		// single-argument getters return "" in that case.
		return telephonyManager != null ? telephonyManager.getDeviceId() : null;
	}

	public static String getImeiAddr(Context context, int slotId) {
		return (new DeviceDataImpl()).getIMEI(context, slotId);
	}


	/**
	 * Lazily filled by getActiveNetType. The volatile write makes a loaded map visible to other
	 * threads; two concurrent first calls may each parse the file, and the last write is kept.
	 */
	static volatile Map<String, String> netTypeMap = null;

	/**
	 * 判断是否双卡机
	 *
	 * @param context Context
	 * @return boolean
	 */
    public static boolean checkDualSimCard(Context context){
		// True if any one of three independent signals suggests a second SIM: IMSI per slot, IMEI
		// per slot, or more than one recorded mobile extra-info value.
		boolean isDualSimCard = false;
		String subscriberId0 = getSubscriberId(context, 1);
		String subscriberId1 = getSubscriberId(context, 0);
		String subscriberId = getSubscriberId(context);
		// Counts as dual when slot 1 has an IMSI and either slot 0 has none or slot 1's IMSI
		// differs from the default subscriber's IMSI.
		boolean isDualSubscriberId = !TextUtils.isEmpty(subscriberId0) && (TextUtils.isEmpty(subscriberId1) || !TextUtils.equals(subscriberId0, subscriberId));

		String imeiId0 = getImeiAddr(context);
		String imeiId1 = getImeiAddr(context, 1);
		// Compares the default IMEI with slot 1's IMEI; both must be non-empty and different.
		boolean isDualImei = !TextUtils.isEmpty(imeiId0) && !TextUtils.isEmpty(imeiId1) && !TextUtils.equals(imeiId0, imeiId1);

		String []mobileInfo = getMobileInfo(context);
		// Uses the history written by updateMobileInfo, so this signal only fires after two
		// different mobile APN values have been recorded.
		boolean isMutiMobile = mobileInfo!=null && mobileInfo.length>1;

		isDualSimCard = isDualSubscriberId || isDualImei || isMutiMobile;
		return isDualSimCard;
	}

	/**
	 * 当前激活的网络是否是中国移动
	 *
	 * @param context Context
	 * @return boolean
	 */
	public static boolean isChinaMobileActive(Context context) {
		// True only when the active network resolves to the CHN_MOBILE constant, either through
		// the APN map or through the "cm" prefix rule.
		return TextUtils.equals(CHN_MOBILE,getActiveNetType(context));
	}

	/**
	 * 读取系统网络信息。<br/>
	 * 接口说明：<br/>
	 * 1.联通、移动、电信返回值为运营商名称{@link #CHN_UNICOM} {@link #CHN_MOBILE} {@link #CHN_TELCOM}<br/>
	 * 2.其他返回网络名称，例如：WIFI等<br/>
	 *
	 * @param context Context
	 * @return String
	 */
	public static String getActiveNetType(Context context) {
		// The APN file is parsed at most once per process on the normal path; an empty map from a
		// failed parse is kept too, so it is not retried.
		if(netTypeMap==null){
			netTypeMap = loadNetTypeDefine();
		}
		String netType = null;
		ConnectivityManager conMan = (ConnectivityManager) context.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = conMan.getActiveNetworkInfo();
		// Returns null when no network is active, but "" when the active network has no extra
		// info, so callers can tell these two cases apart.
		if(activeNetworkInfo==null){
			return netType;
		}
		netType = activeNetworkInfo.getExtraInfo();
		if(TextUtils.isEmpty(netType)){
			return "";
		}
		//跟系统定义的apn对应
		String mncType = netTypeMap.get(netType);
		// A hit is turned into an operator through its MCC+MNC code; a miss is matched by prefix
		// instead, and unknown names such as a Wi-Fi SSID come back unchanged.
		return TextUtils.isEmpty(mncType)?mapNetType(netType):mapNetOperator(mncType);
	}

	/**
	 * Prefix match on the raw extra-info value, e.g. "cmnet" gives CHN_MOBILE; anything with no
	 * known prefix is returned as given.
	 */
	private static String mapNetType(String networkType){
		String netOperator = networkType;
		if(!TextUtils.isEmpty(networkType)){
            if(networkType.startsWith("cm")){
                netOperator = CHN_MOBILE;
            }else if(networkType.startsWith("ct")){
                netOperator = CHN_TELCOM;
            }else if(networkType.startsWith("3g")){
                netOperator = CHN_UNICOM;
            }
		}
		return netOperator;
	}
	/**
	 * Maps a fixed set of MCC+MNC strings to the three operator constants, e.g. "46001" gives
	 * CHN_UNICOM; an unlisted code is returned unchanged.
	 */
	private static String mapNetOperator(String mncType){
		String netOperator = mncType;
		if(!TextUtils.isEmpty(mncType)){
            if(TextUtils.equals(mncType,"46000")||TextUtils.equals(mncType,"46002")||TextUtils.equals(mncType,"46007")){
                netOperator = CHN_MOBILE;
            }else if(TextUtils.equals(mncType,"46001")||TextUtils.equals(mncType,"46099")){
                netOperator = CHN_UNICOM;
            }else if(TextUtils.equals(mncType,"46003")||TextUtils.equals(mncType,"46012")||TextUtils.equals(mncType,"46013")){
                netOperator = CHN_TELCOM;
            }
		}
		return netOperator;
	}

	/**
	 * Streams the system APN XML and keeps only apn elements that have mcc and mnc, mcc equal to
	 * "460", a carrier, and a type containing "default".
	 */
	public static Map<String, String> loadNetTypeDefine(){
		Map<String,String> mncMap = new HashMap<String,String>();
		FileReader xml = null;
        try {
            xml = new FileReader("/etc/apns-conf.xml");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(xml);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equals("apn")) {
                        Map<String,String> apnAttrs = new HashMap<String,String>();
                        for(int i=0;i<xpp.getAttributeCount();i++){
                            String attributeName = xpp.getAttributeName(i);
                            String attributeValue = xpp.getAttributeValue(i);
                            apnAttrs.put(attributeName, attributeValue);
                        }
                        // Attributes are first copied into a map, so each one can be looked up by
                        // name regardless of its order within the tag.
                        if(apnAttrs.containsKey("mcc")&&apnAttrs.containsKey("mnc")){
                            String mcc = apnAttrs.get("mcc");
                            if(TextUtils.equals("460",mcc)){
                                if(apnAttrs.containsKey("carrier")){
                                    String apnType = apnAttrs.get("carrier").toLowerCase();
                                    // The first qualifying entry for a lowercased carrier wins;
                                    // later duplicates are skipped. The stored value joins mcc and
                                    // mnc, e.g. "460" plus "01" gives "46001".
                                    if(!mncMap.containsKey(apnType)&&apnAttrs.get("type").contains("default")){
                                        mncMap.put(apnType,mcc+apnAttrs.get("mnc"));
                                    }
                                }
                            }
                        }

                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
        } finally {
            if(xml!=null){
				try {
					xml.close();
				} catch (Exception e2) {
				}
			}
        }
		// Any exception is swallowed, so a missing or malformed file yields an empty or partial
		// map rather than an error.
		return mncMap;
	}
	private static String getSnAddr() {
		return null;
	}

	/**
	 * Strips colons, e.g. "aa:bb:cc:dd:ee:ff" gives "aabbccddeeff"; a null MAC gives "unknown",
	 * and missing connection info gives "".
	 */
	public static String getMacAddr(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = "";
		if (wifiInfo != null) {
			if (wifiInfo.getMacAddress() == null) {
				return "unknown";
			}
			macAddress = wifiInfo.getMacAddress().replace(":", "");
		}
		return macAddress;
	}

	/**
	 * Follows the same order as getDeviceId: IMEI from slot 1 if longer than one character, then
	 * serial, then MAC. Only the serial branch differs, because it does not reject "unknown".
	 */
	public static String getDeviceidType(Context context) {
		String imeiAddr = getImeiAddr(context, 1);
		String snAddr = null;
		if (imeiAddr != null && imeiAddr.length() > 1) {
			return "imei";
		} else if ((snAddr = getSnAddr()) != null) {
			return "sn";
		} else {
			return "mac";
		}
	}

	/**
	 * Picks the first usable identifier: the slot-1 IMEI, then the serial number unless it is
	 * "unknown", and otherwise the Wi-Fi MAC from getMacAddr.
	 */
	public static String getDeviceId(Context context) {
		String imeiAddr = getImeiAddr(context, 1), snAddr = null;
		if (imeiAddr != null && imeiAddr.length() > 1) {
			return imeiAddr;
		} else if ((snAddr = getSnAddr()) != null && !snAddr.equalsIgnoreCase("unknown")) {
			return snAddr;
		}
		return getMacAddr(context);
	}

	/**
	 * 返回手机卡唯一识别码
	 * @return 此方法将会返回IMSI
	 */
	public static String getSubscriberId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager != null ? telephonyManager.getSubscriberId() : "";
	}

	/**
	 * 返回手机卡运营商添写信息<br/>
     * Returns the MCC+MNC (mobile country code + mobile network code)
	 * of the provider of the SIM. 5 or 6 decimal digits.
	 * @return 无法获取TelephonyManager时返回空字符串
	 */
	public static String getSimOperator(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager != null ? telephonyManager.getSimOperator() : "";
	}
	/**
	 * 获取本机号码
	 *
	 * @param context
	 * @return
	 */
	public static String getLine1Number(Context context) {
		TelephonyManager tMgr = (TelephonyManager) context.getApplicationContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		return tMgr != null ? tMgr.getLine1Number() : "";
	}

	/**
	 * 获取运营商名称
	 *
	 * @param context
	 * @return
	 */
	public static String getNetOperator(Context context) {
		TelephonyManager tMgr = (TelephonyManager) context.getApplicationContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		return tMgr != null ? tMgr.getNetworkOperatorName() : "";
	}

	/**
	 * 手机硬卡唯一识别码
	 *
	 * @param context
	 * @return
	 */
	public static String getSubscriberId(Context context, int slotId) {

		return (new DeviceDataImpl()).getSubscriberId(context, slotId);
	}

	public static String getSimOperator(Context context,int slotId){
        return (new DeviceDataImpl()).getSimOperator(context,slotId);
    }
	/**
	 * 获取运营商名称
	 *
	 * @param context
	 * @return
	 */
	public static String getNetOperator(Context context,int slotId) {
		
		return (new DeviceDataImpl()).getNetOperator(context, slotId);

	}

	/**
	 * 存储移动网络相关信息
	 *
	 * @param netInfo
	 */
	public static void updateMobileInfo(Context ctx, NetworkInfo netInfo) {
		if (netInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
			return;
		}
		String newExtra = netInfo.getExtraInfo();
		if (newExtra == null) {
			return;
		}

		ContentResolver cr = ctx.getContentResolver();

		String oldExtras = Settings.System.getString(cr, MOBILE_INFO_KEY);
		if (TextUtils.isEmpty(oldExtras)) {
			Settings.System.putString(cr, MOBILE_INFO_KEY, newExtra);
		} else if (!oldExtras.contains(newExtra)) {
			Settings.System.putString(cr, MOBILE_INFO_KEY, oldExtras + "," + newExtra);
		}
	}

	/**
	 * Returns a zero-length array when nothing has been stored; otherwise it splits the list on
	 * commas, in the order the values were recorded.
	 */
	public static String[] getMobileInfo(Context context) {
		String infos = Settings.System.getString(context.getContentResolver(), MOBILE_INFO_KEY);
		if (TextUtils.isEmpty(infos)) {
			return new String[0];
		}
		return infos.split(",");
	}



	/**
	 * Same APN scan as loadNetTypeDefine, except that it requires a carrier attribute up front,
	 * does not filter on type, and logs parse errors instead of dropping them silently.
	 */
	public static Map<String, String> loadApnConfiguration() {
		Map<String,String> mncMap = new HashMap<String,String>();

		FileReader xml = null;
		try {
			try {
				xml = new FileReader("/etc/apns-conf.xml");
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(xml);
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (xpp.getName().equals("apn")) {
							Map<String,String> apnAttrs = new HashMap<String,String>();
							for(int i=0;i<xpp.getAttributeCount();i++){
								String attributeName = xpp.getAttributeName(i);
								String attributeValue = xpp.getAttributeValue(i);
								apnAttrs.put(attributeName, attributeValue);

							}
							if(apnAttrs.containsKey("mcc")&&apnAttrs.containsKey("mnc")&&apnAttrs.containsKey("carrier")){
								String mcc = apnAttrs.get("mcc");
								if(TextUtils.equals("460",mcc)){
									String apnType = apnAttrs.get("carrier").toLowerCase();

									if(!mncMap.containsKey(apnType)){
										mncMap.put(apnType,mcc+apnAttrs.get("mnc"));
									}
								}
							}
						}
					}
					eventType = xpp.next();
				}
			} catch (Exception ex) {
				LogHelper.e("", "", ex);
			}
		} finally {
			if(xml!=null){
				try {
					xml.close();
				} catch (Exception e2) {
				}
			}
		}

		return mncMap;
	}

	/**
	 * "+" is replaced first so that no later step introduces it; "%" itself is not escaped, e.g.
	 * "a b/c?" becomes "a%20b%2Fc%3F".
	 */
	public static String urlEncode(String beforeEncode) {
		return beforeEncode.replace("+", "%2B")
				.replace(" ", "%20")
				.replace(",", "%2C")
				.replace("&", "%26")
				.replace("/", "%2F")
				.replace(":", "%3A")
				.replace("=", "%3D")
				.replace("?", "%3F");
	}

	/**
	 * URLEncoder encodes spaces as "+". The manual urlEncode path is used only if UTF-8 is
	 * reported as unsupported, and that path maps a null brand to "unknown".
	 */
	public static String getDeviceBrand(Context context) {
		String deviceBrand = "";
		try {
			deviceBrand = URLEncoder.encode(Build.BRAND, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			deviceBrand = (Build.BRAND == null) ? "unknown" : urlEncode(Build.BRAND);
		}
		return deviceBrand;
	}

	public static String getDeviceVendor(Context context) {
		// 设备生产商
		String deviceVendor = "";
		try {
			deviceVendor = URLEncoder.encode(Build.MANUFACTURER, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			deviceVendor = (Build.MANUFACTURER == null) ? "unknown" : urlEncode(Build.MANUFACTURER);
		}
		return deviceVendor;
	}

	public static String getDeviceModel(Context context) {
		String deviceModel = "";
		try {
			deviceModel = URLEncoder.encode(Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			deviceModel = (Build.MODEL == null) ? "unknown" : urlEncode(Build.MODEL);
		}
		return deviceModel;
	}

	public static String getOsName(Context context) {
		return "Android";
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getOsVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	public static String getOsSdkVersion(Context context) {
		return Build.VERSION.SDK;
	}

	public static String getOsApiLevel(Context context) {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Joins model, build fingerprint and radio version with underscores, e.g. "M_fp_r".
	 */
	public static String getFirmwareVersion(Context context) {
		String firmwarever = Build.MODEL + "_";
		firmwarever += Build.FINGERPRINT + "_";
		firmwarever += Build.RADIO;
		return firmwarever;
	}

	public static String getLeosApiLevel(Context context) {
		String rom = Build.DISPLAY;
		return rom;
	}

	/**
	 * Builds "android:" + package + "-" + versionName, e.g. "android:pkg-1.0", or
	 * "android:pkg-unknown" when the version cannot be read.
	 */
	public static String getSource(Context context) {
		String pkgName = getAppstorePackageName(context), pkgVersion = getAppstoreVersion(context);
		return "android:" + pkgName + "-" + pkgVersion;
	}

	/**
	 * Turns the locale's underscore form into a hyphen form, e.g. "zh_CN" becomes "zh-CN"; if
	 * reading the configuration throws, the preset value is kept.
	 */
	public static String getLanguage(Context context) {
		String local = "zh-CN";
		try {
			Configuration config = context.getResources().getConfiguration();
			local = config.locale.toString().replace('_', '-');
		} catch (Exception e) {
			e.printStackTrace();
		}
		return local;
	}

	public static String getDeviceCategory(Context context) {
		return "unknown";
	}

	public static String getDeviceFamily(Context context) {
		return "unknown";
	}

	/**
	 * Falls back to DEFAULT_PACKAGE_NAME only if getPackageName throws.
	 */
	public static String getAppstorePackageName(Context context) {
		String pkgName = DEFAULT_PACKAGE_NAME;
		try {
			pkgName = context.getPackageName();
		} catch (Exception e) {
		}
		return pkgName;
	}

	/**
	 * Looks up this package's own PackageInfo; any failure leaves "unknown", just as
	 * getAppstoreVersionCode leaves 0.
	 */
	public static String getAppstoreVersion(Context context) {
		String appstoreVer = "unknown";
		try {

			String pkgName = getAppstorePackageName(context);
			PackageManager mPackageManager = context.getPackageManager();
			PackageInfo mPackageInfo = mPackageManager.getPackageInfo(pkgName, 0);
			appstoreVer = mPackageInfo.versionName;
		} catch (Exception e) {
		}
		return appstoreVer;
	}

	public static int getAppstoreVersionCode(Context context) {
		int versionCode = 0;
		try {

			String pkgName = getAppstorePackageName(context);
			PackageManager mPackageManager = context.getPackageManager();
			PackageInfo mPackageInfo = mPackageManager.getPackageInfo(pkgName, 0);
			versionCode = mPackageInfo.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * Scans /etc/version.conf and keeps the text after the first comma of the last line containing
	 * "operating".
	 */
	public static String getLeosVersion(Context context) {
		String operating = null;
		try {
			InputStream is = new FileInputStream("/etc/version.conf");
			Reader isReader = new InputStreamReader(is, Charset.forName("UTF-8"));
			BufferedReader reader = new BufferedReader(isReader, 1024);
			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.indexOf("operating") != -1) {
						operating = line.substring(line.indexOf(',') + 1, line.length());
					}
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		} catch (SecurityException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		if (operating == null) {
			return "unknown";
		}
		// Needs exactly one colon and then takes the first three characters after it, e.g.
		// "x:abc12" gives "abc"; any other shape gives "unknown".
		String[] buff = operating.split(":");
		return buff.length == 2 ? buff[1].substring(0, 3) : "unknown";
	}


	/**
	 * Reads an integer from the application meta-data. A value of 0 leaves channelId as it was,
	 * while any exception, such as having no meta-data bundle, sets it to "0".
	 */
	public static void initChannelId(Context context) {
		try {
		    PackageManager pm = context.getPackageManager();
		    ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    int channel = appInfo.metaData.getInt("lenovo:channel");
		    if(channel != 0) {
		        channelId = String.valueOf(channel);
		    }
		} catch (Exception e) {
		    channelId = "0";
		}
	}

	public static String getChannelId() {
		return channelId;
	}

	/**
	 * Reads a boolean from the application meta-data; an absent key gives false, and an exception
	 * stores null.
	 */
	public static void initCtaMode(Context context) {
		try {
		    PackageManager pm = context.getPackageManager();
		    ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    ctaMode = appInfo.metaData.getBoolean("lenovo:ctaMode");
		} catch (Exception e) {
			ctaMode = null;
		}
	}

	public static boolean isCtaMode() {
		return ctaMode != null ? ctaMode.booleanValue() : false;
	}
	
	/**
	 * Caches the MAC once so that getVirtualDeviceId stays stable afterwards; a failure stores "".
	 */
	public static void initVirtualDeviceId(Context context) {
		try {
			virtualDeviceId = getMacAddr(context);
		} catch (Exception e) {
			virtualDeviceId = "";
		}
	}
	
	public static String getVirtualDeviceId() {
		return virtualDeviceId;
	}
}

/*
 * Answers multi-user questions for the app: whether the device and the app support multiple users,
 * whether the current user is the owner, and whether user restrictions block calls, SMS or app
 * installs. The static initializer looks up, by reflection, UserManager's supportsMultipleUsers
 * and getUserHandle methods and the USER_OWNER field of the process's user handle class. If any
 * lookup fails, all three are cleared and sIsInitialized stays false, so the methods return their
 * defaults. isMultiUserSupported stores the app's metadata flag in sIsAppMultiUserEnabled, which
 * isCurrentUserOwner reads. Until isMultiUserSupported has been called with that flag set,
 * isCurrentUserOwner reports true.
 */
package com.motorola.frictionless.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MultiUserUtility {
    private static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix("MultiUser");
    private static final String MULTIUSER_META_DATA = "com.motorola.multiusercompatible";
    /**
     * These strings equal the names of the UserChoice constants SMS_AND_MMS and CALLLOGS, which is
     * the form hasAccess compares against.
     */
    private static final String SMS = "SMS_AND_MMS";
    private static final String CALL = "CALLLOGS";

    private static final String METHOD_GETUSERHANDLE = "getUserHandle";
    private static final String METHOD_SUPPORTSMULTIUSER = "supportsMultipleUsers";
    private static final String FIELD_USEROWNER = "USER_OWNER";
    private static final String CLASS_USERMANAGER = "android.os.UserManager";

    private static Method sGetUserId;
    private static Method sGetSupportMultiUser;
    private static Field sUserOwnerID;
    private static boolean sIsInitialized = false;
    private static boolean sIsAppMultiUserEnabled = false;
    /**
     * Cached from the first context passed in, then reused for all later calls.
     */
    private static UserManager sUserManager;

    // Resolve the hidden multi-user APIs by reflection
    static {
        try {
            Class<?> userManagerClass = Class.forName(CLASS_USERMANAGER);

            sGetSupportMultiUser = userManagerClass.getDeclaredMethod(METHOD_SUPPORTSMULTIUSER);
            sGetUserId = userManagerClass.getDeclaredMethod(METHOD_GETUSERHANDLE);
            sUserOwnerID = android.os.Process.myUserHandle().getClass().getField(FIELD_USEROWNER);
            sIsInitialized = true;
            FLSUtils.d(TAG, "MultiUserUtility initialized");
        } catch (Throwable e) {
            FLSUtils.d(TAG, "Exceptions while initializing MultiUserUtility " );
            sGetSupportMultiUser = null;
            sGetUserId = null;
            sUserOwnerID = null;
            sIsInitialized = false;
        }
    }

    private static UserManager getUserManager(Context context) {
        if (!FLSUtils.isUserManagerAvailable()) {
            return null;
        }
        if (sUserManager == null)
            sUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return sUserManager;
    }

    /**
     * Returns false when the package is not found, the app has no metadata bundle, or the key is
     * absent, since getBoolean defaults to false.
     */
    private static Boolean getMetadata(Context context, String name){
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null)
                return bundle.getBoolean(name);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    /**
     * Returns true when either FLSUtils check fails. CALLLOGS is tested against
     * DISALLOW_OUTGOING_CALLS and SMS_AND_MMS against DISALLOW_SMS; any other feature gets true.
     * Any exception also yields true, including the NullPointerException from a null feature or a
     * null user manager.
     */
    public static Boolean hasAccess(String feature, Context context){
        if(!FLSUtils.isUserManagerAvailable() || !FLSUtils.isAndroidLCompatible()) {
            return true;
        }
        UserManager userManager = getUserManager(context);
        try {
            if(feature.equals(CALL)) {
                return !userManager.hasUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS);
            } else if(feature.equals(SMS)) {
                return !userManager.hasUserRestriction(UserManager.DISALLOW_SMS);
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Returns false by default and on any exception, so installation counts as restricted only
     * when the restriction is actually reported.
     */
    public static Boolean isAppInstallationRestricted(Context context) {
        if(!FLSUtils.isUserManagerAvailable() || !FLSUtils.isAndroidLCompatible()) {
            return false;
        }
        UserManager userManager = getUserManager(context);
        try {
            return userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS);
        }catch (Exception exception) {
            return false;
        }
    }

    /**
     * Calling this also updates sIsAppMultiUserEnabled, which affects later calls to
     * isCurrentUserOwner.
     */
    public static Boolean isMultiUserSupported(Context context) {
        sIsAppMultiUserEnabled = getMetadata(context, MULTIUSER_META_DATA);
        if (!sIsAppMultiUserEnabled) {
            return false;
        }
        try {
            if (sIsInitialized){
                // The method is invoked on the USER_SERVICE object, and its boxed result is
                // returned as is.
                return (Boolean) sGetSupportMultiUser.invoke(context.getSystemService(Context.USER_SERVICE));
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static Boolean isCurrentUserOwner(Context context) {
        if (!sIsAppMultiUserEnabled) {
            return true;
        }
        try {
            if (sIsInitialized) {
                int currentUserId =(Integer) sGetUserId.invoke(context.getSystemService(Context.USER_SERVICE));
                // USER_OWNER is read as a static field, so getInt ignores the object passed to it.
                // The user is the owner only when this id equals the current user id.
                int primaryUserId = sUserOwnerID.getInt(context.getSystemService(Context.USER_SERVICE));

                return (currentUserId == primaryUserId);
            } else {
                return true;
            }
        } catch (Exception e) {
            // Any reflection failure counts as the owner, matching the default used when the
            // lookups never succeeded.
            return true;
        }
    }

}

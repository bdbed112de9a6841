/*
 * Holds one contact's data: a structured name, address, URL, photo, emails, typed phone numbers
 * and one call time with its call type. These are package-visible fields that other code in this
 * package fills in, and only Name offers getters and setters. dump() writes every field except the
 * photo to the verbose log, but only on non-user builds. Phone derives categories such as work,
 * home or fax from its list of PHONE_TYPE flags.
 */
package com.motorola.migrate.featurephone;

import android.os.Build;

import com.motorola.frictionless.common.FLSUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VCard implements Serializable {
    private static final String TAG = "VCard";
    /**
     * True on any build whose Build.TYPE is not "user", so dump() writes nothing on release
     * builds.
     */
    private static final boolean DEBUG = !"user".equals(Build.TYPE);

    /**
     * The name, email and phone lists and the call time are non-null from construction, while
     * address, url and photo stay null until set.
     */
    Name mName = new Name();
    String address = null;
    String url = null;
    String photo = null;
    List<String> mEmail = new ArrayList<String>();
    List<Phone> mPhone = new ArrayList<Phone>();
    CallTime callTime = new CallTime();

    /**
     * Checks each nested object for null before reading it, so dump() does not throw on a partly
     * filled card.
     */
    void dump() {
        if (DEBUG) {
            FLSUtils.v(TAG, "dump()...");

            if (mName != null) {
                FLSUtils.v(TAG, "----> Name=[" + mName.formattedName + "]");

                FLSUtils.v(TAG, "--------> prefix=[" + mName.prefix + "]");
                FLSUtils.v(TAG, "--------> family=[" + mName.family + "]");
                FLSUtils.v(TAG, "--------> given=[" + mName.given + "]");
                FLSUtils.v(TAG, "--------> additional=[" + mName.additional + "]");
                FLSUtils.v(TAG, "--------> suffix=[" + mName.suffix + "]");
            }

            FLSUtils.v(TAG, "----> Address=[" + address + "]");
            FLSUtils.v(TAG, "----> Url=[" + url + "]");
            if (mEmail != null) {
                for (String sEmail : mEmail) {
                    FLSUtils.v(TAG, "----> Email=[" + sEmail + "]");
                }
            }

            if (mPhone != null) {
                for (Phone phone : mPhone) {
                    FLSUtils.v(TAG, "----> Phone=[" + phone.number + "]");
                    if (phone.type != null) {
                        // Prints one line for each type flag of the number, so a number tagged
                        // [WORK, FAX] gives two type lines.
                        for (PHONE_TYPE pType : phone.type) {
                            FLSUtils.v(TAG, "--------> type=[" + pType.name() + "]");
                        }
                    } else {
                        FLSUtils.v(TAG, "--------> type=[null]");
                    }
                }
            } else {
                FLSUtils.v(TAG, "----> Phone=[null]");
            }

            if (callTime != null) {
                FLSUtils.v(TAG, "----> Call Time=[" + callTime.date + "]");
                if (callTime.type != null) {
                    FLSUtils.v(TAG, "--------> type=[" + callTime.type.name() + "]");
                }
            } else {
                FLSUtils.v(TAG, "----> Call Time=[null]");
            }
        }
    }

    public Name getName() {
        return mName;
    }

    /**
     * A non-static inner class tied to its VCard. Only formattedName and prefix have setters; the
     * other parts are set directly by code in the same package.
     */
    public class Name {

        String formattedName = null;
        String family = null;
        String given = null;
        String additional = null;
        String prefix = null;
        String suffix = null;

        /**
         * @return the formattedName
         */
        public String getFormattedName() {
            return formattedName;
        }

        /**
         * @param formattedName the formattedName to set
         */
        public void setFormattedName(String formattedName) {
            this.formattedName = formattedName;
        }

        /**
         * @return the given
         */
        public String getGiven() {
            return given;
        }

        /**
         * @return the additional (middle) name
         */
        public String getMiddle() {
            // Returns the additional field, which holds the middle name.
            return additional;
        }

        /**
         * @return the prefix
         */
        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        /**
         * @return the suffix
         */
        public String getSuffix() {
            return suffix;
        }

        public String getFamily() {
            return family;
        }
    }

    /**
     * A null type list means the number has no types, and every predicate then returns false.
     */
    public static class Phone {
        List<PHONE_TYPE> type = null;
        String number = null;

        boolean isWork() {
            return (type != null) && type.contains(PHONE_TYPE.WORK);
        }

        boolean isHome() {
            return (type != null) && type.contains(PHONE_TYPE.HOME);
        }

        boolean isMobile() {
            return (type != null) && type.contains(PHONE_TYPE.CELL);
        }

        boolean isMain() {
            return (type != null) && type.contains(PHONE_TYPE.PREF);
        }

        boolean isPager() {
            return (type != null) && type.contains(PHONE_TYPE.PAGER);
        }

        boolean isWorkFax() {
            // Needs both WORK and FAX. Such a number also makes isWork() true.
            return (type != null) && type.contains(PHONE_TYPE.WORK) && type.contains(PHONE_TYPE.FAX);
        }

        boolean isHomeFax() {
            // Any FAX number without WORK counts as a home fax. For example, [FAX] gives true,
            // while [WORK, FAX] gives false here and true in isWorkFax().
            return (type != null) && !type.contains(PHONE_TYPE.WORK) && type.contains(PHONE_TYPE.FAX);
        }
    }

    public enum CALL_TYPE {
        MISSED, RECEIVED, DIALED,
    }

    public enum PHONE_TYPE {
        PREF, WORK, HOME, VOICE, FAX, MSG, CELL, PAGER, BBS, MODEM, CAR, ISDN, VIDEO, OTHER;
    }

    /**
     * type starts as null, and dump() skips logging it in that case.
     */
    public class CallTime {
        Date date = null;
        CALL_TYPE type;
    }
}

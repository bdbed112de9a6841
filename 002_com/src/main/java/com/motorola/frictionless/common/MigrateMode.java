/*
 * Defines the source phone types a migration can start from, each with a display string and the
 * data categories the user may pick. The nested UserChoice enum maps each category to one or more
 * DataType values and flags whether it takes up a lot of space. fillIntent and fromIntent pass a
 * mode between components as an intent extra holding its name. appropriateModes filters the modes
 * offered to the user, and Adapter renders each one as a two-line row: the mode name, then a
 * summary of its content. toMode and toDisplayNames depend on declaration order, so reordering the
 * constants changes their results.
 */
package com.motorola.frictionless.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.motorola.migrate.R;

import java.util.ArrayList;
import java.util.List;

public enum MigrateMode {
    /**
     * NONE offers no choices, and the adapter leaves its second line empty.
     */
    NONE(R.string.select_phone_type),
    ANDROID(R.string.src_android, UserChoice.LOCAL_CONTACTS, UserChoice.SMS_AND_MMS, UserChoice.PHOTOS, UserChoice.VIDEOS, UserChoice.MUSIC, UserChoice.CALLLOGS),
    IPHONE(R.string.src_iphone, UserChoice.LOCAL_CONTACTS, UserChoice.CALENDAR),
    FEATURE(R.string.feature_phone, UserChoice.LOCAL_CONTACTS);

    public enum UserChoice {
        SMS(R.string.sms, false,DataType.SMS),
        MMS(R.string.picture_mms, true, DataType.MMS),
        LOCAL_CONTACTS(R.string.contact, false, DataType.CONTACTS),
        /**
         * One choice that covers two data types, so selecting it selects both SMS and MMS.
         */
        SMS_AND_MMS(R.string.messages, true,DataType.SMS,DataType.MMS),
        PHOTOS(R.string.photos,true,DataType.PHOTO),
        VIDEOS(R.string.video,true,DataType.VIDEO),
        MUSIC(R.string.music,true,DataType.AUDIO),
        CALLLOGS(R.string.calllog,false,DataType.CALL_LOGS),
        CALENDAR(R.string.calendar,false,DataType.CALENDAR),
        CONTACTS(R.string.contacts,false,DataType.CONTACTS),
        SETTINGS(R.string.settings,false,DataType.SETTINGS);
        /**
         * The varargs constructor always supplies an array, which is empty when no types are
         * passed, so this default is always replaced.
         */
        public DataType[] types = {};
        public int displayResId;
        public boolean isTakesUpLotsSpace;
        UserChoice(int res, boolean isTakesUpSpace, DataType ... types) {
            this.types = types;
            this.displayResId = res;
            this.isTakesUpLotsSpace = isTakesUpSpace;
        }

        /**
         * A subset of choices in a fixed order, with MMS before SMS; CALENDAR, CONTACTS,
         * SMS_AND_MMS and SETTINGS are not in it.
         */
        public static final UserChoice[] sUserChoicesAfterStorageError = {
            MMS,
            SMS,
            PHOTOS,
            VIDEOS,
            MUSIC,
            LOCAL_CONTACTS,
            CALLLOGS
        };
    }

    public UserChoice[] userChoices = {};
    public int displayStrId;
    MigrateMode(int res, UserChoice ... userChoices) {
        this.displayStrId = res;
        this.userChoices = userChoices;
    }

    /**
     * Linear search by ordinal: 1 gives ANDROID, while -1 or 4 match nothing and return null.
     */
    public static MigrateMode toMode(int ordinal) {
        MigrateMode mode = null;
        for (MigrateMode m : MigrateMode.values()) {
            if (m.ordinal() == ordinal) {
                mode = m;
                break;
            }
        }
        return mode;
    }

    /**
     * Names come out in declaration order, including NONE, so index i of the array corresponds to
     * toMode(i).
     */
    public static String[] toDisplayNames(Context context) {
        List<String> res = new ArrayList<String>();
        for (MigrateMode m: MigrateMode.values()) {
            res.add(context.getString(m.displayStrId));
        }
        return res.toArray(new String[0]);
    }

    public static final String EXTRA_STR_MIGRATE_MODE =
            "EXTRA_STR_MIGRATE_MODE";
    /**
     * Because this is false, appropriateModes leaves out IPHONE whether or not GMS is available.
     */
    private static final Boolean IS_ICLOUD_MIGRATE_SUPPORTED = false;

    /**
     * Returns null when the intent is null, the extra is absent or empty, or the name matches no
     * constant; in that last case valueOf throws IllegalArgumentException, which is caught.
     */
    public static MigrateMode fromIntent(Intent intent) {
        MigrateMode mode = null;
        if (intent != null && intent.hasExtra(EXTRA_STR_MIGRATE_MODE)) {
            String modeName = intent.getStringExtra(EXTRA_STR_MIGRATE_MODE);
            if( !TextUtils.isEmpty(modeName)) {
                try {
                    mode = MigrateMode.valueOf(modeName);
                } catch (Exception e) {
                    mode = null;
                }
            }
        }
        return mode;
    }

    /**
     * mode must be non-null. Its name() is stored so that fromIntent can restore it with valueOf.
     */
    public static void fillIntent(Intent intent, MigrateMode mode) {
        intent.putExtra(EXTRA_STR_MIGRATE_MODE, mode.name());
    }

    public static List<MigrateMode> appropriateModes(Context context) {
        List<MigrateMode> res = new ArrayList<MigrateMode>();
        for (MigrateMode m : MigrateMode.values()) {
            // IPHONE is skipped when either condition fails; every other mode, NONE included, is
            // always listed.
            if (m == MigrateMode.IPHONE && (!(FLSUtils.isGMSAvailable(context)) || !IS_ICLOUD_MIGRATE_SUPPORTED))
                continue;
            res.add(m);
        }
        return res;
    }

    public static class Adapter extends ArrayAdapter<MigrateMode> {

        public Adapter(Context context, List<MigrateMode> modes) {
            super(context, android.R.layout.simple_list_item_2, modes);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both overrides ignore convertView and build a new row on every call.
            return createView(position, false);
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, true);
        }

        private View createView(int position, boolean isDropDownView) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(android.R.layout.simple_list_item_2, null);
            TextView text1 = (TextView)view.findViewById(android.R.id.text1);
            TextView text2 = (TextView)view.findViewById(android.R.id.text2);
            MigrateMode m = getItem(position);
            text1.setText(getContext().getString(m.displayStrId));
            if (m != MigrateMode.NONE) {
                final StringBuilder contentType = new StringBuilder();
                // A mode whose label equals the src_android string, ignoring case, shows a fixed
                // subtext. Every other mode lists its choice labels joined by ", ", so IPHONE
                // shows the contact label followed by the calendar label.
                if(getContext().getString(m.displayStrId).equalsIgnoreCase(getContext().getString(R.string.src_android))){
                    contentType.append(getContext().getString(R.string.src_android_subtext));
                }else {
                    for (int i = 0; i < m.userChoices.length; ++i) {
                        contentType.append(getContext().getString(m.userChoices[i].displayResId));
                        if (i + 1 < m.userChoices.length) {
                            contentType.append(", ");
                        }
                    }
                }
                text2.setText(contentType);
            }
            return view;
        }
    }
}

/*
 * Defines the migration sources a user can pick, each with its display string and the data groups
 * offered for it; each group maps to one or more DataType values and a flag for large storage use.
 * An ArrayAdapter shows the modes as centered text in lists and spinners. A mode passes between
 * components as its enum name in an Intent extra, written by fillIntent and read back by
 * fromIntent.
 */
package com.motorola.fslibrary;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.motorola.migrate.R;

import java.util.ArrayList;
import java.util.List;

public enum MigrateMode {
  ANDROID(R.string.src_android, UserChoice.LOCAL_CONTACTS, UserChoice.SMS_AND_MMS,
      UserChoice.PHOTOS, UserChoice.VIDEOS, UserChoice.MUSIC, UserChoice.CALLLOGS),
  IPHONE(R.string.src_iphone, UserChoice.CONTACTS, UserChoice.CALENDAR)
  , OTHER(R.string.src_other, UserChoice.CONTACTS)
  ;

  public UserChoice[] userChoices = new UserChoice[0];
  public int displayStrId;

  MigrateMode(int displayStrId, UserChoice... choices) {
    this.displayStrId = displayStrId;
    userChoices = choices;
  }

  public enum UserChoice {
    SMS(R.string.sms, false, DataType.SMS),
    MMS(R.string.picture_mms, true, DataType.MMS),
    LOCAL_CONTACTS(R.string.contact, false, DataType.SIM_CONTACTS),

    /**
     * One user choice can expand to several data types, so selecting messages migrates both SMS
     * and MMS.
     */
    SMS_AND_MMS(R.string.messages, true, DataType.SMS, DataType.MMS),
    PHOTOS(R.string.photos, true, DataType.PHOTO),
    VIDEOS(R.string.video,  true, DataType.VIDEO),
    MUSIC(R.string.music,  true, DataType.AUDIO),
    CALLLOGS(R.string.calllog, false, DataType.CALL_LOGS),
    CALENDAR(R.string.calendar, false, DataType.CALENDAR),
    CONTACTS(R.string.contacts, false, DataType.CONTACTS),
    SETTINGS(R.string.settings, false, DataType.SETTINGS),
    ;

    public DataType[] types = new DataType[0];
    public int displayResId;
    public boolean isTakesUpLotsSpace;

    UserChoice(int strId, boolean takesUpLotsSpace, DataType... ck) {
      types = ck;
      displayResId = strId;
      isTakesUpLotsSpace = takesUpLotsSpace;
    }

    /**
     * Lists SMS and MMS as separate entries rather than the combined SMS_AND_MMS, so each can be
     * picked on its own.
     */
    public static final UserChoice[] sUserChoicesAfterStorageError = new UserChoice[] {
      MMS, SMS, PHOTOS, VIDEOS, MUSIC, LOCAL_CONTACTS, CALLLOGS
    };
  }

  public static class Adapter extends ArrayAdapter<MigrateMode> {

    public Adapter(Context cxt, List<MigrateMode> displayModes) {
      super(cxt, android.R.layout.simple_list_item_1, displayModes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // convertView is ignored, so a new TextView is inflated on every call; getDropDownView
      // shares the same path.
      return createView(position);
    }

    private TextView createView(int position) {
      TextView v = (TextView) ((LayoutInflater) getContext().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_list_item_1, null);
      MigrateMode m = getItem(position);
      // The label comes from displayStrId; the ArrayAdapter default would show the enum's
      // toString, which is its name.
      v.setText(getContext().getString(m.displayStrId));
      v.setGravity(Gravity.CENTER);
      return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return createView(position);
    }
  }

  public static MigrateMode fromIntent(Intent i) {
    MigrateMode m = null;
    if (i != null && i.hasExtra("EXTRA_STR_MIGRATE_MODE")) {
      String keyName = i.getStringExtra("EXTRA_STR_MIGRATE_MODE");
      if (!TextUtils.isEmpty(keyName)) {
        try {
          // valueOf is case-sensitive and throws on an unknown name, which is swallowed. For
          // example, "IPHONE" gives IPHONE, while "iphone" leaves m null.
          m = MigrateMode.valueOf(keyName);
        } catch (Exception ignore) {
        }
      }
    }
    return m;
  }

  public static void fillIntent(Intent i, MigrateMode mode) {
    i.putExtra("EXTRA_STR_MIGRATE_MODE", mode.name());
  }

  public static List<MigrateMode> appropriateModes(boolean showAll) {
    List<MigrateMode> res = new ArrayList<MigrateMode>();
    for (MigrateMode m : MigrateMode.values()) {
      // Keeps declaration order. With showAll false the result is [ANDROID, IPHONE]; with true,
      // OTHER is appended.
      if (showAll || m != OTHER) {
        res.add(m);
      }
    }
    return res;
  }
}

/*
 * Backs up the device's sound, display and text-input settings into a versioned JSON file in the
 * app's private files directory, and restores them from such a file. On backup, three reader
 * methods each return one JSON section, or null on failure. build_settings_jason_object nests
 * those sections, and backupSystemSettings wraps the result under "system_settings" with a version
 * before writing it out. On restore, restoreSettings parses the file, pulls the three sections
 * back out as JSON text and hands each to its matching restore method, which writes through
 * AudioManager and Settings.System. Unreadable integers are carried as -1 and a missing date
 * format as "none", and restore checks for these markers on most fields so that those settings
 * keep their current device value.
 */
package com.motorola.frictionless.common;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemSettings {
    /**
     * Format version, stored with each backup under the "version" key.
     */
    private static final String DATA_VERSION = "1.0";
    private static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix("Setting");
    /**
     * Marker for a string setting that had no value at backup time. For the date format it makes
     * restore write an empty string, and a time format equal to it is not written.
     */
    private static final String NOT_SET = "none";
    /**
     * Marker for an integer setting that could not be read. Restore compares stored values against
     * it and skips the write when they match, leaving the device's current value in place.
     */
    private static final int INT_NOT_SET = -1;

    /**
     * Compared against android.os.Build.DEVICE to pick a per-device ceiling on screen timeout: 10
     * minutes for ULTRA_DEVICE_NAME and 30 minutes for this one.
     */
    private static final String XFONE_DEVICE_NAME = "ghost";
    private static final String ULTRA_DEVICE_NAME = "obake";

    public static final String CT_SYSTEM_SETTING = "SYSTEM_SETTINGS";

    // keys of Settings.System.AUTO_REPLACE, AUTO_CAPS and AUTO_PUNCTUATE, gone from the SDK
    private static final String AUTO_REPLACE = "auto_replace";
    private static final String AUTO_CAPS = "auto_caps";
    private static final String AUTO_PUNCTUATE = "auto_punctuate";

    /**
     * Collects the current settings, wraps them as {"version": ..., "system_settings": {...}} and
     * writes the JSON, indented by four spaces, to a fixed file name in the app's files directory.
     * Returns that File on success, and null on any JSON or I/O failure.
     */
    public static File backupSystemSettings(Context context) {
        JSONObject system_settings = build_settings_jason_object(context);
        system_settings.toString();
        JSONObject all_info = new JSONObject();
        FileOutputStream fos = null;
        String out_file_name = "com.motorola.systemsetting.bkup";

        try {
            all_info.put("version", DATA_VERSION);
            all_info.put("system_settings", system_settings);
            // Serialising here, before the file is touched, means a JSON failure returns null
            // without deleting the existing backup.
            String file_output = all_info.toString(4);

            // An existing backup at this path is removed, and a fresh empty file is created,
            // before anything is written.
            File file = new File(context.getFilesDir() + "/" + out_file_name);
            if (file.exists()) {
                file.delete();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                FLSUtils.d(TAG, "failed to create empty backup file for local contacts");
                // If the empty file cannot be created the method gives up at once; the outer
                // finally still runs, but no stream has been opened yet.
                return null;
            }

            fos = new FileOutputStream(file);

            // getBytes uses the platform default charset; restoreSettings decodes with new
            // String(byte[]), which uses the same default.
            byte[] bytes = file_output.getBytes();

            fos.write(bytes);

            FLSUtils.i(TAG, "After writing system setting to file.");
            return file;
        } catch (JSONException e1) {
            FLSUtils.d(TAG, "json exception: " + e1);
            e1.printStackTrace();
        } catch (FileNotFoundException e2) {
            FLSUtils.d(TAG, "file not found exception" + e2);
            e2.printStackTrace();
        } catch (IOException e3) {
            FLSUtils.d(TAG, "IOexception" + e3);
            e3.printStackTrace();
        } finally {
            // Runs on every path, including the early return inside the try, so the stream is
            // closed whenever it was opened; a failure to close is ignored.
            if (fos != null){
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Snapshots the ringer mode, the current and maximum volume of five audio streams, and five
     * on/off sound flags into one JSON object, or returns null if a put fails. The maxima are
     * stored so restore_sound_settings can rescale each volume when the target device has a
     * different range.
     */
    private static JSONObject get_sound_settings(Context context) {
        FLSUtils.d(TAG, "get_sound_settings");
        // Read sound settings and serialized into JSON object
        JSONObject sound_settings = new JSONObject();

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int ringer_mode = audioManager.getRingerMode();
        int alarm_volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int max_alarm_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int music_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max_music_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int notification_volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        int max_notification_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        int ring_volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        int max_ring_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int call_volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int max_call_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // -1 stands for unknown here; restore skips any flag still equal to INT_NOT_SET.
        int sound_effect = -1;

        int vibrate_ringing = -1;
        int dial_pad_tone = -1;
        int touch_sound = -1;
        int lock_sound = -1;

        // An absent key reads as 0, so a missing sound-effect flag is restored as off rather than
        // skipped.
        sound_effect = Settings.System.getInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);

        FLSUtils.i(TAG,
                "Alarm: " + alarm_volume + " Music: " + music_volume
                        + " Notification: " + notification_volume + " Ring: " + ring_volume);

        // Before Jelly Bean the ringer vibrate state comes from AudioManager.getVibrateSetting and
        // becomes 1 only for VIBRATE_SETTING_ON, 0 for anything else. From Jelly Bean on it is
        // read from VIBRATE_WHEN_RINGING, with -1 if absent.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            FLSUtils.i(TAG, "vibrateSetting " + vibrateSetting);
            if (vibrateSetting == AudioManager.VIBRATE_SETTING_ON) {
                vibrate_ringing = 1;
            } else {
                vibrate_ringing = 0;
            }
        } else {
            vibrate_ringing = Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, -1);
        }
        FLSUtils.i(TAG, "vibrate when ringing = " + vibrate_ringing);

        // Defaults differ by flag: a missing DTMF tone key reads as 1 (on) and is therefore
        // restored, while missing haptic feedback or lockscreen sound keys read as -1 and are
        // skipped on restore.
        dial_pad_tone = Settings.System.getInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        touch_sound = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, -1);
        lock_sound = Settings.System.getInt(context.getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, -1);

        try {
            sound_settings.put("ringer_mode", ringer_mode);
            sound_settings.put("alarm_volume", alarm_volume);
            sound_settings.put("max_alarm_volume", max_alarm_volume);
            sound_settings.put("music_volume", music_volume);
            sound_settings.put("max_music_volume", max_music_volume);
            sound_settings.put("notification_volume", notification_volume);
            sound_settings.put("max_notification_volume", max_notification_volume);
            sound_settings.put("ring_volume", ring_volume);
            sound_settings.put("max_ring_volume", max_ring_volume);
            sound_settings.put("call_volume", call_volume);
            sound_settings.put("max_call_volume", max_call_volume);
            sound_settings.put("sound_effect", sound_effect);
            sound_settings.put("vibrate_ringing", vibrate_ringing);
            sound_settings.put("dial_pad_tone", dial_pad_tone);
            sound_settings.put("touch_sound", touch_sound);
            sound_settings.put("lock_sound", lock_sound);
        } catch (JSONException e) {
            FLSUtils.d(TAG, "got JSONException" + e);
            // A failed put discards the whole section; build_settings_jason_object then stores
            // null, which removes the key.
            sound_settings = null;
        }

        return sound_settings;
    }

    /**
     * Reads brightness, brightness mode, auto-rotate, screen timeout, date format and 12/24-hour
     * format. Brightness and brightness mode use the getInt overload without a default, so if
     * either key is missing, a SettingNotFoundException makes the whole section null rather than
     * partly filled.
     */
    private static JSONObject get_display_settings(Context context) {
        FLSUtils.d(TAG, "get_display_settings");
        // Read display settings and serialized into JSON object
        JSONObject display_settings = null;

        try {
            display_settings = new JSONObject();
            int screen_brightness = -1;
            int screen_brightness_mode = -1;
            int auto_rotate = -1;
            int screen_timeout = -1;
            String date_format = null;
            String time_format = null;

            screen_brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            FLSUtils.i(TAG, "screen_brightness = " + screen_brightness);

            screen_brightness_mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            FLSUtils.i(TAG, "screen_brightness_mode = " + screen_brightness_mode);

            auto_rotate = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
            FLSUtils.i(TAG, "auto_rorate = " + auto_rotate);

            screen_timeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
            FLSUtils.i(TAG, "timeout = " + screen_timeout);

            date_format = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);

            // A missing date format is saved as NOT_SET so that restore can tell it apart and fall
            // back to the system default.
            if (date_format == null)
                date_format = NOT_SET;
            FLSUtils.i(TAG, "date format = " + date_format);

            String HOURS_12 = "12";
            String HOURS_24 = "24";
            String time_12_24 = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
            // Normalised to exactly "12" or "24": null or "12" gives "12", and any other stored
            // string gives "24". A device holding "24" saves "24"; one with no value saves "12".
            if (time_12_24 == null || time_12_24.equals(HOURS_12))
                time_format = HOURS_12;
            else
                time_format = HOURS_24;

            display_settings.put("screen_brightness", screen_brightness);
            display_settings.put("screen_brightness_mode", screen_brightness_mode);
            display_settings.put("auto_rotate", auto_rotate);
            display_settings.put("screen_timeout", screen_timeout);
            display_settings.put("date_format", date_format);
            display_settings.put("time_format", time_format);
        } catch (Settings.SettingNotFoundException e) {
            FLSUtils.d(TAG, "SettingNotFoundException" + e);
            display_settings = null;
        } catch (JSONException e) {
            FLSUtils.d(TAG, "got JSONException" + e);
            display_settings = null;
        }

        return display_settings;
    }

    /**
     * Reads the three text-input flags by their raw key strings, each defaulting to INT_NOT_SET
     * when absent, so a device without them yields -1 and restore skips them.
     */
    private static JSONObject get_generic_settings(Context context) {
        FLSUtils.d(TAG, "get_generic_settings");
        // Read generic settings and serialized into JSON object
        JSONObject generic_settings = null;

        try {
            generic_settings = new JSONObject();

            int auto_replace = -1;
            int auto_cap = -1;
            int auto_punctuate = -1;

            auto_replace = Settings.System.getInt(context.getContentResolver(), AUTO_REPLACE, INT_NOT_SET);
            auto_cap = Settings.System.getInt(context.getContentResolver(), AUTO_CAPS, INT_NOT_SET);
            auto_punctuate = Settings.System.getInt(context.getContentResolver(), AUTO_PUNCTUATE, INT_NOT_SET);

            generic_settings.put("auto_replace", auto_replace);
            generic_settings.put("auto_cap", auto_cap);
            generic_settings.put("auto_punctuate", auto_punctuate);
        } catch (JSONException e) {
            FLSUtils.d(TAG, "got JSONException" + e);
            generic_settings = null;
        }

        return generic_settings;
    }

    /**
     * Applies a saved sound section to this device. Each key is optional: a setting is written
     * only if its key (and, for volumes, the matching max key) is present, so a partial section
     * still restores what it has. Returns false only if the string is not valid JSON or a present
     * value is not an int, and settings applied before that point stay applied.
     */
    private static boolean restore_sound_settings(Context context, String sound_settings_str) {
        int ringer_mode = -1;
        int alarm_volume = -1;
        int music_volume = -1;
        int notification_volume = -1;
        int ring_volume = -1;
        int call_volume = -1;
        int max_alarm_volume = -1;
        int max_music_volume = -1;
        int max_notification_volume = -1;
        int max_ring_volume = -1;
        int max_call_volume = -1;
        int sound_effect = -1;
        int calc_alarm_volume = -1;
        int calc_music_volume = -1;
        int calc_notification_volume = -1;
        int calc_ring_volume = -1;
        int calc_call_volume = -1;

        int vibrate_ringing = -1;
        int dial_pad_tone = -1;
        int touch_sound = -1;
        int lock_sound = -1;

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // Current device maximum for each stream, compared with the saved maximum to decide
        // whether a level can be copied as it is or must be scaled.
        int device_max_alarm_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int device_max_music_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int device_max_notification_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        int device_max_ring_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int device_max_call_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        FLSUtils.d(TAG, "new device max alarm " + device_max_alarm_volume +
                " max music " + device_max_music_volume +
                " max  noti " + device_max_notification_volume +
                " max ring " + device_max_ring_volume);

        try {
            JSONObject sound_settings = new JSONObject(sound_settings_str);

            if (sound_settings.has("ringer_mode")) {
                ringer_mode = sound_settings.getInt("ringer_mode");
                audioManager.setRingerMode(ringer_mode);
            }

            if (sound_settings.has("alarm_volume") && sound_settings.has("max_alarm_volume")) {
                alarm_volume = sound_settings.getInt("alarm_volume");
                max_alarm_volume = sound_settings.getInt("max_alarm_volume");

                FLSUtils.d(TAG, "orig alarm volume " + alarm_volume + " orig max alarm " + max_alarm_volume);

                // If the range is the same on both devices, the level is copied directly.
                // Otherwise it is scaled proportionally and rounded to nearest: level 7 of 15 onto
                // a device maximum of 7 gives rint(7 * 7 / 15) = rint(3.27) = 3.
                if (max_alarm_volume == device_max_alarm_volume) {
                    // Flag value 0 sets the level without showing the volume UI or playing a
                    // sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarm_volume, 0);
                } else {
                    calc_alarm_volume = (int)Math.rint(((float)alarm_volume * (float)device_max_alarm_volume)/max_alarm_volume);

                    FLSUtils.d(TAG, "calc alarm volume " + calc_alarm_volume + " new max alarm " + device_max_alarm_volume);

                    // Keeps a quiet but audible level from rounding down to silence: level 1 of 15
                    // onto a maximum of 7 gives rint(0.47) = 0, which is bumped to 1. A saved
                    // level of 0 stays 0.
                    if (calc_alarm_volume == 0 && alarm_volume != 0) {
                        calc_alarm_volume = 1;
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, calc_alarm_volume, 0);
                }
            }

            // Music, notification, ring and voice-call volumes follow the same copy-or-scale rule,
            // including the bump from 0 to 1 for nonzero levels.
            if (sound_settings.has("music_volume") && sound_settings.has("max_music_volume")) {
                music_volume = sound_settings.getInt("music_volume");
                max_music_volume = sound_settings.getInt("max_music_volume");

                FLSUtils.d(TAG, "orig music volume " + music_volume + " orig max music volume " + max_music_volume);

                if (max_music_volume == device_max_music_volume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, music_volume, 0);
                } else {
                    calc_music_volume = (int)Math.rint(((float)music_volume * (float)device_max_music_volume)/max_music_volume);
                    FLSUtils.d(TAG, "calc music volume " + calc_music_volume + " new max music " + device_max_music_volume);

                    if (calc_music_volume == 0 && music_volume != 0) {
                        calc_music_volume = 1;
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, calc_music_volume, 0);
                }
            }

            if (sound_settings.has("notification_volume") && sound_settings.has("max_notification_volume")) {
                notification_volume = sound_settings.getInt("notification_volume");
                max_notification_volume = sound_settings.getInt("max_notification_volume");

                FLSUtils.d(TAG, "orig notification volume " + notification_volume + " orig max notification " + max_notification_volume);

                if (max_notification_volume == device_max_notification_volume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notification_volume, 0);
                } else {
                    calc_notification_volume = (int)Math.rint(((float)notification_volume * (float)device_max_notification_volume)/max_notification_volume);
                    FLSUtils.d(TAG, "calc notification volume " + calc_notification_volume + " new max notification " + device_max_notification_volume);

                    if (calc_notification_volume == 0 && notification_volume != 0) {
                        calc_notification_volume = 1;
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, calc_notification_volume, 0);
                }
            }

            if (sound_settings.has("ring_volume") && sound_settings.has("max_ring_volume")) {
                ring_volume = sound_settings.getInt("ring_volume");
                max_ring_volume = sound_settings.getInt("max_ring_volume");

                FLSUtils.d(TAG, "orig ring volume " + ring_volume + " orig max ring volume " + max_ring_volume);

                if (max_ring_volume == device_max_ring_volume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, ring_volume, 0);
                } else {
                    calc_ring_volume = (int)Math.rint(((float)ring_volume * (float)device_max_ring_volume)/max_ring_volume);
                    FLSUtils.d(TAG, "calc ring volume " + calc_ring_volume + " new max ring volume " + device_max_ring_volume);

                    if (calc_ring_volume == 0 && ring_volume != 0) {
                        calc_ring_volume = 1;
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, calc_ring_volume, 0);
                }
            }

            if (sound_settings.has("call_volume") && sound_settings.has("max_call_volume")) {
                call_volume = sound_settings.getInt("call_volume");
                max_call_volume = sound_settings.getInt("max_call_volume");

                FLSUtils.d(TAG, "orig call volume " + call_volume + " orig max call volume " + max_call_volume);

                if (max_call_volume == device_max_call_volume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, call_volume, 0);
                } else {
                    calc_call_volume = (int)Math.rint(((float)call_volume * (float)device_max_call_volume)/max_call_volume);
                    FLSUtils.d(TAG, "calc call volume " + calc_call_volume + " new max call volume " + device_max_call_volume);
                    if (calc_call_volume == 0 && call_volume != 0) {
                        calc_call_volume = 1;
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, calc_call_volume, 0);
                }
            }

            // A value of 1 loads the sound effects; any other value except -1, including 0,
            // unloads them. The setting itself is then written with the saved value.
            if (sound_settings.has("sound_effect")) {
                sound_effect = sound_settings.getInt("sound_effect");
                if (sound_effect != INT_NOT_SET) {
                    if (sound_effect == 1) {
                        audioManager.loadSoundEffects();
                    } else {
                        audioManager.unloadSoundEffects();
                    }
                    boolean rc = Settings.System.putInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, sound_effect);
                    FLSUtils.i(TAG, rc ? "Sound effect set" : "Sound effect not set");
                }
            }

            // The remaining flags are copied into Settings.System unchanged unless they equal
            // INT_NOT_SET. The result of putInt is only logged, so a refused write does not change
            // the return value.
            if (sound_settings.has("vibrate_ringing")) {
                vibrate_ringing = sound_settings.getInt("vibrate_ringing");
                if (vibrate_ringing != INT_NOT_SET) {
                    boolean rc = Settings.System.putInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, vibrate_ringing);
                    FLSUtils.i(TAG, rc ? "vibrate ringing set" : "vibrate ringing not set");
                }
            }

            if (sound_settings.has("dial_pad_tone")) {
                dial_pad_tone = sound_settings.getInt("dial_pad_tone");
                if (dial_pad_tone != INT_NOT_SET) {
                    boolean rc = Settings.System.putInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, dial_pad_tone);
                    FLSUtils.i(TAG, rc ? "dial pad tone set" : "dial pad tone not set");
                }
            }

            if (sound_settings.has("touch_sound")) {
                touch_sound = sound_settings.getInt("touch_sound");
                if (touch_sound != INT_NOT_SET) {
                    boolean rc = Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, touch_sound);
                    FLSUtils.i(TAG, rc ? "touch sound set" : "touch sound not set");
                }
            }

            if (sound_settings.has("lock_sound")) {
                lock_sound = sound_settings.getInt("lock_sound");
                if (lock_sound != INT_NOT_SET) {
                    boolean rc = Settings.System.putInt(context.getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, lock_sound);
                    FLSUtils.i(TAG, rc ? "lock sound set" : "lock sound not set");
                }
            }

            return true;
        } catch (JSONException e) {
            FLSUtils.e(TAG, "JSONArray parse error " + e);
            return false;
        }
    }

    /**
     * Applies a saved display section. Unlike the sound section, every key is required: getInt and
     * getString throw JSONException on a missing key, and since all reads happen before any write,
     * an incomplete section writes nothing and returns false. Brightness values are written as
     * stored; auto-rotate and timeout are skipped when equal to INT_NOT_SET.
     */
    private static boolean restore_display_settings(Context context, String display_settings_str) {
        int screen_brightness = -1;
        int screen_brightness_mode = -1;
        int auto_rotate = -1;
        int screen_timeout = -1;
        String date_format = null;
        String time_format = null;

        try {
            JSONObject display_settings = new JSONObject(display_settings_str);

            screen_brightness = display_settings.getInt("screen_brightness");
            screen_brightness_mode = display_settings.getInt("screen_brightness_mode");
            auto_rotate = display_settings.getInt("auto_rotate");
            screen_timeout = display_settings.getInt("screen_timeout");
            date_format = display_settings.getString("date_format");
            time_format = display_settings.getString("time_format");
            String formatted_date;
            FLSUtils.d(TAG, "screen brightness " + screen_brightness);
            FLSUtils.d(TAG, "screen brightness mode " + screen_brightness_mode);
            FLSUtils.d(TAG, "auto_rotate " + auto_rotate);
            FLSUtils.d(TAG, "screen timeout " + screen_timeout);
            FLSUtils.d(TAG, "date format " + date_format);
            FLSUtils.d(TAG, "time format " + time_format);

            boolean rc = false;
            rc = Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, screen_brightness_mode);
            FLSUtils.d(TAG, rc ? "screen brightness mode set" : "screen brightness mode not set");
            rc = Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, screen_brightness);

            FLSUtils.d(TAG, rc ? "screen brightness set" : "screen brightness not set");

            if (auto_rotate != INT_NOT_SET) {
                rc = Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, auto_rotate);
                FLSUtils.d(TAG, rc ? "auto rotation set" : "auto rotation not set");
            }

            // Screen Timeout: 15 sec, 30 sec, 1 min, 2 min, 5 min, 10 min, 30 min.
            if (screen_timeout != INT_NOT_SET) {
                // validateScreenTimeout applies the per-device ceiling and returns -1 for any
                // value outside the allowed list. For example, 45000 becomes -1 and is not
                // written, while 1800000 on the ULTRA device becomes 600000.
                screen_timeout = SystemSettings.validateScreenTimeout(screen_timeout);
                if(android.os.Build.DEVICE.equals(ULTRA_DEVICE_NAME)) {
                    FLSUtils.d(TAG, "Obake");
                    if (screen_timeout > 10 * 60 * 1000) {
                        screen_timeout = 10 * 60 * 1000;
                        FLSUtils.d(TAG, "set timeout to 600000");
                    }
                }
                else if(android.os.Build.DEVICE.equals(XFONE_DEVICE_NAME)) {
                    FLSUtils.d(TAG, "xfone");
                    if (screen_timeout > 30 * 60 * 1000) {
                        screen_timeout = 30 * 60 * 1000;
                        FLSUtils.d(TAG, "set timeout to 1800000");
                    }
                }
                // A saved -1 never enters this block, so -1 here can only come from validation;
                // the device then keeps its current timeout.
                if( screen_timeout != -1 ) {
                    rc = Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screen_timeout);
                    FLSUtils.d(TAG, rc ? "screen timeout set" : "screen time out not set");
                } else {
                    FLSUtils.d(TAG, "invalid screen timeout, timeout not set");
                }
            }
            // Date format: MM-dd-yyyy, dd-MM-yyyy, yyyy-MM-dd
            if (date_format.equals(NOT_SET)) {
                //use system default
                rc = Settings.System.putString(context.getContentResolver(), Settings.System.DATE_FORMAT, "");
                FLSUtils.d(TAG, rc ? "regional date format set" : "regional date format not set");
            } else {

                // validateFormat maps slash and lower-case variants onto one of three canonical
                // patterns. A null result means the saved format is not recognised, and
                // DATE_FORMAT is left as it is.
                formatted_date = SystemSettings.validateFormat(date_format);
                FLSUtils.d(TAG, "validated date format: " + formatted_date);

                if (formatted_date != null) {
                    rc = Settings.System.putString(context.getContentResolver(), Settings.System.DATE_FORMAT, formatted_date);
                    FLSUtils.d(TAG, rc ? "date format set" : "date format not set");
                }
            }

            // Time format: 12, 24
            if (!time_format.equals(NOT_SET)) {
                // Written as stored, with no validation; sections produced by get_display_settings
                // only ever hold "12" or "24" here.
                rc = Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, time_format);
                FLSUtils.d(TAG, rc ? "time format set" : "time format not set");
            }

            return true;
        } catch (JSONException e) {
            FLSUtils.e(TAG, "JSONArray parse error " + e);
            return false;
        }
    }

    /**
     * Applies the three text-input flags by raw key name. All three keys must be present,
     * otherwise JSONException aborts before any write and false is returned. Each flag equal to
     * INT_NOT_SET is skipped.
     */
    private static boolean restore_generic_settings(Context context, String settings_str) {
        int auto_replace = -1;
        int auto_cap = -1;
        int auto_punctuate = -1;

        try {
            JSONObject generic_settings = new JSONObject(settings_str);

            auto_replace = generic_settings.getInt("auto_replace");
            auto_cap = generic_settings.getInt("auto_cap");
            auto_punctuate = generic_settings.getInt("auto_punctuate");

            FLSUtils.d(TAG, "auto replace " + auto_replace);
            FLSUtils.d(TAG, "auto cap " + auto_cap);
            FLSUtils.d(TAG, "auto punctuate " + auto_punctuate);

            boolean rc = false;

            if (auto_replace != INT_NOT_SET) {
                rc = Settings.System.putInt(context.getContentResolver(), AUTO_REPLACE, auto_replace);
                FLSUtils.i(TAG, rc ? "auto replace set" : "auto replace not set");
            }
            if (auto_cap != INT_NOT_SET) {
                rc = Settings.System.putInt(context.getContentResolver(), AUTO_CAPS, auto_cap);
                FLSUtils.i(TAG, rc ? "auto replace set" : "auto replace not set");
            }
            if (auto_punctuate != INT_NOT_SET) {
                rc = Settings.System.putInt(context.getContentResolver(), AUTO_PUNCTUATE, auto_punctuate);
                FLSUtils.i(TAG, rc ? "auto punctuate set" : "auto punctuate not set");
            }

            return true;
        } catch (JSONException e) {
            FLSUtils.e(TAG, "JSONArray parse error " + e);
            return false;
        }
    }

    /**
     * Combines the three readers' results under "sound_settings", "display_settings" and
     * "generic_settings". A reader that returned null leaves its key out entirely, since
     * org.json's put removes a key given a null value, and restoreSettings then fails on getString
     * for that key.
     */
    private static JSONObject build_settings_jason_object(Context context) {
        // built settings and serialized into JSON string
        JSONObject settings = new JSONObject();

        JSONObject sound_settings = null;
        JSONObject display_settings = null;
        JSONObject generic_settings = null;

        sound_settings = get_sound_settings(context);
        display_settings = get_display_settings(context);
        generic_settings = get_generic_settings(context);

        try {
            settings.put("sound_settings", sound_settings);
            settings.put("display_settings", display_settings);
            settings.put("generic_settings", generic_settings);
        } catch (JSONException e) {
            FLSUtils.d(TAG, "JSONObject put error " + e);
        }

        return settings;
    }

    /**
     * Reads the backup file at filePath, parses the outer object and hands each of the three
     * sections, as JSON text, to its restore method. Returns false for a null path, an unreadable
     * or malformed file, or a missing section. Otherwise it returns true once the three restore
     * methods have run, whatever they returned.
     */
    public static boolean restoreSettings(Context context, String filePath) {
        FLSUtils.i(TAG, "Restore Settings " + filePath);

        if (filePath == null) {
            FLSUtils.i(TAG, "No System Settings data to restore");
            return false;
        }

        File file = new File(filePath);
        // The buffer is sized to the whole file. For a missing file, length() is 0 and the open
        // failure is only logged; the empty string that results then makes the JSON parse below
        // throw, so the method returns false.
        byte buf[] = new byte[(int) file.length()];
        InputStream ios = null;
        try {
            ios = new FileInputStream(file);
            if (ios != null) {
                if (ios.read(buf) == -1) {
                    FLSUtils.e(TAG, "Error reading system settings file!");
                }
            }
        } catch (Exception e) {
            FLSUtils.e(TAG, "Exception reading system settings file! e: " + e.getMessage());
            // ok if file doesn't exist for local settings
        } finally {
            if (ios != null) {
                try {
                    ios.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // Decoded with the platform default charset, matching getBytes in backupSystemSettings.
        String jsonOutputStr = new String(buf);
        FLSUtils.d(TAG, "systen settings from file is:" + jsonOutputStr);

        String comp_settings_str;

        JSONObject comp_data = null;
        JSONObject settings_obj = null;

        boolean rc = false;

        try {
            comp_data = new JSONObject(jsonOutputStr);
            // getString coerces the nested object to its JSON text, which is then parsed again;
            // each section below is passed on as a string in the same way.
            comp_settings_str = comp_data.getString("system_settings");
            settings_obj = new JSONObject(comp_settings_str);

            if (settings_obj == null) {
                FLSUtils.i(TAG, "No settings to restore");
            }
            else {
                // All three sections are fetched before any is applied. If one is missing, for
                // example because its reader returned null at backup time, nothing at all is
                // restored.
                String sound_settings_str = settings_obj.getString("sound_settings");
                String display_settings_str = settings_obj.getString("display_settings");
                String generic_settings_str = settings_obj.getString("generic_settings");

                rc = restore_sound_settings(context, sound_settings_str);
                rc = restore_display_settings(context, display_settings_str);
                rc = restore_generic_settings(context, generic_settings_str);

                rc = true;
            }
        } catch (JSONException e) {
            FLSUtils.e(TAG, "JSONArray parse error " + e);
            rc = false;
        }

        return rc;
    }

    /**
     * Clamps a timeout in milliseconds to the device ceiling (10 min on ULTRA_DEVICE_NAME, 30 min
     * on XFONE_DEVICE_NAME, none elsewhere), then accepts it only if it is 15 s, 30 s, 1, 2, 5, 10
     * or 30 min; anything else returns -1. For example, 3600000 becomes 1800000 on the XFONE
     * device, 600000 on the ULTRA device and -1 on any other, and 20000 is -1 everywhere.
     */
    public static int validateScreenTimeout(int screen_timeout) {
        int val = screen_timeout;

        if(android.os.Build.DEVICE.equals(ULTRA_DEVICE_NAME)) {
            FLSUtils.v(TAG, "Obake");
            if (val > 10 * 60 * 1000) {
                val = 10 * 60 * 1000;
                FLSUtils.d(TAG, "set timeout to 600000");
            }
        }
        else if(android.os.Build.DEVICE.equals(XFONE_DEVICE_NAME)) {
            FLSUtils.v(TAG, "xfone");
            if (val > 30 * 60 * 1000) {
                val = 30 * 60 * 1000;
                FLSUtils.d(TAG, "set timeout to 1800000");
            }
        }

        if (val == 15 * 1000 || val == 30 * 1000 || val == 60 * 1000 || val == 2 * 60 * 1000 ||
                val == 5 * 60 * 1000 || val == 10 * 60 * 1000 || val == 30 * 60 * 1000) {
            //validated time out good
        }
        else {
            val = -1;
        }
        return val;
    }

    /**
     * Returns "MM-dd-yyyy", "dd-MM-yyyy", "yyyy-MM-dd" or the empty string unchanged.
     * Case-insensitive dash and slash variants, including the single-d forms, are mapped onto
     * those three; anything else gives null. For example, "DD/MM/YYYY" and "d/mm/yyyy" both give
     * "dd-MM-yyyy", while "MM.dd.yyyy" gives null. date_format must not be null, since equals is
     * called on it.
     */
    public static String validateFormat(String date_format) {
        String formatted_date = null;

        if (date_format.equals("MM-dd-yyyy") || date_format.equals("dd-MM-yyyy") || date_format.equals("yyyy-MM-dd") || date_format.equals("")) {
            formatted_date = date_format;
        } else if (date_format.equalsIgnoreCase("mm-dd-yyyy")) {
            formatted_date = "MM-dd-yyyy";
        } else if (date_format.equalsIgnoreCase("dd-mm-yyyy")) {
            formatted_date = "dd-MM-yyyy";
        } else if (date_format.equalsIgnoreCase("yyyy-mm-dd")) {
            formatted_date = "yyyy-MM-dd";
        } else if (date_format.equalsIgnoreCase("dd/mm/yyyy")) {
            formatted_date = "dd-MM-yyyy";
        } else if (date_format.equalsIgnoreCase("mm/dd/yyyy")) {
            formatted_date = "MM-dd-yyyy";
        } else if (date_format.equalsIgnoreCase("yyyy/mm/dd")) {
            formatted_date = "yyyy-MM-dd";
        } else if (date_format.equalsIgnoreCase("d/mm/yyyy")) {
            formatted_date = "dd-MM-yyyy";
        } else if (date_format.equalsIgnoreCase("mm/d/yyyy")) {
            formatted_date = "MM-dd-yyyy";
        } else if (date_format.equalsIgnoreCase("yyyy/mm/d")) {
            formatted_date = "yyyy-MM-dd";
        }

        return formatted_date;
    }

}

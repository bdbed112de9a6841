/*
 * Writes a JSONObject to a new, uniquely named .json file in the app's private files directory,
 * and reads such a file back into a JSONObject. persistFile gets its file from createTmpFile.
 * readFile parses the file through readJsonObj. Both public helpers log a warning and return null
 * on failure instead of throwing.
 */
package com.motorola.fslibrary.hydrate;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.frictionless.common.FLSUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class HydrateUtil {
    private static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix("HyUtil");
    public static final String PREFIX = "tmp";
    public static final String SUFFIX_JSON = ".json";
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    /**
     * Returns null when json is null or when any step fails. On failure the temp file already
     * created is deleted, so no empty or truncated file is left behind.
     */
    public static File persistFile(Context context, JSONObject json) {
        File tmp = null;
        PrintWriter p = null;
        if (json != null) {
            try {
                tmp = createTmpFile(null, context);
                p = new PrintWriter(tmp, CHARSET_UTF8);
                p.write(json.toString());
                p.flush();
            } catch (Exception e) {
                if (tmp != null && tmp.exists()) {
                    tmp.delete();
                }
                FLSUtils.w(TAG, "Unable to persist file", e);
                tmp = null;
            } finally {
                if (p != null) try {
                    p.close();
                } catch (Exception e) {
                    // eat it
                }
            }
        }

        return tmp;
    }

    /**
     * Returns null, after logging, if the file cannot be opened or its content is not a JSON
     * object.
     */
    public static JSONObject readFile(File tmp) {
        JSONObject obj = null;
        BufferedReader b = null;
        try {
            b = new BufferedReader(new InputStreamReader(new FileInputStream(tmp), CHARSET_UTF8));
            obj = readJsonObj(b);
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to download file", e);
        } finally {
            if (b != null) {
                try {
                    b.close();
                } catch (IOException e) {
                    // eat it
                }
            }
        }
        return obj;
    }

    /**
     * Joins the lines with their line breaks dropped, which does not change a JSON object because
     * newlines there are only whitespace between tokens. Throws JSONException if the text does not
     * parse as one object.
     */
    static JSONObject readJsonObj(BufferedReader reader) throws IOException, JSONException {
        String line = "";
        StringBuffer sb = new StringBuffer();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        return new JSONObject(sb.toString());
    }

    public static File createTmpFile(String prefix, Context context) throws IOException {
        File workingDir = context.getFilesDir();
        // The files directory must exist and be writable, or an IllegalStateException is thrown;
        // persistFile catches it as a generic Exception.
        if (!(workingDir != null && workingDir.exists() && workingDir.canWrite())) {
            throw new IllegalStateException("Unable to create temp file");
        }

        // A null or empty prefix falls back to "tmp", so persistFile's files are named like
        // tmp<random>.json.
        File f = File.createTempFile((TextUtils.isEmpty(prefix) ? PREFIX : prefix), SUFFIX_JSON,
                workingDir);
        return f;
    }
}

/*
 * Stand-in for Android's own Contacts, Telephony (SMS/MMS), CallLog and MediaStore providers,
 * which belong to the phone and which Robolectric does not have. One plain SQLite provider keeps
 * the rows of each URI path it is given, a table per path: the authority and the names of the
 * path make the table, a number inside the path is the parent row (content://mms/5/part) and a
 * last number the row's _id (content://sms/3), as the platform's URIs have them. Inserts return
 * the row's URI; files written to a row's URI (MMS part data) are kept beside the database.
 * Telephony's content://mms-sms/threadID?recipient=... answers the _id of the recipients' thread,
 * making one when there is none.
 * Each instance is an empty phone (an in-memory database). Tests and the app's start register it: Robolectric.setupContentProvider(PlatformProvider.class,
 * PlatformProvider.AUTHORITIES).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlatformProvider extends ContentProvider {
    public static final String AUTHORITIES = "sms;mms;mms-sms;call_log;com.android.contacts;media";

    private SQLiteDatabase db;
    private File files;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        files = new File(getContext().getCacheDir(), "provider" + System.identityHashCode(this));
        return true;
    }

    /** [table, parent, id] of a URI */
    private static String[] target(Uri uri) {
        String[] t = {uri.getAuthority(), null, null};
        List<String> segs = uri.getPathSegments();
        for (int i = 0; i < segs.size(); i++) {
            String s = segs.get(i);
            if (s.matches("-?\\d+")) {
                t[i == segs.size() - 1 ? 2 : 1] = s;
            } else {
                t[0] += "_" + s;
            }
        }
        t[0] = t[0].replaceAll("\\W", "_");
        return t;
    }

    private static String where(String[] t, String selection) {
        String w = selection == null ? "1" : "(" + selection + ")";
        if (t[1] != null) {
            w += " AND _parent=" + t[1];
        }
        if (t[2] != null) {
            w += " AND _id=" + t[2];
        }
        return w;
    }

    /**
     * Makes the table and the named columns that it lacks; a column never written reads as null, one
     * first written with a number holds numbers (and compares with '1' as with 1, as the platform's do).
     */
    private String table(String[] t, Iterable<String> cols, ContentValues values) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + t[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _parent INTEGER)");
        for (String col : cols) {
            if (col.matches("\\w+") && DatabaseUtils.queryNumEntries(db, "pragma_table_info('" + t[0] + "')",
                    "name=? COLLATE NOCASE", new String[] {col}) == 0) {
                db.execSQL("ALTER TABLE " + t[0] + " ADD COLUMN " + col
                        + (values != null && values.get(col) instanceof Number ? " INTEGER" : ""));
            }
        }
        return t[0];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        if (t[0].equals("mms_sms_threadID")) {
            // Telephony's thread of the recipients named, made when they have none yet
            String[] recipients = {TextUtils.join(" ", uri.getQueryParameters("recipient"))};
            String table = table(new String[] {"mms_sms_threads"}, Collections.singleton("recipient_ids"), null);
            if (DatabaseUtils.queryNumEntries(db, table, "recipient_ids=?", recipients) == 0) {
                db.execSQL("INSERT INTO " + table + " (recipient_ids) VALUES (?)", recipients);
            }
            return db.query(table, new String[] {"_id"}, "recipient_ids=?", recipients, null, null, null);
        }
        List<String> cols = projection == null ? Collections.<String>emptyList() : Arrays.asList(projection);
        return db.query(table(t, cols, null), projection, where(t, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        ContentValues v = new ContentValues(values);
        if (t[1] != null) {
            v.put("_parent", t[1]);
        }
        long id = db.insert(table(t, v.keySet(), v), "_parent", v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        return db.update(table(t, values.keySet(), values), values, where(t, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        return db.delete(table(t, Collections.<String>emptyList(), null), where(t, selection), selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] t = target(uri);
        File f = new File(files, t[0] + "_" + t[2]);
        if (!mode.contains("w") && !f.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        files.mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

/*
 * MsgUtil bundles static helpers for reading and updating the device's message store through
 * content providers. It copies streams, closes streams and readers while only logging
 * IOExceptions, and classifies addresses as email or phone using Android's Patterns.
 * createThread2AddrsMap reads each conversation's recipient_ids, getTokens splits them into ids,
 * and getCanonicalAddresses resolves them with an "_id IN (...)" query from createSelection. Other
 * helpers look up a thread id by recipients, set read flags, and check that provider URIs exist
 * and expose the columns the enums declare.
 */
package com.motorola.frictionless.common.msg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.SparseArray;

import com.motorola.frictionless.common.FLSUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsgUtil {

    private static final String TAG = FLSUtils.SummaryTag.FS_Msg.prefix("Util");

    private static final Pattern NAME_ADDR_EMAIL_PATTERN =
        Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    /**
     * INDEX_THREAD and INDEX_RECIPIENTS are positions in CONV_PROJ; INDEX_ADDR is the "address"
     * position in PROJ_ADDR.
     */
    private static final int INDEX_THREAD = 0;
    private static final int INDEX_ADDR = 1;
    private static final String[] CONV_PROJ = { "_id", "recipient_ids" };
    private static final int INDEX_RECIPIENTS = 1;
    private static String[] PROJ_ADDR = { "_id", "address" };

    /**
     * Copies everything from the input stream to the output stream.
     */
    public static void writeAsBinary(InputStream in, OutputStream out) throws IOException {
        // Data moves in 1024-byte chunks until read returns -1. Neither stream is closed here, so
        // the caller still owns both.
        BufferedInputStream bufIn = new BufferedInputStream(in);
        final int bufSize = 1024;
        int len = 0;
        byte[] buffer = new byte[bufSize];

        while ((len = bufIn.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Flushes so bytes buffered by the output stream reach their target before the method
        // returns.
        out.flush();
    }

    /**
     * The close overloads accept null and never throw; an IOException is only logged as a warning.
     */
    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            }
            catch (IOException ie) {
                FLSUtils.w(TAG, "Unable to close output stream", ie);
            }
        }
    }

    public static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            }
            catch (IOException ie) {
                FLSUtils.w(TAG, "Unable to close output stream", ie);
            }
        }
    }

    public static void close(Reader in) {
        if (in != null) {
            try {
                in.close();
            }
            catch (IOException ie) {
                FLSUtils.w(TAG, "Unable to close", ie);
            }
        }
    }

    /**
     * Returns the address part of a "name <address>" string, or the input unchanged.
     */
    public static String extractAddrSpec(String address) {
        Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);

        if (match.matches())
            return match.group(2);
        return address;
    }

    public static boolean isEmailAddress(String address) {
        boolean result = false;

        // Null and empty input return false here, before extractAddrSpec, which cannot take null.
        if (TextUtils.isEmpty(address))
            return result;

        String s = extractAddrSpec(address);
        Matcher match = Patterns.EMAIL_ADDRESS.matcher(s);
        result = match.matches();
        return result;
    }

    public static boolean isPhoneNumber(String number) {
        boolean result = false;

        if (TextUtils.isEmpty(number))
            return result;

        // Unlike the email check, no name or angle brackets are stripped; the whole string must
        // match Patterns.PHONE.
        Matcher match = Patterns.PHONE.matcher(number);
        result = match.matches();
        return result;
    }

    /**
     * Create a new SparseArray from thread id to recipient addresses.
     */
    public static SparseArray<Set<String>> createThread2AddrsMap(Context context) {
        // Queries run one per conversation row. Any exception ends the loop but keeps the entries
        // added so far, and the result is never null.
        Cursor cursor = null;
        SparseArray<Set<String>> result = new SparseArray<Set<String>>();

        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(Mms.CONTENT_URI_CONV, CONV_PROJ, null, null, null);

            // A null cursor stops the loop immediately, so an unsupported URI gives an empty map.
            while (cursor != null && cursor.moveToNext()) {
                int threadId = cursor.getInt(INDEX_THREAD);
                String recipientIds = cursor.getString(INDEX_RECIPIENTS);
                Set<Integer> ids = getTokens(recipientIds);

                // Rows with a thread id of zero or less, or with no parsable recipient ids, are
                // skipped. Threads whose ids resolve to no valid address are also left out.
                if (threadId > 0 && ids != null && ids.size() > 0) {
                    Set<String> addresses = getCanonicalAddresses(ids, context);

                    if (addresses != null && addresses.size() > 0) {
                        result.put(threadId, addresses);
                    }
                }
            }
        }
        catch (Exception e) {
            FLSUtils.w(TAG, "Unable to get thread to address mapping", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the thread id for the given recipients, or -1 if none was found.
     */
    public static int getThreadId(List<String> addrs, Context context) {
        // Each recipient becomes a repeated "recipient" query parameter. Query exceptions are not
        // caught and reach the caller; the cursor is still closed.
        Uri.Builder uriBuilder = Mms.THREAD_ID_CONTENT_URI.buildUpon();

        for (String addr : addrs) {
            if (isEmailAddress(addr)) {
                addr = extractAddrSpec(addr);
            }

            uriBuilder.appendQueryParameter("recipient", addr);
        }

        Uri uri = uriBuilder.build();
        int result = -1;
        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, new String[] { "_id" }, null, null, null);

            // Only the first row is read; with no cursor or no rows the result stays -1.
            if (cursor != null && cursor.moveToNext()) {
                result = (int)cursor.getLong(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The result is never null: empty ids give an empty set without any query.
     */
    private static Set<String> getCanonicalAddresses(Set<Integer> ids, Context context) {
        Set<String> result = null;

        if (ids == null || ids.isEmpty()) {
            result = new HashSet<String>();
        }
        else {
            Cursor cursor = null;

            try {
                result = new HashSet<String>();
                // ids are non-empty here, so the selection is never null; for ids {3, 7} it is
                // "_id IN (3,7)" in HashSet order.
                cursor = context.getContentResolver().query(Mms.CONTENT_URI_ADDR, PROJ_ADDR,
                        createSelection("_id", ids), null, null);

                while (cursor != null && cursor.moveToNext()) {
                    String address = cursor.getString(INDEX_ADDR);

                    // Only rows whose address is an email or a phone number are kept; empty values
                    // are dropped.
                    if (MsgUtil.isValidAddress(address)) {
                        result.add(address);
                    }
                }
            }
            catch (Exception e) {
                FLSUtils.w(TAG, "Unable to get thread to address mapping", e);
                // Replaces any partly filled set, so after a failure the caller gets nothing
                // rather than a partial list.
                result = new HashSet<String>();
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /** Create a "column IN (...)" selection statement.
     *
     * @param column column to match against
     * @param ids values the column may take
     * @return the selection, or null if there is no column or no ids
    */
    private static String createSelection(String column, Set<Integer> ids) {
        String selection = null;

        // A null or empty ids set, or an empty column, yields null, which queries treat as no
        // filter.
        if ((ids != null && ids.size() != 0) && !TextUtils.isEmpty(column)) {
            StringBuffer sb = new StringBuffer(column + " IN (");
            int x = 0;
            int size = ids.size();

            for (Integer id : ids) {
                sb.append(String.valueOf(id));

                // A comma follows every id except the last. For ids {4, 9}, size is 2: at 0 < 1 a
                // comma is added, at 1 < 1 none, giving "_id IN (4,9)".
                if (x++ < size - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");

            selection = sb.toString();
        }
        return selection;
    }

    private static boolean isValidAddress(String result) {
        return !TextUtils.isEmpty(result)
                && (isEmailAddress(result) || isPhoneNumber(result));
    }

    /** Create an int set of ids from the passed in delimited string.
     *
     * @param val whitespace delimited string
     * @return Set of integer id's parsed from delimited string
    */
    private static Set<Integer> getTokens(String val) {
        Set<Integer> result = new HashSet<Integer>();

        if (!TextUtils.isEmpty(val)) {
            // StringTokenizer's default delimiters are space, tab, newline, carriage return and
            // form feed.
            StringTokenizer tokens = new StringTokenizer(val);

            while (tokens.hasMoreTokens()) {
                try {
                    // Tokens that are not integers are logged and skipped, and duplicates
                    // collapse. For example "12 x 12 5" gives {12, 5}.
                    result.add(Integer.valueOf(tokens.nextToken()));
                }
                catch (NumberFormatException e) {
                    FLSUtils.w(TAG, "Unable to parse string as int", e);
                }
            }
        }
        return result;
    }

    static void smsUpdateThreadDate(Context context) {
        // Issues a delete on CONTENT_SMSTHREAD with the path segment "-1" and no selection. The
        // row count is not returned.
        int nDeleted = context.getContentResolver().delete(Mms.CONTENT_SMSTHREAD.buildUpon()
                .appendPath("-1").build(), null, null);

        // Any deleted row is logged as an error, but nothing is undone.
        if (nDeleted > 0) {
            FLSUtils.e(TAG, "Deleted a thread conversation when that wasn't suppose to happen");
        }
    }

    static void smsUpdateThreadIsRead(Context context, Uri uri, boolean read) {
        try {
            ContentValues cv = new ContentValues();
            // The read flag is stored as 1 for true and 0 for false.
            cv.put(TextMessaging.Col.READ.col, read ? 1 : 0);
            int nUpdated = context.getContentResolver().update(uri, cv, null, null);

            // Exactly one updated row counts as success. Zero or several rows, like any exception,
            // only produce a warning; nothing is thrown to the caller.
            if (nUpdated != 1) {
                throw new Exception();
            }
        }
        catch (Exception e) {
            FLSUtils.w(TAG, "Unable to update sms " + uri);
        }
    }

    /**
     * Same logic as smsUpdateThreadIsRead; only the warning text differs.
     */
    static void mmsUpdateThreadIsRead(Context context, Uri uri, boolean read) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TextMessaging.Col.READ.col, read ? 1 : 0);
            int nUpdated = context.getContentResolver().update(uri, cv, null, null);

            if (nUpdated != 1) {
                throw new Exception();
            }
        }
        catch (Exception e) {
            FLSUtils.w(TAG, "Unable to update mms " + uri);
        }
    }

    static boolean isMmsAndPartSupported(Context context) {
        // ensure database table and uri is supported
        boolean result = false;
        List<String> cols = new ArrayList<String>();

        // check mms, mms part, and sms threads table cols and uri
        Mms.Col[] vmms = Mms.Col.values();

        // Every Mms.Col's dbCol becomes a required column of the MMS URI.
        for (Mms.Col c : vmms) {
            cols.add(c.dbCol);
        }
        result = hasRequiredColsAndUri(context, cols, Mms.CONTENT_URI_MMS);
        MmsPart.Col[] vmpart = MmsPart.Col.values();
        cols.clear();

        for (MmsPart.Col c : vmpart) {
            cols.add(c.dbCol);
        }
        // &= does not short-circuit, so every check runs and logs, and the result is true only if
        // all three pass.
        result &= hasRequiredColsAndUri(context, cols, MmsPart.CONTENT_URI_ALL);
        cols.clear();
        // With an empty list this check only requires that the thread URI returns a cursor.
        result &= hasRequiredColsAndUri(context, cols, Mms.CONTENT_SMSTHREAD);
        return result;
    }

    public static boolean isSmsUriSupported(Context context) {
        // ensure database table and uri is supported
        boolean result = false;
        // check sms supported cols and uri on the local device
        TextMessaging.Col[] cols = TextMessaging.Col.values();
        List<String> list = new ArrayList<String>();

        for (TextMessaging.Col c : cols) {
            list.add(c.col);
        }
        // thread_id is required on the SMS URI in addition to the TextMessaging.Col columns.
        list.add("thread_id");
        result = hasRequiredColsAndUri(context, list, TextMessaging.CONTENT_SMS);
        // The list is reused, and this check needs only a queryable URI.
        list.clear();
        result &= hasRequiredColsAndUri(context, list, Mms.CONTENT_SMSTHREAD);
        return result;
    }

    /**
     * Checks that the URI can be queried and exposes all required columns.
     */
    static boolean hasRequiredColsAndUri(Context context, List<String> requiredCols, Uri
        requiredUri) {
        Cursor c = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            // A null projection asks for every column, so getColumnNames lists what the provider
            // exposes.
            c = resolver.query(requiredUri, null, // all columns
                    null, null, null);

            if (c == null) {
                FLSUtils.w(TAG, "Content URI is not supported " + requiredUri);
                return false;
            }

            Set<String> availableCols = new HashSet<String>();
            availableCols.addAll(Arrays.asList(c.getColumnNames()));
            Set<String> notAvailCols = new HashSet<String>();

            for (String col : requiredCols) {
                // Column names are compared exactly, with case, and every missing one is collected
                // for the warning.
                if (!availableCols.contains(col)) {
                    notAvailCols.add(col);
                }
            }

            if (notAvailCols.size() > 0) {
                FLSUtils.w(TAG, "For URI, " + requiredUri +
                        ", following columns are not supported: " + notAvailCols);
                return false;
            }

            FLSUtils.i(TAG, "Content uri is supported: " + requiredUri +
                    ", and following required columns are all supported: " + requiredCols);
            return true;
        }
        catch (Exception e) {
            FLSUtils.w(TAG, "Unable to determine if runtime supports the necessary API's, "
                    + e.getMessage());
            // Any exception, such as a refused or unknown URI, is reported as unsupported rather
            // than thrown.
            return false;
        }
        finally {
            // Runs on every return path, including the early false returns.
            if (c != null) {
                c.close();
            }
        }
    }
}

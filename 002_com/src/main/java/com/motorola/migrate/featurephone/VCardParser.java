/*
 * Reads vCard text from a string or a file into a list of VCard objects, and hands such lists to
 * VCardUtils for contact insertion. Both parserVCard overloads reset the interrupt flag and feed a
 * BufferedReader to parseEntry. parseEntry skips lines until BEGIN:VCARD, picking up MIGRATE= and
 * CONTACT_COUNT= header lines on the way, then calls the three-argument parseParam once per
 * property line until END:VCARD, a blank line or end of input. Each property line is split into a
 * name, ';'-separated parameters and a value, filtered against PARAMS_VCARD, and passed by the
 * five-argument parseParam to the name, phone, call-time, photo or simple-field handlers.
 * Quoted-printable values may span several lines; getQuotedPrintablePart joins them and
 * processQuotedPrintableValue decodes them into UTF-8 text.
 */
package com.motorola.migrate.featurephone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.SessionAnalytics;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Holds mutable per-run state in mInterrupted and vCardContext that each parse overwrites; the
 * static helpers below keep no state of their own.
 */
public class VCardParser {
    private static final boolean DEBUG;
    private static final String TAG     = "VCardParser";

    /* keywords for parsing vcard */
    private static final String ATTR_TYPE             = "TYPE";
    private static final String CALL_TYPE_DIALED      = "DIALED";
    private static final String CALL_TYPE_MISSED      = "MISSED";
    private static final String CALL_TYPE_RECEIVED    = "RECEIVED";
    private static final String ENCODING_ATTR         = "ENCODING";
    /**
     * IMPORT_CHARSET is the charset the decoded quoted-printable bytes are read in, while
     * SOURCE_CHARSET maps the escaped text to bytes one char per byte.
     */
    private static final String IMPORT_CHARSET        = "UTF-8";
    private static final String PARAM_CALL_TIME       = "X-IRMC-CALL-DATETIME";
    private static final String PARAM_EMAIL           = "EMAIL";
    private static final String PARAM_FORMATTED_NAME  = "FN";
    private static final String PARAM_IDEN            = "X-Motorola-iDEN-PRIV";
    private static final String PARAM_LABEL           = "LABEL";
    private static final String PARAM_NAME            = "N";
    private static final String PARAM_PHOTO           = "PHOTO";
    private static final String PARAM_TEL             = "TEL";
    private static final String PARAM_URL             = "URL";
    private static final String QP_ENCODING           = "QUOTED-PRINTABLE";
    private static final String SOURCE_CHARSET        = "ISO-8859-1";

    /* The parameters we are interested in for call history */
    private static final List<String> PARAMS_CALL_HISTORY =
            Arrays.asList(PARAM_TEL,
                    PARAM_CALL_TIME);

    /* The parameters we are interested in for vcard */
    private static final List<String> PARAMS_VCARD =
            Arrays.asList(PARAM_NAME,
                    PARAM_FORMATTED_NAME,
                    PARAM_TEL,
                    PARAM_EMAIL,
                    PARAM_URL,
                    PARAM_LABEL,
                    PARAM_PHOTO,
                    PARAM_IDEN);
    /**
     * Set only by the File overload of parserVCard; while it is null, parseEntry ignores the
     * MIGRATE= and CONTACT_COUNT= header lines, and the String overload leaves whatever an earlier
     * file parse stored.
     */
    private Service vCardContext;

    /**
     * Checked by parseEntry before each line it reads outside a card; the per-card parseParam loop
     * does not look at it, so an interrupt takes effect only after the current card ends.
     */
    private boolean mInterrupted = false;

    /**
     * Receives the parsed cards in insertContacts and gets the interrupt forwarded by
     * setInterrupted.
     */
    private VCardUtils mVcardUtils = new VCardUtils();

    static {
        // True on any build whose Build.TYPE is not "user"; it gates only the verbose logs, while
        // the ungated FLSUtils.d and FLSUtils.e calls always run.
        DEBUG = !"user".equals(Build.TYPE);
    }

    /**
     * Resets the interrupt flag so an earlier interrupt does not stop this parse; the list is
     * empty when no BEGIN:VCARD line is found.
     */
    public List<VCard> parserVCard(String str) {
        mInterrupted = false;
        List<VCard> vcards = new ArrayList<VCard>();
        parseVCard(new StringReader(str), vcards, PARAMS_VCARD);
        return vcards;
    }

    /**
     * Stores the service before parsing because parseEntry needs it to report the header lines;
     * returns an empty list if the file cannot be opened.
     */
    public List<VCard> parserVCard(File vcardFile, Service context) {
        if (DEBUG) {
            FLSUtils.d(TAG, "parserVCard(" + vcardFile.getPath() + ")");
        }
        mInterrupted = false;
        vCardContext = context;
        return parseVCard(vcardFile, PARAMS_VCARD);
    }

    /**
     * Reads result[0] as successes and result[1] as failures, and returns their sum when at least
     * one insert succeeded, otherwise the success count; e.g. {3, 2} gives 5 and {0, 4} gives 0.
     */
    public int insertContacts(List<VCard> vcards, Context context) {
        int[] result = mVcardUtils.insertContact(vcards, context);
        int success = result[0];
        int fail = result[1];
        if (success > 0) {
            return success + fail;
        }
        return success;
    }

    /**
     * FileReader decodes the file with the platform default charset; a missing file is logged and
     * yields an empty list rather than an exception.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private List<VCard> parseVCard(File vcardFile, List params) {
        List<VCard> vcards = new ArrayList<VCard>();

        try {
            parseVCard(new FileReader(vcardFile), vcards, params);
        } catch (FileNotFoundException e) {
            FLSUtils.e(TAG, "FileNotFoundException opening vcard file! e=["
                    + e.getMessage() + "]");
        }

        return vcards;
    }

    /**
     * Calls parseEntry until it reports end of input, an interrupt or a read error, then closes
     * the BufferedReader, which also closes the wrapped FileReader or StringReader.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void parseVCard(Reader str, List vcards, List params) {
        BufferedReader br = new BufferedReader(str);
        if (br != null) {
            // Each true return means one non-BEGIN line was consumed; the cards themselves are
            // appended to vcards inside parseEntry.
            while (parseEntry(br, vcards, params)) {
                FLSUtils.d(TAG, "----> read 1 entry...");
            }

            try {
                br.close();
            } catch (IOException e) {
                FLSUtils.e(TAG, "Exception closing buffered reader!" + " e=["
                        + e.getMessage() + "]");
            }
        }
    }

    /**
     * Also forwards the flag to VCardUtils so an insertion run through insertContacts can see it.
     */
    public void setInterrupted() {
        mInterrupted = true;
        mVcardUtils.setInterrupted(mInterrupted);
    }

    /*
     * Returns false when there is nothing else to read or when interrupted
     * Returns true when a line other than the vcard begin is read
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean parseEntry(BufferedReader br, List vcards, List params) {
        boolean ret = false;

        FLSUtils.d(TAG, "parseEntry()");

        try {
            // One call may read many cards: after a card is added the loop goes on to the next
            // line, and it returns early only at end of input (false) or on the first line that is
            // not BEGIN:VCARD (true).
            while (!mInterrupted) {
                String line = br.readLine();
                // ret is still false here, which tells parseVCard to stop.
                if (line == null) {
                    FLSUtils.d(TAG, "----> End of file read!!!");
                    return ret;
                }

                // Store Model Name to send it to Analytics
                if (line.contains("MIGRATE=")) {
                    // For MIGRATE=X the second token is the model name; a value containing '=' is
                    // cut at that character, e.g. MIGRATE=a=b stores a.
                    String[] tok = line.split("=");
                    if ((tok != null) && (tok[1] != null)
                            && (vCardContext != null)) {
                        if (DEBUG) {
                            FLSUtils.v(TAG, "model name " + tok[1]);
                        }
                        SessionAnalytics.getAnalytics(vCardContext).setFpModelName(tok[1]);
                    }
                }

                // Read Contact Count
                if (line.contains("CONTACT_COUNT=")) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric count; it is
                    // not an IOException, so the catch below does not handle it.
                    String[] tok = line.split("=");
                    if ((tok != null) && (tok[1] != null)
                            && (vCardContext != null)) {
                        if (DEBUG) {
                            FLSUtils.d(TAG, "contacts count " + tok[1]);
                        }
                        FLSUtils.setContactsCount(Integer.parseInt(tok[1]));
                    }
                }

                // anything other than a vcard begin is skipped
                if (!line.matches("^BEGIN[ \\t]*:[ \\t]*VCARD")) {
                    if (DEBUG) {
                        FLSUtils.v(TAG, "----> Expecting BEGIN VCARD, "
                            + "read line [" + line + "] instead."
                            + "Ignore line...");
                    }
                    // matches needs the whole line to fit, so spaces or tabs around the colon are
                    // accepted but trailing spaces or lowercase begin:vcard are skipped; the
                    // header lines above also end up here.
                    return true;
                }

                // The card is built from the lines parseParam reads until it returns null, so
                // END:VCARD, a blank line, end of input or a read error all close it, and the card
                // is added even when empty or cut short.
                VCard vcard = new VCard();
                String param = null;
                do {
                    param = parseParam(br, vcard, params);
                    if (param != null) {
                        if (DEBUG) {
                            FLSUtils.v(TAG, "----> read 1 param [" + param
                                    + "]...");
                        }
                    }
                } while (param != null);

                vcards.add(vcard);
            }

            if (mInterrupted) {
                FLSUtils.d(TAG, "interrupted while loop");
            } else {
                ret = true;
            }
        } catch (IOException e) {
            // A read error is logged and false is returned, which ends parsing; cards already
            // added stay in the list.
            FLSUtils.e(TAG, "Exception reading vcard entry...e=["
                    + e.getMessage() + "]");
        }

        return ret;
    }

    /* Returns null when there is nothing else to read
     * when vcard_end is read.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @SuppressLint("NewApi")
    private static String parseParam(BufferedReader br,
                                     VCard vcard,
                                     List params) {
        // Returns the property name or the raw line to keep the card's loop going and null to end
        // the card; the boolean outcome of the five-argument overload is ignored here.
        String param = null;

        FLSUtils.d(TAG, "parseParam()");

        try {
            String line = br.readLine();

            // An empty line is treated like end of input and ends the card, unless parsePhoto has
            // already consumed it as its terminator.
            if ((line != null) && !line.isEmpty()) {
                if (line.matches("^END[ \\t]*:[ \\t]*VCARD")) {
                    FLSUtils.d(TAG, "----> Read END VCARD, finish with this "
                            + "vcard entry!");
                } else {
                    // split drops trailing empty strings, so a property with an empty value such
                    // as TEL: yields one element and takes the parse-error branch.
                    String[] values = line.split(":");

                    if (values.length < 2) {
                        // Returning the raw line instead of null keeps the card open, so a line
                        // without a colon is just skipped.
                        param = line;
                        if (DEBUG) {
                            FLSUtils.v(TAG, "----> Error parsing line ["
                                    + line + "]!!!. Ignore line...");
                        }
                    } else {
                        String label = values[0];
                        String value = values[1];

                        // attrs[0] is the property name and the rest are parameters; e.g.
                        // TEL;TYPE=CELL gives param TEL and noAttrs 1.
                        String[] attrs = label.split(";");
                        int noAttrs = attrs.length - 1;

                        param = attrs[0];

                        if (DEBUG) {
                            FLSUtils.v(TAG, "----> param [" + param + "] got ["
                                    + noAttrs + "] attributes...");
                        }

                        // The comparison is exact and case-sensitive, so tel or a grouped name
                        // like item1.EMAIL is ignored.
                        if (!params.contains(param)) {
                            FLSUtils.d(TAG, "----> Not interested in param..."
                                    + " Ignore line...");
                        } else {
                            /* Name and formatted name can contain
                             * a ":" in the value */
                            if ((values.length > 2)
                                    && ((param.equals(PARAM_NAME))
                                            || (param.equals(PARAM_FORMATTED_NAME)))) {
                                // Rejoins the pieces split off at later colons; e.g. FN:A:B splits
                                // into FN, A, B and the value becomes A:B.
                                for (int i = 2; i < values.length; i++) {
                                    value = value.concat(":");
                                    value = value.concat(values[i]);
                                }
                            }

                            // This is a binary field so we need to read the
                            // following lines
                            if (param.equals(PARAM_PHOTO)) {
                                // The value is passed untrimmed, and parsePhoto reads further
                                // lines from br, so the next parseParam call starts after the
                                // photo data.
                                parsePhoto(value, br, vcard);
                            } else {
                                if (param.equals(PARAM_URL)
                                        && (values.length > 2)
                                        && (values[2] != null)) {
                                    // Only values[2] is appended, so a value of the form
                                    // scheme:rest is rejoined with its colon while text after a
                                    // third colon is left out.
                                    value = value + ":" + values[2];
                                    value = value.trim();
                                    parseParam(br, param, attrs, value, vcard);
                                } else {
                                    value = value.trim();
                                    // Other properties are trimmed and dispatched; the dispatch
                                    // result does not affect whether the card continues.
                                    parseParam(br, param, attrs, value, vcard);
                                }
                            }
                        }
                    }
                }
            } else {
                FLSUtils.d(TAG, "----> End of file read!!!");
                param = null;
            }
        } catch (IOException e) {
            FLSUtils.e(TAG, "Exception reading vcard param...e=["
                    + e.getMessage() + "]");
            // An IOException, including the one getQuotedPrintablePart throws when input ends
            // inside a soft-broken value, ends the current card; parseEntry then keeps reading.
            param = null;
        }

        return param;
    }

    /* Returns true if the param is supported by this code */
    private static boolean parseParam(BufferedReader br,
                                      String param,
                                      String[] attrs,
                                      String value,
                                      VCard vcard)
            throws IOException {
        // Returns false for a call time that cannot be parsed or for a property with no handler;
        // PHOTO counts as handled because parsePhoto already stored it.
        boolean ret = true;
        boolean isQuotedPrintable;

        if (DEBUG) {
            FLSUtils.v(TAG, "parseParam(" + param + ", " + value + ")");
        }

        // X-IRMC-CALL-DATETIME is not in PARAMS_VCARD, so this branch runs only when the parameter
        // list passed in contains it.
        if (PARAM_CALL_TIME.equals(param)) {
            ret = parseCallTime(attrs, value, vcard);
        } else if (PARAM_TEL.equals(param)
                || PARAM_IDEN.equals(param)) {
            // TEL and X-Motorola-iDEN-PRIV are both stored as phone entries with the same type
            // matching.
            ret = parseTel(attrs, value, vcard);
        } else if (PARAM_NAME.equals(param)) {
            isQuotedPrintable = isQuotedPrintableEncoding(attrs);
            if (isQuotedPrintable) {
                // Continuation lines must be joined before parseName splits on ';', otherwise the
                // parts after a soft line break would be lost.
                value = getQuotedPrintablePart(br, value);
            }
            ret = parseName(value, vcard, isQuotedPrintable);
        } else if (PARAM_FORMATTED_NAME.equals(param)) {
            isQuotedPrintable = isQuotedPrintableEncoding(attrs);
            if (isQuotedPrintable) {
                value = getQuotedPrintablePart(br, value);
                vcard.getName().setFormattedName(
                        processQuotedPrintableValue(value));
            } else {
                vcard.getName().setFormattedName(value);
            }
        } else if (PARAM_EMAIL.equals(param)) {
            if (value != null) {
                // Each EMAIL line adds an entry, so duplicates are kept; URL and LABEL below keep
                // only the last value seen.
                vcard.mEmail.add(value);
            }
        } else if (PARAM_URL.equals(param)) {
            vcard.url = value;
        } else if (PARAM_LABEL.equals(param)) {
            vcard.address = value;
        } else if (!PARAM_PHOTO.equals(param)) {
            ret = false;
        }

        return ret;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static boolean isQuotedPrintableEncoding(String[] attrs) {
        // Only the first attribute starting with ENCODING is examined, and only the exact text
        // ENCODING=QUOTED-PRINTABLE counts; e.g. N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE gives
        // true, while ENCODING=BASE64 or a bare QUOTED-PRINTABLE gives false.
        boolean ret = false;

        if ((attrs != null) && (attrs.length > 0)) {
            for (String attr : attrs) {
                if (attr.startsWith(ENCODING_ATTR)) {
                    String[] tok = attr.split("=");
                    if ((tok != null) && (tok.length >= 2)) {
                        if (tok[0].equals(ENCODING_ATTR)
                                && (tok[1] != null)
                                && !tok[1].isEmpty()) {
                            String encoding = tok[1];
                            if (encoding.equals(QP_ENCODING)) {
                                ret = true;
                            }
                        }
                    }
                    break;
                }
            }
        }

        return ret;
    }

    /* Return null if parsing error */
    @SuppressLint("NewApi")
    private static String getAttribute(String param, String[] attrs) {
        // Looks only at attrs[1], the first parameter after the name, and returns its value when
        // its key equals param; e.g. TEL;TYPE=HOME gives HOME, while TEL;HOME, TEL;TYPE= or
        // TEL;PREF;TYPE=HOME give null.
        String value = null;

        if (attrs.length < 2) {
            if (DEBUG) {
                FLSUtils.v(TAG, "Attribute [" + param + "] not found!");
            }
        } else {
            String attr = attrs[1];
            if ((attr != null) && !attr.isEmpty()) {
                String[] tok = attr.split("=");
                if ((tok != null) && (tok.length >= 2)) {
                    if (DEBUG) {
                        FLSUtils.v(TAG, "----> Got call type attr: ["
                                + tok[0] + "] = [" + tok[1] + "]");
                    }
                    if (param.equals(tok[0])) {
                        value = tok[1];
                    } else {
                        FLSUtils.d(TAG, "Got mismatched attribute!");
                    }
                } else {
                    if (DEBUG) {
                        FLSUtils.v(TAG, "Error parsing Attribute ["
                                + param + "]!");
                    }
                }
            } else {
                if (DEBUG) {
                    FLSUtils.v(TAG, "Attribute [" + param + "] is empty!");
                }
            }
        }

        return value;
    }

    private static boolean parseName(String value,
                                 VCard vcard,
                                 boolean isQuotedPrintable) {
        if (DEBUG) {
            FLSUtils.v(TAG, "parseName(" + value + ")");
        }

        // The -1 limit keeps trailing empty fields, so Family;Given;;; yields five elements and
        // sets additional, prefix and suffix to empty strings.
        String[] names = value.split(";", -1);
        int numNames = names.length;
        // Fields follow the N order family, given, additional, prefix, suffix; parts past the
        // fifth are ignored and a value without ';' sets only family.
        vcard.mName.family = names[0];

        if (isQuotedPrintable) {
            // Each part is decoded on its own after splitting, and the soft line breaks inside a
            // part are removed by processQuotedPrintableValue.
            vcard.mName.family = processQuotedPrintableValue(names[0]);
        }

        if (numNames > 1) {
            vcard.mName.given = names[1];
            if (isQuotedPrintable) {
                vcard.mName.given = processQuotedPrintableValue(names[1]);
            }
        }
        if (numNames > 2) {
            vcard.mName.additional = names[2];
            if (isQuotedPrintable) {
                vcard.mName.additional = processQuotedPrintableValue(names[2]);
            }
        }
        if (numNames > 3) {
            vcard.mName.prefix = names[3];
            if (isQuotedPrintable) {
                vcard.mName.prefix = processQuotedPrintableValue(names[3]);
            }
        }
        if (numNames > 4) {
            vcard.mName.suffix = names[4];
            if (isQuotedPrintable) {
                vcard.mName.suffix = processQuotedPrintableValue(names[4]);
            }
        }

        return true;
    }

    private static boolean parseTel(String[] attrs,
                                 String value,
                                 VCard vcard) {
        if (DEBUG) {
            FLSUtils.v(TAG, "parseTel(" + value + ")");
        }

        // getAttribute reads only the first parameter, so a TYPE= given later is not found and the
        // else branch scans the raw attributes instead.
        String callType = getAttribute(ATTR_TYPE, attrs);
        VCard.Phone phone = new VCard.Phone();

        phone.number = value;
        phone.type = new ArrayList<VCard.PHONE_TYPE>();

        boolean result = false;
        if (null != callType) {
            if (DEBUG) {
                FLSUtils.v(TAG, "TEL TYPE attribute! " + callType);
            }

            // The TYPE value must equal one PHONE_TYPE constant name exactly; a combined value
            // such as CELL,VOICE or lowercase cell matches nothing and falls back to OTHER.
            VCard.PHONE_TYPE pType = getMatchedTypeValue(callType);
            if (null != pType) {
                result = true;
                phone.type.add(pType);
            }
        } else {
            // Bare parameters such as TEL;CELL;HOME add one type each; attrs[0], the property
            // name, is scanned as well.
            for (int i = 0; i < attrs.length; i++) {
                VCard.PHONE_TYPE pType = getMatchedTypeValue(attrs[i]);
                if (null != pType) {
                    phone.type.add(pType);
                    result = true;
                }
            }
        }

        if (!result) {
            FLSUtils.d(TAG, "nothing matched ");
            // Falls back to OTHER so phone.type is never empty when the phone is added; this
            // method always returns true.
            phone.type.add(VCard.PHONE_TYPE.OTHER);
        }

        vcard.mPhone.add(phone);
        return true;
    }

    private static boolean parseCallTime(String[] attrs,
                                         String value,
                                         VCard vcard) {
        if (DEBUG) {
            FLSUtils.v(TAG, "parseCallTime(" + value + ")");
        }

        // Requires TYPE=name as the first parameter, compared case-sensitively with the CALL_TYPE
        // constant names.
        String callType = getAttribute(ATTR_TYPE, attrs);
        if (callType == null) {
            FLSUtils.d(TAG, "Got unknown attribute!");
            return false;
        }

        if (DEBUG) {
            FLSUtils.v(TAG, "----> call type = [" + callType + "]");
        }

        boolean callTypeExists = false;
        VCard.CALL_TYPE[] callTypes = VCard.CALL_TYPE.values();

        for (VCard.CALL_TYPE cType : callTypes) {
            if (cType.name().equals(callType)) {
                callTypeExists = true;
                // The type is stored before the date is checked, so a card whose date fails to
                // parse keeps the type but gets no date here.
                vcard.callTime.type = cType;
                break;
            }
        }

        if (!callTypeExists) {
            FLSUtils.d(TAG, "Got unknown call type!");
            return false;
        }

        Date date = parseDate(value);
        if (date == null) {
            FLSUtils.d(TAG, "Error reading call time!");
            return false;
        }

        vcard.callTime.date = date;
        return true;
    }

    private static Date parseDate(String dateStr) {
        Date date = null;

        try {
            // Removing every T turns the yyyyMMddTHHmmss form into the 14-digit pattern, where kk
            // is hour 1-24; parse uses the device's default time zone, and text after the pattern,
            // such as a trailing Z, is ignored.
            DateFormat df = new SimpleDateFormat("yyyyMMddkkmmss");
            date = df.parse(dateStr.replace("T", ""));
        } catch (ParseException e) {
            // On a ParseException the method returns null, which parseCallTime treats as a failed
            // call time.
            FLSUtils.e(TAG, "Exception reading time...e=["
                                + e.getMessage() + "]");
        }

        return date;
    }

    @SuppressLint("NewApi")
    private static boolean parsePhoto(String value,
                                      BufferedReader buffreader,
                                      VCard vcard) {
        // The value after the colon is followed by each next line up to a whitespace-only line or
        // end of input, joined without separators, which suits folded base64 data.
        StringBuilder imageIn = new StringBuilder();
        String strLine;
        FLSUtils.i(TAG, "parsePhoto");
        imageIn.append(value);

        try {
            // The terminating blank line is consumed here, so it does not end the card in
            // parseParam; without one, END:VCARD and any later lines are appended to the photo
            // too.
            while ((strLine = buffreader.readLine()) != null) {
                // Base64 is terminated with an empty line
                if (strLine.trim().isEmpty()) {
                    break;
                }
                imageIn.append(strLine);
            }
        } catch (Exception e) {
            // A read error is printed and whatever was collected so far is still stored.
            e.printStackTrace();
        }
        value = imageIn.toString();
        if (value != null) {
            vcard.photo = value;
        }
        return true;

    }

    private static String processQuotedPrintableValue(String value) {
        final String sourceCharset; // charset of the raw quoted-printable text
        final String targetCharset = IMPORT_CHARSET;
        boolean strictLineBreaking = false;

        sourceCharset = SOURCE_CHARSET;

        StringBuilder builder = new StringBuilder();
        // Step 1: an '=' followed by a space or tab is dropped and the whitespace kept, e.g. A= B
        // becomes A B; an '=' before CR or LF is left for the soft-break step.
        for (int i = 0, n = value.length(); i < n; i++) {
            char ch = value.charAt(i);
            if (ch == '=' && i < n - 1) {
                char nextCh = value.charAt(i + 1);
                if (nextCh == ' ' || nextCh == '\t') {
                    // Note; When "= " or "=\t" is given, we believe the
                    // equal char ('=') is just a typo
                    // for safety.
                    builder.append(nextCh);
                    i++;
                    continue;
                }
            }
            builder.append(ch);
        }
        value = builder.toString();

        String[] lines;
        if (strictLineBreaking) {
            lines = value.split("\r\n");
        } else {
            builder = new StringBuilder();
            final int length = value.length();
            ArrayList<String> lineList = new ArrayList<String>();
            // Step 2: splits on CR, LF or CRLF, counting CRLF once, and adds a final piece only if
            // it is non-empty; e.g. ab=\r\ncd gives ab= and cd.
            for (int i = 0; i < length; i++) {
                final char ch = value.charAt(i);
                if (ch == '\n') {
                    lineList.add(builder.toString());
                    builder = new StringBuilder();
                } else if (ch == '\r') {
                    lineList.add(builder.toString());
                    builder = new StringBuilder();
                    if (i < length - 1) {
                        final char nextCh = value.charAt(i + 1);
                        // The next line may be lead by LF, not CRLF.
                        // Just ignore LF here.
                        if (nextCh == '\n') {
                            i++;
                        }
                    }
                } else {
                    builder.append(ch);
                }
            }
            final String lastLine = builder.toString();
            if (lastLine.length() > 0) {
                lineList.add(lastLine);
            }
            lines = lineList.toArray(new String[0]);
        }

        builder = new StringBuilder();
        if (lines != null) {
            for (String line : lines) {
                // Some carrier sends End of Lines along with the value
                // using guard of Quoted Printable.
                // Ignore it here.

                if (line.endsWith("=")) {
                    // Step 3: one trailing '=' per line is a soft break and is removed before
                    // joining, so ab= and cd become abcd, since decodeQuotedPrintable cannot
                    // handle line breaks.
                    line = line.substring(0, line.length() - 1);
                }
                builder.append(line);
            }
        }
        String tmpStr = builder.toString();
        byte[] strArray = null;

        try {
            // Step 4: ISO-8859-1 maps each char up to U+00FF to one byte of the same value, so the
            // =XX escapes reach the decoder unchanged; other chars become '?'.
            strArray = tmpStr.getBytes(sourceCharset);
        } catch (UnsupportedEncodingException e) {
            FLSUtils.e(TAG, "Failed to decode: " + sourceCharset);
            strArray = tmpStr.getBytes();
        }
        try {
            // If decoding throws, strArray keeps the undecoded bytes, and the escaped text itself
            // is then read as UTF-8 and returned.
            strArray = QuotedPrintableCodecPort.decodeQuotedPrintable(strArray);
        } catch (Exception e) {
            FLSUtils.e(TAG, "DecoderException is thrown.");
        }
        try {
            // The decoded bytes are read as UTF-8, so =41 yields A and a multi-byte sequence
            // written as several escapes becomes one character.
            tmpStr = new String(strArray, targetCharset);
        } catch (UnsupportedEncodingException e) {
            FLSUtils.e(TAG, "Failed to encode: charset=" + targetCharset);
            tmpStr = new String(strArray);
        }
        return tmpStr;
    }

    /**
     * Minimal quoted-printable decoder, called by processQuotedPrintableValue after the line
     * breaks and soft breaks have been removed.
     */
    private static class QuotedPrintableCodecPort {

        private static byte ESCAPE_CHAR = '=';

        /**
        * This function does not support the quoted printable strings that are
        * CRLF (0D 0A) terminated/separated.
        *
        * @param bytes array of encoded quoted printable characters
        * @return array of decoded characters
        * @throws Exception Thrown if quoted printable decoding is
        * unsuccessful
        */

        public static final byte[] decodeQuotedPrintable(byte[] bytes)
                throws Exception {
            if (bytes == null) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int i = 0; i < bytes.length; i++) {
                // b is the signed byte value, so only '=' starts an escape, and bytes above 0x7F
                // are copied as negative ints that write() truncates back to the same byte.
                int b = bytes[i];
                if (b == ESCAPE_CHAR) {
                    try {
                        // Both following bytes must be hex digits in either case; e.g. =4A gives
                        // u=4, l=10 and byte 0x4A, while =G1 throws, and so does a trailing '='
                        // through the caught index error.
                        int u = Character.digit((char) bytes[++i], 16);
                        int l = Character.digit((char) bytes[++i], 16);
                        if (u == -1 || l == -1) {
                            throw new Exception("Invalid quoted-printable encoding");
                        }
                        buffer.write((char) ((u << 4) + l));
                    } catch (ArrayIndexOutOfBoundsException e) {
                        throw new Exception("Invalid quoted-printable encoding");
                    }

                } else {
                    buffer.write(b);
                }
            }
            return buffer.toByteArray();
        }
    }

    private static String getQuotedPrintablePart(BufferedReader buffreader, String s) throws IOException {
        // A value that does not end in '=', ignoring trailing whitespace, fits on one line and is
        // returned unchanged.
        if (!s.trim().endsWith("=")) {
            return s;
        }
        int lastIndexEquals = s.length()-1;
        // find the last '=' (trailing whitespace may follow it)
        while(s.charAt(lastIndexEquals) != '=') {
            lastIndexEquals--;
        }
        StringBuilder prevS = new StringBuilder();
        // Keeps the text through the '=' and adds CRLF so processQuotedPrintableValue later
        // removes both as a soft break; e.g. Fam= followed by ily joins to Fam=\r\nily and decodes
        // to Family.
        prevS.append(s.substring(0, lastIndexEquals + 1));
        prevS.append("\r\n");
        while(true) {
            // Continuation lines are read raw, without an END:VCARD check, until one does not end
            // in '='; reaching end of input first throws an IOException that ends the current
            // card.
            String firstString = buffreader.readLine();
            if (firstString == null) {
                throw new IOException("File ended during parsing a Quoted-Printable String");
            }
            if (!firstString.trim().endsWith("=")) {
                prevS.append(firstString);
                break;
            } else {
                lastIndexEquals = firstString.length()-1;
                while (firstString.charAt(lastIndexEquals) != '=') {
                    lastIndexEquals--;
                }
                prevS.append(firstString.substring(0,lastIndexEquals + 1));
                prevS.append("\r\n");
            }
        }
        s = prevS.toString();
        return s;
    }

    private static VCard.PHONE_TYPE getMatchedTypeValue(String value) {
        // Exact, case-sensitive match on the enum constant name; null means no match, so callers
        // can fall back.
        for (VCard.PHONE_TYPE type: VCard.PHONE_TYPE.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}

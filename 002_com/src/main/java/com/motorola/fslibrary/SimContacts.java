package com.motorola.fslibrary;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimContacts {

  /**
   * Dual-SIM URIs are queried first; this single-SIM URI is used only when both of them yield
   * nothing.
   */
  private static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix("SimContacts");

  private static final Uri simUri = Uri.parse("content://icc/adn");

  // Dual SIM uris
  private static final Uri simUri1 = Uri.parse("content://iccmsim/adn");
  private static final Uri simUri2 = Uri.parse("content://iccmsim/adn_sub2");

  /**
   * Retrieves the contacts from the SIM, appending them to the JSONArray
   *
   * @param ctx
   * @param uri The URI to query
   * @param simContacts The simcontacts array to append to
   * @return The simContacts array with the contacts on this uri appended
   * @see #getSimContacts(Context, Uri)
   */
  private static JSONArray getMoreSimContacts(Context ctx, Uri uri, JSONArray simContacts) {
    return doGetSimContacts(ctx, uri, simContacts);
  }

  /**
   * Retrieves the contacts from the SIM
   *
   * @param ctx
   * @param uri The URI to query
   * @return The JSONArray with the contacts on this SIM card
   * @see #getMoreSimContacts(Context, Uri, JSONArray)
   */
  private static JSONArray getSimContacts(Context ctx, Uri uri) {
    return doGetSimContacts(ctx, uri, null);
  }

  /**
   * Performs the actual work of retrieving the contacts in getSimContacts/getMoreSimContacts
   *
   * @param ctx
   * @param uri The URI to query
   * @param simContacts The simcontacts array to append to
   * @return The simContacts array with the contacts on this uri appended
   * @see #getSimContacts(Context, Uri)
   * @see #getMoreSimContacts(Context, Uri, JSONArray)
   */
  private static JSONArray doGetSimContacts(
      Context ctx, Uri uri, JSONArray simContacts) {

    // Returns the passed-in array unchanged (possibly null) when the cursor is null or empty.
    // Returns null when the final array is empty. Any exception ends the loop, and whatever rows
    // were already appended are returned.
    FLSUtils.d(TAG, "Getting SIM Contacts for " + uri);
    FLSUtils.d(TAG, "===================================================");

    Cursor cursorSim = null;

    try {
      cursorSim = ctx.getContentResolver().query(uri,
          new String[] { "name", "number", "emails" }, null, null, null);

      if (cursorSim == null || cursorSim.getCount() == 0) {
        FLSUtils.d(TAG, "No SIM contacts found for [" + uri + "]");
        return simContacts;
      }

      if (simContacts == null) {
        simContacts = new JSONArray();
      }
      while (cursorSim.moveToNext()) {
        // We cant accept names =null
        if ( cursorSim.isNull(cursorSim.getColumnIndex("name"))) continue;

        String simContactName = cursorSim.getString(cursorSim.getColumnIndex("name"));
        if (simContactName == null) {
          simContactName = "";
        }
        simContactName = simContactName.trim();

        if ( cursorSim.isNull(cursorSim.getColumnIndex("number"))) continue;

        String simContactNo = cursorSim.getString(cursorSim.getColumnIndex("number"));
        if (simContactNo == null) {
          simContactNo = "";
        }
        simContactNo = simContactNo.trim();

        if (TextUtils.isEmpty(simContactName) && TextUtils.isEmpty(simContactNo)) {
          continue;
        }

        //Null email means none
        String simEmails;
        // The string "none" marks a missing email. restoreContacts tests for this exact value to
        // skip the email row, so both sides must use the same marker.
        if ( cursorSim.isNull(cursorSim.getColumnIndex("emails"))) {
          simEmails = "none";
        } else {
          simEmails = cursorSim.getString(cursorSim.getColumnIndex("emails"));
        }

        simContactNo.replaceAll("\\D", "");
        simContactNo.replaceAll("&", "");
        // Remove special characters from the name
        simContactName = simContactName.replace("|", "");

        // Only the first character of each value is logged.
        if (simContactName.length() > 1) {
          FLSUtils.i(TAG, "SimContacts " + simContactName.substring(0, 1));
        }
        if (simContactNo.length() > 1) {
          FLSUtils.i(TAG, "SimContactsNo " + simContactNo.substring(0, 1));
        }
        if (simEmails.length() > 1) {
          FLSUtils.i(TAG, "SimEmails " + simEmails.substring(0, 1));
        }

        JSONObject simContact = new JSONObject();
        simContact.put("simContactName", simContactName);
        simContact.put("simContactNum", simContactNo);
        simContact.put("simContactEmail", simEmails);
        simContacts.put(simContact);
      } // while()
    } catch (JSONException e) {
      FLSUtils.d(TAG, "json exception: " + e);
    } catch (Exception e) {
      FLSUtils.d(TAG, "Exception reading SIM Contacts for " + uri);
    } finally {
      if (cursorSim != null) {
        cursorSim.close();
      }
    }

    //return null if no contacts
    if (simContacts != null && 0 == simContacts.length()) {
      simContacts = null;
      FLSUtils.d(TAG, "No contacts found for [" + uri + "]");
    }
    return simContacts;
  }

  /**
   * Checks if a contact with the specified name and number already exists on the contacts checked
   *
   * @param name The contact's names
   * @param number The contact's number
   * @param contacts The contacts already found
   */
  private static boolean hasContact(String name, String number, Map<String, Set<String>> contacts) {
    boolean hasContact = false;
    if (contacts != null) {
      if (name == null)   name   = "";
      if (number == null) number = "";

      Set<String> checkNumbers = contacts.get(name);
      if ((checkNumbers != null) && checkNumbers.contains(number)) {
        if ((name.length() > 1) && (number.length() > 1)) {
          FLSUtils.i(TAG, "Found name [" + name.substring(0, 1) +
                          "] phone number [" + number.substring(0, 1) + "] already exists");
        } else {
          FLSUtils.i(TAG, "Found name and phone number");
        }

        hasContact = true;
      }
    }
    return hasContact;
  }

  /**
   * Grabs the SIM contacts and writes them to a backup file.
   * The file consists of a JSONObject with "version" and "sim_contacts", the latter holding
   * a Base64 string of the compressed JSONArray of the user's SIM contacts (name, number, email).
   *<pre>{@code
   * // JSONObject = {
   *   "version" : "1.0",
   *   "sim_contacts": JSONArray string compressed
   * }
   *}</pre>
   *
   * @param context
   * @return local contacts backup file. This will be null if there are no local contacts to be
   * found on the sim card or the file could not be written.
   */
  public static File backupSimContacts(Context context) {
    // Contacts from both dual-SIM slots go into one array. The second call appends to the first
    // result, or starts a new array when the first returned null.
    JSONArray simContacts = getSimContacts(context, simUri1);
    simContacts = getMoreSimContacts(context, simUri2, simContacts);

    if (simContacts == null || simContacts.length() == 0) {
      FLSUtils.d(TAG, "No SIM contact found for dual sim uris, checking single sim uri");
      simContacts = getSimContacts(context, simUri);

      if (simContacts == null || simContacts.length() == 0) {
        FLSUtils.d(TAG, "No SIM contact found for single sim uri");
        return null;
      }
    }

    //Compress simContacts
    String contacts_str = simContacts.toString();
    String comp_sim_contact_str;
    try {
      // The JSON text is compressed and then Base64-encoded so it can sit as a string value under
      // "sim_contacts". restoreSimContacts reverses this: Base64 decode, then decompress.
      byte[] tmp = ZipUtility.compress(contacts_str);
      comp_sim_contact_str = Base64.encodeToString(tmp, Base64.DEFAULT);
    } catch (IOException e) {
      FLSUtils.d(TAG, "error compress account data: " + e);
      return null;
    }

    File file = null;
    try {
      JSONObject allInfo = new JSONObject();
      allInfo.put("version", "1.0");
      allInfo.put("sim_contacts", comp_sim_contact_str);
      String fileStr = allInfo.toString();

      // Any previous backup is deleted and recreated, so the file only ever holds this run's data.
      file = new File(context.getFilesDir() + "/com.motorola.localcontacts.bkup");
      if (file.exists()) {
        file.delete();
      }

      try {
        file.createNewFile(); // make sure an empty file is there
      } catch (IOException ignore) {
        FLSUtils.d(TAG, "failed to create empty backup file for local contacts");
        return null;
      }
      FileOutputStream fos = new FileOutputStream(file);
      byte[] byteBuff = fileStr.getBytes();
      fos.write(byteBuff);
      fos.close();
      FLSUtils.i(TAG, "After writing local contact to file.");
    } catch (JSONException e) {
      FLSUtils.d(TAG, "json exception: " + e);
      e.printStackTrace();
      file = null;
    } catch (FileNotFoundException fnfe) {
      FLSUtils.d(TAG, "file not found exception" + fnfe);
      fnfe.printStackTrace();
      file = null;
    } catch (IOException e) {
      FLSUtils.d(TAG, "got ioexception" + e);
      e.printStackTrace();
      file = null;
    }

    return file;
  }

  /**
   * Parse the sim_contact file restored, and call restoreContacts to add the contacts
   * to the SIM contact account
   *
   * @param context
   * @param sim_contact_data_file_path The path of the backup file
   * @return The number of contacts restored, 0 if there is nothing to restore,
   * -1 if the path is null or on error
   */
  @SuppressLint("NewApi")
  public static int restoreSimContacts(Context context, String sim_contact_data_file_path)
  {
    FLSUtils.i(TAG, "Restore Contacts " + sim_contact_data_file_path);
    // Return codes: -1 for a null path, a parse error or no account; 0 when there is nothing to
    // restore; otherwise the count from restoreContacts.
    if (sim_contact_data_file_path == null) {
      FLSUtils.i(TAG, "No sim contacts data to restore");
      return -1;
    }
    File file = new File(sim_contact_data_file_path);
    // The whole file is read in one call into a buffer sized from file.length(). A read failure is
    // only logged, and the JSON parsing below decides the result.
    byte[] data = new byte[(int) file.length()];

    InputStream ios = null;
    try {
      ios = new FileInputStream(file);
      if (ios.read(data) == -1) {
        FLSUtils.e(TAG, "Error reading sim contact file!");
      }
    } catch (Exception e) {
      FLSUtils.e(TAG, "Exception reading sim conatact file! e: " + e.getMessage());
    } finally {
      if (ios != null) {
        try {
          ios.close();
        } catch (IOException e) { /* v. low consequence */ }
      }
    }
    String json_str = new String(data);
    FLSUtils.d(TAG, "Contact data from file length is:" + json_str.length());
    try {
      // Get string of compressed JSONArray (sim_contacts)
      JSONObject allInfoJSON = new JSONObject(json_str);
      String comp_sim_contact_str = allInfoJSON.getString("sim_contacts");

      //Read and decompress the compressed sim contact JSONArray
      String sim_contact_str = null;
      // A Base64 or decompression IOException leaves sim_contact_str null, which returns 0, not
      // -1.
      try {
        byte[] tmp = Base64.decode(comp_sim_contact_str, Base64.DEFAULT);
        sim_contact_str = ZipUtility.decompress(tmp);
      } catch (IOException e) {
        FLSUtils.e(TAG, "Error decompressing account info" + e);
      }

      if (sim_contact_str == null) {
        FLSUtils.i(TAG, "No sim Contacts to restore");
        return 0;
      }

      JSONArray json_simcontacts = new JSONArray(sim_contact_str);
      if (json_simcontacts.length() == 0){
        FLSUtils.i(TAG, "Original phone has no sim contacts");
        return 0;
      }
      //Retrieve account
      Account acct = FLSUtils.getSimContactAccount();
      if (acct == null) {
        FLSUtils.i(TAG, "No google account, abort!");
        return -1;
      }
      return restoreContacts(context, json_simcontacts, acct);
    } catch (JSONException e) {
      FLSUtils.e(TAG, "JSONArray parse error " + e);
      e.printStackTrace();
      return -1;
    }
  }

  /**
   * Scans the existing set, and adds the name/number to toUpdate
   *
   * @param name The name to use to add to the set
   * @param number The number to use to add to the set
   * @param toUpdate The map of name => numbers to update
   */
  private static Map<String, Set<String>> updateExisting(String name, String number,
                                                         Map<String, Set<String>> toUpdate) {
    if (name == null)   name   = "";
    if (number == null) number = "";

    if (toUpdate == null) {
      toUpdate = new HashMap<String, Set<String>>();
    }

    Set<String> snumbers = toUpdate.get(name);
    if (snumbers == null) {
      snumbers = new HashSet<String>();
    }

    snumbers.add(number);
    toUpdate.put(name, snumbers);

    return toUpdate;
  }

  /**
   * Restores the sim contacts to the phone
   *
   * @param ctx A context
   * @param json_simcontacts The list of contacts in JSON format
   * @param acct The account to restore the contacts to
   * @return The number of contacts restored, or -1 in case of error
   */
  public static int restoreContacts(Context ctx, JSONArray json_simcontacts, Account acct) {

    // Returns -1 for a null account or resolver. A JSONException at any entry returns -1, even
    // after earlier contacts were inserted.
    if (acct == null) {
      return -1;
    }

    ContentResolver cr = ctx.getContentResolver();
    if (cr == null) {
      return -1;
    }

    int restoredContacts = 0;

    // May be null when reading existing contacts fails. In that case nothing already on the device
    // counts as a duplicate, but updateExisting still catches repeats within this restore.
    Map<String, Set<String>> existingContacts = getContacts(acct, cr);

    try {
      for (int i = 0; i < json_simcontacts.length(); ++i) {
        JSONObject simcontact = json_simcontacts.getJSONObject(i);
        String name   = simcontact.optString("simContactName",  null);
        String number = simcontact.optString("simContactNum",   null);
        String email  = simcontact.optString("simContactEmail", null);

        // We cant accept names & numbers =null OR ""
        if ( (name  == null ||   name.trim().isEmpty()) &&
            (number == null || number.trim().isEmpty() || number.equals("none"))) continue;

        if (hasContact(name, number, existingContacts)) {
          continue;
        }

        if (name != null && name.length() > 0) {
          FLSUtils.i(TAG, "Contact " + name.substring(0, 1));
        }
        if (number != null && number.length() > 0) {
          FLSUtils.i(TAG, "Number " + number.substring(0, 1));
        }
        if (email != null && email.length() > 1) {
          FLSUtils.i(TAG, "Email " + email.substring(0, 1));
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The raw-contact insert must be the first operation. The data rows point back to it with
        // back-reference index 0, so reordering ops would attach them to the wrong row.
        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
        ops.add(builder
            .withValue(RawContacts.ACCOUNT_TYPE, acct.type)
            .withValue(RawContacts.ACCOUNT_NAME, acct.name).build());

        builder = ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI);
        ops.add(builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
            .withValue(Data.MIMETYPE,
            StructuredName.CONTENT_ITEM_TYPE)
            .withValue(StructuredName.DISPLAY_NAME, name).build());

        builder = ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI);
        ops.add(builder
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
            .withValue(Phone.NUMBER, number)
            .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
            .build());

        // An email row is added only for a real address, never for the "none" marker or a blank
        // value.
        if (email != null && !email.equals("none") && !email.trim().isEmpty()) {
          builder = ContentProviderOperation.
              newInsert(ContactsContract.Data.CONTENT_URI);
          ops.add(builder
              .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
              .withValue(ContactsContract.Data.MIMETYPE,
                         ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
              .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
              .withValue(ContactsContract.CommonDataKinds.Email.TYPE, Email.TYPE_HOME)
              .build());
        }

        // Each contact is its own batch, so one failed insert is logged and skipped without
        // stopping the rest. The count and the duplicate map are updated only after a successful
        // insert.
        try {
          cr.applyBatch(ContactsContract.AUTHORITY, ops);
          ++restoredContacts;
          existingContacts = updateExisting(name, number, existingContacts);
        } catch (RemoteException e) {
          FLSUtils.e(TAG, "RemoteException inserting contacts! e=[" + e + "]");
        } catch (OperationApplicationException e) {
          FLSUtils.e(TAG, "OperationApplicationException inserting contacts! e=[" + e + "]");
        }
      }
    } catch (JSONException e) {
      FLSUtils.e(TAG, "JSONArray parse error " + e);
      e.printStackTrace();
      restoredContacts = -1;
    }

    return restoredContacts;
  }

  /**
   * Retrieves the current contacts, for the specified account
   *
   * @param a The account to retrieve the contacts for
   * @param cr The content resolver
   * @return The contacts found, or null on error
   */
  private static Map<String, Set<String>> getContacts(Account a, ContentResolver cr) {
    FLSUtils.i(TAG, "getContacts(" + a + ")");

    // The account name and type are passed as query parameters, which limits the RawContactsEntity
    // query to this account.
    Uri contactUri = RawContactsEntity.CONTENT_URI.buildUpon()
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, a.name)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, a.type)
        .build();

    Cursor c = null;

    Set<String> contactIds = new HashSet<String>();

    try {
      c = cr.query(contactUri, new String[] { RawContactsEntity.CONTACT_ID }, null, null, null);

      String id;
      while (c.moveToNext()) {
        id = c.getString(0);
        if (id != null && !id.isEmpty()) {
          contactIds.add(id);
        }
      }

      c.close();
      FLSUtils.i(TAG, "Got [" + contactIds.size() + "] unique contacts!!!");
      FLSUtils.i(TAG, "id array=[" + Arrays.toString(contactIds.toArray()) + "]");

      // This second query reads every phone row on the device. The rows are then filtered by the
      // contact IDs collected above, because Phone.CONTENT_URI is not limited to the account here.
      c = cr.query(Phone.CONTENT_URI, new String[] {
          Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
      FLSUtils.i(TAG, "--> got total [" + c.getCount() + "] contacts");

      Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
      String name;
      String number;
      Set<String> numbers;
      while (c.moveToNext()) {
        id     = c.getString(0);
        name   = c.getString(1);
        number = c.getString(2);
        // Numbers are grouped by display name, so two contacts with the same name share one set.
        // For example, "Ann" with 111 and another "Ann" with 222 become "Ann" -> {111, 222}.
        if (contactIds.contains(id)) {
          // for each display name get the set of phone numbers
          numbers = contacts.get(name);
          if (numbers == null) {
            numbers = new HashSet<String>();
          }

          numbers.add(number);
          contacts.put(name, numbers);
        }
      }

      return contacts;
    } catch (Exception e) {
      FLSUtils.i(TAG, "Exception reading contacts!!! e=[" + e.getMessage() + "]");
      e.printStackTrace();
      return null;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }
}

/*
 * Backs up SIM contacts, and device contacts whose account is no longer on the device, into one
 * file, and restores them into the contacts provider. Backup walks one or more SIM provider URIs
 * through doGetSimContacts, then getPhoneContacts appends entries to that same JSON array. The
 * array is compressed with ZipUtility, Base64-encoded and wrapped in a versioned JSON object in
 * the app's files directory. Restore reverses these steps and passes the array to restoreContacts,
 * which inserts one raw contact per entry under the SIM contact account. The JSON key constants
 * below are shared by the backup writers and the restore reader, so both sides must change
 * together.
 */
package com.motorola.frictionless.common;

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

public class SimPhoneContacts {
	
	private static final String TAG = FLSUtils.SummaryTag.FS_Lib.prefix("SimPhoneContacts");
	private final static Uri simUri = Uri.parse("content://icc/adn");
    /**
     * URIs read one after the other on multi-SIM devices before Android L; the second URI's
     * entries are appended to the first's.
     */
    private static Uri simUri1 = Uri.parse("content://iccmsim/adn");
    private static Uri simUri2 = Uri.parse("content://iccmsim/adn_sub2");
    private static final String ONE_SIMURI = "content://icc/adn";
    private static final String L_DUAL_SIMURI = "content://icc/adn/subId/";
    private static final String PREL_DUAL_SIMURI1 = "content://iccmsim/adn";
    private static final String PREL_DUAL_SIMURI2 = "content://iccmsim/adn_sub2";
	/**
	 * Placeholder stored for an absent number or email slot; restore and the emptiness checks
	 * treat it as no value.
	 */
	public static final String NONE = "none";
	/**
	 * Keys of SIM-shaped entries; restore reads these and the phone-contact keys from every entry
	 * and uses whichever are present.
	 */
	private static final String SIM_CONTACT_NAME = "simContactName";
	private static final String SIM_CONTACT_NUMBER = "simContactNum";
	private static final String SIM_CONTACT_EMAIL = "simContactEmail";
	/**
	 * Keys of phone-shaped entries; the number and email keys get a suffix 1 to MAX_COUNT, e.g.
	 * contactNumber1 through contactNumber5.
	 */
	private static final String CONTACT_NAME = "contactName";
	private static final String CONTACT_NUMBER = "contactNumber";
	private static final String CONTACT_EMAIL = "contactEmail";
	private static final String CONTACT_NUMBER_TYPE = "contactNumberType";
	private static final String CONTACT_EMAIL_TYPE = "contactEmailType";
	/**
	 * Written as the wrapper's "version" value; restore does not read it back.
	 */
	private static final String DATA_VERSION = "1.0";
	/**
	 * Number of phone and email slots kept per device contact; rows beyond the fifth are dropped
	 * at backup.
	 */
	private static final int MAX_COUNT = 5;
	private static final int MIN_COUNT = 0;
	
	/**
	 * Returns the written backup file, or null when there are no contacts or compression, file
	 * creation or writing fails.
	 */
	public static File backupContacts(Context context) {
        Uri uri = simUri;
        String uriStr = null;
        File filePath = null;
        int simCount = 0;
        JSONArray simPhoneContacts = null;
        new SimManager();

         // Single-SIM devices read only the default SIM URI.
         if (!SimManager.isMultiSimEnabled(context)) {
            simPhoneContacts = getSimContacts(context, uri);
        } else {
            //Handle single sim and Multi sim cases differently for android L
             if (!(FLSUtils.isAndroidLCompatible())) {
                uri = simUri1;
                simPhoneContacts = getSimContacts(context, uri);
                uri = simUri2;
                simPhoneContacts = getMoreSimContacts(context, uri,
                        simPhoneContacts);
            } else {
                 // From Android L each slot maps to a subscription id. Slot 0 starts the array and
                 // later slots append; if slot 0's id is invalid, a later slot passes a null
                 // array, which doGetSimContacts replaces with a new one.
                 simCount = SimManager.getSimCount(context);
                 for (int i = 0; i < simCount; i++) {
                     long subId = SimManager.getSubscriptionId(i);
                     FLSUtils.v(TAG, "subId returned is " +subId);
                     if (SimManager.isValidSubId(subId)) {
                         uriStr = L_DUAL_SIMURI + subId;
                         FLSUtils.v(TAG, "getSIMUri(): slot = " + i + " uriStr = " + uriStr);
                         uri = Uri.parse(uriStr);
                         if (i == 0) {
                             simPhoneContacts = getSimContacts(context, uri);
                         } else {
                             simPhoneContacts = getMoreSimContacts(context, uri, simPhoneContacts);
                         }
                     }
                 }
             }
        }
        // doGetSimContacts returns null for an empty result, so this fallback runs whenever the
        // SIM URIs above yield no entries.
        if ((simPhoneContacts == null || simPhoneContacts.length() == 0)) {
            FLSUtils.d(TAG, "No SIM contact found for dual sim uris, checking single sim uri");
            uri = simUri;
            simPhoneContacts = getSimContacts(context, uri);
        }
        /* Get existing phone only contacts */
        simPhoneContacts = getPhoneContacts(context, simPhoneContacts);

        /* Write contacts to backup file; no file is written when there are no contacts */
        if (simPhoneContacts == null || simPhoneContacts.length() == 0) {
            FLSUtils.i(TAG,"No contact found");
            return filePath;
        } else {
            // Serialized JSON array, e.g.
            // [{"simContactName":"Ann","simContactNum":"5550100","simContactEmail":"none"}], is
            // compressed and then Base64-encoded with default flags.
            String contacts_str = simPhoneContacts.toString();
            byte[] comp_data = null;
            String encodedStr = null;

            try{
                comp_data = ZipUtility.compress(contacts_str);
                encodedStr = Base64.encodeToString(comp_data,0);
            }catch (IOException e){
                FLSUtils.d(TAG,"error compress account data: "+e);
                // A compression failure leaves no file, and the caller gets null.
                return null;
            }

            try {
                // Wrapper layout is {"version":"1.0","sim_contacts":"<base64>"}; restore reads
                // only the sim_contacts value.
                JSONObject allInfo = new JSONObject();
                allInfo.put("version", DATA_VERSION);
                allInfo.put("sim_contacts", encodedStr);
                String jsonContactStr = allInfo.toString();
               
                // Fixed name in the app's private files directory, so each backup replaces the
                // previous one.
                File file = new File(context.getFilesDir() + "/com.motorola.localcontacts.bkup");
                if (file.exists()) {
                	file.delete(); // in case the file is corrupt, delete & recreate
                }
                try {
                	file.createNewFile();
                } catch(IOException e) {
                	FLSUtils.d(TAG,"failed to create empty backup file for local contacts");
					return null;
                }
                
                // Bytes use the platform default charset; restore decodes with new String(byte[]),
                // which uses the same default.
                FileOutputStream fos = new FileOutputStream(file);
                byte[] bytes = jsonContactStr.getBytes();
                fos.write(bytes);
                fos.close();
                // Set only after the write succeeds; the exceptions caught below leave filePath
                // null.
                filePath = file;
            	FLSUtils.i(TAG, "After writing local contact to file.");
            } catch (JSONException e) {
            	FLSUtils.d(TAG,"json exception: "+e);
            	e.printStackTrace();
            } catch(FileNotFoundException e) {
            	FLSUtils.d(TAG,"file not found exception"+e);
            	e.printStackTrace();
            } catch (IOException e) {
            	FLSUtils.d(TAG,"got ioexception"+e);
            	e.printStackTrace();
            }
        }
        return filePath;
    }

    @SuppressLint("NewApi")
	public static int restoreSimPhoneContacts(Context context, String filePath) {
        int operationResult = -1;

        FLSUtils.i(TAG, "Restore Contacts " + filePath);

        if (filePath == null) {
            FLSUtils.i(TAG, "No contacts data to restore");
            return operationResult;
        }

        // Read the file containing serialized data
        File file = new File(filePath);
        // Buffer is sized from the file length; a missing file reports length 0, so data becomes
        // "" and the JSONObject parse below throws, giving -1.
        byte[] buffer = new byte[(int) file.length()];
        InputStream ios = null;
        try {
            ios = new FileInputStream(file);
            if (ios.read(buffer) == -1) {
            	FLSUtils.e(TAG,"Error reading contact file!");
            }
        } catch (Exception e) {
        	// Read errors are only logged; parsing then runs on whatever the buffer holds.
        	FLSUtils.e(TAG,"Exception reading contact file! e: " + e.getMessage());
        } finally {
            try {
                if (ios != null) {
                    ios.close();
                }
            } catch (IOException e) {
            }
        }

        String data = new String(buffer);
        FLSUtils.v(TAG, "Contact data from file is:"+data);
        
        /* Deserialize data into json objects */
        JSONObject allInfoJson = null;
        JSONArray json_simcontacts = null;
        String comp_sim_contact_str = null;
        try {
            allInfoJson = new JSONObject(data);
            // getString throws JSONException when the key is missing, which ends the restore with
            // -1.
            comp_sim_contact_str = allInfoJson.getString("sim_contacts");
            String sim_contact_str = null;
            try{
                // On IOException sim_contact_str stays null and the next check returns 0.
                byte[] decodedData = Base64.decode(comp_sim_contact_str, 0);
                sim_contact_str = ZipUtility.decompress(decodedData);
            }catch(IOException e){
                FLSUtils.e(TAG,"Error decompressing account info"+e);
            }
            if (sim_contact_str == null) {
                FLSUtils.i(TAG, "No Contacts to restore");
                return 0;
            }
            // A decompressed payload that is not a JSON array throws here and gives -1.
            json_simcontacts = new JSONArray(sim_contact_str);
            if (json_simcontacts.length() == 0) {
                FLSUtils.i(TAG, "Original phone has no contacts");
                return 0;
            }

            // Every restored contact goes under this account; if it is null, both account columns
            // of the raw contact are written as null.
            Account acct = FLSUtils.getSimContactAccount();
            operationResult =  restoreContacts(context,json_simcontacts,acct);
        } catch (JSONException e) {
            FLSUtils.e(TAG,"JSONArray parse error "+e);
            e.printStackTrace();
        }

        return operationResult;
    }

    /**
     * Inserts each non-empty entry as its own raw contact batch and returns how many batches
     * applied. It returns -1 when there is no resolver or an element is not a JSON object; in the
     * second case, contacts already inserted stay in place.
     */
    public static int restoreContacts(Context context,JSONArray json_simPhonecontacts,Account account) {
        int numRestored = 0;
        int error = -1;
        JSONObject contact = null;
        ContentResolver cr = context.getContentResolver();

        if (cr == null) {
            return error;
        }
        
        try {
            for (int i = 0; i < json_simPhonecontacts.length(); i++) {

                contact = json_simPhonecontacts.getJSONObject(i);
                // optString with a null fallback yields null for an absent key, so SIM-shaped
                // entries have null phone fields and phone-shaped entries have null SIM fields.
                String simName = contact.optString(SIM_CONTACT_NAME, null);
                String simNumber = contact.optString(SIM_CONTACT_NUMBER, null);
                String simEmail = contact.optString(SIM_CONTACT_EMAIL, null);
                String name = contact.optString(CONTACT_NAME, null);
                String[] number = new String[MAX_COUNT];
                String[] email = new String[MAX_COUNT];
                int[] numberType = new int[MAX_COUNT];
                int[] emailType = new int[MAX_COUNT];
                // Slots use key suffixes 1 to 5. Missing types default to 2 for numbers and 1 for
                // emails, which equal Phone.TYPE_MOBILE and Email.TYPE_HOME.
                for (int numb = 0; numb < MAX_COUNT; numb++) {
                    int j = numb + 1;
                    number[numb] = contact.optString(CONTACT_NUMBER + j, null);
                    numberType[numb] = contact.optInt(CONTACT_NUMBER_TYPE + j, 2);
                    email[numb] = contact.optString(CONTACT_EMAIL + j, null);
                    emailType[numb] = contact.optInt(CONTACT_EMAIL_TYPE + j, 1);
                }

                // skip if both contact info and sim related info is not available
                if (isNameEmpty(name, simName)
                        && isPhoneNumbEmpty(number, simNumber)
                        && isEmailEmpty(email, simEmail))
                {
                	// Skipped only when the name, number and email checks all report empty, e.g.
                	// name null, simName "", every number and simNumber "none", every email and
                	// simEmail "none".
                	FLSUtils.i(TAG,"Empty contact");
                    continue;
                }
                
                // Raw contact insert must stay at index 0, because every data row below refers to
                // its generated id through withValueBackReference(..., 0).
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account != null ? account.type : null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account != null ? account.name : null)
                        .build());
                        
                /*
                 * Add SIM related info - without this sim contact restore
                 * behavior breaks.
                 */
                if (simName != null && !simName.trim().isEmpty()) {
                    // SIM name becomes a structured-name row on the new raw contact.
                    ops.add(ContentProviderOperation
                            .newInsert(
                                    ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(
                                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                    simName).build());
                }
                
                // SIM number is stored with mobile type whenever it is not null or the
                // placeholder.
                if (simNumber != null && (!simNumber.equals(NONE))) {
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    simNumber)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    Phone.TYPE_MOBILE)
                            .build());
                }
                
                // SIM email needs to be non-blank, not the placeholder and at least three
                // characters long; it is stored with type value 1.
                if (simEmail != null && (!simEmail.equals(NONE)) && !simEmail.trim().isEmpty() && simEmail.length() >= 3) {
                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Email.RAW_CONTACT_ID, 0)
                                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.ADDRESS, simEmail)
                                        .withValue(Phone.TYPE, 1)
                                        .build());
                }
                    
                //insert for phone contact, if name of person is available
                if (name != null && !name.trim().isEmpty()) {
                    // Device contacts carry their display name in contactName; a blank name adds
                    // no name row.
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    0)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(
                                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                    name).build());
                }
                
                /* Add contacts to array */
                for (int numb = 0; numb < MAX_COUNT; numb++) {
                    // Backup fills unused slots with NONE, so only real numbers produce phone
                    // rows, each with its saved type.
                    if (number[numb] != null && !number[numb].equals(NONE)) {
                        ops.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(
                                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                                .withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                                        number[numb])
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, numberType[numb])
                                .build());
                    }
                    // Email slots follow the same rule as numbers and keep their saved type value.
                    if(email[numb] != null && !email[numb].equals(NONE) && !email[numb].trim().isEmpty()) {
           				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
           					.withValueBackReference(Email.RAW_CONTACT_ID, 0)
           	    				.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
           				 		.withValue(Email.ADDRESS, email[numb])
           	    					.withValue(Phone.TYPE, emailType[numb])
           	    					.build());
           			}
                }
                
                // A failed batch is logged and not counted, and the loop goes on with the next
                // entry.
                try {
                    // insert contacts to array
                    cr.applyBatch(ContactsContract.AUTHORITY, ops);
                    numRestored++;
                } catch (RemoteException e) {
                	FLSUtils.e(TAG,"RemoteException inserting contacts! e=[" + e + "]");
                } catch (OperationApplicationException e) {
                	FLSUtils.e(TAG,"OperationApplicationException inserting contacts! e=[" + e + "]");  
                }
            }
        } catch (JSONException e) {
        	FLSUtils.e(TAG,"JSONArray parse error "+e);
        	e.printStackTrace();
        	// A malformed element abandons the remaining entries and replaces any count so far
        	// with -1.
        	numRestored = -1;
        }
        return numRestored;
    }

    /**
     * True only when every number slot is null, blank or NONE and simNumber is also null, blank or
     * NONE, e.g. all slots "none" with simNumber "5550100" gives false.
     */
    private static boolean isPhoneNumbEmpty(String[] number, String simNumber)
    {
        boolean isNumberEmpty = true;
        for (int numb = 0; numb < MAX_COUNT; numb++)
        {
            if (number[numb] != null && !number[numb].trim().isEmpty() && !number[numb].equals(NONE))
            {
                isNumberEmpty = false;
                break;
            }
        }
        
        if (isNumberEmpty && simNumber != null
                && !simNumber.trim().isEmpty() && !simNumber.equals(NONE))
        {
            isNumberEmpty = false;
        }

        return isNumberEmpty;
    }

    /**
     * simName is checked with isEmpty and not trim, so a whitespace-only SIM name counts as
     * present, while a whitespace-only name does not.
     */
    private static boolean isNameEmpty(String name, String simName)
    {
        boolean isNameEmpty = true;
        if (name != null && !name.trim().isEmpty())
        {
            isNameEmpty = false;
        }
        
        if (isNameEmpty && simName != null && !simName.isEmpty())
        {
            isNameEmpty = false;
        }
        
        return isNameEmpty;
    }

    /**
     * Same rule as the number check: any non-blank, non-placeholder email slot or SIM email makes
     * the result false.
     */
    private static boolean isEmailEmpty(String[] email, String simEmail)
    {
        boolean isEmailEmpty = true;
        for (int numb = 0; numb < MAX_COUNT; numb++)
        {
            if (email[numb] != null && !email[numb].trim().isEmpty() && !email[numb].equals(NONE)) {
                isEmailEmpty = false;
                break;
            }
        }
        if (isEmailEmpty && simEmail != null && !simEmail.trim().isEmpty() && !simEmail.equals(NONE))
        {
            isEmailEmpty = false;
        }
        
        return isEmailEmpty;
    }
    
    @SuppressWarnings("unused")
	private static Map<String, Set<String>> getContacts(Account a, ContentResolver cr)
    {
    	FLSUtils.v(TAG,"getContacts()");
    	Uri uri = RawContactsEntity.CONTENT_URI;
    	uri = uri.buildUpon()
    		.appendQueryParameter(RawContacts.ACCOUNT_NAME , (a != null ? a.name : null ))
    		.appendQueryParameter(RawContacts.ACCOUNT_TYPE , (a != null ? a.type : null ))
    		.build();
    	
    	Cursor c = null;
    	
    	try {
    		c = cr.query(uri, new String[] { RawContactsEntity.CONTACT_ID }, null, null, null);
    		HashSet<String> contactIds = new HashSet<String>();
			while (c.moveToNext()) {
				String id = c.getString(0);
				if (id != null && !id.isEmpty()) {
					contactIds.add(id);
				}
			}
			
			c.close();
			
			FLSUtils.i(TAG,"Got ["+contactIds.size()+"] unique contacts!!!");
			FLSUtils.v(TAG,"id array=["+Arrays.toString(contactIds.toArray())+"]");
			
			c = cr.query(Phone.CONTENT_URI, new String[] {
				Phone.CONTACT_ID,
				Phone.DISPLAY_NAME,
				Phone.DATA1
			}, null, null, null);
			
			FLSUtils.i(TAG,"--> got total ["+c.getCount()+"] contacts");
			
			Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
			while (c.moveToNext()) {
				String id = c.getString(0);
				String name = c.getString(1);
				String number = c.getString(2);
				if (contactIds.contains(id)) {
					Set<String> numbers = contacts.get(name);
					if (numbers == null) {
						numbers = new HashSet<String>();
					}
					
					numbers.add(number);
					contacts.put(name, numbers);
				}
			}

    		return contacts;
    	} catch (Exception e) {
    		FLSUtils.i(TAG,"Exception reading contacts!!! e=["+e.getMessage()+"]");
    		e.printStackTrace();
    	} finally {
    		if (c != null) c.close();
    	}
    	return null;
    }
    
    /**
     * Appends one entry per device contact not owned by a present account and returns the array it
     * was given, created if null. An exception before that creation returns null.
     */
    private static JSONArray getPhoneContacts(Context context, JSONArray simPhoneContacts) {
        Cursor cur = null;
        ContentResolver cr = null;
        Cursor pCur = null, emailCur = null;
        try {
            if (simPhoneContacts != null) {
                FLSUtils.d(TAG, "total contacts b4 getPhoneContacts " + simPhoneContacts.length());
            }
            cr = context.getContentResolver();
            // All raw contacts, with all columns in the provider's default order; dedup below
            // depends on rows of one contact being adjacent.
            cur = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                    null,
                    null,
                    null, null);

            if(simPhoneContacts == null){
                simPhoneContacts = new JSONArray();
            }
            
            if (cur != null && cur.getCount() > 0 ) {
                FLSUtils.d(TAG, "Total Phone contacts found " +cur.getCount());
              } else {
                  FLSUtils.d(TAG, "No Phone-only contacts found ");
                  FLSUtils.d(TAG, "total contacts after getPhoneContacts " + simPhoneContacts.length());
                  // With no raw contacts the array is returned as is, possibly empty, and
                  // backupContacts then writes no file.
                  return simPhoneContacts;
              }
            // skips consecutive raw contacts of the same contact
            String dupChk = null;
            while (cur.moveToNext()) {
                String account_type = cur.getString(cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                String account_name = cur.getString(cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                
                // continue if contact's account is still associated
                if (account_type != null && isAccountAssociated(context, account_name, account_type)) {
                    // Raw contacts of an account still on the device are left to that account;
                    // rows with a null account type are never skipped here.
                    continue;
                }

                String id = cur.getString(cur.getColumnIndex(
                        ContactsContract.RawContacts.CONTACT_ID));
                String name = null;
                // Only consecutive rows with the same contact id collapse, e.g. ids 7,7,9 export 7
                // and 9, but 7,9,7 exports 7 twice. Rows skipped for their account do not update
                // dupChk.
                if (id != null && (dupChk == null || !dupChk.equals(id))) {
                    dupChk = id;
           } else {
               continue;
           }

            name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
            // changes for fetching more phone numbers from single contact ID 
           String phoneNo[] = new String[MAX_COUNT];
           // Unused slots keep NONE so restore ignores them; their type values stay 0.
           phoneNo[0] = NONE;
           phoneNo[1] = NONE;
           phoneNo[2] = NONE;
           phoneNo[3] = NONE;
           phoneNo[04] = NONE;
           int numberType[] = new int[MAX_COUNT];
           int emailType[] = new int[MAX_COUNT];
           String emailContact[] = new String[MAX_COUNT];
           int phnNoCount = 0;
           // Phone rows are matched by aggregate contact id, so numbers from every raw contact
           // joined into this contact are collected.
           pCur = cr.query(
                   Phone.CONTENT_URI,
                   null,
                   Phone.CONTACT_ID + " = ?",
                   new String[]{id}, null);
           try {
			if (pCur != null) {
				if (pCur.getCount() > 0) {
					// moveToNext runs before the count check, so a sixth row is passed over and at
					// most five numbers are kept.
					while (pCur.moveToNext() && phnNoCount < MAX_COUNT) {
						phoneNo[phnNoCount] = pCur.getString(pCur
								.getColumnIndex(Phone.NUMBER));
						numberType[phnNoCount] = pCur.getInt(pCur
								.getColumnIndex(Phone.TYPE));
						phoneNo[phnNoCount].replaceAll(
						"\\D", "");
						phoneNo[phnNoCount].replaceAll(
						"&", "");
						phnNoCount++;
					}
				}
			}
           }
           catch (Exception e) {
            FLSUtils.e(TAG,"exception while querying for phone numbers " + e.getMessage());
           }finally{
               if (pCur != null) {
                   pCur.close();
               }
           }

			//For fetching more email addresses from single contact ID
			emailCur = cr.query(Email.CONTENT_URI,
					null,new String(Email.CONTACT_ID + " = ?"),new String[] { id }, null);
			int emailCount = 0;
			emailContact[0] = NONE;
			emailContact[1] = NONE;
			emailContact[2] = NONE;
			emailContact[3] = NONE;
			emailContact[4] = NONE;
           try {
				if (emailCur != null) {
					if (emailCur.getCount() > 0) {
						while (emailCur.moveToNext() && emailCount < MAX_COUNT) {
							emailContact[emailCount] = emailCur
									.getString(emailCur
											.getColumnIndex(Email.ADDRESS));
							emailType[emailCount] = emailCur
									.getInt(emailCur.getColumnIndex(Email.TYPE));
							emailCount++;
						}
					}
				}
            }catch (Exception e) {
                FLSUtils.e(TAG,"exception while querying email details " + e.getMessage());
		} finally{
                if (emailCur != null) {
                    emailCur.close();
                }
            }

            try {
                // Entry shape, e.g.
                // {"contactName":"Ann","contactNumber1":"555-0100","contactNumberType1":2,"contactNumber2":"none","contactNumberType2":0,...}
                // through suffix 5. A null name leaves the contactName key out.
                JSONObject phnContact = new JSONObject();
                phnContact.put(CONTACT_NAME, name);
                for (int numb = 0; numb < MAX_COUNT; numb++) {
                    int j = numb + 1;
                    phnContact.put(CONTACT_NUMBER + j, phoneNo[numb]);
                    phnContact.put(CONTACT_NUMBER_TYPE + j, numberType[numb]);
                    phnContact.put(CONTACT_EMAIL + j, emailContact[numb]);
                    phnContact.put(CONTACT_EMAIL_TYPE + j, emailType[numb]);
                }
                simPhoneContacts.put(phnContact);
            } catch (JSONException e) {
                // A JSON failure drops only this contact's entry.
                e.printStackTrace();
            }
        }
        } catch (Exception e) {
            // An exception here ends the scan; entries appended so far stay in the returned array.
            FLSUtils.e(TAG,"Exception while retrieving phone contacts " +e.getMessage());
        } finally{
            if (cur != null) {
                cur.close();
            }
        }
        if(simPhoneContacts != null) {
            FLSUtils.d(TAG, "total contacts after getPhoneContacts " + simPhoneContacts.length());
        }
        return simPhoneContacts;
    }
        
    /**
     * Exact match of name and type against the accounts from FLSUtils.fetchAllAccounts; a null
     * account_name never matches, so such contacts are exported.
     */
    private static boolean isAccountAssociated(Context context, String account_name, String account_type) {
    	
        Account[] accounts = FLSUtils.fetchAllAccounts(context);
		for (Account account : accounts) {
			if (account.name.equals(account_name) && account.type.equals(account_type)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Starts a new array; returns null when the URI has no usable entries.
	 */
	private static JSONArray getSimContacts(Context context, Uri uri) {
		return doGetSimContacts(context, uri, null);
	}

	/**
	 * Appends to the given array; with a null array it behaves like getSimContacts.
	 */
	private static JSONArray getMoreSimContacts(Context context, Uri uri, JSONArray simPhoneContacts) {
		return doGetSimContacts(context, uri, simPhoneContacts);
	}

	/**
	 * Queries the name, number and emails columns and appends one SIM-shaped entry per row. The
	 * result is null whenever the final array is empty. An empty or failed query returns the input
	 * array unchanged.
	 */
	private static JSONArray doGetSimContacts(Context context, Uri uri, JSONArray simPhoneContacts) {
        Cursor cursor = null;

        FLSUtils.d(TAG, "Getting SIM Contacts for " + uri);
        FLSUtils.d(TAG, "===================================================");

        try {
            cursor = context.getContentResolver().query(uri, new String[] {
                    "name", "number", "emails"}, null, null, null);

            // The input array is returned untouched here, so a caller's earlier entries survive a
            // SIM URI with no rows.
            if (cursor == null || cursor.getCount() == 0) {
                FLSUtils.d(TAG, "No SIM contacts found for [" + uri + "]");
                return simPhoneContacts;
            }

            FLSUtils.d(TAG, "Total SIM contacts is " + cursor.getCount());
            if (simPhoneContacts == null) {
                simPhoneContacts = new JSONArray();
            }

            while(cursor.moveToNext()) {
                String simPhoneName = cursor.getString(cursor
                        .getColumnIndex("name"));
                // Null name or number becomes "" before trimming, so the emptiness test below is
                // simple.
                if (simPhoneName == null)
                    simPhoneName = "";
                simPhoneName = simPhoneName.trim();

                String simPhoneNum = cursor.getString(cursor.getColumnIndex("number"));
                if (simPhoneNum == null)
                    simPhoneNum = "";
                simPhoneNum = simPhoneNum.trim();

                // Rows with neither name nor number are dropped even when they have an email.
                if (TextUtils.isEmpty(simPhoneName) && TextUtils.isEmpty(simPhoneNum)){
                    continue;
                }

                String simPhoneEmails;
                // Null emails column becomes the NONE placeholder, which restore skips.
                if (cursor.isNull(cursor.getColumnIndex("emails"))) {
                    simPhoneEmails = SimPhoneContacts.NONE;
                } else {
                    simPhoneEmails = cursor.getString(cursor
                            .getColumnIndex("emails"));
                }

                simPhoneNum.replaceAll("\\D", "");
                simPhoneNum.replaceAll("&", "");

                // Every '|' is removed from the name, e.g. "Ann|Lee" becomes "AnnLee".
                simPhoneName = simPhoneName.replace("|", "");
                // Logs only the first character of each value.
                if (simPhoneName.length() > 1) {
                    FLSUtils.v(TAG, "Contacts name " + simPhoneName.substring(0, 1));
                }
                if (simPhoneNum.length() > 1) {
                    FLSUtils.v(TAG, "Contacts Number " + simPhoneNum.substring(0, 1));
                }
                if (simPhoneEmails.length() > 1) {
                    FLSUtils.v(TAG, "Contacts Emails " + simPhoneEmails.substring(0, 1));
                }

                // Only the three SIM keys are written; restore adds no device-contact rows for
                // such an entry because those keys are absent.
                JSONObject simContact = new JSONObject();
                simContact.put(SIM_CONTACT_NAME, simPhoneName);
                simContact.put(SIM_CONTACT_NUMBER, simPhoneNum);
                simContact.put(SIM_CONTACT_EMAIL, simPhoneEmails);
                simPhoneContacts.put(simContact);
             }
        } catch (JSONException e) {
            /* Catch json exception when adding items to jsonObject */
            FLSUtils.d(TAG, "json exception: " + e);
        } catch (Exception e) {
            // Other failures are logged, and entries appended before the failure are kept.
            FLSUtils.d(TAG, "Exception reading SIM Contacts for " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (simPhoneContacts != null) {
            FLSUtils.d(TAG, "Total SIM contacts backed up: " + simPhoneContacts.length());
        }

        // An empty result becomes null, which makes backupContacts fall back to the single-SIM
        // URI.
        if (simPhoneContacts != null && simPhoneContacts.length() == 0) {
        	simPhoneContacts = null;
            FLSUtils.d(TAG, "No contacts found for [" + uri + "]");
        }
        return simPhoneContacts;
    }


}

/*
 * Turns a list of parsed vCards into Android contacts and reports how many were imported and how
 * many were skipped. insertContact first looks up the saved account in the device's account list.
 * For each card it then builds one batch of provider operations: a RawContacts insert, then data
 * rows that all point back to it. It applies that batch on its own. setInterrupted sets a flag
 * that the loop checks before each card, so an import can be stopped between cards.
 */
package com.motorola.migrate.featurephone;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import com.motorola.frictionless.common.FLSPreferences;
import com.motorola.frictionless.common.FLSUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Inserts parsed vCards into the contacts provider.
 */
public class VCardUtils {

    private static final String TAG = "VCardUtils";
    /**
     * True on every build type except "user"; it only controls the extra debug and verbose
     * logging.
     */
    private static final boolean DEBUG = !"user".equals(Build.TYPE);
    /**
     * insertContact never clears this flag, so once it is set to true, later calls on the same
     * instance stop at the first card until setInterrupted(false) is called.
     */
    private boolean mIsInterrupted = false;

    /**
     * Returns {imported, skipped}. A card whose batch throws, or that is never reached after an
     * interrupt, is in neither count. Example: five cards, one with no name parts and no phones,
     * one whose batch fails, gives {3, 1}.
     */
    protected int[] insertContact(List<VCard> vcards, Context context) {
        FLSUtils.d(TAG, "insertContact()");

        // A null or empty list returns {0, 0} before any account or preference lookup.
        if (vcards == null || vcards.size() < 1) {
            return new int[] {0, 0};
        }

        // build the list of all the available accounts on device
        final Account[] accountList = FLSUtils.fetchAllAccounts(context);
        final int numAcct = accountList.length;

        // save selected account info fo lookup
        int selectedAccountIdx = -1;
        // Both the saved name and the saved type must equal those of one device account. If no
        // account matches, the index stays -1.
        final String selectedAccountName = FLSPreferences.getSavedAccountName(context);
        final String selectedAccountType = FLSPreferences.getSavedAccountType(context);
        if (accountList.length > 0) {
            // loop thru list and find index for the same selectedAccount
            for (int i = 0; i < accountList.length; i++) {
                // Takes the first account whose name and type both match. If the saved name is
                // null, equals returns false and the index stays -1.
                if (accountList[i].name.equals(selectedAccountName)
                        && accountList[i].type.equals(selectedAccountType)) {

                    selectedAccountIdx = i;
                    break;
                }
            }
        }

        if (DEBUG) {
            FLSUtils.d(TAG, "----> got [" + numAcct + "] accounts!");
            FLSUtils.d(TAG, "----> got [" + vcards.size() + "] vcards!");
        }

        int imported = 0;
        int skipped = 0;
        for (VCard v : vcards) {

            // The flag is only checked here, so the card already being inserted always finishes
            // its batch.
            if (mIsInterrupted) {
                break;
            }

            v.dump();

            // check if any interesting vcf fields present or not
            if (v.getName().getGiven() == null
                    && v.getName().getFormattedName() == null
                    && v.getName().getFamily() == null
                    && v.mPhone.size() <= 0) {

                // It was a vCard with no usable info at all, skip
                if (DEBUG) {
                    FLSUtils.v(TAG, "----> skipping vcard with invalid data: phone=[" + v.mPhone + "],");
                }
                // A card counts as skipped only when it has no given, formatted or family name and
                // no phones. Email, URL, address or photo alone do not keep it.
                skipped++;
                continue;
            }

            // save this vcard
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // This insert must stay at index 0 of ops. Every data row below uses
            // withValueBackReference(..., 0) to read the new raw contact id from its result, so
            // reordering would attach rows to the wrong id.
            final ContentProviderOperation.Builder contactsBuilder = ContentProviderOperation
                    .newInsert(RawContacts.CONTENT_URI);
            if (selectedAccountIdx >= 0) {
                contactsBuilder.withValue(RawContacts.ACCOUNT_NAME,
                        accountList[selectedAccountIdx].name);
                contactsBuilder.withValue(RawContacts.ACCOUNT_TYPE,
                        accountList[selectedAccountIdx].type);
            } else {
                // When no saved account matches, null account name and type create the raw contact
                // without an account.
                contactsBuilder.withValue(RawContacts.ACCOUNT_NAME, null);
                contactsBuilder.withValue(RawContacts.ACCOUNT_TYPE, null);
            }

            ops.add(contactsBuilder.build());

            // Adds one StructuredName row that holds only the name parts that are non-null.
            if (v.getName() != null) {
                ContentProviderOperation.Builder nameBuilder =
                        ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

                if (v.getName().getFormattedName() != null) {
                    nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, v.getName().getFormattedName());
                }

                if (v.getName().getPrefix() != null) {
                    nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, v.getName().getPrefix());
                }

                if (v.getName().getFamily() != null) {
                    nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, v.getName().getFamily());
                }

                if (v.getName().getGiven() != null) {
                    nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, v.getName().getGiven());
                }

                if (v.getName().getMiddle() != null) {
                    nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, v.getName().getMiddle());
                }

                if (v.getName().getSuffix() != null) {
                    nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, v.getName().getSuffix());
                }

                ops.add(nameBuilder.build());
            }

            // email
            if (v.mEmail != null) {
                // Adds one Email row per address, each tagged TYPE_HOME whatever type the card
                // gave.
                for (String email : v.mEmail) {
                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA1, email)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, Email.TYPE_HOME)
                            .build());
                }
            }

            // url
            if (v.url != null) {
                // At most one Website row is written, from the single url field.
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.DATA1, v.url)
                        .build());
            }

            // address
            if (v.address != null) {
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, v.address)
                        .build());
            }

            // phone
            if (v.mPhone != null) {
                // Adds one Phone row per number, and this loop has no check for duplicate numbers.
                for (VCard.Phone phone : v.mPhone) {

                    ContentProviderOperation.Builder phoneBuilder =
                            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

                    phoneBuilder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.number);

                    // The first matching test decides the type, so a number that is both mobile
                    // and work is stored as mobile. A number that matches none of the tests also
                    // falls back to mobile.
                    if (phone.isMobile()) {
                        phoneBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_MOBILE);
                    } else if (phone.isHome()) {
                        phoneBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_HOME);
                    } else if (phone.isWork()) {
                        phoneBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_WORK);
                    } else if (phone.isMain()) {
                        phoneBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_MAIN);
                    } else if (phone.isPager()) {
                        phoneBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_PAGER);
                    } else if (phone.isWorkFax()) {
                        phoneBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_FAX_WORK);
                    } else if (phone.isHomeFax()) {
                        phoneBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_FAX_HOME);
                    } else {
                        phoneBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_MOBILE);
                    }

                    ops.add(phoneBuilder.build());
                }
            }

            // photo
            if (v.photo != null) {
                // The Base64 photo is decoded to a bitmap, re-encoded as JPEG at quality 100 and
                // stored in DATA15.
                Bitmap bitmap = null;
                try {
                    byte[] data = Base64.decode(v.photo ,Base64.DEFAULT);
                    // If the bytes are not a decodable image, bitmap is null and compress throws.
                    // The catch logs it and the contact is still saved, just without a photo.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            // Photo contains RAW_CONTACT_ID so pull it from first operation
                            .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.DATA15, stream.toByteArray())
                            .build());
                } catch (Exception e) {
                    // A photo failure only drops the photo row; the rest of ops is still applied
                    // below.
                    FLSUtils.e(TAG, "Exception while trying to decode contact image bitmap! e=[" + e.getMessage() + "]");
                } finally {
                    if (bitmap != null) {
                        // Frees the decoded bitmap's memory once its JPEG bytes have been copied
                        // out, or after a failure.
                        bitmap.recycle();
                    }
                }
            }

            // save this contact to android provider
            try {
                // All of this card's operations go in one applyBatch call. If it throws, the
                // exception is dropped and imported is not incremented.
                context.getContentResolver().applyBatch(
                        ContactsContract.AUTHORITY, ops);
                imported++;
            } catch (Exception e) {
                // on any exception the contact is not persisted
            }
        }

        FLSUtils.d(TAG, "----> inserted [" + imported + "] contacts!");
        // skipped counts only cards with no usable data, so cards whose insert failed show up as a
        // shortfall in imported.
        return new int[] {imported, skipped};
    }

    /**
     * Takes effect when insertContact starts its next card, and stays set until it is called again
     * with false.
     */
    public void setInterrupted(boolean isInterrupted) {
        mIsInterrupted = isInterrupted;
    }
}

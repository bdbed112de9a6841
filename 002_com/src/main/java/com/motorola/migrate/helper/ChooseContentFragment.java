/*
 * Builds the content-selection screen of a migration flow as a preference list: one non-persisted
 * checkbox for each data category the migration mode allows, plus a contacts checkbox whose
 * summary opens a dialog for choosing where contacts are saved. The mode is read from the
 * arguments set by instance(). onCreate uses it to load the mode's XML layout, add the checkboxes
 * and set the host activity's Next button, which is enabled only while at least one of the mode's
 * choices is checked. The chosen contacts account is not kept here; it is stored through
 * FLSUtils.setSimContactAccount, where null means save to phone, and each pick is also reported to
 * session analytics. onResume rebuilds mAccounts, which backs the picker dialog, and a new account
 * can be created through AccountManager, whose callback records that account as the selection.
 */
package com.motorola.migrate.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.motorola.frictionless.common.DataType;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.MigrateMode;
import com.motorola.frictionless.common.MigrateMode.UserChoice;
import com.motorola.frictionless.common.MultiUserUtility;
import com.motorola.frictionless.common.analytics.MigrateAttempt.AccountPicked;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.writer.ChooseContentActivity;
import com.motorola.migrate.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ChooseContentFragment extends PreferenceFragment {
    private static final String TAG = FLSUtils.SummaryTag.FS_Wtr.prefix("ChooseFrag");

    /**
     * Key of the PreferenceCategory in each mode's XML layout; every checkbox lookup in this class
     * searches inside it.
     */
    private static final String PREFKEY_CONTENT_CAT = "prefkey_choosecontent";
    private static final String PREFKEY_GOOGLE_ACCOUNT_FOR_CONTACTS = "prefkey_google_account";
    /**
     * Request code for a GoogleAccountPref picker; onActivityResult writes the returned name and
     * type into that preference.
     */
    private static final int REQCODE_CHOOSE_ACCOUNT_FOR_CONTACTS = 100;
    /**
     * Request code whose result sets the stored contacts account directly and then returns before
     * the GoogleAccountPref handling.
     */
    private static final int REQCODE_CHOOSE_ACCOUNT_FOR_SIM_PHONE_CONTACTS = 102;
    /**
     * In the all-accounts passes, accounts of this type are skipped so that Google accounts, which
     * are gathered separately, are not listed twice.
     */
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    /**
     * Equals UserChoice.LOCAL_CONTACTS.name(), so when that choice is in the mode it is counted by
     * initNextButton and getCheckedDataTypes like the generated checkboxes, even though it comes
     * from the XML layout.
     */
    private static final String PREF_KEY_LOCAL_CONTACTS="LOCAL_CONTACTS";

    /**
     * Cached by getContactsPref after the first lookup.
     */
    private CheckBoxPreference mContactsPref = null;
    private boolean isCurrentUserOwner = true;
    private MigrateMode mMode;
    private int mNumGoogleAccount = 0;
    private FLSUtils.AccountAdapter mAdapter;
    private ArrayList<Account> mAccounts = new ArrayList<Account>();
    /**
     * Contacts provider authority; isContactsAccount checks whether an account type has a sync
     * adapter for it.
     */
    private String mAuthorities = ContactsContract.AUTHORITY;
    /**
     * Lazily built cache from account type to the authorities its sync adapters handle; null until
     * the first query.
     */
    private HashMap<String, ArrayList<String>> mAccountTypeToAuthorities = null;
    private Dialog mAccountDialog;
    /**
     * Index of the confirmed entry in the account dialog. updateAccounts points it at the "save to
     * phone" entry, e.g. 2 when two real accounts precede it.
     */
    private int mItemSel = 0;
    /**
     * Index tapped in the open dialog; it is copied to mItemSel only when OK is pressed.
     */
    private int mItem = 0;
    /**
     * Stores only the mode's enum name under "mode", which getMode later turns back into a
     * MigrateMode.
     */
    public static final ChooseContentFragment instance(MigrateMode mode, boolean isShowHydraPref) {
        ChooseContentFragment f = new ChooseContentFragment();
        Bundle b = new Bundle();
        b.putString("mode", mode.name());
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getMode returns null when the argument is missing or does not name a mode; in that case
        // nothing is built.
        mMode = getMode();
        if (mMode == null) {
            FLSUtils.w(TAG, "Unable to obtain mode");
        } else {
            int layout = 0;
            switch (mMode) {
                case ANDROID: {
                    layout = R.xml.pref_choosecontent_android;
                    // Android mode clears any earlier contacts account, so the screen starts at
                    // save to phone.
                    FLSUtils.setSimContactAccount(null);
                    break;
                }
                case IPHONE: {
                    layout = R.xml.pref_choosecontent_iphone;
                    break;
                }
                case FEATURE: {
                    layout = R.xml.pref_choosecontent_feature;
                    break;
                }
            }
            // Owners get every choice; other users get only the choices MultiUserUtility.hasAccess
            // allows in initContentChoices.
            isCurrentUserOwner = MultiUserUtility.isCurrentUserOwner(getActivity());
            // The XML must be loaded first, because it supplies the category and the contacts
            // checkbox that the following calls look up.
            addPreferencesFromResource(layout);
            initContentChoices(mMode, isCurrentUserOwner);

            // Runs after the checkboxes are added so the count sees them; initCheckboxPref then
            // checks contacts and counts again.
            initNextButton(mMode);
            initCheckboxPref();
            // Starts analytics at PHONE to match the null account that stands for save to phone.
            SessionAnalytics.getAnalytics(getActivity()).setAccountPicked(AccountPicked.PHONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String googlePref = null;
        if (requestCode == REQCODE_CHOOSE_ACCOUNT_FOR_CONTACTS) {
            googlePref = PREFKEY_GOOGLE_ACCOUNT_FOR_CONTACTS;
        } else if (requestCode == REQCODE_CHOOSE_ACCOUNT_FOR_SIM_PHONE_CONTACTS) {
            // getGoogleAccount resolves the returned name among the device's Google accounts and
            // yields null when no name matches.
            if (data != null && data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)) {
                final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                FLSUtils.setSimContactAccount(getGoogleAccount(accountName));
                getContactsPref().setSummary(getSummaryText(
                        getString(R.string.selected_contacts_account, accountName),
                        getResources().getColor(R.color.link_color)));
                SessionAnalytics.getAnalytics(getActivity()).setAccountPicked(
                        AccountPicked.GOOGLE_ACCOUNT);
                initNextButton(mMode);
            }
            // Returns here even when the extras are missing, so this request code never falls
            // through to the GoogleAccountPref branch or to super.
            return;
        }

        // Both name and type extras are required; anything else, including an unknown request
        // code, is logged and passed to super.
        if (googlePref != null
                && data != null
                && data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)
                && data.hasExtra(AccountManager.KEY_ACCOUNT_TYPE)) {
            try {
                // A ClassCastException from a preference of another type is caught and logged
                // below.
                GoogleAccountPref pref = (GoogleAccountPref) getPreferenceManager().findPreference(googlePref);
                pref.setAccount(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
            } catch (Exception e) {
                FLSUtils.w(TAG, "Unable to find preference", e);
            }
        } else {
            FLSUtils.w(TAG, "Received malformed reseponse from account manager. No account chosen");
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            final Preference preference) {
        // Counts the checked boxes again on every click so the Next button follows checkbox
        // toggles.
        initNextButton(mMode);
        boolean result = false;
        if (preference != null
                && preference.getKey().equals(PREFKEY_GOOGLE_ACCOUNT_FOR_CONTACTS)
                && preference.getIntent() != null) {
            // The result comes back in onActivityResult under REQCODE_CHOOSE_ACCOUNT_FOR_CONTACTS.
            startActivityForResult(preference.getIntent(), REQCODE_CHOOSE_ACCOUNT_FOR_CONTACTS);
            result = true;
        } else {
            result =  super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }

    /**
     * Counts the checked boxes whose keys match the mode's choices; missing or unchecked ones add
     * nothing. For example, 3 choices with 1 checked enables Next, and 0 checked disables it.
     * Errors are logged rather than thrown.
     */
    private void initNextButton(final MigrateMode mode) {
        try {
            PreferenceCategory prefCat = (PreferenceCategory) getPreferenceManager().findPreference(PREFKEY_CONTENT_CAT);
            if (prefCat != null && mode.userChoices != null) {
                int numChecked = 0;
                for (UserChoice ch : mMode.userChoices) {
                    CheckBoxPreference p = (CheckBoxPreference) prefCat.findPreference(ch.name());
                    if (p != null && p.isChecked()) {
                        ++numChecked;
                    }
                }
                try {
                    // Fails with a logged ClassCastException if the host activity is not a
                    // ChooseContentActivity.
                    ChooseContentActivity activity = (ChooseContentActivity) getActivity();
                    activity.enableNextButton(numChecked > 0);
                } catch (Exception e) {
                    FLSUtils.w(TAG, "Unable to enable next button", e);
                }
            }
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to add prefs", e);
        }
    }

    /**
     * Each checked choice adds all of its data types in order, and duplicates across choices are
     * kept, so two checked choices with two types each give four entries. Any failure, such as a
     * null mode, yields an empty list.
     */
    public List<DataType> getCheckedDataTypes() {
        try {
            PreferenceCategory prefCat = (PreferenceCategory) getPreferenceManager().findPreference(PREFKEY_CONTENT_CAT);
            MigrateMode mode = getMode();
            List<DataType> list = new ArrayList<>();
            if (prefCat != null) {
                for (UserChoice choice : mode.userChoices) {
                    CheckBoxPreference pref = (CheckBoxPreference) prefCat.findPreference(choice.name());
                    if (pref != null && pref.isChecked()) {
                        list.addAll(Arrays.asList(choice.types));
                    }
                }
            }
            return list;
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to add prefs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Null means contacts are saved to the phone rather than to an account.
     */
    public Account getAccountForSimPhoneContacts() {
        return FLSUtils.getSimContactAccount();
    }

    // Customize preferences by disabling/enabling on displays
    // based on the mode.
    private void initContentChoices(MigrateMode mode, boolean isPrimaryUser) {
        // A mode with exactly one choice disables that checkbox, so it stays checked and Next
        // stays enabled. LOCAL_CONTACTS is skipped because its checkbox comes from the XML layout.
        try {
            PreferenceCategory prefCat = (PreferenceCategory) getPreferenceManager().findPreference(PREFKEY_CONTENT_CAT);
            if (prefCat != null && mode.userChoices != null) {
                boolean isPreferenceToDisable = (mode.userChoices.length == 1) ? true : false;
                for (UserChoice ch : mode.userChoices) {
                    if (ch != UserChoice.LOCAL_CONTACTS) {
                        CheckBoxPreference p = createCheckBoxPref(ch);
                        if (isPreferenceToDisable) {
                            p.setEnabled(false);
                        }
                        if (isPrimaryUser) {
                            prefCat.addPreference(p);
                        } else if (MultiUserUtility.hasAccess(ch.name(), getActivity())) {
                            prefCat.addPreference(p);
                        }
                    }
                }
            }
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to add prefs", e);
        }
    }

    /**
     * Returns null when the key is absent, or, through the caught cast failure, when the
     * preference is not a GoogleAccountPref.
     */
    private Account getGoogleAccountPref(String key) {
        try {
            GoogleAccountPref pref = (GoogleAccountPref) getPreferenceManager().findPreference(key);
            return (pref == null) ? null : pref.getAccount();
        } catch (Exception e) {
            FLSUtils.w(TAG, "Unable to find preference", e);
            return null;
        }
    }

    /**
     * An unknown or null name makes valueOf throw; the exception is swallowed and null is
     * returned.
     */
    private MigrateMode getMode() {
        MigrateMode mode = null;
        if (getArguments().containsKey("mode")) {
            try {
                mode = MigrateMode.valueOf(getArguments().getString("mode"));
            } catch (Exception e) {
            }
        }
        return mode;
    }

    /**
     * Not persisted and checked by default, so every choice starts selected each time the screen
     * is built, whatever was chosen before.
     */
    private CheckBoxPreference createCheckBoxPref(MigrateMode.UserChoice choice) {
        CheckBoxPreference p = new CheckBoxPreference(getActivity());
        p.setKey(choice.name());
        p.setPersistent(false);
        p.setChecked(true);
        p.setTitle(choice.displayResId);
        return p;
    }

    private Account getGoogleAccount() {
       return getGoogleAccount(null);
    }

    /**
     * With a name, returns the first Google account of that name, or null. Without a name, returns
     * the only account when exactly one exists, so two accounts give null. Also records the Google
     * account count.
     */
    private Account getGoogleAccount(String selectedAccName) {
        AccountManager am = AccountManager.get(getActivity());
        Account[] phoneAccounts = am.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
        Account account = null;
        if (phoneAccounts != null) {
            mNumGoogleAccount = phoneAccounts.length;
            if (selectedAccName != null) {
                for (Account acc: phoneAccounts) {
                    if (( acc != null) && (selectedAccName.equals(acc.name)))
                    return acc;
                }
            } else if (phoneAccounts.length == 1) {
                account = phoneAccounts[0];
            }
        }
        return account;
    }

    /**
     * With no name, returns the sole account of any type only when exactly one exists. With a
     * name, matches only non-Google accounts that sync contacts, e.g. an email account with
     * contacts sync enabled.
     */
    private Account getAccounts(String selectedAccName) {
        Account account = null;
        Account[] accounts = FLSUtils.fetchAllAccounts(getActivity());
        if (accounts != null) {
            if (selectedAccName == null) {
                if (accounts.length == 1) {
                    account = accounts[0];
                }
            } else if (accounts != null && accounts.length > 0) {
                for (int i = 0; i < accounts.length; i++) {
                    if (!accounts[i].type.equals(ACCOUNT_TYPE_GOOGLE)) {
                        if (isContactsAccount(accounts[i])) {
                            if ((accounts[i] != null) && (selectedAccName.equals(accounts[i].name))){
                                account = accounts[i];
                                break;
                            }
                        }
                    }
                }
            }
        }
        return account;
    }

    /**
     * True when any account, Google included, has this name and passes isContactsAccount;
     * selectedAccName must be non-null whenever such an account exists.
     */
    private boolean isValidContactAccount(String selectedAccName) {
        boolean isValid = false;
        Account[] accounts = FLSUtils.fetchAllAccounts(getActivity());
        if (accounts != null && accounts != null && accounts.length > 0) {
            for (int i = 0; i < accounts.length; i++) {
                if (isContactsAccount(accounts[i]) && (accounts[i] != null && selectedAccName.equals(accounts[i].name))) {
                    isValid = true;
                    return isValid;
                }
            }
        }
        return isValid;
    }

    /**
     * Builds the dialog list in this order: Google contacts accounts (only when GMS is available),
     * non-Google contacts accounts with non-blank names, then the "save to phone" and "add
     * account" entries. One Google and one email account give [G, E, phone, add] with mItemSel 2.
     * Entries are appended, so callers clear the list first, as onResume does.
     */
    private void updateAccounts() {
        if (FLSUtils.isGMSAvailable(getActivity())) {
            Account[] accounts = FLSUtils.fetchGoogleAccounts(getActivity());
            if (accounts != null && accounts.length > 0) {
                for (int i = 0; i < accounts.length; i++) {
                        if (isContactsAccount(accounts[i])) {
                            mAccounts.add(accounts[i]);
                        }
                 }
             }
        }

        Account[] accounts = FLSUtils.fetchAllAccounts(getActivity());
        if (accounts != null && accounts.length > 0) {
            for (int i = 0; i < accounts.length; i++) {
                if (!accounts[i].type.equals(ACCOUNT_TYPE_GOOGLE)) {
                    // Non-Google accounts with blank names are left out.
                    if (accounts[i].name != null && !accounts[i].name.trim().isEmpty()) {
                        if (isContactsAccount(accounts[i])) {
                            mAccounts.add(accounts[i]);
                        }
                    }
                }
            }
        }

        if (mAccounts != null && mAccounts.size() > 0) {
            mItemSel = mAccounts.size();
        }
        // Pseudo-accounts at the end of the list; the dialog recognises them later by comparing
        // names with these same strings.
        mAccounts.add(new Account(getString(R.string.save_to_phone), "phone"));
        mAccounts.add(new Account(getString(R.string.add_account), getString(R.string.add_account)));

        // The adapter exists only after the dialog has been opened once.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An account type with no registered sync adapters counts as a contacts account. The result is
     * false only when the type has adapters and none of them is for the contacts authority.
     */
    private boolean isContactsAccount(Account account) {
        boolean result = true;
        ArrayList<String> authorities = getAuthoritiesForAccountType(account.type);
        if (mAuthorities != null && authorities != null) {
            result = false;
            if(authorities.contains(mAuthorities)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the cache once per fragment instance from ContentResolver.getSyncAdapterTypes,
     * mapping each account type to every authority it syncs.
     */
    private ArrayList<String> getAuthoritiesForAccountType(String type) {
        if (mAccountTypeToAuthorities == null) {
            mAccountTypeToAuthorities = new HashMap<String, ArrayList<String>>();
            SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();
            for (SyncAdapterType sync : syncs) {
                ArrayList<String> authorities = mAccountTypeToAuthorities.get(sync.accountType);
                if (authorities == null) {
                    authorities = new ArrayList<String>();
                    mAccountTypeToAuthorities.put(sync.accountType, authorities);
                }
                authorities.add(sync.authority);
            }
        }
        return mAccountTypeToAuthorities.get(type);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the account list and cancels any open picker dialog so it does not outlive the
        // attachment.
        mAccounts.clear();
        if (mAccountDialog != null && mAccountDialog.isShowing()) {
            mAccountDialog.cancel();
            mAccountDialog = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing first keeps the list from growing on each resume, since updateAccounts only
        // appends.
        clearList();
        updateAccounts();
    }

    private void clearList() {
        mAccounts.clear();
    }

    /**
     * Opens the account picker only while contacts is checked. The preselected row is derived from
     * the current summary text, and the default prompt counts as "save to phone".
     */
    public void onSummaryClick(View view) {
        if (getContactsPref().isChecked()) {
            mAdapter = new FLSUtils.AccountAdapter(getActivity(), mAccounts, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String preferenceSummary = getContactsPref().getSummary().toString();
            if (preferenceSummary.equals(getString(R.string.choose_account))) {
                preferenceSummary = getString(R.string.save_to_phone);
            }

            // The bounds check comes first so getItem is never called out of range. If the
            // remembered row's name is not in the summary, the first row whose name appears
            // anywhere in the summary is used instead.
            if(mItemSel < mAdapter.getCount() &&
                    !preferenceSummary.contains(((Account)mAdapter.getItem(mItemSel)).name)) {
                for(int selIdx = 0; selIdx < mAdapter.getCount(); selIdx++) {
                    if (preferenceSummary.contains(((Account)mAdapter.getItem(selIdx)).name)) {
                        mItemSel = selIdx;
                        break;
                    }
                }
            }
            // Seeding mItem lets OK without any tap confirm the preselected row.
            mItem = mItemSel;

            builder.setSingleChoiceItems(mAdapter, mItemSel,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mItem = item;
                }
            });

            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The row is read at OK time, so the last tap wins.
                    final Account selectedAccount = (Account) mAdapter.getItem(mItem);
                    // Creating an account does not change the selection here;
                    // completeCallbackLogin records the new account later.
                    if (selectedAccount.name.equals(getString(R.string.add_account))) {
                        createAccount();
                    } else if (selectedAccount.name.equals(getString(R.string.save_to_phone))) {
                        // Null is the stored value for saving to the phone.
                        FLSUtils.setSimContactAccount(null);
                        getContactsPref().setSummary(getSummaryText(
                                getString(R.string.choose_account),
                                getResources().getColor(R.color.link_color)));
                        SessionAnalytics.getAnalytics(getActivity()).setAccountPicked(AccountPicked.PHONE);
                    } else {
                         FLSUtils.setSimContactAccount(selectedAccount);
                         getContactsPref().setSummary(getSummaryText(
                         getString(R.string.selected_contacts_account, selectedAccount.name),
                         getResources().getColor(R.color.link_color)));

                         // The analytics category follows the account type, compared without
                         // regard to case.
                         if (selectedAccount.type.equalsIgnoreCase(ACCOUNT_TYPE_GOOGLE)) {
                            SessionAnalytics.getAnalytics(getActivity()).setAccountPicked(
                                    AccountPicked.GOOGLE_ACCOUNT);
                         } else {
                            SessionAnalytics.getAnalytics(getActivity()).setAccountPicked(
                                    AccountPicked.NON_GOOGLE_ACCOUNT);
                         }
                    }
                    // Remembered as the preselected row the next time the dialog opens.
                    mItemSel = mItem;
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancels the dialog and drops the reference so onDetach does not act on it
                    // again.
                    mAccountDialog.cancel();
                    mAccountDialog = null;
                }
            });
            mAccountDialog = builder.create();
            // Outside taps do not dismiss the dialog; only its buttons close it.
            mAccountDialog.setCanceledOnTouchOutside(false);
            mAccountDialog.show();
        }
    }

    /**
     * Sets the contacts checkbox, resets the summary to the prompt (link color when checked, grey
     * when not) and counts again. The account stored in FLSUtils is left unchanged.
     */
    public void onCheckboxClicked(boolean isChecked) {
        getContactsPref().setChecked(isChecked);
        getContactsPref().setSummary(getSummaryText(
                getString(R.string.choose_account),
                isChecked ? getResources().getColor(R.color.link_color) :
                        getResources().getColor(android.R.color.darker_gray)));
        initNextButton(mMode);
    }

    /**
     * Starts with contacts checked and the prompt summary shown.
     */
    private void initCheckboxPref() {
        getContactsPref().setSummary(getSummaryText(
                getString(R.string.choose_account),
                getResources().getColor(R.color.link_color)));
        onCheckboxClicked(true);
    }

    /**
     * Requires the XML layout to be loaded; if the category or key is absent, the lookup fails or
     * returns null.
     */
    private CheckBoxPreference getContactsPref() {
        if(mContactsPref == null) {
            PreferenceCategory prefCat = (PreferenceCategory) getPreferenceManager().findPreference(PREFKEY_CONTENT_CAT);
            mContactsPref = (CheckBoxPreference) prefCat.findPreference(PREF_KEY_LOCAL_CONTACTS);
        }
        return mContactsPref;
    }

    /**
     * Colors the text from the first line separator character ('\n' on Android) to the end,
     * leaving the first line in the default color. For example, "Save\nAcct" gets a span from 4 to
     * 9. Text with no separator gives an empty span from length to length.
     */
    private Spannable getSummaryText(String text, int color) {
        Spannable summaryText = new SpannableString(text);
        int startIndicies = 0;
        char[] sampleText = text.toCharArray();
        for (char ch : sampleText) {
            if(ch == System.getProperty("line.separator").charAt(0)) {
                break;
            }
            startIndicies++;
        }
        summaryText.setSpan(new ForegroundColorSpan(color),
                startIndicies, text.length(), 0 /* flags */);
        return summaryText;
    }

    /**
     * Asks AccountManager to add a Google account when GMS is available, otherwise an email
     * account. The options bundle is passed to that authenticator, and the outcome arrives in
     * completeCallbackLogin.
     */
    private void createAccount() {
        AccountManager am = AccountManager.get(getActivity());
        Bundle addAccountOptionsBundle = new Bundle();
        addAccountOptionsBundle.putCharSequence("introMessage",
                getResources().getString(R.string.create_an_account_desc));
        addAccountOptionsBundle.putBoolean("allowSkip", true);
        String accountType = FLSUtils.isGMSAvailable(getActivity()) ?
                ACCOUNT_TYPE_GOOGLE : "com.android.email";
        am.addAccount(accountType, null, null, addAccountOptionsBundle, getActivity(),
                completeCallbackLogin, null);
    }

    /**
     * Acts only when the result carries an account name. With GMS, any account is accepted and
     * resolved among Google accounts; without it, the account must sync contacts and is resolved
     * among non-Google accounts. Cancellation and errors are only printed and leave the selection
     * unchanged.
     */
    private AccountManagerCallback<Bundle> completeCallbackLogin = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                if ((future != null) && (future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME) != null)) {
                    if (FLSUtils.isGMSAvailable(getActivity()) ||
                            isValidContactAccount(future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME))) {
                        final String accountName = future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME);
                        getContactsPref().setSummary(getSummaryText(
                                getString(R.string.selected_contacts_account, accountName),
                                getResources().getColor(R.color.link_color)));
                        if (FLSUtils.isGMSAvailable(getActivity())) {
                             FLSUtils.setSimContactAccount(getGoogleAccount(accountName));
                             SessionAnalytics.getAnalytics(getActivity()).setAccountPicked(
                                     AccountPicked.GOOGLE_ACCOUNT);
                        } else {
                            FLSUtils.setSimContactAccount(getAccounts(accountName));
                            SessionAnalytics.getAnalytics(getActivity()).setAccountPicked(
                                    AccountPicked.NON_GOOGLE_ACCOUNT);
                        }

                        // Sets the Next button again after the selection changes.
                        initNextButton(mMode);
                   }
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            }
        }
    };
}

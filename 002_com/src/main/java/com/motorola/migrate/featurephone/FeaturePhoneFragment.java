/*
 * Runs a step-by-step wizard that helps a user move contacts from an older phone over Bluetooth.
 * The steps are: choose a destination account, choose the old phone's brand, say whether it has
 * Bluetooth, then watch instruction screens with videos for turning on Bluetooth, making the phone
 * visible and pairing, ending in a scan dialog. Every step is a child of one ViewFlipper. onClick
 * moves forward with showNext and handleBackKey moves back with showPrevious, and each move also
 * sets the toolbar title, focus and analytics check-ins. The account list is rebuilt in each
 * onResume, and the last started video is recorded so onPause can reset it.
 */
package com.motorola.migrate.featurephone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.motorola.frictionless.common.FLSPreferences;
import com.motorola.frictionless.common.FLSUtils;
import com.motorola.frictionless.common.analytics.CheckinManager;
import com.motorola.frictionless.common.analytics.MigrateAttempt;
import com.motorola.frictionless.common.analytics.MigrateScreen;
import com.motorola.frictionless.common.analytics.SessionAnalytics;
import com.motorola.frictionless.writer.MigrateLaunchActivity;
import com.motorola.migrate.R;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class FeaturePhoneFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, set in onAttach and cleared in onDetach. onCreate and onCreateView read it,
     * so they rely on onAttach having run first; most click and back handlers check it for null.
     */
    private Activity mActivity = null;

    private Button mTransferNextBtn;

    private ListView mListView;

    private ListView mBrandListView;

    private Button mOldNextBtn;

    private TextView mVisibility;

    private Spinner mSpinner;

    ArrayAdapter<String> mBrandArrAdapter;

    ArrayAdapter<String> mArrayAdapter;

    /**
     * Destination name and type chosen in the spinner. The pair ("phone" name string, "phone"
     * type) means saving to the device. Both are written to preferences when the first screen's
     * Next is pressed.
     */
    private String mSelectedAccount;

    private String mSelectedAccountType;

    /**
     * Sync authorities an account type must offer to be listed; with only the contacts provider
     * here, accounts that cannot sync contacts are filtered out by isContactsAccount.
     */
    private String[] mAuthorities = new String[] {
            "com.android.contacts"
    };

    /**
     * Backing list of the spinner's adapter. updateAccounts fills it with real accounts and then
     * appends two pseudo entries, so the adapter shows it after notifyDataSetChanged.
     */
    private ArrayList<Account> mAccounts = new ArrayList<Account>();

    /**
     * Screen ids are ViewFlipper child indexes. With the transfer screen at 0, the forward order
     * is transfer contacts, brand, Bluetooth support, turn on Bluetooth, visibility and pairing,
     * matching the showNext/showPrevious steps in onClick and handleBackKey.
     */
    private static final int BRAND_PICKER_SCREEN_ID = 0x00000001;

    private static final int BT_SUPPORT_SCREEN_ID = 0x00000002;

    private static final int TURN_ON_BT_SCREEN_ID = 0x00000003;

    private static final int TURN_ON_VISIBILITY_SCREEN_ID = 0x00000004;

    private static final int START_PAIRING_SCREEN_ID = 0x00000005;

    private static final int TRANSFER_CONTACTS_SCREEN_ID = 0x00000000;

    private ViewFlipper mViewFlipper;

    private FLSUtils.AccountAdapter mAdapter;

    /**
     * Cache from account type to the authorities of its sync adapters, built on the first lookup
     * and reused for the life of the fragment.
     */
    private HashMap<String, ArrayList<String>> mAccountTypeToAuthorities = null;

    private ImageView mBtStart;

    private ImageView mVisibilityStart;

    private VideoView mBtVideo;

    private VideoView mVisibilityVideo;

    private VideoView mPairingVideo;

    private ImageView mPairingStart;

    private ProgressBar mProgressBT;

    private ProgressBar mProgressVisibility;

    private ProgressBar mProgressPairing;

    /**
     * Answer to the Bluetooth question. True by default and after "don't know"; only the "not
     * supported" row, or an unlisted position, sets it false.
     */
    private boolean mHasBtInOldPhone = true;

    /**
     * Row positions in the bt_options_list array, compared against the clicked position in the
     * Bluetooth list's click handler.
     */
    private static final int BT_SUPPORTED = 0x00000000;

    private static final int BT_NOT_SUPPORTED = 0x00000001;

    private static final int BT_SUPPORT_DONT_KNOW = 0x00000002;

    private TextView mBtBody;

    /**
     * Set when the user picks "don't know"; while true, old_phone_next shows the tips dialog
     * instead of advancing.
     */
    private boolean mHasBtDontKnow = false;

    private Toolbar mToolbar;

    /**
     * Holds this fragment so the anonymous listeners and onClick can remove it in a fragment
     * transaction.
     */
    private Fragment mFragment;

    /**
     * Tips dialog opened from the Bluetooth list, kept so onDetach can cancel it if it is still
     * showing.
     */
    private AlertDialog mDialog = null;

    /**
     * Toggled on every tap that pauses a playing video and passed to VideoUtility.startVideoPlay.
     * It is reset to false whenever a screen changes or a play button is handled.
     */
    private boolean mIsPaused = false;

    /**
     * The widgets of the most recently started video, recorded by setCurrentVideoView and restored
     * by resetVideoView in onPause.
     */
    private ProgressBar mCurrentProgress;

    private ImageView mThmbView;

    private VideoView mCurrentVideo;

    private ImageView mCurrentStart;

    /**
     * Shared by all three video views. On ACTION_DOWN it pauses the touched video and flips
     * mIsPaused, but only when that video's progress bar is INVISIBLE, so taps while the spinner
     * still shows are ignored.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                switch (v.getId()) {
                    case R.id.bt_video_player:
                        if (mProgressBT.getVisibility() == View.INVISIBLE) {
                            VideoUtility.pauseVideo((VideoView) v, mBtStart);
                            mIsPaused = !mIsPaused;
                        }
                        break;
                    case R.id.visiblility_video_player:
                        if (mProgressVisibility.getVisibility() == View.INVISIBLE) {
                            VideoUtility.pauseVideo((VideoView) v, mVisibilityStart);
                            mIsPaused = !mIsPaused;
                        }
                        break;
                    case R.id.pairing_video_player:
                        if (mProgressPairing.getVisibility() == View.INVISIBLE) {
                            VideoUtility.pauseVideo((VideoView) v, mPairingStart);
                            mIsPaused = !mIsPaused;
                        }
                        break;
                }
                // Consuming ACTION_DOWN returns true so the view keeps the gesture; any other
                // action returns false.
                return true;
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feature_phone, container, false);

        mViewFlipper = (ViewFlipper) view.findViewById(R.id.viewflipper);

        //Step Tranfer Contacts
        mTransferNextBtn = (Button) view.findViewById(R.id.transfer_contacts_next);

        mSpinner = (Spinner) view.findViewById(R.id.account_spinner);

        // The adapter is given mAccounts itself, so updateAccounts only has to change the list and
        // notify. The third argument is passed as given to FLSUtils.AccountAdapter.
        mAdapter = new FLSUtils.AccountAdapter(mActivity, mAccounts, true);
        mSpinner.setAdapter(mAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Entries are told apart by comparing their name with localized strings. The "add
                // account" pseudo entry disables Next and starts account creation; "save to phone"
                // selects the device; anything else is a real account.
                Account selectedAccount = (Account) parent.getItemAtPosition(position);
                if (selectedAccount.name.equals(getString(R.string.add_account))) {
                    updateNextButton(false);
                    createAccount();
                } else if (selectedAccount.name.equals(getString(R.string.save_to_phone))) {
                    mSelectedAccount = getString(R.string.phone);
                    mSelectedAccountType = "phone";
                    SessionAnalytics.getAnalytics(mActivity).setAccountPicked(
                            MigrateAttempt.AccountPicked.PHONE);
                    updateNextButton(true);
                } else {
                    mSelectedAccount = selectedAccount.name;
                    mSelectedAccountType = selectedAccount.type;
                    // The account type is compared case-insensitively with the Google type only to
                    // tag analytics; the stored selection is the same either way.
                    if (mSelectedAccountType.equalsIgnoreCase("com.google")) {
                        SessionAnalytics.getAnalytics(mActivity).setAccountPicked(
                                MigrateAttempt.AccountPicked.GOOGLE_ACCOUNT);
                    } else {
                        SessionAnalytics.getAnalytics(mActivity).setAccountPicked(
                                MigrateAttempt.AccountPicked.NON_GOOGLE_ACCOUNT);
                    }
                    updateNextButton(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //Step Old Brand
        mBrandListView = (ListView) view.findViewById(R.id.brand_list_view);
        // Built here but attached to the list only when the first screen's Next is pressed, in
        // onClick.
        mBrandArrAdapter = new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_list_item_single_choice, getResources().getStringArray(
                        R.array.brand_array));
        mBrandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int whichBrand, long arg3) {
                // Each tap stores the brand in both analytics and preferences. old_phone_next
                // reads the preference back to choose the Bluetooth location text.
                SessionAnalytics.getAnalytics(mActivity).setFpBrandName(
                        mBrandArrAdapter.getItem(whichBrand));
                FLSPreferences.setFpBrandName(mActivity.getApplicationContext(),
                        mBrandArrAdapter.getItem(whichBrand));
            }
        });

        //Step Old BT Support
        mListView = (ListView) view.findViewById(R.id.old_phone_list_view);
        mOldNextBtn = (Button) view.findViewById(R.id.old_phone_next);
        // Like the brand adapter, attached only when brand_next is pressed, which also resets the
        // checked row.
        mArrayAdapter = new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_list_item_single_choice, getResources().getStringArray(
                        R.array.bt_options_list));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int btSupport, long arg3) {
                // Maps the checked row to the two flags. For example, position 1
                // (BT_NOT_SUPPORTED) gives has-BT false and Next enabled, so old_phone_next then
                // leaves the wizard through the no-Bluetooth branch.
                switch (btSupport) {
                    case BT_SUPPORTED:
                        mOldNextBtn.setEnabled(true);
                        mHasBtInOldPhone = true;
                        mHasBtDontKnow = false;
                        break;
                    case BT_NOT_SUPPORTED:
                        mOldNextBtn.setEnabled(true);
                        mHasBtInOldPhone = false;
                        mHasBtDontKnow = false;
                        break;
                    // "Don't know" disables Next and shows tips. Pressing OK keeps both flags
                    // true, so Next stays disabled until another row is picked.
                    case BT_SUPPORT_DONT_KNOW:
                        mOldNextBtn.setEnabled(false);
                        mHasBtInOldPhone = true;
                        mHasBtDontKnow = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                mActivity);
                        builder.setTitle(R.string.bt_tips);
                        builder.setMessage(R.string.bt_tips_message);
                        builder.setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichBtn) {
                                        mHasBtDontKnow = true;
                                        mHasBtInOldPhone = true;
                                        dialog.dismiss();
                                        mDialog = null;
                                    }
                                });
                        mDialog = builder.create();
                        // Touching outside does not dismiss the tips; the user closes them with
                        // OK.
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                        break;
                    // Any position beyond the three known rows counts as no Bluetooth, without
                    // changing the Next button.
                    default:
                        mHasBtInOldPhone = false;
                        mHasBtDontKnow = false;
                        break;
                }
            }
        });
        mBtBody = (TextView) view.findViewById(R.id.bt_body);
        // Makes the Bluetooth body text scroll inside its TextView when it is longer than the
        // visible area.
        mBtBody.setMovementMethod(new ScrollingMovementMethod());
        mVisibility = (TextView) view.findViewById(R.id.visible_body);
        // Adds a "learn more" link in the theme's link color to the visibility body text.
        FLSUtils.addLink(mVisibility, getString(R.string.learn_more),
                "http://www.phone-transfer-help.example/learn",
                getResources().getColor(R.color.link_color));

        view.setFocusableInTouchMode(true);

        mBtVideo = (VideoView) view.findViewById(R.id.bt_video_player);
        mVisibilityVideo = (VideoView) view.findViewById(R.id.visiblility_video_player);
        mPairingVideo = (VideoView) view.findViewById(R.id.pairing_video_player);

        mBtStart = (ImageView) view.findViewById(R.id.start_bt_play);
        mVisibilityStart = (ImageView) view.findViewById(R.id.start_visiblility_play);
        mPairingStart = (ImageView) view.findViewById(R.id.start_pairing_play);

        mProgressBT = (ProgressBar) view.findViewById(R.id.progressBarBT);
        mProgressVisibility = (ProgressBar) view.findViewById(R.id.progressBarVisibility);
        mProgressPairing = (ProgressBar) view.findViewById(R.id.progressPairing);

        // One listener serves all three videos and picks the matching play icon and progress bar
        // by view id.
        mBtVideo.setOnTouchListener(onTouchListener);
        mVisibilityVideo.setOnTouchListener(onTouchListener);
        mPairingVideo.setOnTouchListener(onTouchListener);

        // The toolbar is looked up only on L-compatible builds, so elsewhere it stays null; every
        // setTitle call in this class is behind the same check.
        if (FLSUtils.isAndroidLCompatible()) {
            mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        }
        return view;
    }

    /**
     * Returns true, meaning the key was handled, whenever the flipper exists, and false before the
     * view is created. On the first screen it cancels the whole migration: it removes the
     * fragment, records a user cancel and a cancelled result, returns to MigrateLaunchActivity and
     * finishes. On later screens it steps back one child and restores that screen's title.
     */
    public boolean handleBackKey() {
        if (mViewFlipper != null) {
            switch (mViewFlipper.getDisplayedChild()) {
                case TRANSFER_CONTACTS_SCREEN_ID:
                    if (mActivity != null) {
                        mActivity.getFragmentManager().beginTransaction().remove(mFragment).commit();                        
                        SessionAnalytics.getAnalytics(mActivity).addNewPhoneError(
                                com.motorola.frictionless.common.analytics.Error.USER_CANCEL);
                        SessionAnalytics.getAnalytics(mActivity)
                                .setResult(MigrateAttempt.Result.RESULT_CANCELLED);
                        startActivity(new Intent(mActivity,
                                MigrateLaunchActivity.class));
                        mActivity.finish();
                    }
                    break;
                case BRAND_PICKER_SCREEN_ID:
                    mViewFlipper.showPrevious();
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.alt_intro_title);
                    }
                    break;
                case BT_SUPPORT_SCREEN_ID:
                    mViewFlipper.showPrevious();
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.l_brand_header);
                    }
                    break;
                case TURN_ON_BT_SCREEN_ID:
                    // Leaving the turn-on-Bluetooth screen clears the pause flag and hides its
                    // video so it does not show over the support-question screen.
                    mIsPaused = false;
                    mBtVideo.setVisibility(View.INVISIBLE);
                    mViewFlipper.showPrevious();
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.old_phone_text1);
                    }
                    break;
                case TURN_ON_VISIBILITY_SCREEN_ID:
                    if (mActivity != null) {
                        // The video state is saved before the view is hidden, and the previous
                        // screen's video is then prepared again with the same arguments onClick
                        // uses when moving forward (1 for Bluetooth, 2 for visibility).
                        VideoUtility.saveVisibilityVideoState(mVisibilityVideo);
                        mVisibilityVideo.setVisibility(View.INVISIBLE);
                        mViewFlipper.showPrevious();
                        if (FLSUtils.isAndroidLCompatible()) {
                            mToolbar.setTitle(R.string.bluetooth_started_title);
                            requestFocus(mActivity.findViewById(R.id.bt_body));
                        } else {
                            requestFocus(mActivity.findViewById(R.id.bt_title));
                        }
                        mIsPaused = false;
                        VideoUtility.makeVideoVisible(mBtVideo, mBtStart, mProgressBT,
                                (ImageView) mActivity.findViewById(R.id.thumb_bt_play), mActivity,
                                1);
                    }

                    break;
                case START_PAIRING_SCREEN_ID:
                    // Same pattern one step later: save and hide the pairing video, go back to the
                    // visibility screen and prepare its video again.
                    if (mActivity != null) {
                        VideoUtility.savePairingVideoState(mPairingVideo);
                        mPairingVideo.setVisibility(View.INVISIBLE);
                        mViewFlipper.showPrevious();
                        if (FLSUtils.isAndroidLCompatible()) {
                            mToolbar.setTitle(R.string.visible_title);
                            requestFocus(mActivity.findViewById(R.id.visible_title));
                        } else {
                            requestFocus(mActivity.findViewById(R.id.visible_title));
                        }
                        mIsPaused = false;
                        VideoUtility.makeVideoVisible(mVisibilityVideo, mVisibilityStart,
                                mProgressVisibility,
                                (ImageView) mActivity.findViewById(R.id.thumb_vis_play), mActivity,
                                2);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // The list is cleared and rebuilt on every resume so an account created through
        // createAccount appears, without duplicates from the previous fill.
        super.onResume();
        clearList();
        updateAccounts();

        // Next is disabled only when the spinner's current selection equals the "add account"
        // string; otherwise it is enabled.
        if (mSpinner != null && mSpinner.getSelectedItem() != null
                && mSpinner.getSelectedItem().equals(getString(R.string.add_account))) {
            updateNextButton(false);
        } else {
            updateNextButton(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // All three videos save their state whatever screen is showing. Only the last started one
        // is then suspended and returned to its thumbnail state.
        VideoUtility.saveBtVideoState(mBtVideo);
        VideoUtility.saveVisibilityVideoState(mVisibilityVideo);
        VideoUtility.savePairingVideoState(mPairingVideo);
        resetVideoView();
    }

    /**
     * Puts the current video back into its not-started look: the player is suspended and hidden,
     * the thumbnail and play icon are shown, and the progress bar is hidden. Each widget is
     * null-checked because no video may have been started yet.
     */
    private void resetVideoView() {

        if (mCurrentVideo != null) {
            mCurrentVideo.suspend();
            mCurrentVideo.setVisibility(View.GONE);
        }

        if (mThmbView != null) {
            mThmbView.setVisibility(View.VISIBLE);
        }

        if (mCurrentStart != null) {
            mCurrentStart.setImageResource(R.drawable.playicon);
            mCurrentStart.setVisibility(View.VISIBLE);
        }

        if (mCurrentProgress != null) {
            mCurrentProgress.setVisibility(View.GONE);
        }
        mIsPaused = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        // mActivity is cleared first so later callbacks skip their null-guarded work. The tips
        // dialog is cancelled because it belongs to the departing activity.
        super.onDetach();
        mActivity = null;
        mAccounts.clear();
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first brand in the array becomes the default before the user taps one, matching row
        // 0, which transfer_contacts_next checks. This reads mActivity, which is valid because
        // onAttach runs before onCreate.
        String defaultBrand = getResources().getStringArray(R.array.brand_array)[0];
        FLSPreferences.setFpBrandName(mActivity.getApplicationContext(), defaultBrand);
        SessionAnalytics.getAnalytics(mActivity).setFpBrandName(defaultBrand);
        mFragment = this;
        // Records the first screen as shown; each later forward step checks in its own screen.
        CheckinManager.getInstance(getActivity().getApplication()).checkInScreen(
                MigrateScreen.TRANSFER_CONTACT);
    }

    /**
     * Resets both the list and the selection, so updateAccounts starts from nothing and the "no
     * selection" fallback applies.
     */
    private void clearList() {
        mAccounts.clear();
        mSelectedAccount = null;
        mSelectedAccountType = null;
    }

    /**
     * Changes both the enabled state and, through enableByAlpha, the look; the button is
     * null-checked here.
     */
    private void updateNextButton(boolean enabled) {
        if (mTransferNextBtn != null) {
            mTransferNextBtn.setEnabled(enabled);
        }
        enableByAlpha(enabled);
    }

    @TargetApi(17)
    public void enableByAlpha(boolean enable) {
        Configuration config = getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            if (enable) {
                mTransferNextBtn.setAlpha(1.0F);
            } else {
                mTransferNextBtn.setAlpha(0.2F);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored once the fragment is detached, because every branch needs the
        // activity.
        if (mActivity != null) {

            switch (view.getId()) {
                // All five exit buttons share one cancel path, which records a tutorial-screen
                // cancel and a cancelled result.
                case R.id.transfer_contacts_exit:
                case R.id.brand_exit:
                case R.id.old_phone_exit:
                case R.id.bt_exit:
                case R.id.visible_exit:
                    mActivity.getFragmentManager().beginTransaction().remove(mFragment).commit();                    
                    mActivity.finish();
                    SessionAnalytics.getAnalytics(mActivity).addNewPhoneError(
                            com.motorola.frictionless.common.analytics.Error.USER_CANCEL_TUTORIAL_SCREEN);
                    SessionAnalytics.getAnalytics(mActivity)
                            .setResult(MigrateAttempt.Result.RESULT_CANCELLED);
                    break;
                case R.id.transfer_contacts_next:
                    // Persists the chosen destination for the session before leaving the first
                    // screen, including the "phone" pair when saving to the device.
                    FLSPreferences.setFpSessionAccount(mActivity.getApplicationContext(),
                            mSelectedAccount, mSelectedAccountType);
                    mBrandListView.setAdapter(mBrandArrAdapter);
                    mBrandListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    // Row 0 is checked to match the default brand that onCreate stored, so the
                    // preference and the list agree before any tap.
                    mBrandListView.setItemChecked(0, true);
                    mViewFlipper.showNext();
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.l_brand_header);
                    }
                    CheckinManager.getInstance(getActivity().getApplication()).checkInScreen(
                            MigrateScreen.BRAND_PICKER);
                    break;
                case R.id.brand_next:
                    mListView.setAdapter(mArrayAdapter);
                    mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    // Re-entering this screen always resets the answer to row 0 (supported) with
                    // matching flags and Next enabled, whatever was chosen before.
                    mListView.setItemChecked(0, true);
                    mHasBtInOldPhone = true;
                    mHasBtDontKnow = false;
                    mOldNextBtn.setEnabled(true);
                    mViewFlipper.showNext();
                    if (FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.old_phone_text1);
                    }
                    CheckinManager.getInstance(getActivity().getApplication()).checkInScreen(
                            MigrateScreen.BT_SUPPORT);
                    break;
                case R.id.old_phone_next:
                    // Three outcomes: Bluetooth known means continue to the turn-on screen; "don't
                    // know" means show tips again; no Bluetooth means leave the wizard.
                    if (mHasBtInOldPhone) {
                        if (!mHasBtDontKnow) {
                            mViewFlipper.showNext();
                            if (FLSUtils.isAndroidLCompatible()) {
                                mToolbar.setTitle(R.string.bluetooth_started_title);
                                requestFocus(mActivity.findViewById(R.id.bt_body));
                            } else {
                                requestFocus(mActivity.findViewById(R.id.bt_title));
                            }
                            CheckinManager.getInstance(getActivity().getApplication())
                                    .checkInScreen(MigrateScreen.TURN_ON_BT);
                            // The stored brand picks the localized text that says where Bluetooth
                            // is; any brand other than the four listed uses the generic text.
                            String strBrand = FLSPreferences.getFpBrandName(mActivity
                                    .getApplicationContext());
                            String bluetoothLoc = null;
                            if (strBrand.equals("Motorola")) {
                                bluetoothLoc = getString(R.string.bluetooth_motorola);
                            } else if (strBrand.equals("Samsung")) {
                                bluetoothLoc = getString(R.string.bluetooth_samsung);
                            } else if (strBrand.equals("Nokia")) {
                                bluetoothLoc = getString(R.string.bluetooth_nokia);
                            } else if (strBrand.equals("LG")) {
                                bluetoothLoc = getString(R.string.bluetooth_lg);
                            } else {
                                bluetoothLoc = getString(R.string.bluetooth_other);
                            }
                            // The body text is rebuilt on every visit with the brand location
                            // filled in, and the link is added again afterwards because setText
                            // replaces the earlier one.
                            mBtBody.setText(mActivity.getApplicationContext().getString(
                                    R.string.bluetooth_started_body, bluetoothLoc));
                            FLSUtils.addLink(mBtBody, getString(R.string.learn_more),
                                    "http://www.phone-transfer-help.example/learn",
                                    getResources().getColor(R.color.link_color));
                            mIsPaused = false;
                            // Prepares the Bluetooth video for this screen; the trailing 1 is the
                            // same value handleBackKey passes for this video.
                            VideoUtility.makeVideoVisible(mBtVideo, mBtStart, mProgressBT,
                                    (ImageView) mActivity.findViewById(R.id.thumb_bt_play),
                                    mActivity, 1);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    mActivity);
                            builder.setTitle(R.string.bt_tips);
                            builder.setMessage(R.string.bt_tips_message);
                            builder.setPositiveButton(R.string.ok_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichBtn) {
                                            mHasBtDontKnow = true;
                                            mHasBtInOldPhone = true;
                                            dialog.dismiss();
                                        }
                                    });
                            // This dialog is local and is not stored in mDialog.
                            Dialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    } else {
                        // Without Bluetooth, a fixed-focus camera device ends the attempt as
                        // failed; other devices go to the alternative steps screen.
                        if (FLSUtils.isFixedFocusCamera()) {
                            launchCompleteActivity();
                        } else {
                            startAlternativeApproachScreen(false);
                        }
                    }
                    break;
                case R.id.bt_next:
                    FLSUtils.d("FeaturePhoneFeag", "onClicked" + mHasBtInOldPhone);
                    if (mHasBtInOldPhone) {
                        // The Bluetooth video is saved and hidden before flipping so it can be
                        // restored if the user comes back.
                        VideoUtility.saveBtVideoState(mBtVideo);
                        mBtVideo.setVisibility(View.INVISIBLE);
                        mViewFlipper.showNext();
                        if (FLSUtils.isAndroidLCompatible()) {
                            mToolbar.setTitle(R.string.visible_title);
                            requestFocus(mActivity.findViewById(R.id.visible_title));
                        } else {
                            requestFocus(mActivity.findViewById(R.id.visible_title));
                        }
                        mIsPaused = false;
                        CheckinManager.getInstance(getActivity().getApplication()).checkInScreen(
                                MigrateScreen.TURN_ON_BTVISIBILITY);
                        // Prepares the visibility video with argument 2, matching handleBackKey.
                        VideoUtility.makeVideoVisible(mVisibilityVideo, mVisibilityStart,
                                mProgressVisibility,
                                (ImageView) mActivity.findViewById(R.id.thumb_vis_play), mActivity,
                                2);
                    } else {
                        if (FLSUtils.isFixedFocusCamera()) {
                            launchCompleteActivity();
                        } else {
                            startAlternativeApproachScreen(false);
                        }
                    }
                    break;
                // Each play button hides itself, logs a video event through addNewPhoneError,
                // starts its clip with the current pause flag, clears the flag and records itself
                // as the current video for onPause.
                case R.id.start_bt_play:
                    mBtStart.setVisibility(View.INVISIBLE);
                    SessionAnalytics.getAnalytics(getActivity()).addNewPhoneError(
                            com.motorola.frictionless.common.analytics.Error.VIDEO_BT);
                    VideoUtility.startVideoPlay(mBtVideo, mViewFlipper.getContext(),
                            "video_1", mBtStart,
                            (ImageView) mActivity.findViewById(R.id.thumb_bt_play), mProgressBT,
                            mIsPaused);
                    mIsPaused = false;
                    setCurrentVideoView(mBtVideo, mBtStart, mProgressBT,
                            (ImageView) mActivity.findViewById(R.id.thumb_bt_play));
                    break;
                case R.id.start_visiblility_play:
                    mVisibilityStart.setVisibility(View.INVISIBLE);
                    SessionAnalytics.getAnalytics(getActivity()).addNewPhoneError(
                            com.motorola.frictionless.common.analytics.Error.VIDEO_VISIBILITY);
                    VideoUtility.startVideoPlay(mVisibilityVideo, mViewFlipper.getContext(),
                            "video_5", mVisibilityStart,
                            (ImageView) mActivity.findViewById(R.id.thumb_vis_play),
                            mProgressVisibility, mIsPaused);
                    mIsPaused = false;
                    setCurrentVideoView(mVisibilityVideo, mVisibilityStart, mProgressVisibility,
                            (ImageView) mActivity.findViewById(R.id.thumb_vis_play));
                    break;

                case R.id.visible_next:
                    VideoUtility.saveVisibilityVideoState(mVisibilityVideo);
                    mVisibilityVideo.setVisibility(View.INVISIBLE);
                    mIsPaused = false;
                    // The pairing video is prepared before the flip, unlike the other forward
                    // steps, which flip first.
                    VideoUtility.makeVideoVisible(mPairingVideo, mPairingStart, mProgressPairing,
                            (ImageView) mActivity.findViewById(R.id.thumb_pair_play), mActivity, 3);
                    mViewFlipper.showNext();
                    if(FLSUtils.isAndroidLCompatible()) {
                        mToolbar.setTitle(R.string.pairing_title);
                        requestFocus(mActivity.findViewById(R.id.pairing_body));
                    } else {
                        requestFocus(mActivity.findViewById(R.id.pairing_title));
                    }
                    CheckinManager.getInstance(getActivity().getApplication()).checkInScreen(MigrateScreen.COPY_CONTACTS);
                    break;
                case R.id.start_pairing_play:
                    mPairingStart.setVisibility(View.INVISIBLE);
                    SessionAnalytics.getAnalytics(getActivity()).addNewPhoneError(
                            com.motorola.frictionless.common.analytics.Error.VIDEO_PAIRING);
                    VideoUtility.startVideoPlay(mPairingVideo, mViewFlipper.getContext(),
                            "video_3", mPairingStart,
                            (ImageView) mActivity.findViewById(R.id.thumb_pair_play),
                            mProgressPairing, mIsPaused);
                    mIsPaused = false;
                    setCurrentVideoView(mPairingVideo, mPairingStart, mProgressPairing,
                            (ImageView) mActivity.findViewById(R.id.thumb_pair_play));

                    break;
                // The last step opens the Bluetooth scan dialog over the wizard.
                case R.id.pairing_start:
                    startScanBtScreen();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Remembers which player, play icon, progress bar and thumbnail resetVideoView must restore.
     */
    private void setCurrentVideoView(VideoView video, ImageView playIcon, ProgressBar progressBar,
            ImageView thmbView) {
        mCurrentVideo = video;
        mCurrentProgress = progressBar;
        mThmbView = thmbView;
        mCurrentStart = playIcon;
    }

    /**
     * Null-safe because findViewById on the activity can return null when an id is not in the
     * current layout.
     */
    private void requestFocus(View view) {
        if (view != null) {
            view.requestFocus();
        }
    }

    /**
     * Shows the scan dialog through this fragment's manager under ScanBTDialogFragment.TAG.
     */
    private void startScanBtScreen() {
        ScanBTDialogFragment scanBtFragment = new ScanBTDialogFragment();
        FragmentManager fragManager = getFragmentManager();
        scanBtFragment.show(fragManager, ScanBTDialogFragment.TAG);
    }

    /**
     * Fills the list in two passes. Google accounts come first, only when GMS is available; then
     * every other account, skipping the Google type and blank names so none appears twice. Both
     * passes keep only accounts that pass isContactsAccount. For example, one Google account and
     * one other contacts-syncing account give [Google, other, save to phone, add account] with the
     * Google one selected.
     */
    private void updateAccounts() {
        if (FLSUtils.isGMSAvailable(getActivity())) {
            Account[] accounts = FLSUtils.fetchGoogleAccounts(mActivity);
            if (accounts != null && accounts.length > 0) {
                for (int i = 0; i < accounts.length; i++) {
                    if (isContactsAccount(accounts[i])) {
                        mAccounts.add(accounts[i]);
                    }
                }
            }
        }

        Account[] accounts = FLSUtils.fetchAllAccounts(mActivity);
        if (accounts != null && accounts.length > 0) {
            for (int i = 0; i < accounts.length; i++) {
                // do not show google accounts twice
                if (!accounts[i].type.equals("com.google")
                        && accounts[i].name != null && !accounts[i].name.trim().isEmpty()) {
                    if (isContactsAccount(accounts[i])) {
                        mAccounts.add(accounts[i]);
                    }
                }
            }
        }
        // The first real account becomes the default selection. With none, the selection falls
        // back to the device; after clearList the selection is always null, so that fallback
        // applies.
        if (mAccounts.size() > 0) {
            mSelectedAccount = mAccounts.get(0).name;
            mSelectedAccountType = mAccounts.get(0).type;
            updateNextButton(true);
        } else {
            if (mSelectedAccount == null) {
                mSelectedAccount = getString(R.string.phone);
                mSelectedAccountType = "phone";
                updateNextButton(true);
            }
        }
        // The two pseudo entries always come last. With no real accounts, index 0, which
        // setSelection picks, is "save to phone", matching the fallback above.
        mAccounts.add(new Account(getString(R.string.save_to_phone),
                "phone"));
        mAccounts.add(new Account(getString(R.string.add_account),
                getString(R.string.add_account)));
        mSpinner.setSelection(0);

        mAdapter.notifyDataSetChanged();

    }

    /**
     * Starts the platform add-account flow: the Google type when GMS is available, otherwise the
     * email type, with an intro message and skipping allowed. No callback is passed, so a new
     * account is picked up only by the next onResume rebuild.
     */
    private void createAccount() {
        if (mActivity != null) {
            AccountManager am = AccountManager.get(mActivity);
            Bundle options = new Bundle();
            options.putCharSequence("introMessage",
                    getResources().getString(R.string.create_an_account_desc));
            options.putBoolean("allowSkip", true);
            am.addAccount(FLSUtils.isGMSAvailable(mActivity) ? "com.google"
                    : "com.android.email", null, null, options, mActivity, null, null);
        }
    }

    /**
     * Leaves the wizard for the alternative steps screen, starting at screen 0, after storing a
     * session state value; the fragment is removed and the activity finished.
     */
    private void startAlternativeApproachScreen(boolean hasBT) {
        if (mActivity != null) {
            mActivity.getFragmentManager().beginTransaction().remove(this).commit();
            Intent altIntent = new Intent(mActivity, AlternativeStepsActivity.class);
            altIntent.putExtra("extra_show_next_steps", true);
            altIntent.putExtra("extra_bt", hasBT);
            altIntent.putExtra("extra_show_screen_id", 0);
            FLSPreferences.setFpSessionState(mActivity, 21);
            mActivity.startActivity(altIntent);
            mActivity.finish();
        }
    }

    /**
     * The first call builds the map from every sync adapter type on the device, grouping
     * authorities by account type. A type with no sync adapter returns null.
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

    /**
     * Returns true when the account type's authorities include the contacts provider. It also
     * returns true when the type has no sync adapters at all (auths null), so such accounts are
     * still listed.
     */
    private boolean isContactsAccount(Account account) {
        ArrayList<String> auths = getAuthoritiesForAccountType(account.type);
        if (mAuthorities != null && auths != null) {
            boolean showAccount = false;
            for (String requestedAuthority : mAuthorities) {

                if (auths.contains(requestedAuthority)) {
                    showAccount = true;
                    break;
                }
            }
            return showAccount;
        }
        return true;
    }

    /**
     * Ends the attempt as failed and opens the completion screen with import-complete set to
     * false, then finishes the activity.
     */
    private void launchCompleteActivity() {
        if (mActivity != null) {
            SessionAnalytics.getAnalytics(mActivity).setResult(
                    MigrateAttempt.Result.RESULT_FAILED);
            Intent completedIntent = new Intent(mActivity, FeaturePhoneCompleteActivity.class);
            completedIntent.putExtra("extra_import_complete", false);
            mActivity.startActivity(completedIntent);
            mActivity.finish();
        }
    }

}

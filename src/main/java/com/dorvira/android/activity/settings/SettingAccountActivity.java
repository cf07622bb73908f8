/*
 * Shows the signed-in user's account settings screen and runs each account change as a server
 * request. onCreate takes the current user from the application, registers the setting rows and
 * calls updateUI, which fetches the user's linked emails or phones ("profiles") and devices and
 * rebuilds both lists. Taps are routed through onClick to dialog builders, and each confirmed
 * dialog hands off to a matching ...Call method. Every ...Call method reads the application's
 * apiService, builds a Retrofit call, creates a non-cancelable ProgressDialog and passes success
 * and failure runnables to CallHelper.callWithProgress. Several of them reload the lists through
 * updateUI on success, so the screen reflects server state rather than local edits.
 */
package com.dorvira.android.activity.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorvira.android.R;
import com.dorvira.android.Utility.PhoneEmailValidator;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.activity.signin.SplashActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.Constants;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.DialogHelper;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.DeviceObject;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;
import com.dorvira.android.model.UserInfo;
import com.dorvira.android.model.UserProfile;

import java.util.ArrayList;

import retrofit2.Call;

public class SettingAccountActivity extends BaseActivity
{
    /**
     * Holds the application's mCurrentUser as it was when onCreate ran; every request here except
     * closing the account takes its user id from this object, so it must be set before updateUI is
     * first called.
     */
    UserInfo mUser;
    /**
     * Points to this activity so anonymous listeners and callbacks can pass it as the Context for
     * dialogs and intents without writing SettingAccountActivity.this each time.
     */
    SettingAccountActivity mSelf;

    ImageView mImageAvatar;

    LinearLayout profilesLinearLayout;
    LinearLayout devicesLinearLayout;

    /**
     * Replaced by a new ProgressDialog on every request, so it only ever refers to the dialog of
     * the most recent call handed to CallHelper.
     */
    ProgressDialog progressDialog;
    /**
     * Refreshed from the application before each request instead of being cached once in onCreate.
     */
    ApiServiceImpl apiService;

    /**
     * Rebuilt in updateUI's success callback; mArrayDeviceNames holds one entry per device in the
     * same order, and only that names list is read when the device rows are drawn.
     */
    ArrayList<DeviceObject> mArrayDevices;
    ArrayList<String> mArrayDeviceNames;
    /**
     * Stays null until the first profile fetch succeeds, which is why the QR code branch in
     * onClick checks for null before using it; a row's button index points into this list.
     */
    ArrayList<UserProfile> mArrayProfiles;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be inflated before any findViewById below, otherwise those lookups find
        // nothing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_account);

        setTitleString("Account");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSelf = this;

        mImageAvatar = (ImageView) findViewById(R.id.iv_user_avatar);

        // Each id registered here has a matching case in onClick; a row added to the layout also
        // needs a setClickListner call and a case there before taps on it do anything.
        setClickListner(R.id.relative_change_name);
        setClickListner(R.id.relative_change_password);
        setClickListner(R.id.relative_add_email);
        setClickListner(R.id.relative_add_phone);
        setClickListner(R.id.relative_my_qrcode);
        setClickListner(R.id.relative_change_avatar);
        setClickListner(R.id.relative_close);

        setClickListner(R.id.relative_account_level);

        // Must come before updateUI on the next lines, because updateUI reads mUser.nUserId to
        // build its request.
        mUser = ((DorviRaApplication)getApplication()).mCurrentUser;

        // The two list containers are looked up before updateUI starts the fetch, since its
        // success callback fills them.
        setupListViews();
        updateUI();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The avatar is read again on every resume rather than once in onCreate, so if the avatar
        // field on this same user object changed while another screen was in front, the new image
        // appears when this screen returns.
        int img = Constants.getAvatarResource(mUser.strUserAvatar);
        mImageAvatar.setImageResource(img);
    }

    /**
     * Only caches the two containers; their rows are added later by addDevicesToLayout and
     * addProfilesToLayout.
     */
    void setupListViews()
    {
        profilesLinearLayout = (LinearLayout)findViewById(R.id.linear_content_profiles);
        devicesLinearLayout = (LinearLayout)findViewById(R.id.linear_content_devices);
    }

    /**
     * Prefills the dialog with the current name so the user edits it rather than retyping it;
     * nothing is sent until Change is pressed.
     */
    void functionChangeName()
    {
        Context context = SettingAccountActivity.this;
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dialog_entry_change_name, null);
        final EditText txtFirstname = (EditText)promptsView.findViewById(R.id.txt_first_name);

        txtFirstname.setText(mUser.strUserName);

        new AlertDialog.Builder(mSelf)
                .setTitle("Change User Name")
                .setView(promptsView)
                .setPositiveButton("Change", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String strFirst = txtFirstname.getText().toString();
                        // Only an empty field is refused here; an entry of two spaces has length
                        // 2, passes this check and is sent as the new name.
                        if (strFirst.length() > 0) {
                            functionChangeNameCall(strFirst);
                            dialog.dismiss();
                        } else {
                            DialogHelper.showErrorAlertDialog("First name or last name is empty. Please enter your name correctly.", mSelf);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    /**
     * On success the new name is written to the in-memory current user and saved through appInfo,
     * so later screens that read either one see it without fetching again; on failure the server's
     * msg is shown and nothing local changes.
     */
    void functionChangeNameCall(final String strFirst)
    {
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> call = apiService.getSettingNameResetCall(mUser.nUserId, strFirst);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        final CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(this, progressDialog, call
                , new OnResultRunnable() {
                    @Override
                    public void run(NObject response) {
                        LogHelper.log(response.toString());
                        ((DorviRaApplication)getApplication()).mCurrentUser.strUserName = strFirst;
                        ((DorviRaApplication)getApplication()).appInfo.saveCurrentUser(((DorviRaApplication)getApplication()).mCurrentUser);
                        DialogHelper.showErrorAlertDialog("Change your name successfully", mSelf);
                    }
                }
                , new OnResultRunnable() {
                    @Override
                    public void run(NObject response) {
                        DialogHelper.showErrorAlertDialog(response.msg, mSelf);
                    }
                }
                , true);
    }
    /**
     * Asks for the current password and the new one twice; the two new entries are compared on the
     * device before anything is sent.
     */
    void functionChangePassword()
    {
        Context context = SettingAccountActivity.this;
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dialog_entry_change_pwd, null);
        final EditText txtPwdCurrent = (EditText)promptsView.findViewById(R.id.txt_pwd_current);
        final EditText txtPwd1 = (EditText)promptsView.findViewById(R.id.txt_pwd1);
        final EditText txtPwd2 = (EditText)promptsView.findViewById(R.id.txt_pwd2);

        new AlertDialog.Builder(mSelf)
                .setTitle("Change Password")
                .setView(promptsView)
                .setPositiveButton("Change", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        final String strCurrent = txtPwdCurrent.getText().toString();
                        final String strPwd1 = txtPwd1.getText().toString();
                        final String strPwd2 = txtPwd2.getText().toString();

                        // The dialog is dismissed before the comparison, so on a mismatch the user
                        // sees only the error alert and has to open the dialog again.
                        dialog.dismiss();
                        // Only equality is checked: two empty new-password fields are equal, so
                        // the request is still sent with empty strings and the server decides.
                        if ( strPwd1.equals(strPwd2))
                            functionChangePasswordCall(mUser.nUserId, strCurrent, strPwd1);
                        else
                            DialogHelper.showErrorAlertDialog("New password does not match", mSelf);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Sends the current and new passwords for mUser.nUserId; success and failure both show
     * response.msg, and no local user state is changed either way.
     */
    void functionChangePasswordCall(int nUserId, String strCurrent, String strNew)
    {
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> call = apiService.getSettingPasswordResetCall(mUser.nUserId, strCurrent, strNew);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        final CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(this, progressDialog, call
                , new OnResultRunnable() {
                    @Override
                    public void run(NObject response) {
                        LogHelper.log(response.toString());
                        DialogHelper.showErrorAlertDialog(response.msg, mSelf);
                    }
                }
                , new OnResultRunnable() {
                    @Override
                    public void run(NObject response) {
                        LogHelper.log("reset password failed");
                        DialogHelper.showErrorAlertDialog(response.msg, mSelf);
                    }
                }
                , true);
    }
    /**
     * Reuses the generic label and text dialog layout, setting its description, hint and email
     * keyboard here; the same layout serves the phone and verification-code dialogs.
     */
    void functionAddEmail()
    {
        Context context = SettingAccountActivity.this;
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dialog_entry_label_text, null);
        final TextView textDiagDescription = (TextView)promptsView.findViewById(R.id.text_diag_description);
        final EditText txtInput = (EditText)promptsView.findViewById(R.id.txt_diag_input);
        textDiagDescription.setText("Add an email to make it easier for people to find you.");
        txtInput.setHint("user@example.com");
        txtInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        new AlertDialog.Builder(mSelf)
                .setTitle("Add Email")
                .setView(promptsView)
                .setPositiveButton("Add Email", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        final String strEmail = txtInput.getText().toString();
                        // An empty field sends no request.
                        if (strEmail.length() <= 0)
                            return;

                        dialog.dismiss();
                        functionAddEmailCall(strEmail);

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    /**
     * The request goes out only when PhoneEmailValidator classifies the text as type 1, and the
     * same 1 is passed to the API as the entry kind; on success updateUI reloads the profiles so
     * the new entry shows with its "verify" button.
     */
    void functionAddEmailCall(String strEmail)
    {
        if(PhoneEmailValidator.getPhoneEmailType(strEmail)==1) {
            apiService = ((DorviRaApplication)getApplication()).apiService;
            Call<NCommonObject> call = apiService.getSettingAccountAddEmailphoneCall(mUser.nUserId, strEmail ,1);
            progressDialog = new ProgressDialog(this);

            final CallHelper<NCommonObject> callHelper = new CallHelper<>();
            callHelper.callWithProgress(this, progressDialog, call
                    , new OnResultRunnable() {
                        @Override
                        public void run(NObject response) {
                            LogHelper.log(response.toString());
                            updateUI();
                        }
                    }
                    , new OnResultRunnable() {
                        @Override
                        public void run(NObject response) {
                            DialogHelper.showErrorAlertDialog(response.msg, mSelf);
                        }
                    }
                    , true);
        } else{
            DialogHelper.showErrorAlertDialog("Email address invalid", mSelf);
        }
    }

    /**
     * Same dialog as the email one but with a phone keyboard; there is no empty check here, so an
     * empty string still reaches functionAddPhoneCall and its validator.
     */
    void functionAddPhone()
    {
        Context context = SettingAccountActivity.this;
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dialog_entry_label_text, null);
        final TextView textDiagDescription = (TextView)promptsView.findViewById(R.id.text_diag_description);
        final EditText txtInput = (EditText)promptsView.findViewById(R.id.txt_diag_input);
        textDiagDescription.setText("Add your phone number to make it easier for people to find you.");
        txtInput.setHint("Phone Number");
        txtInput.setInputType(InputType.TYPE_CLASS_PHONE);

        new AlertDialog.Builder(mSelf)
                .setTitle("Add Phone")
                .setView(promptsView)
                .setPositiveButton("Add Phone", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        final String strPhone = txtInput.getText().toString();
                        functionAddPhoneCall(strPhone);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    /**
     * Mirrors functionAddEmailCall with type 2: only text the validator classifies as type 2 is
     * sent, and anything else, including an empty string unless the validator says otherwise,
     * shows "Phone number invalid" with no request.
     */
    void functionAddPhoneCall(String strPhone)
    {
        if(PhoneEmailValidator.getPhoneEmailType(strPhone)==2)
        {
            apiService = ((DorviRaApplication)getApplication()).apiService;
            Call<NCommonObject> call = apiService.getSettingAccountAddEmailphoneCall(mUser.nUserId, strPhone ,2);
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            final CallHelper<NCommonObject> callHelper = new CallHelper<>();
            callHelper.callWithProgress(this, progressDialog, call
                    , new OnResultRunnable() {
                        @Override
                        public void run(NObject response) {
                            LogHelper.log(response.toString());
                            updateUI();
                        }
                    }
                    , new OnResultRunnable() {
                        @Override
                        public void run(NObject response) {
                            DialogHelper.showErrorAlertDialog(response.msg, mSelf);
                        }
                    }
                    , true);
        } else{
            DialogHelper.showErrorAlertDialog("Phone number invalid", mSelf);
        }

    }

    /**
     * Fetches profiles and devices together and rebuilds both lists from the reply; it runs on
     * screen creation and again after each change that can alter either list.
     */
    void updateUI()
    {

        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> call = apiService.getSettingAccountGetProfilesDevices(mUser.nUserId);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        final CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(this, progressDialog, call
                , new OnResultRunnable() {
                    @Override
                    public void run(NObject response) {
                        LogHelper.log(response.toString());
                        // Expects response.data to be a JSON object; each of the keys "profiles"
                        // and "devices" may be absent, and a missing key leaves its list empty.
                        JsonObject obj = response.data.getAsJsonObject();
                        JsonElement profilesElement = obj.get("profiles");
                        JsonElement devicesElement = obj.get("devices");

                        Gson gson = new Gson();
                        ArrayList<String> arrayNames = new ArrayList<String>();
                        // New lists are built in full and only then assigned to the fields, so the
                        // fields always match what the next layout rebuild draws.
                        ArrayList<DeviceObject> arrayDevices = new ArrayList<DeviceObject>();
                        if (devicesElement != null) {
                            JsonArray array = devicesElement.getAsJsonArray();
                            for (int i=0; i<array.size(); i++) {
                                DeviceObject mDevice = gson.fromJson(array.get(i).getAsJsonObject(), DeviceObject.class);
                                arrayDevices.add(mDevice);
                                // Each device's dvc_name is collected at the same index as the
                                // device, so for a reply with two devices both lists hold two
                                // entries and two rows are drawn.
                                arrayNames.add(mDevice.dvc_name);
                            }
                        }
                        // With no "devices" key both lists end up empty, and addDevicesToLayout
                        // then clears the container and adds nothing.
                        mArrayDevices = arrayDevices;
                        mArrayDeviceNames = arrayNames;
                        addDevicesToLayout();

                        ArrayList<UserProfile> arrayProfiles = new ArrayList<>();
                        if (profilesElement != null) {
                            JsonArray array = profilesElement.getAsJsonArray();
                            for (int i=0; i<array.size(); i++) {
                                // Each array element is mapped by Gson onto UserProfile; fields
                                // the element lacks keep their Java defaults, for example 0 for
                                // nState, which gives that profile a "verify" button and no menu.
                                UserProfile mProfile = gson.fromJson(array.get(i).getAsJsonObject(), UserProfile.class);
                                arrayProfiles.add(mProfile);
                            }
                        }
                        // Assigning the list and redrawing right after it keeps a row's button
                        // index in step with this list.
                        mArrayProfiles = arrayProfiles;
                        addProfilesToLayout();
                    }
                }
        );
    }
    /**
     * Clears the container first, because updateUI calls this after every change and appending
     * would repeat rows.
     */
    void addDevicesToLayout()
    {
        devicesLinearLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The rows are driven by mArrayDeviceNames alone, so each row shows only a device name and
        // has no click handler.
        for (int i=0; i<mArrayDeviceNames.size(); i++) {
            View child = inflater.inflate(R.layout.list_item_device, null);
            TextView textName = (TextView)child.findViewById(R.id.text_device_name);
            textName.setText(mArrayDeviceNames.get(i));
            devicesLinearLayout.addView(child);
        }
    }
    /**
     * Rebuilds one row per profile with a label and an action button whose text depends on the
     * profile's verification and primary flags.
     */
    void addProfilesToLayout()
    {
        profilesLinearLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i=0; i<mArrayProfiles.size(); i++) {
            View child = inflater.inflate(R.layout.list_item_profile, null);
            TextView textName = (TextView)child.findViewById(R.id.text_profile_name);
            Button btnAction = (Button)child.findViewById(R.id.btn_profile_action);

            final UserProfile profile = mArrayProfiles.get(i);
            textName.setText(profile.strEmailphone);

            // state 2 = verified, otherwise still needs verification
            if (profile.nState == 2) {
                btnAction.setText("manage");
                if (profile.nPrimary == 1)
                    btnAction.setText("primary");
            } else {
                btnAction.setText("verify");
            }

            // The index is copied to a final local so the anonymous listener can capture it;
            // functionManageProfile looks it up in mArrayProfiles when tapped.
            final int finalI = i;
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogHelper.log("profile index = " + finalI);
                    functionManageProfile(finalI);
                }
            });
            profilesLinearLayout.addView(child);
        }
    }
    /**
     * Picks the action menu from the profile's state; a verified primary profile opens no menu,
     * and a profile whose nState is neither 1 nor 2 opens nothing either.
     */
    void functionManageProfile(int index)
    {
        final UserProfile profile = mArrayProfiles.get(index);
        if(profile.nState == 2 && profile.nPrimary == 1)
            return;

        final String strEmailphone = profile.strEmailphone;
        // items is used for verified profiles and items2 for those with nState 1; in both, the
        // tapped item index picks the action below.
        String[] items = { "Set Primary", "Delete" };
        String[] items2 = { "Resend Verification Code", "Delete" };
        if (profile.nState == 2) {
            new AlertDialog.Builder(mSelf).setTitle(strEmailphone)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For a verified, non-primary profile, item 0 makes it the primary and
                            // item 1 deletes it; both calls reload the lists on success.
                            if (which == 0) {
                                functionSetPrimaryCall(profile.strEmailphone);
                            } else if (which == 1) {
                                functionRemoveProfileCall(profile.strEmailphone);
                            }
                        }
                    }).create().show();
        } else if (profile.nState == 1) {
            // For nState 1 the menu offers a resend and a delete instead of making the entry
            // primary.
            new AlertDialog.Builder(mSelf).setTitle(strEmailphone)
                    .setItems(items2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                dialog.dismiss();
                                functionEnterVerificationCode(profile);
                            } else if (which == 0) {
                                functionSendVerificationCodeCall(profile.strEmailphone, profile.nType);
                            } else if (which == 1) {
                                functionRemoveProfileCall(profile.strEmailphone);
                            }
                        }
                    }).create().show();
        }
    }
    void functionEnterVerificationCode(final UserProfile profile)
    {
        Context context = SettingAccountActivity.this;
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dialog_entry_label_text, null);
        TextView textDiagDescription = (TextView)promptsView.findViewById(R.id.text_diag_description);
        final EditText txtInput = (EditText)promptsView.findViewById(R.id.txt_diag_input);
        textDiagDescription.setText("Enter your verification code to verify your account " + profile.strEmailphone);
        txtInput.setHint("Verification Code");
        txtInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(mSelf)
                .setTitle("Verification")
                .setView(promptsView)
                .setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        final String strCode = txtInput.getText().toString();
                        functionVerificationCall(profile.strEmailphone, strCode);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();

    }
    void functionVerificationCall(String emailPhone, String strCode)
    {
        // not implemented
    }

    /**
     * On success the lists are reloaded, so the "primary" label moves to the chosen profile and
     * the old primary's button shows "manage"; this call passes no failure handler.
     */
    void functionSetPrimaryCall(String emailPhone)
    {
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> call = apiService.getSettingAccountPrimaryResetCall(mUser.nUserId, emailPhone);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        final CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(this, progressDialog, call
                , new OnResultRunnable() {
                    @Override
                    public void run(NObject response) {
                        LogHelper.log(response.toString());
                        //call update UI here
                        updateUI();
                    }
                }
        );
    }
    /**
     * Deletes the given email or phone from the account and reloads the lists on success so its
     * row disappears; no failure handler is passed.
     */
    void functionRemoveProfileCall(String emailPhone)
    {
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> call = apiService.getSettingAccountRemoveProfileCall(mUser.nUserId, emailPhone);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        final CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(this, progressDialog, call
                , new OnResultRunnable() {
                    @Override
                    public void run(NObject response) {
                        updateUI();
                    }
                }
        );
    }
    /**
     * Only the user id and the email or phone go into the request; the server's msg is shown on
     * success and on failure, and the lists are not reloaded because the profile's state does not
     * change here.
     */
    void functionSendVerificationCodeCall(String emailPhone, int type)
    {
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> call = apiService.getSecondProfileVerifyCall(mUser.nUserId, emailPhone);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        final CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(this, progressDialog, call
                , new OnResultRunnable() {
                    @Override
                    public void run(NObject response) {
                        LogHelper.log(response.toString());
                        DialogHelper.showErrorAlertDialog(response.msg, mSelf);
                    }
                }
                , new OnResultRunnable() {
                    @Override
                    public void run(NObject response) {
                        DialogHelper.showErrorAlertDialog(response.msg, mSelf);
                    }
                }
                , true);
    }
    /**
     * Asks for confirmation first; only Deactivate Now sends the close request.
     */
    void functionCloseAccount()
    {
        new AlertDialog.Builder(mSelf)
                .setTitle("Attention")
                .setMessage("Are you sure you want to deactivate your account?")
                .setPositiveButton("Deactivate Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        functionCloseAccountCall();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The request uses the user id held on the application object, not mUser; on success the
     * stored user id is saved as 0, the saved passcode is set to an empty string, and the
     * in-memory id is also set to 0.
     */
    void functionCloseAccountCall()
    {
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> call = apiService.getSettingAccountCloseCall(((DorviRaApplication)getApplication()).nUserId);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        final CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(this, progressDialog, call
                , new OnResultRunnable() {
                    @Override
                    public void run(NObject response) {
                        LogHelper.log("SettingAccount", "Close account callback");
                        ((DorviRaApplication)getApplication()).appInfo.saveUserId(0);
                        ((DorviRaApplication)getApplication()).appInfo.savePasscode("");
                        ((DorviRaApplication)getApplication()).nUserId = 0;

                        // The stored and in-memory sign-in data is cleared before the splash
                        // screen is started; FLAG_ACTIVITY_CLEAR_TOP removes any activities above
                        // SplashActivity if it is already in the back stack.
                        Intent intent = new Intent(mSelf, SplashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
        );
    }
    /**
     * Handles taps on the rows registered in onCreate; an id with no case here is ignored.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.relative_change_name:
                functionChangeName();
                break;
            case R.id.relative_change_password:
                functionChangePassword();
                break;
            case R.id.relative_add_email:
                functionAddEmail();
                break;
            case R.id.relative_add_phone:
                functionAddPhone();
                break;
            case R.id.relative_account_level:
                Intent intent = new Intent(mSelf, SettingAccountLevelActivity.class);
                startActivity(intent);
                break;
            case R.id.relative_my_qrcode:
            {
                // profiles are loaded asynchronously and may not be there yet
                if (mArrayProfiles != null && mArrayProfiles.size() > 0) {
                    UserProfile profile = mArrayProfiles.get(0);

                    Intent intentQRcode = new Intent(mSelf, SettingQRShowActivity.class);
                    intentQRcode.putExtra("profile", profile.strEmailphone);
                    startActivity(intentQRcode);
                }
            }
                break;
            case R.id.relative_change_avatar:
            {
                // Opens the avatar screen; the new avatar shows here through onResume when the
                // user comes back.
                Intent intentAvatar = new Intent(this, SettingAccountAvatarActivity.class);
                startActivity(intentAvatar);
            }

                break;
            case R.id.relative_close:
                functionCloseAccount();
                break;
        }
    }
}

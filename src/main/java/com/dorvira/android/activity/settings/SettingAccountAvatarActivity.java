/*
 * Lets the user pick one of 45 avatar images and saves the choice for the current user. onCreate
 * sets up the layout and applies a touch effect to each image. onClick maps the tapped image's
 * view id to an index from 0 to 44. functionUpdateAvatar sends that index to the server behind a
 * progress dialog. On success it writes the index into the application's shared current-user
 * object, persists it, and shows a confirmation that closes the screen. On failure it shows an
 * error and leaves the screen open.
 */
package com.dorvira.android.activity.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.DialogHelper;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;

import retrofit2.Call;

public class SettingAccountAvatarActivity extends BaseActivity {

    /**
     * Fetched again from the application on every update rather than once in onCreate, so it
     * always points at the application's current service.
     */
    ApiServiceImpl apiService;

    /**
     * Replaced with a new non-cancelable dialog on each update, so only the dialog of the latest
     * request is referenced here.
     */
    ProgressDialog          progressDialog;
    LinearLayout            mContentsLayout;
    /**
     * The activity itself, kept so anonymous listeners can pass it to DialogHelper as the context;
     * inside those listeners `this` refers to the listener object.
     */
    SettingAccountAvatarActivity mSelf;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleString("User Avatar");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_setting_account_avatar);

        mSelf    = this;

        // The ids iv_avatar_0 through iv_avatar_44 each have a matching case in onClick; adding an
        // avatar needs both a line here and a case there.
        setTouchEffect(R.id.iv_avatar_0);
        setTouchEffect(R.id.iv_avatar_1);
        setTouchEffect(R.id.iv_avatar_2);
        setTouchEffect(R.id.iv_avatar_3);
        setTouchEffect(R.id.iv_avatar_4);
        setTouchEffect(R.id.iv_avatar_5);
        setTouchEffect(R.id.iv_avatar_6);
        setTouchEffect(R.id.iv_avatar_7);
        setTouchEffect(R.id.iv_avatar_8);
        setTouchEffect(R.id.iv_avatar_9);
        setTouchEffect(R.id.iv_avatar_10);
        setTouchEffect(R.id.iv_avatar_11);
        setTouchEffect(R.id.iv_avatar_12);
        setTouchEffect(R.id.iv_avatar_13);
        setTouchEffect(R.id.iv_avatar_14);
        setTouchEffect(R.id.iv_avatar_15);
        setTouchEffect(R.id.iv_avatar_16);
        setTouchEffect(R.id.iv_avatar_17);
        setTouchEffect(R.id.iv_avatar_18);
        setTouchEffect(R.id.iv_avatar_19);
        setTouchEffect(R.id.iv_avatar_20);
        setTouchEffect(R.id.iv_avatar_21);
        setTouchEffect(R.id.iv_avatar_22);
        setTouchEffect(R.id.iv_avatar_23);
        setTouchEffect(R.id.iv_avatar_24);
        setTouchEffect(R.id.iv_avatar_25);
        setTouchEffect(R.id.iv_avatar_26);
        setTouchEffect(R.id.iv_avatar_27);
        setTouchEffect(R.id.iv_avatar_28);
        setTouchEffect(R.id.iv_avatar_29);
        setTouchEffect(R.id.iv_avatar_30);
        setTouchEffect(R.id.iv_avatar_31);
        setTouchEffect(R.id.iv_avatar_32);
        setTouchEffect(R.id.iv_avatar_33);
        setTouchEffect(R.id.iv_avatar_34);
        setTouchEffect(R.id.iv_avatar_35);
        setTouchEffect(R.id.iv_avatar_36);
        setTouchEffect(R.id.iv_avatar_37);
        setTouchEffect(R.id.iv_avatar_38);
        setTouchEffect(R.id.iv_avatar_39);
        setTouchEffect(R.id.iv_avatar_40);
        setTouchEffect(R.id.iv_avatar_41);
        setTouchEffect(R.id.iv_avatar_42);
        setTouchEffect(R.id.iv_avatar_43);
        setTouchEffect(R.id.iv_avatar_44);

    }

    /**
     * nAvatar is the index chosen in onClick, 0 to 44. It reads the user id and the API service
     * from the application, builds the reset call, and hands it to CallHelper with a progress
     * dialog and separate success and failure callbacks.
     */
    void functionUpdateAvatar(final int nAvatar){

        apiService = ((DorviRaApplication)getApplication()).apiService;
        // mCurrentUser must be set on the application; if it is null, this throws a
        // NullPointerException before any request is made.
        final int nUserId = ((DorviRaApplication)getApplication()).mCurrentUser.nUserId;
        Call<NCommonObject> call= apiService.getSettingAvatarResetCall( nUserId,nAvatar);


        progressDialog = new ProgressDialog(SettingAccountAvatarActivity.this);
        // The dialog cannot be dismissed by the user, so no other avatar can be tapped while a
        // request is pending.
        progressDialog.setCancelable(false);

        CallHelper<NCommonObject> helper = new CallHelper<>();
        helper.callWithProgress(this, progressDialog, call, new OnResultRunnable() {
            @Override
            public void run(NObject result) {
                // The in-memory user is updated first and then passed to saveCurrentUser, so the
                // stored copy matches what the app shows. For example, nAvatar 12 is stored as the
                // string "12".
                LogHelper.log(result.toString());

                ((DorviRaApplication)getApplication()).mCurrentUser.strUserAvatar = String.valueOf(nAvatar);
                ((DorviRaApplication)getApplication()).appInfo.saveCurrentUser(((DorviRaApplication)getApplication()).mCurrentUser);

                // finish runs only when the confirmation is dismissed, so the user sees the
                // message before the screen closes.
                DialogHelper.showAlertDialog("", "Update your avatar successfully", mSelf, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });



            }
        }, new OnResultRunnable() {
            @Override
            public void run(NObject result) {
                // The current user is left unchanged on failure and the screen stays open, so
                // another avatar can be tried.
                DialogHelper.showErrorAlertDialog("Update avatar failed. Please try again later.", mSelf);
            }
        }, true);
    }

    /**
     * The switch has no default, so taps on any view other than the 45 avatars do nothing. For
     * example, a tap on iv_avatar_31 calls functionUpdateAvatar(31).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_avatar_0:
                functionUpdateAvatar(0);
                break;
            case R.id.iv_avatar_1:
                functionUpdateAvatar(1);
                break;
            case R.id.iv_avatar_2:
                functionUpdateAvatar(2);
                break;
            case R.id.iv_avatar_3:
                functionUpdateAvatar(3);
                break;
            case R.id.iv_avatar_4:
                functionUpdateAvatar(4);
                break;
            case R.id.iv_avatar_5:
                functionUpdateAvatar(5);
                break;
            case R.id.iv_avatar_6:
                functionUpdateAvatar(6);
                break;
            case R.id.iv_avatar_7:
                functionUpdateAvatar(7);
                break;
            case R.id.iv_avatar_8:
                functionUpdateAvatar(8);
                break;
            case R.id.iv_avatar_9:
                functionUpdateAvatar(9);
                break;
            case R.id.iv_avatar_10:
                functionUpdateAvatar(10);
                break;
            case R.id.iv_avatar_11:
                functionUpdateAvatar(11);
                break;
            case R.id.iv_avatar_12:
                functionUpdateAvatar(12);
                break;
            case R.id.iv_avatar_13:
                functionUpdateAvatar(13);
                break;
            case R.id.iv_avatar_14:
                functionUpdateAvatar(14);
                break;
            case R.id.iv_avatar_15:
                functionUpdateAvatar(15);
                break;
            case R.id.iv_avatar_16:
                functionUpdateAvatar(16);
                break;
            case R.id.iv_avatar_17:
                functionUpdateAvatar(17);
                break;
            case R.id.iv_avatar_18:
                functionUpdateAvatar(18);
                break;
            case R.id.iv_avatar_19:
                functionUpdateAvatar(19);
                break;
            case R.id.iv_avatar_20:
                functionUpdateAvatar(20);
                break;
            case R.id.iv_avatar_21:
                functionUpdateAvatar(21);
                break;
            case R.id.iv_avatar_22:
                functionUpdateAvatar(22);
                break;
            case R.id.iv_avatar_23:
                functionUpdateAvatar(23);
                break;
            case R.id.iv_avatar_24:
                functionUpdateAvatar(24);
                break;
            case R.id.iv_avatar_25:
                functionUpdateAvatar(25);
                break;
            case R.id.iv_avatar_26:
                functionUpdateAvatar(26);
                break;
            case R.id.iv_avatar_27:
                functionUpdateAvatar(27);
                break;
            case R.id.iv_avatar_28:
                functionUpdateAvatar(28);
                break;
            case R.id.iv_avatar_29:
                functionUpdateAvatar(29);
                break;
            case R.id.iv_avatar_30:
                functionUpdateAvatar(30);
                break;
            case R.id.iv_avatar_31:
                functionUpdateAvatar(31);
                break;
            case R.id.iv_avatar_32:
                functionUpdateAvatar(32);
                break;
            case R.id.iv_avatar_33:
                functionUpdateAvatar(33);
                break;
            case R.id.iv_avatar_34:
                functionUpdateAvatar(34);
                break;
            case R.id.iv_avatar_35:
                functionUpdateAvatar(35);
                break;
            case R.id.iv_avatar_36:
                functionUpdateAvatar(36);
                break;
            case R.id.iv_avatar_37:
                functionUpdateAvatar(37);
                break;
            case R.id.iv_avatar_38:
                functionUpdateAvatar(38);
                break;
            case R.id.iv_avatar_39:
                functionUpdateAvatar(39);
                break;
            case R.id.iv_avatar_40:
                functionUpdateAvatar(40);
                break;
            case R.id.iv_avatar_41:
                functionUpdateAvatar(41);
                break;
            case R.id.iv_avatar_42:
                functionUpdateAvatar(42);
                break;
            case R.id.iv_avatar_43:
                functionUpdateAvatar(43);
                break;
            case R.id.iv_avatar_44:
                functionUpdateAvatar(44);
                break;
        }


    }
}

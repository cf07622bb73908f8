/*
 * Signs a user in, either automatically from the user stored in the application object or from the
 * two text fields, and then opens HomeActivity. Both paths go through functionLogin, which checks
 * the identifier, gathers device details and the push token, and sends the sign-in call through
 * CallHelper with a progress dialog. On success, the parsed user, the settings and the app_info
 * entries are stored in the application object and in AppInfo before functionGotoNext moves on. A
 * reply with code "other" offers to request a verification token instead. The progressDialog field
 * is shared: auto-login creates and shows it, and functionLogin reuses it while it is still
 * showing.
 */
package com.dorvira.android.activity.signin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorvira.android.R;
import com.dorvira.android.Utility.DeviceUtility;
import com.dorvira.android.Utility.PhoneEmailValidator;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.activity.main.HomeActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.AppInfo;
import com.dorvira.android.application.Constants;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.DialogHelper;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;
import com.dorvira.android.model.UserInfo;
import com.dorvira.android.model.UserSettings;

import retrofit2.Call;

public class SigninActivity extends BaseActivity {

	private EditText			txtEmailphone = null;
	private EditText            txtPassword = null;
	private Button              btnSignin = null;

	private ApiServiceImpl apiService;
	/**
	 * Holds the dialog that functionAutoLogin creates and functionLogin reuses, so the auto-login
	 * dismiss listener stays attached to the dialog that the login call closes.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);
		// The sign-in screen has no action bar, unlike the other screens here, which set a title
		// and an up arrow.
		getSupportActionBar().hide();

		txtEmailphone = (EditText)this.findViewById(R.id.txt_emailphone);
		txtPassword = (EditText)this.findViewById(R.id.txt_password);
		btnSignin = (Button)this.findViewById(R.id.btn_signin);

		setTouchEffect(R.id.text_signup);
		setTouchEffect(R.id.text_forgotpwd);
		setTouchEffect(R.id.btn_signin);

		setupHandlers();

		// Starts disabled because both fields are empty. When auto-login fills the fields, the
		// text watchers run updateUI, which turns the button back on.
		btnSignin.setEnabled(false);

		// Any exception thrown during auto-login is only printed, so the screen stays usable for
		// manual entry.
		try {
			functionAutoLogin();
		}   catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when the application holds a positive nUserId, and it flags nAutoLogin = 1 before
	 * checking the stored credentials. It logs in only when the stored identifier and password are
	 * both non-empty and the user name is not "". It fills the fields, shows a dialog whose
	 * dismissal calls functionGotoNext, and then calls functionLogin with the stored values.
	 */
	void functionAutoLogin () {
		int nUserId = ((DorviRaApplication)getApplication()).nUserId;
		if (nUserId>0) {
			((DorviRaApplication)getApplication()).nAutoLogin = 1;

			final String userName = ((DorviRaApplication)getApplication()).appInfo.getCurrentUser().strUserName;
			String strEmailphone = ((DorviRaApplication)getApplication()).appInfo.getCurrentUser().strEmailphone;
			final String userid = ((DorviRaApplication)getApplication()).appInfo.getCurrentUser().strUserJid;
			String strUserPwd = ((DorviRaApplication)getApplication()).appInfo.getCurrentUser().strUserPwd;

			if ( strEmailphone != null && strEmailphone.length() > 0) {

				if ( strUserPwd != null && strUserPwd.length() > 0 ) {

					if ( !"".equals(userName)) {

						txtEmailphone.setText(strEmailphone);
						txtPassword.setText(strUserPwd);

						progressDialog = new ProgressDialog(this);
						progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialogInterface) {

								// Passes the user name joined to the user JID as the key, the same
								// form that the success path in functionLogin builds.
								functionGotoNext(userName+userid);
							}
						});

						if (!progressDialog.isShowing())
							progressDialog.show();

						functionLogin(strEmailphone,strUserPwd);
					}
				}
			}

		}
	}

	private void setupHandlers() {

		txtEmailphone.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateUI();
			}
		});

		txtPassword.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateUI();
			}
		});
	}

	private void updateUI () {
		// Length is the only test, so a single space in each field is enough to enable the button,
		// and clearing either field disables it again.
		if ( txtEmailphone.getText().length()>0 && txtPassword.getText().length()>0 ){

			btnSignin.setEnabled(true);
		} else {
			btnSignin.setEnabled(false);
		}
	}

	/**
	 * Calls the server only when getPhoneEmailType returns a nonzero type. A result of 0 shows an
	 * error and returns before any device data is gathered.
	 */
	private void functionLogin (final String strEmailphone, final String strPwd) {
		if ( PhoneEmailValidator.getPhoneEmailType(strEmailphone)==0) {

			DialogHelper.showErrorAlertDialog("Email address or phone number is invalid", this);
			return;
		}

		String deviceid = DeviceUtility.getDeviceIdString(getBaseContext());
		String deviceModel = DeviceUtility.getDeviceName();
		String firebaseToken = FirebaseInstanceId.getInstance().getToken();
		// A null model is sent as an empty string. A non-null push token is stored in the
		// application's strPushToken; without one, a fixed placeholder string is sent instead.
		if ( deviceModel == null ) deviceModel = "";
		if ( firebaseToken != null ) ((DorviRaApplication)getApplication()).strPushToken = firebaseToken;
		else firebaseToken = "firebase_token";
		String strVersion = DeviceUtility.getDeviceInformation();

		apiService = ((DorviRaApplication)(getApplication())).apiService;
		final Call<NCommonObject> call = apiService.getSigninCall(strEmailphone, strPwd,deviceid,Constants.DEVICE_TYPE, deviceModel, firebaseToken, strVersion);

		// The dialog auto-login shows stays up for this call, which closes it
		if (progressDialog == null || !progressDialog.isShowing()) progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss the dialog while the request is in flight.
		progressDialog.setCancelable(false);

		CallHelper<NCommonObject> callHelper = new CallHelper<>();
		// The first runnable handles a successful reply and the second handles a failed one.
		callHelper.callWithProgress(this, progressDialog, call, new OnResultRunnable() {
			@Override
			public void run(NObject object) {

				try {
					// Expects data to be an object holding user_info, user_setting and app_info.
					// Any parse failure or null here falls to the outer catch, which shows a
					// generic login error.
					JsonObject dataJsonObject = object.data.getAsJsonObject();
					JsonElement userInfoObject = dataJsonObject.get("user_info");
					JsonElement userSettingsObject = dataJsonObject.get("user_setting");
					JsonElement appInfoObject = dataJsonObject.get("app_info");

					Gson gson = new Gson();
					UserInfo userInfo = gson.fromJson(userInfoObject,UserInfo.class);
					// The typed identifier and password are attached to the parsed user before it
					// is saved, because functionAutoLogin reads exactly these two fields back on
					// the next start.
					userInfo.strEmailphone = strEmailphone;
					userInfo.strUserPwd = strPwd;
					((DorviRaApplication)getApplication()).mCurrentUser = userInfo;

					UserSettings memberSettings = gson.fromJson(userSettingsObject,UserSettings.class);
					((DorviRaApplication)getApplication()).memberSettings = memberSettings;

					AppInfo appInfo = ((DorviRaApplication)getApplication()).appInfo;

					appInfo.saveCurrentUser(userInfo);
					appInfo.saveUserSettings(memberSettings);

					int nUserId = userInfo.nUserId;

					// Each app_info entry carries app_key and app_data. Only three keys are stored
					// and any other key is skipped.
					try {
						JsonArray appInfoArray = (JsonArray)appInfoObject.getAsJsonArray();
						for ( int i=0;i<appInfoArray.size();i++ ) {

							JsonObject object1 = appInfoArray.get(i).getAsJsonObject();
							String appKey = object1.get("app_key").getAsString();
							String appData = object1.get("app_data").getAsString();
							if ( appKey.equals("app_invitestr")) {
								appInfo.saveStringWithKey(appData, Constants.KEY_APP_INVITE_STRING);
							} else if ( appKey.equals("twilio_access_token")) {
								appInfo.saveStringWithKey(appData, "twilio_access_token");
							} else if( appKey.equals("twilio_access_token_ph")) {
								appInfo.saveStringWithKey(appData, "twilio_access_token_ph");
							}

						}
					} catch (Exception e) {
						// On any failure in the loop, the invite string is reset to empty. Entries
						// saved before the failure, including the two token keys, are kept.
						appInfo.saveStringWithKey("", Constants.KEY_APP_INVITE_STRING);
					}

					// Navigation and saving the user id happen only for a positive id. For any
					// other id the activity stays on this screen without a message.
					if (nUserId > 0) {

						((DorviRaApplication)getApplication()).appInfo.saveUserId(nUserId);
						((DorviRaApplication)getApplication()).nUserId = nUserId;

						// Reads the name and JID back through AppInfo's getCurrentUser, after
						// saveCurrentUser has stored the new user.
						String userName = ((DorviRaApplication)getApplication()).appInfo.getCurrentUser().strUserName;
						String userid = ((DorviRaApplication)getApplication()).appInfo.getCurrentUser().strUserJid;

						functionGotoNext(userName+userid);
					}
				} catch (Exception e) {
					DialogHelper.showErrorAlertDialog("Exception occured during login", SigninActivity.this);
				}
			}
		}, new OnResultRunnable() {
			@Override
			public void run(NObject object) {

				// Code "other" marks an account that is not yet verified. Every other failure code
				// gets the same invalid-credentials message.
				if ( object.code.equals("other")) {

					// The button labels are swapped relative to their roles: the positive button
					// reads "No" and only closes the dialog, and the negative button reads "Yes"
					// and requests verification.
					new AlertDialog.Builder(SigninActivity.this)
							.setTitle("Profile is not verified yet")
							.setMessage("Please verify your account to login. Do you want to receive verification token?")
							.setPositiveButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									functionRequestVerify();
								}
							}).show();
				} else {
					DialogHelper.showErrorAlertDialog("Invalid user account or password", SigninActivity.this);
				}
			}
		}, true);
	}

	/**
	 * Takes the identifier from the text field at the time of the tap, not from the value passed
	 * to functionLogin. It replaces progressDialog with a fresh non-cancelable dialog, and both
	 * outcomes show the server's msg.
	 */
	void functionRequestVerify () {

		String strEmailphone = txtEmailphone.getText().toString();
		apiService = ((DorviRaApplication)(getApplication())).apiService;
		Call<NCommonObject> call = apiService.getUserVerificationRequestCall(strEmailphone);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		CallHelper<NCommonObject> callHelper = new CallHelper<>();
		callHelper.callWithProgress(this, progressDialog, call, new OnResultRunnable() {
			@Override
			public void run(NObject object) {

				DialogHelper.showErrorAlertDialog(object.msg, SigninActivity.this);
			}
		}, new OnResultRunnable() {
			@Override
			public void run(NObject object) {

				DialogHelper.showErrorAlertDialog(object.msg, SigninActivity.this);
			}
		}, true);
	}

	/**
	 * Clearing the fields also runs updateUI, which disables the button again. This activity is
	 * not finished, so pressing back from HomeActivity returns to an empty sign-in form.
	 */
	private void functionGotoNext(String userKey) {

		txtEmailphone.setText("");
		txtPassword.setText("");

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtEmailphone.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);

		Intent intent = new Intent(SigninActivity.this, HomeActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {

		// These three ids are the views passed to setTouchEffect in onCreate.
		if ( v.getId() == R.id.btn_signin ) {

			functionLogin(txtEmailphone.getText().toString(),txtPassword.getText().toString());
		} else if ( v.getId() == R.id.text_forgotpwd ) {

			Intent intent = new Intent(SigninActivity.this, ForgotpwdActivity.class);
			startActivity(intent);
		} else if ( v.getId() == R.id.text_signup) {

			Intent intent = new Intent(SigninActivity.this, SignupActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}

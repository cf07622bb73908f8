/*
 * Registers a new account from a first name, an email or phone identifier and a password entered
 * twice. Text watchers on all four fields enable the sign-up button only when every field has
 * text. On click, the identifier type is checked and the two passwords are compared; then the
 * sign-up call goes through CallHelper under a non-cancelable progress dialog. Success shows the
 * server message and finishes the activity when that dialog's button is pressed, and failure shows
 * the server message.
 */
package com.dorvira.android.activity.signin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvira.android.R;
import com.dorvira.android.Utility.PhoneEmailValidator;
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

public class SignupActivity extends BaseActivity {

	/**
	 * Lets the anonymous callbacks refer to the activity without writing SignupActivity.this.
	 */
	SignupActivity mSelf = null;
	Button      btnSignup = null;
	EditText 	txtFirstname = null;
	EditText	txtEmailphone = null;
	EditText	txtPassword = null;
	EditText	txtPassword2 = null;

	NSignupData signupData;

	ApiServiceImpl apiService;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		mSelf = this;
		setTitleString("Sign Up");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		btnSignup = (Button)this.findViewById(R.id.btn_signup);
		setTouchEffect(R.id.btn_signup);

		txtFirstname = (EditText)this.findViewById(R.id.txt_firstname);
		txtEmailphone = (EditText)this.findViewById(R.id.txt_emailphone);
		txtPassword = (EditText)this.findViewById(R.id.txt_password);
		txtPassword2 = (EditText)this.findViewById(R.id.txt_password2);

		setupHandlers();

		btnSignup.setEnabled(false);
	}

	private void setupHandlers() {

		txtFirstname.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateUI();
			}
		});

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

		txtPassword2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateUI();
			}
		});
	}

	private void updateUI()	{

		boolean bEnabled = true;
		// The checks run in field order and stop at the first empty field. For example, if first
		// name and email are filled but the first password is empty, bEnabled becomes false and
		// the second password is never checked.
		if ( txtFirstname.getText().length() ==0 ) bEnabled = false;
		if ( bEnabled && txtEmailphone.getText().length() ==0) bEnabled = false;
		if ( bEnabled && txtPassword.getText().length() == 0) bEnabled = false;
		if ( bEnabled && txtPassword2.getText().length() == 0) bEnabled = false;
		btnSignup.setEnabled(bEnabled);
	}

	@Override
	public void onClick(View v) {

		if ( v.getId() == R.id.btn_signup) {

			// A type of 0 rejects the identifier before the passwords are compared. Any nonzero
			// type is sent to the server as inputtype a few lines below.
			if ( PhoneEmailValidator.getPhoneEmailType(txtEmailphone.getText().toString())==0) {

				DialogHelper.showAlertDialog("", "Email address or Phone number is invalid", this,null);
				return;
			}

			String strFirstname = txtFirstname.getText().toString();
			String strEmailphone = txtEmailphone.getText().toString();
			String strPwd = txtPassword.getText().toString();
			String pwd2 = txtPassword2.getText().toString();
			// An exact, case-sensitive comparison with no trimming, so "abc" and "abc " count as
			// different passwords.
			if ( !strPwd.equals(pwd2)) {

				DialogHelper.showAlertDialog("", "Password does not match", this,null);
				return;
			}

			int inputtype = PhoneEmailValidator.getPhoneEmailType(strEmailphone);
			apiService = ((DorviRaApplication)getApplication()).apiService;
			final Call<NCommonObject> call = apiService.getSignupCall(strFirstname,strEmailphone, strPwd, inputtype);

			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);

			CallHelper<NCommonObject> callHelper = new CallHelper<>();
			callHelper.callWithProgress(this, progressDialog, call, new OnResultRunnable() {
				@Override
				public void run(NObject object) {

					LogHelper.log(object.toString());
					// The activity finishes only when the success dialog's button is clicked,
					// which returns to the screen that opened it.
					DialogHelper.showAlertDialog("Signup Success", object.msg, mSelf, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							mSelf.finish();
						}
					});
				}
			}, new OnResultRunnable() {
				@Override
				public void run(NObject object) {

					DialogHelper.showErrorAlertDialog(object.msg, mSelf);
				}
			}, true);
		}
	}

	/**
	 * Declared as a non-static inner class, so every instance holds a reference to the enclosing
	 * activity.
	 */
	public class NSignupData {

		public NSignupData (String nUserId) {
			this.nUserId = nUserId;
		}

		public String nUserId;
	}
}

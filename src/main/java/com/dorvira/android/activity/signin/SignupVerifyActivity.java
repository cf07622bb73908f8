/*
 * Shows a screen for entering a verification code for the identifier passed in the KEY_EMAIL_PHONE
 * extra. The verify button is enabled only while the code is exactly six characters long. Clicks
 * on the three buttons go to verify, resend and not-received handlers, and the not-received
 * handler only shows a message about delivery delay. The identifier is saved to and restored from
 * the instance state so that it survives recreation, and the up arrow finishes the screen.
 */
package com.dorvira.android.activity.signin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvira.android.R;
import com.dorvira.android.Utility.PhoneEmailValidator;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.helper.DialogHelper;

public class SignupVerifyActivity extends BaseActivity {

	/**
	 * Used both as the key of the intent extra and as the key in the saved instance bundle.
	 */
	public static final String KEY_EMAIL_PHONE = "KEY_EMAIL_PHONE";

	SignupVerifyActivity mSelf = null;

	EditText txtVerificationCode = null;
	Button	btnVerify = null;
	Button btnNotReceived = null;
	Button btnResend = null;

	ApiServiceImpl apiService;
	ProgressDialog progressDialog;

	String strEmailphone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_verify);

		Intent intent = this.getIntent();
		// Returns null if the caller did not put this extra, and strEmailphone is then null for
		// the rest of the screen.
		strEmailphone = intent.getStringExtra(KEY_EMAIL_PHONE);

		mSelf = this;
		setTitleString("Verify Account");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		txtVerificationCode = (EditText)this.findViewById(R.id.txt_verificationcode);
		btnVerify = (Button)this.findViewById(R.id.btn_verify);
		btnNotReceived = (Button)this.findViewById(R.id.btn_notreceived);
		btnResend = (Button)this.findViewById(R.id.btn_resend);

		setTouchEffect(R.id.btn_verify);
		setTouchEffect(R.id.btn_resend);
		setTouchEffect(R.id.btn_notreceived);

		setupHandlers();

		btnVerify.setEnabled(false);
	}

	private void setupHandlers() {

		txtVerificationCode.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateUI();
			}
		});
	}

	void updateUI() {

		// The length must be exactly 6: five or seven characters both leave the button disabled.
		if ( txtVerificationCode.getText().length() == 6) {
			btnVerify.setEnabled(true);
		} else {
			btnVerify.setEnabled(false);
		}
	}

	private void functionVerify () {

		String strCode = txtVerificationCode.getText().toString();
	}

	void functionRequestVerify () {

		PhoneEmailValidator.getPhoneEmailType(strEmailphone);
	}

	void functionNotReceived () {

		DialogHelper.showErrorAlertDialog("it may take some time to send an email or sms to your number", this);
	}

	@Override
	public void onClick(View v) {

		if ( v.getId() == R.id.btn_verify ) {

			functionVerify();
		} else if ( v.getId() == R.id.btn_resend ) {

			functionRequestVerify();
		} else if ( v.getId() == R.id.btn_notreceived ) {

			functionNotReceived();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow that was enabled in onCreate finishes the screen instead of navigating
			// to a parent activity.
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_EMAIL_PHONE,strEmailphone);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Android calls this method only with a non-null bundle, and the value written in
		// onSaveInstanceState replaces the one read from the intent.
		strEmailphone = savedInstanceState.getString(KEY_EMAIL_PHONE);

		super.onRestoreInstanceState(savedInstanceState);
	}
}

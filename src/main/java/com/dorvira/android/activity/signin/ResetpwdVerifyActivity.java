/*
 * Screen where the user enters the verification code sent to the email or phone passed in the
 * intent. It has buttons to verify, to get help when nothing arrived, and to resend. Verify stays
 * disabled until the code has exactly six characters. The email or phone is kept in a field and
 * carried through saved state across recreation.
 */
package com.dorvira.android.activity.signin;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.helper.DialogHelper;

public class ResetpwdVerifyActivity extends BaseActivity {

    /**
     * Same string as ResetpwdActivity's key, so both screens read the extra under one name.
     */
    public static final String KEY_EMAIL_PHONE = "KEY_EMAIL_PHONE";

    ResetpwdVerifyActivity mSelf = null;

    EditText txtVerificationCode = null;
    Button btnVerify = null;
    Button btnNotReceived = null;
    Button btnResend = null;

    String strEmailphone;

    ApiServiceImpl apiService;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpwd_verify);
        strEmailphone = getIntent().getStringExtra(KEY_EMAIL_PHONE);

        mSelf = this;

        setTitleString("Reset Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtVerificationCode = (EditText) findViewById(R.id.txt_verificationcode);
        btnVerify = (Button) findViewById(R.id.btn_verify);
        btnNotReceived = (Button) findViewById(R.id.btn_notreceived);
        btnResend = (Button) findViewById(R.id.btn_resend);

        setTouchEffect(R.id.btn_verify);
        setTouchEffect(R.id.btn_notreceived);
        setTouchEffect(R.id.btn_resend);

        setupHandlers();

        // Disabled at start; only a six-character code enables it.
        btnVerify.setEnabled(false);
    }

    void setupHandlers() {

        txtVerificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    void updateUI() {
        // Exactly six characters: five or seven both disable the button, and any characters count,
        // not only digits.
        if (txtVerificationCode.getText().length() == 6) {
            btnVerify.setEnabled(true);
        } else {
            btnVerify.setEnabled(false);
        }
    }

    private void functionVerify() {
    }

    void functionNotReceived() {
        // Only explains the delay; no request is sent here.
        DialogHelper.showErrorAlertDialog("it may take some time to send an email or sms to your number",  this);
    }

    void functionRequestVerify() {
    }

    @Override
    public void onClick(View v) {

        // Dispatches on which of the three buttons was clicked; clicks from other views are
        // ignored.
        switch (v.getId()) {
            case R.id.btn_verify:
                functionVerify();
                break;
            case R.id.btn_notreceived:
                functionNotReceived();
                break;
            case R.id.btn_resend:
                functionRequestVerify();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_EMAIL_PHONE, strEmailphone);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Replaces the intent value read in onCreate with the one saved before recreation.
        strEmailphone = savedInstanceState.getString(KEY_EMAIL_PHONE);

        super.onRestoreInstanceState(savedInstanceState);
    }
}

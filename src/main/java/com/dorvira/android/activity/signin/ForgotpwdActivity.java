/*
 * Collects an email address or phone number and asks the server to start a password reset. The
 * Next button stays disabled until the field has text. A tap validates the input locally, then
 * sends the reset request behind a non-cancelable progress dialog. On success the server's message
 * is shown and dismissing it closes the screen; on failure an error dialog appears and the screen
 * stays open.
 */
package com.dorvira.android.activity.signin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.DialogHelper;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;

import retrofit2.Call;

public class ForgotpwdActivity extends BaseActivity {

    /**
     * Holds this activity for the anonymous listeners below, where this refers to the listener
     * itself.
     */
    ForgotpwdActivity mSelf = null;

    Button btnNext = null;
    EditText txtEmailphone = null;
    ApiServiceImpl apiService;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpwd);
        setTitleString("Reset Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSelf = this;

        btnNext = (Button) findViewById(R.id.btn_next);
        txtEmailphone = (EditText) findViewById(R.id.txt_emailphone);

        setTouchEffect(R.id.btn_next);

        setupHandlers();
        
        // Starts disabled because the field is empty until the user types; the text watcher
        // enables it.
        btnNext.setEnabled(false);
    }

    void setupHandlers() {

        txtEmailphone.addTextChangedListener(new TextWatcher() {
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

    /**
     * Any non-empty text enables the button, even spaces; the format is checked only on click.
     */
    void updateUI() {
        if (txtEmailphone.getText().length() > 0) {
            btnNext.setEnabled(true);
        } else {
            btnNext.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_next) {
            String inputEmailPhone = txtEmailphone.getText().toString();
            // Validation runs before any network call, so input rejected here never reaches the
            // server.
            final int verifyType =  PhoneEmailValidator.getPhoneEmailType(inputEmailPhone);
            // 0 means neither a valid phone number nor a valid email address
            if (verifyType == 0) {
                DialogHelper.showAlertDialog(
                        "",
                        "Email address or Phone number is invalid",
                        this,
                        null
                );
            } else {

                // Shared API service held by the application object.
                apiService = ((DorviRaApplication) this.getApplication()).apiService;

                Call<NCommonObject> call =  apiService.getPasswordResetRequestCall(inputEmailPhone);

                progressDialog = new ProgressDialog(this);
                // Not cancelable, so the user cannot dismiss it while the request runs.
                progressDialog.setCancelable(false);

                new CallHelper<NCommonObject>().callWithProgress(
                        this,
                        progressDialog,
                        call,
                        new OnResultRunnable() {
                            @Override
                            public void run(NObject response) {
                                // Closing the success dialog also finishes the activity, returning
                                // to the previous screen.
                                DialogHelper.showAlertDialog("", response.msg, mSelf, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mSelf.finish();
                                    }
                                });
                            }

                        },
                        new OnResultRunnable() {
                            @Override
                            public void run(NObject response) {
                                // The failure path shows the server's message and leaves the field
                                // filled for another try.
                                DialogHelper.showErrorAlertDialog(response.msg, mSelf);
                            }
                        },
                        true
                );
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Asks for the new password twice. The email or phone and the verification code arrive as intent
 * extras. The Set button is enabled only while both fields hold text, and a tap compares the two
 * entries and shows an error when they differ. The extras are copied into fields and written to
 * the saved state so they survive recreation.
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

public class ResetpwdActivity extends BaseActivity {
    /**
     * Used both as intent extra names by the caller and as saved-state keys here.
     */
    public static final String KEY_EMAIL_PHONE = "KEY_EMAIL_PHONE";
    public static final String KEY_VERIFY_CODE = "KEY_VERIFY_CODE";

    private ResetpwdActivity mSelf = null;

    private Button btnSet = null;
    private EditText txtPassword = null;
    private EditText txtPassword2 = null;

    private String strEmailphone;
    private String strCode;

    private ApiServiceImpl apiService;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpwd);

        // Either value is null if the starting intent lacks that extra.
        strEmailphone = getIntent().getStringExtra(KEY_EMAIL_PHONE);
        strCode = getIntent().getStringExtra(KEY_VERIFY_CODE);

        mSelf = this;

        setTitleString("Reset Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSet = (Button) findViewById(R.id.btn_set);
        txtPassword = (EditText) findViewById(R.id.txt_password);
        txtPassword2 = (EditText) findViewById(R.id.txt_password2);

        setTouchEffect(R.id.btn_set);

        setupHandlers();

        // Starts disabled since both fields are empty; either watcher can enable it.
        btnSet.setEnabled(false);
    }

    void setupHandlers() {

        txtPassword.addTextChangedListener(new TextWatcher() {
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

        txtPassword2.addTextChangedListener(new TextWatcher() {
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
     * Only lengths are checked here; equality of the two passwords is checked on click.
     */
    void updateUI() {
        if (txtPassword.getText().length() > 0 && txtPassword2.getText().length() > 0) {
            btnSet.setEnabled(true);
        } else {
            btnSet.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_set) {
            String strPassword = txtPassword.getText().toString();
            String strPassword2 = txtPassword2.getText().toString();

            // Exact, case-sensitive comparison: "abc" and "abc " count as different.
            if (!strPassword.equals(strPassword2)) {
                DialogHelper.showErrorAlertDialog("Password does not match", this);
            }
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
        outState.putString(KEY_VERIFY_CODE, strCode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restored values replace the ones read from the intent in onCreate, which ran earlier.
        strEmailphone = savedInstanceState.getString(KEY_EMAIL_PHONE);
        strCode = savedInstanceState.getString(KEY_VERIFY_CODE);

        super.onRestoreInstanceState(savedInstanceState);
    }

}

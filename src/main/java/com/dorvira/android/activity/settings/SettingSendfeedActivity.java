/*
 * Lets the user type feedback and send it with the action bar's send item. The item starts
 * disabled when the menu is created. A text watcher enables it whenever the box holds at least one
 * character and disables it when the box is empty. Sending reads the text and the current user id,
 * builds the feedback call through the application's ApiServiceImpl, and hands it to
 * CallHelper.callWithProgress with a non-cancelable ProgressDialog. The result callback logs the
 * response and closes the screen.
 */
package com.dorvira.android.activity.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;

import retrofit2.Call;

public class SettingSendfeedActivity extends BaseActivity {
	
	private EditText txtFeedback;
	private ProgressDialog progressDialog;
	private ApiServiceImpl apiService;
	/**
	 * Null until onCreateOptionsMenu runs, which is why the text watcher checks it before use.
	 */
	private MenuItem menuSend;

	private SettingSendfeedActivity mSelf;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting_sendfeed);
		
		setTitleString("Feedback");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mSelf = this;
		
		txtFeedback = (EditText) findViewById(R.id.txt_feedback);
		
		txtFeedback.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any character counts as content, including spaces alone.
				if (s.toString().length() > 0) {
					if (menuSend != null)
						menuSend.setEnabled(true);
				} else {
					if (menuSend != null)
						menuSend.setEnabled(false);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
		});

	}

	void functionSendFeedbackCall() {
		String strContent = txtFeedback.getText().toString();
		int nUserId = ((DorviRaApplication) getApplication()).mCurrentUser.nUserId;
		
		apiService = ((DorviRaApplication) getApplication()).apiService;
		Call<NCommonObject> sendFeedback = apiService.getSupportSendFeedbackCall(nUserId, strContent);
		
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it by pressing back or touching outside it
		// while the call is pending.
		progressDialog.setCancelable(false);
		CallHelper<NCommonObject> callHelper = new CallHelper<NCommonObject>();
		
		callHelper.callWithProgress(mSelf, progressDialog, sendFeedback, new OnResultRunnable() {

			@Override
			public void run(NObject result) {
				LogHelper.log(result.toString());
				// The screen finishes only here, so it stays open until a result is delivered.
				finish();
			}
		});
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        // The send item is the menu's first item; disabling it matches the text box, which starts
        // empty.
        menuSend = menu.getItem(0);
        menuSend.setEnabled(false);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_send) {
            functionSendFeedbackCall();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

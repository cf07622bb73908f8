/*
 * Shows the passcode settings screen. On each resume it reads the stored passcode from the
 * application's AppInfo and treats exactly four characters as the lock being on. It then relabels
 * the on/off row and darkens or greys the change row to match. Tapping either row starts
 * SettingPasscodeLockActivity with an action extra (on, off or change), and that activity does the
 * entry and saving. When it finishes, onResume reads the stored value again so the screen shows
 * whatever was saved.
 */
package com.dorvira.android.activity.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.application.AppInfo;
import com.dorvira.android.application.DorviRaApplication;

public class SettingPasscodeActivity extends BaseActivity {
	
	TextView textPasscodeOnOff = null;
	TextView textPasscodeChange = null;
	
	/**
	 * 1 when the stored passcode is on, 0 when off; updateUI sets it and onClick flips it.
	 */
	int nPasscodeOn;
	
	AppInfo appInfo;
	String passcode;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting_passcode);
		
		setTitleString("Password Lock");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		textPasscodeOnOff = (TextView)findViewById(R.id.text_passcode_on_off);
		textPasscodeChange = (TextView)findViewById(R.id.text_passcode_change);
		
		setClickListner(R.id.relative_passcode_on_off);
		setClickListner(R.id.relative_passcode_change);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Reading again here, not only in onCreate, picks up a passcode that the lock screen saved
		// or cleared. It also undoes the flip made in onClick if the user backed out without
		// saving.
		updateUI();
	}

	private void updateUI() {
		appInfo = ((DorviRaApplication) getApplication()).appInfo;
		passcode = appInfo.getPasscode();

		if (passcode.length() == 4) {
			nPasscodeOn = 1;
		} else {
			nPasscodeOn = 0;
		}

		if (nPasscodeOn == 1) {
			textPasscodeOnOff.setText("Turn Passcode Off");
			textPasscodeChange.setTextColor(Color.parseColor("#101010"));
		} else if (nPasscodeOn == 0) {
			textPasscodeOnOff.setText("Turn Passcode On");
			textPasscodeChange.setTextColor(Color.parseColor("#A0A0A0"));
		}
	}

    @Override
    public void onClick(View v) {
		switch (v.getId()) {
			
			case R.id.relative_passcode_on_off:
				nPasscodeOn = 1 - nPasscodeOn;
				
				Intent intentPasscode = new Intent(this, SettingPasscodeLockActivity.class);
				if (nPasscodeOn == 1) {		
					intentPasscode.putExtra(SettingPasscodeLockActivity.KEY_LOCK_ACTION_TYPE, SettingPasscodeLockActivity.LOCK_ACTION_ON);
				} else if (nPasscodeOn == 0) {
					intentPasscode.putExtra(SettingPasscodeLockActivity.KEY_LOCK_ACTION_TYPE, SettingPasscodeLockActivity.LOCK_ACTION_OFF);
				}
				
				startActivity(intentPasscode);
				break;
				
			case R.id.relative_passcode_change:
				
				if (nPasscodeOn == 1) {		
					Intent intentPasscode2 = new Intent(this, SettingPasscodeLockActivity.class);
					intentPasscode2.putExtra(SettingPasscodeLockActivity.KEY_LOCK_ACTION_TYPE, SettingPasscodeLockActivity.LOCK_ACTION_CHANGE);
					startActivity(intentPasscode2);
				}
				
				break;
				
			default:
				break;
		}
    }

}

/*
 * Runs a four-digit keypad that turns the passcode on or off, changes it, or checks it before
 * letting the user in, as chosen by the LOCK_ACTION_* extra. onCreate maps the action to a
 * starting step, and onClick builds mInputString from key taps. After each tap, updateUI runs and
 * then functionPasscodeCheck, which acts once four digits are entered. Checking compares the entry
 * with AppInfo's stored passcode, while setting takes the new code twice and saves it only if both
 * entries match. Saving an empty string turns the lock off.
 */
package com.dorvira.android.activity.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.LogHelper;

public class SettingPasscodeLockActivity extends BaseActivity {
	
	public static final String KEY_LOCK_ACTION_TYPE = "LOCK_ACTION_TYPE";
	public static final int LOCK_ACTION_ON = 0;
	public static final int LOCK_ACTION_OFF = 1;
	public static final int LOCK_ACTION_CHANGE = 2;
	/**
	 * The action used when the passcode must be entered to continue; it is the only action that
	 * hides Up, keeps Back and Up from closing the screen, shows sign-out and counts failures.
	 */
	public static final int LOCK_ACTION_CHECK = 4;
	
	TextView textTitle1;
	TextView textTitle2;
	LinearLayout linearCircles;
	ImageView[] ivImageCircles;
	Button[] btnNumKeys;
	Button btnSignOut;

	ProgressDialog progressDialog;
	ApiServiceImpl apiService;

	String mCode1;
	String mCode2;
	String mInputString;
	String mTitle2;
	

	final int STEP_CHECK = 0;		// if passcode turned on, we need to check current passcode.
	final int STEP_SET_0 = 1;		// step 0 is to set the new passcode first time.
	final int STEP_SET_1 = 2;
	/**
	 * The current stage: STEP_CHECK compares the entry with the stored code, STEP_SET_0 takes the
	 * first new code and STEP_SET_1 takes the confirmation.
	 */
	int mStep;
	
	int mActionType;
	/**
	 * Counts wrong entries under LOCK_ACTION_CHECK only; the count is kept across recreation
	 * through the saved instance state.
	 */
	int mPincodeFailure;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_passcode_lock);

		// Without the extra, the activity behaves as if turning the passcode on.
		mActionType = getIntent().getIntExtra(KEY_LOCK_ACTION_TYPE,LOCK_ACTION_ON);
		mPincodeFailure = 0;
		mInputString = "";
		
		if (mActionType == LOCK_ACTION_ON) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitleString("Password Lock");
			mStep = STEP_SET_0;
		} else if (mActionType == LOCK_ACTION_OFF) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitleString("Password Lock");
			mStep = STEP_CHECK;
		} else if (mActionType == LOCK_ACTION_CHANGE) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			mStep = STEP_CHECK;
			mStep = STEP_CHECK;
		} else if (mActionType == LOCK_ACTION_CHECK) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			mStep = STEP_CHECK;
		}

		setupComponents();
		
		if (mActionType != LOCK_ACTION_CHECK) {
			btnSignOut.setVisibility(View.INVISIBLE);
		}
		
		updateUI();
	}
	
	void setupComponents() {
		textTitle1 = (TextView) findViewById(R.id.text_lock_title1);
		textTitle2 = (TextView) findViewById(R.id.text_lock_title2);
	
		linearCircles = (LinearLayout) findViewById(R.id.linear_lock_circles);
		ivImageCircles = new ImageView[4];
		ivImageCircles[0] = (ImageView) findViewById(R.id.iv_lock_circle1);
		ivImageCircles[1] = (ImageView) findViewById(R.id.iv_lock_circle2);
		ivImageCircles[2] = (ImageView) findViewById(R.id.iv_lock_circle3);
		ivImageCircles[3] = (ImageView) findViewById(R.id.iv_lock_circle4);

		btnNumKeys = new Button[12];
		btnNumKeys[0] = (Button) findViewById(R.id.btn_lock_key_0);
		btnNumKeys[1] = (Button) findViewById(R.id.btn_lock_key_1);
		btnNumKeys[2] = (Button) findViewById(R.id.btn_lock_key_2);
		btnNumKeys[3] = (Button) findViewById(R.id.btn_lock_key_3);
		btnNumKeys[4] = (Button) findViewById(R.id.btn_lock_key_4);
		btnNumKeys[5] = (Button) findViewById(R.id.btn_lock_key_5);
		btnNumKeys[6] = (Button) findViewById(R.id.btn_lock_key_6);
		btnNumKeys[7] = (Button) findViewById(R.id.btn_lock_key_7);
		btnNumKeys[8] = (Button) findViewById(R.id.btn_lock_key_8);
		btnNumKeys[9] = (Button) findViewById(R.id.btn_lock_key_9);
		btnNumKeys[10] = (Button) findViewById(R.id.btn_lock_key_del);
		// Each index equals the digit on its key, so onClick can append i directly; index 10 is
		// delete.
		for (int i=0; i <= 10; i++) {
			btnNumKeys[i].setOnClickListener(this);
		}

		btnSignOut = (Button) findViewById(R.id.btn_lock_signout);
		btnSignOut.setOnClickListener(this);
	}

	void updateUI() {
		if (mStep == STEP_CHECK) {
			textTitle1.setText("Enter current passcode");
			textTitle2.setText(mTitle2);
		} else if (mStep == STEP_SET_0) {
			textTitle1.setText("Enter new passcode");
			textTitle2.setText(mTitle2);
		} else {
			textTitle1.setText("Re-enter new passcode");
			textTitle2.setText("");
		}

		int len = mInputString.length();

		// Circles fill from left to right: with two digits entered, circles 0 and 1 are full and
		// circles 2 and 3 are empty.
		for (int i = 0; i < 4; i++) {
			if (i < len) {
				ivImageCircles[i].setImageResource(R.drawable.pin_code_round_full);
			} else {
				ivImageCircles[i].setImageResource(R.drawable.pin_code_round_empty);
			}
		}
	}

	void functionPasscodeCheck() {
		// Nothing happens until the fourth digit; onClick refuses a fifth digit, so the length
		// past this point is 4.
		if (mInputString.length() < 4)
			return;

		if (mStep == STEP_CHECK) {
			String passcode = ((DorviRaApplication) getApplication()).appInfo.getPasscode();
			if (passcode.equals(mInputString)) {					// matched to current passcode
				mTitle2 = "";
				// Turning off saves an empty string, which the settings screen reads as off
				// because its length is not 4.
				if (mActionType == LOCK_ACTION_OFF) {
					((DorviRaApplication) getApplication()).appInfo.savePasscode("");
					finish();
				} else if (mActionType == LOCK_ACTION_CHECK) {
					finish();
				} else if (mActionType == LOCK_ACTION_CHANGE) {
					// Changing continues as a fresh set: the next four digits become the first new
					// code.
					mStep = STEP_SET_0;
					initNewPan();
				}
			} else {
				if (mActionType == LOCK_ACTION_CHECK) {
					mPincodeFailure++;
				}
				shakeInputCircles();
				mTitle2 = "Passcode did not match. Try again.";
				// The input is cleared at once here, unlike the delayed clear that initNewPan does
				// after a set step.
				mInputString = "";
				updateUI();
			}
		} else if (mStep == STEP_SET_0) {
			// initNewPan clears the input only after 400 ms. Until then onClick ignores digits,
			// because the input still holds four.
			mCode1 = mInputString;
			initNewPan();
			mStep = STEP_SET_1;
		} else if (mStep == STEP_SET_1) {
			mCode2 = mInputString;
			// Example: if the first entry is 1234 and the second is 1243, they do not match, so
			// the flow returns to STEP_SET_0 and both codes must be entered again.
			if (mCode1.equals(mCode2)) {
				((DorviRaApplication) getApplication()).appInfo.savePasscode(mCode1);
				finish();
			} else {
				mStep = STEP_SET_0;
				mTitle2 = "Passcode did not match. Try again.";
				shakeInputCircles();
				initNewPan();
			}
		}
	}

	/**
	 * Clears the input and redraws after 400 ms, using a Handler created on the calling thread.
	 */
	void initNewPan() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mInputString = "";
				updateUI();
			}
		}, 400);
	}
	
	protected void shakeInputCircles() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				Animation shake = AnimationUtils.loadAnimation(SettingPasscodeLockActivity.this, R.anim.anim_shake);
				linearCircles.startAnimation(shake);
			}
		});

	}
	
	@Override
	public void onClick(View v) {
		boolean isKeyboardTapped = false;

		// Only keys 0 to 10 are matched; any other view, such as sign-out, falls through the loop.
		for (int i=0; i <= 10; i++) {
			if (v == btnNumKeys[i]) {
				LogHelper.log("Keyboard tapped");
				isKeyboardTapped = true;
				if (i == 10) {
					if (mInputString.length() > 0) {
						// Delete on an empty input does nothing.
						mInputString = mInputString.substring(0,mInputString.length()-1);
					}
				} else {
					// A full entry takes no more digits until it is cleared.
					if (mInputString.length() >= 4) return;
					mInputString += i;
				}
				
				LogHelper.log("inputString length = " + mInputString.length());

				updateUI();
				// updateUI runs first so the fourth circle fills before the check clears the input
				// or finishes.
				functionPasscodeCheck();
				
				return;
			}
		}

		if (isKeyboardTapped == false) {
			if (v == btnSignOut) {
				// Sign-out can only be reached under LOCK_ACTION_CHECK, because onCreate makes the
				// button invisible for the other actions.
				new AlertDialog.Builder(this)
					.setTitle("Rap Chat")
					.setMessage("Are you sure you want to sign out now?")
					.setPositiveButton("Sign Out", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								 LogHelper.log("sign out");
								 SettingMainActivity.functionSignOut(SettingPasscodeLockActivity.this, true);
							} })
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								 dialog.dismiss();
							}})
					.show();
				return;
			}
		}
	}

	@Override
	public void onBackPressed() {
        LogHelper.log("back button pressed on Home");
		// Only the start-up check keeps the user on the keypad, as with Up.
		if (mActionType != LOCK_ACTION_CHECK) finish();
	}

	/** Up, shown when the passcode is turned on, off or changed, leaves the keypad. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && mActionType != LOCK_ACTION_CHECK) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
			super.onSaveInstanceState(outState);
			// The failure count is the only state saved; the step and the typed digits start again
			// from onCreate.
			outState.putInt("KEY_FAILURE_COUNT", mPincodeFailure);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// This runs after onCreate, so it replaces the zero set there with the saved count.
		mPincodeFailure = savedInstanceState.getInt("KEY_FAILURE_COUNT");
		super.onRestoreInstanceState(savedInstanceState);
	}
}

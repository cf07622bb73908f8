package com.dorvira.android.activity.signin;

import android.content.Intent;
import android.os.Bundle;

import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.activity.settings.SettingPasscodeLockActivity;
import com.dorvira.android.application.DorviRaApplication;

/**
 * Launcher: leads to the sign-in screen, with the passcode keypad on top of it when a four-digit
 * passcode is stored. The sign-in screen (and its auto-login) starts once the keypad is passed.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent signin = new Intent(this, SigninActivity.class);
        String passcode = ((DorviRaApplication) getApplication()).appInfo.getPasscode();
        if (passcode.length() == 4) {
            Intent lock = new Intent(this, SettingPasscodeLockActivity.class);
            lock.putExtra(SettingPasscodeLockActivity.KEY_LOCK_ACTION_TYPE, SettingPasscodeLockActivity.LOCK_ACTION_CHECK);
            startActivities(new Intent[]{signin, lock});
        } else {
            startActivity(signin);
        }
        finish();
    }
}

/*
 * Shows the settings menu as a plain list and maps each row by position to a screen. The two rows
 * without a screen run code here instead: Help fetches the support topics and offers them in a
 * dialog. Sign Out ends the device's session on the server, clears the stored user and restarts
 * the app at the splash screen with the old task wiped.
 */
package com.dorvira.android.activity.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorvira.android.R;
import com.dorvira.android.Utility.DeviceUtility;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.activity.signin.SplashActivity;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NTopicTitle;

import java.util.List;

import retrofit2.Call;

/**
 * The settings menu: one row for each settings screen, Help (the support topics) and Sign Out.
 */
public class SettingMainActivity extends BaseActivity {

    /**
     * ROWS and SCREENS are parallel arrays, so adding, removing or moving a row means changing
     * both at the same index.
     */
    static final String[] ROWS = {"Account", "Account Level", "Password Lock", "Themes", "Blocked Users",
            "Add Friend by QR Code", "Invite Friends", "Help", "Send Feedback", "Sign Out"};
    /**
     * A null entry marks a row handled in code: index 7 is Help and index 9 is Sign Out. Any other
     * null would fall through to sign-out.
     */
    static final Class<?>[] SCREENS = {SettingAccountActivity.class, SettingAccountLevelActivity.class,
            SettingPasscodeActivity.class, SettingThemesActivity.class, SettingBlockedActivity.class,
            SettingAddfriendQRActivity.class, SettingAddfriendContactActivity.class, null,
            SettingSendfeedActivity.class, null};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_main);
        setTitleString("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView list = (ListView) findViewById(R.id.list_settings);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ROWS));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: position 3 opens SettingThemesActivity. Position 7 is null and labelled
                // Help, so the topics are fetched. Position 9 is null and not Help, so the user is
                // signed out and the passcode is kept.
                if (SCREENS[position] != null) {
                    startActivity(new Intent(SettingMainActivity.this, SCREENS[position]));
                } else if (ROWS[position].equals("Help")) {
                    functionShowHelpTopics();
                } else {
                    functionSignOut(SettingMainActivity.this, false);
                }
            }
        });
    }

    void functionShowHelpTopics() {
        // The topics are fetched anew on every tap of Help, and the dialog is built from that
        // response.
        Call<NTopicTitle> call = ((DorviRaApplication) getApplication()).apiService.getAllTopicTitlesCall();
        new CallHelper<NTopicTitle>().callWithProgress(this, null, call, new OnResultRunnable<NTopicTitle>() {
            @Override
            public void run(NTopicTitle result) {
                // topics is final because the dialog's listener reads it later. Item positions
                // match list indices, so which picks the topic whose id the support screen gets as
                // topic_id.
                final List<NTopicTitle.NData> topics = result.getData();
                String[] titles = new String[topics.size()];
                for (int i = 0; i < titles.length; i++) titles[i] = topics.get(i).spt_title;
                new AlertDialog.Builder(SettingMainActivity.this)
                        .setTitle("Help")
                        .setItems(titles, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(SettingMainActivity.this, SettingSupportActivity.class);
                                intent.putExtra("topic_id", topics.get(which).spt_id);
                                startActivity(intent);
                            }
                        }).show();
            }
        });
    }

    /**
     * The server forgets this device's session; then the app starts over at the sign-in screen. The
     * passcode keypad's Sign Out also forgets the passcode, once signed out.
     */
    public static void functionSignOut(final Activity activity, final boolean forgetPasscode) {
        final DorviRaApplication application = (DorviRaApplication) activity.getApplication();
        Call<NCommonObject> call = application.apiService.getSignoutCall(application.nUserId, DeviceUtility.getDeviceIdString(activity));
        new CallHelper<NCommonObject>().callWithProgress(activity, null, call, new OnResultRunnable<NCommonObject>() {
            @Override
            public void run(NCommonObject result) {
                // Zeroing both the stored id and the in-memory nUserId means neither a restart nor
                // the running process sees a signed-in user; 0 is also what AppInfo answers when
                // no id is stored.
                application.appInfo.saveUserId(0);
                application.nUserId = 0;
                // An empty string is what getPasscode answers when none is set, so SplashActivity,
                // which looks for four characters, then skips the keypad.
                if (forgetPasscode) application.appInfo.savePasscode("");
                Intent intent = new Intent(activity, SplashActivity.class);
                // CLEAR_TASK with NEW_TASK drops every activity of the old task, settings
                // included, so Back cannot return to the signed-out user's screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
        });
    }
}

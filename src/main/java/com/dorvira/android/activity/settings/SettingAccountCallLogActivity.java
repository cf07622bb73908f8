/*
 * Shows the current user's call history in four tabs (All, Incoming, Outgoing and Missed) and lets
 * the user call back the other party of an entry. The four lists live on the application
 * singleton, and each tab's fragment is pointed at one of them. getCallLogs runs on create, on
 * every resume and on a swipe-refresh. It clears the lists, refills All from the server's JSON
 * array, and has MakeModeArray split those entries into the other three and redraw every fragment.
 * functionCallBackLog asks for confirmation, then checks the user's remaining duration. With none
 * left it opens the level screen; otherwise it requests a fresh calling token and starts the
 * outgoing call screen.
 */
package com.dorvira.android.activity.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.activity.main.OutgoingCallScreenActivity;
import com.dorvira.android.adapter.CallLogPageAdapter;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.AppInfo;
import com.dorvira.android.application.Constants;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.fragment.AccountCallLogFragment;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.CallLogs;
import com.dorvira.android.model.MessageFriend;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;
import com.dorvira.android.model.UserInfo;

import java.util.ArrayList;

import retrofit2.Call;

public class SettingAccountCallLogActivity extends BaseActivity{


    /**
     * Captured once in onCreate; its nUserId is the id whose call log getCallLogs requests.
     */
    UserInfo            mUser;

    TabLayout           tabLayout;
    ViewPager           viewPager;

    CallLogPageAdapter      pageAdapter;
    /**
     * One fragment per tab, in tab order 0 to 3. Each shows the list its objects field points at
     * and is redrawn through MakeArrayForShow.
     */
    public AccountCallLogFragment tab_all,tab_incoming,tab_outgoing,tab_missed;

    ApiServiceImpl      apiService;

    ProgressDialog          progressDialog;

    private SwipeRefreshLayout mRefreshCallLogs;
    /**
     * True only when getCallLogs was started by the swipe gesture. In that case no progress dialog
     * is created and progressDialog is null, so the success handler must not dismiss it.
     */
    private boolean isRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUser =  ((DorviRaApplication)getApplication()).mCurrentUser;
        setContentView(R.layout.activity_setting_account_call_log);
        setTitleString("CallLog");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        tabLayout = (TabLayout) findViewById(R.id.tab_mode);

        // Tab positions are 0 All, 1 Incoming, 2 Outgoing and 3 Missed; the switch in
        // onTabSelected relies on this order.
        tabLayout.addTab(tabLayout.newTab().setText("All"));
        tabLayout.addTab(tabLayout.newTab().setText("Incoming"));
        tabLayout.addTab(tabLayout.newTab().setText("Outgoing"));
        tabLayout.addTab(tabLayout.newTab().setText("Missed"));

        tab_all = new AccountCallLogFragment();
        tab_incoming = new AccountCallLogFragment();
        tab_outgoing = new AccountCallLogFragment();
        tab_missed = new AccountCallLogFragment();


        viewPager = (ViewPager) findViewById(R.id.pager_call_log);
        pageAdapter = new CallLogPageAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), this);
        viewPager.setAdapter(pageAdapter);
        // The pager listener moves the tab strip when the user swipes, and the tab listener below
        // moves the pager when a tab is tapped, so the two stay in sync in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                switch (tab.getPosition()) {
                    case 0:
                        // The fragment is re-pointed at the application's list each time its tab
                        // is selected, because onCreate replaces those lists with new instances
                        // and a fragment could otherwise still hold an old one.
                        tab_all.objects = DorviRaApplication.getMyAppInstance().total_call_logs;
                        tab_all.MakeArrayForShow(tab_all.objects);
                        break;
                    case 1:
                        tab_incoming.objects = DorviRaApplication.getMyAppInstance().incoming_call_logs;
                        tab_incoming.MakeArrayForShow(tab_incoming.objects);
                        break;
                    case 2:
                        tab_outgoing.objects = DorviRaApplication.getMyAppInstance().outgoing_call_logs;
                        tab_outgoing.MakeArrayForShow(tab_outgoing.objects);
                        break;
                    case 3:
                        tab_missed.objects = DorviRaApplication.getMyAppInstance().missed_call_logs;
                        tab_missed.MakeArrayForShow(tab_missed.objects);
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        //Refresh
        mRefreshCallLogs = (SwipeRefreshLayout) findViewById(R.id.refresh_call_logs);
        mRefreshCallLogs.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before the fetch so getCallLogs skips the blocking dialog; the swipe spinner
                // already shows progress.
                isRefresh = true;

                getCallLogs();


            }
        });


        // Fresh empty lists are created before the first fetch. The tabs therefore draw empty at
        // first, lists from an earlier visit are dropped, and the clear calls in getCallLogs never
        // run on null.
        DorviRaApplication.getMyAppInstance().total_call_logs = new ArrayList<>();
        DorviRaApplication.getMyAppInstance().incoming_call_logs = new ArrayList<>();
        DorviRaApplication.getMyAppInstance().outgoing_call_logs = new ArrayList<>();
        DorviRaApplication.getMyAppInstance().missed_call_logs = new ArrayList<>();

        tab_all.objects = DorviRaApplication.getMyAppInstance().total_call_logs;
        tab_all.MakeArrayForShow(tab_all.objects);
        tab_incoming.objects = DorviRaApplication.getMyAppInstance().incoming_call_logs;
        tab_incoming.MakeArrayForShow(tab_incoming.objects);
        tab_outgoing.objects = DorviRaApplication.getMyAppInstance().outgoing_call_logs;
        tab_outgoing.MakeArrayForShow(tab_outgoing.objects);
        tab_missed.objects = DorviRaApplication.getMyAppInstance().missed_call_logs;
        tab_missed.MakeArrayForShow(tab_missed.objects);

        // The first load uses a blocking progress dialog.
        isRefresh = false;

        getCallLogs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume always follows onCreate, so opening the screen sends this request twice: once
        // from onCreate and once from here.
        isRefresh = false;

        getCallLogs();
    }

    void getCallLogs(){



        apiService = ((DorviRaApplication) getApplication()).apiService;
        // Sends this user's id. The response is read as a JSON array of call log entries.
        Call<NCommonObject> call = apiService.getCallLog(mUser.nUserId);

        // A refresh passes a null dialog to CallHelper. Any other load creates a new
        // non-cancelable dialog.
        if(isRefresh){
            progressDialog = null;
        }
        else{

            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }

        CallHelper<NCommonObject> helper = new CallHelper();
        // The Runnable passed here stops the swipe spinner. Both result callbacks below also stop
        // it, so the spinner ends whether the request succeeds or fails.
        helper.callWithProgress(this, progressDialog, call, null, new Runnable() {
            @Override
            public void run() {
                mRefreshCallLogs.setRefreshing(false);
            }
        }, null, null, new OnResultRunnable() {
            @Override
            public void run(NObject result) {

                LogHelper.log(result.toString());
                // Guarded because progressDialog is null in refresh mode.
                if(!isRefresh)
                    progressDialog.dismiss();



                {
                    // All four lists are cleared before rebuilding, because both this loop and
                    // MakeModeArray only append.
                    DorviRaApplication.getMyAppInstance().total_call_logs.clear();
                    DorviRaApplication.getMyAppInstance().incoming_call_logs.clear();
                    DorviRaApplication.getMyAppInstance().outgoing_call_logs.clear();
                    DorviRaApplication.getMyAppInstance().missed_call_logs.clear();

                    Gson gson = new Gson();
                    // Each element is decoded into CallLogs with Gson and tagged log_type 1 before
                    // being added to All. An empty array leaves every tab empty.
                    JsonArray data = result.data.getAsJsonArray();
                    for (int i = 0; i < data.size(); i++) {
                        CallLogs item = gson.fromJson(data.get(i).getAsJsonObject(), CallLogs.class);
                        item.log_type = 1;
                        DorviRaApplication.getMyAppInstance().total_call_logs.add(item);
                    }
                    MakeModeArray();
                }

                mRefreshCallLogs.setRefreshing(false);
            }
        }, new OnResultRunnable() {
            @Override
            public void run(NObject result) {
                mRefreshCallLogs.setRefreshing(false);
            }
        }, true);
    }

    /**
     * Splits the All list into the other three, assuming they start empty. Each entry goes to
     * exactly one list: outgoing when the caller is this user, missed when the answer time string
     * equals the start time string (ignoring case), and incoming otherwise. A non-outgoing entry
     * needs a non-null call_answer_time. Every tab is redrawn here, and again when selected.
     */
    void MakeModeArray(){

            for (CallLogs item : DorviRaApplication.getMyAppInstance().total_call_logs) {
                // Compares against the application's nUserId field, not mUser.nUserId. An entry
                // counts as outgoing only when from_userid equals that value.
                if (item.from_userid == ((DorviRaApplication) getApplication()).nUserId) {
                    DorviRaApplication.getMyAppInstance().outgoing_call_logs.add(item);
                } else if (item.call_answer_time.equalsIgnoreCase(item.call_started_time)) {
                    DorviRaApplication.getMyAppInstance().missed_call_logs.add(item);
                } else {
                    DorviRaApplication.getMyAppInstance().incoming_call_logs.add(item);
                }
            }
        // All is redrawn from the same list instance it was given, so the fragment picks up the
        // refilled contents.
        tab_all.MakeArrayForShow( DorviRaApplication.getMyAppInstance().total_call_logs);
        tab_incoming.MakeArrayForShow(DorviRaApplication.getMyAppInstance().incoming_call_logs);
        tab_outgoing.MakeArrayForShow(DorviRaApplication.getMyAppInstance().outgoing_call_logs);
        tab_missed.MakeArrayForShow(DorviRaApplication.getMyAppInstance().missed_call_logs);

    }


    /**
     * Offers to call back the other party of a log entry. If this user placed the call, the target
     * is to_userid; otherwise it is from_userid. A key containing "+" is treated as a phone number
     * and shown as is. Any other key must be numeric, or parseInt throws. It is then looked up in
     * the saved friend list. With no match, the name stays empty and that user id is called.
     */
    public void functionCallBackLog(CallLogs item) {


        String dispName = "";
        UserInfo partner = new UserInfo();//dummy setup



        AppInfo             appInfo;
        appInfo             = new AppInfo(PreferenceManager.getDefaultSharedPreferences(this));
        ArrayList<MessageFriend> arrLocalFriends = appInfo.getFriendList();

        // Targets differ in type: to_userid is already a String, while from_userid is numeric and
        // formatted with %d. For example, from_userid 57 gives the key "57".
        String key;
        if(item.from_userid == appInfo.getUserId())
        {
            key   = item.to_userid;

        }
        else
        {
            key   = String.format("%d", item.from_userid);
        }

        if(key.contains("+")){
            dispName = key;
        }
        else
        {
            // Only digit keys get past this line. When the key matches no saved friend, partner
            // stays a new UserInfo with just nUserId set.
            int nKey = Integer.parseInt(key);
            partner.nUserId = nKey;
            for (MessageFriend item1 : arrLocalFriends)
                if (item1.oFriendInfo.nUserId == nKey)
                {
                    dispName = item1.oFriendInfo.strUserName;
                    partner = item1.oFriendInfo;
                    break;
                }
        }



        // Final copies so the dialog and network callbacks can capture the target and partner.
        final String strTo = key;
        final UserInfo finalPartner = partner;

        // With no friend match, dispName is empty and the prompt reads "Are you sure to Call ?".
        final String strMessage = String.format("Are you sure to Call %s?", dispName);
        new AlertDialog.Builder(this)
                .setMessage(strMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        apiService = ((DorviRaApplication) getApplication()).apiService;
                        // After OK, the server is asked for this user's remaining duration before
                        // any call is placed.
                        Call<NCommonObject> call = apiService.getDurationInformation(appInfo.getUserId());
                        progressDialog = new ProgressDialog(SettingAccountCallLogActivity.this);
                        progressDialog.setCancelable(false);
                        CallHelper<NCommonObject> helper = new CallHelper();
                        helper.callWithProgress(SettingAccountCallLogActivity.this, progressDialog, call, new OnResultRunnable() {
                            @Override
                            public void run(NObject result) {
                                LogHelper.log(result.toString());

                                // A duration of zero or less, such as 0.0, opens the level screen
                                // instead of calling. Any positive value continues to the call.
                                float strDuration = result.data.getAsJsonObject().get("duration").getAsFloat();

                                if( strDuration <= 0)
                                {

                                    Intent intent = new Intent(SettingAccountCallLogActivity.this, SettingAccountLevelActivity.class);
                                    startActivity(intent);

                                }

                                else {



                                    // For a phone number, a phone-specific token is requested with
                                    // no progress dialog. The call screen starts inside that
                                    // request's success callback, with user id -1, the number as
                                    // the name and an empty third argument.
                                    if (strTo.contains("+")) {



                                        apiService = ((DorviRaApplication) getApplication()).apiService;
                                        Call<NCommonObject> call = apiService.updateTwilioTokenForPhone(appInfo.getUserId(), Constants.DEVICE_TYPE);

                                        CallHelper<NCommonObject> helper = new CallHelper();
                                        helper.callWithProgress(getParent(), null, call, new OnResultRunnable() {
                                            @Override
                                            public void run(NObject result) {
                                                LogHelper.log(result.toString());

                                                // The response data is read as a plain string and
                                                // stored as the phone access token before the call
                                                // screen opens.
                                                String strTwilioToken = result.data.getAsString();
                                                ((DorviRaApplication) getApplication()).appInfo.setKeyTwilioAccessTokenForPhone(strTwilioToken);

                                                OutgoingCallScreenActivity.startCallingActivity(SettingAccountCallLogActivity.this, -1, strTo, "");
                                            }
                                        });

                                    } else {
                                        //update Twilio token
                                        apiService = ((DorviRaApplication) getApplication()).apiService;
                                        // For an app user, a token is requested and stored when it
                                        // arrives. The call screen is started right after this
                                        // request is sent, without waiting for its result.
                                        Call<NCommonObject> call = apiService.updateTwilioToken(appInfo.getUserId(), Constants.DEVICE_TYPE);


                                        CallHelper<NCommonObject> helper = new CallHelper();
                                        helper.callWithProgress(SettingAccountCallLogActivity.this, progressDialog, call, new OnResultRunnable() {
                                            @Override
                                            public void run(NObject result) {
                                                LogHelper.log(result.toString());

                                                String strTwilioToken = result.data.getAsString();
                                                ((DorviRaApplication) getApplication()).appInfo.setKeyTwilioAccessToken(strTwilioToken);

                                            }
                                        });
                                        // Uses the friend's id, name and jid. With no friend
                                        // match, only nUserId was set on finalPartner, so the name
                                        // and jid keep UserInfo's defaults.
                                        OutgoingCallScreenActivity.startCallingActivity(SettingAccountCallLogActivity.this,finalPartner.nUserId, finalPartner.strUserName, finalPartner.strUserJid);


                                    }
                                }
                            }
                        });




                    }
                })
                .setNegativeButton("Cancel",null)
                .create()
                .show();



    }



}

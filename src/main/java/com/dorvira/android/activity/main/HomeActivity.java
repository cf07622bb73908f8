/*
 * Runs the home screen, which shows the user's message contacts in favourites, friends and blocked
 * sections and starts the background work the app needs. onCreate starts the XMPP connection
 * service with credentials written to default preferences, starts FCM registration when Google
 * Play services are available, and sets up in-app billing on a helper kept on the application
 * object. onStart checks the microphone permission, registers the FCM token with Twilio Voice and
 * loads the contacts. Between onResume and onPause the activity is registered with EventBus and a
 * local broadcast receiver, and listens for GPS fixes, sending rounded coordinates to the server
 * when they change. Most shared state, such as user ids, the API service and retry counters, lives
 * on the application object.
 */
package com.dorvira.android.activity.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorvira.android.R;
import com.dorvira.android.Utility.DeviceUtility;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.activity.settings.SettingAccountCallLogActivity;
import com.dorvira.android.activity.settings.SettingAccountLevelActivity;
import com.dorvira.android.activity.settings.SettingMainActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.AppInfo;
import com.dorvira.android.application.Constants;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.customadapters.MsgmembersRecyclerAdapter;
import com.dorvira.android.eventbus.RefreshEvent;
import com.dorvira.android.fcm.RegistrationIntentService;
import com.dorvira.android.helper.DialogHelper;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.iab.util.IabHelper;
import com.dorvira.android.iab.util.IabResult;
import com.dorvira.android.iab.util.Inventory;
import com.dorvira.android.iab.util.SkuDetails;
import com.dorvira.android.model.MessageFriend;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;
import com.dorvira.android.model.UserInfo;
import com.dorvira.android.xmpp.XMPConnectionService;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Implements LocationListener so that it can pass itself as mSelf to requestLocationUpdates;
 * onPause then removes the same listener with removeUpdates(this).
 */
public class HomeActivity extends BaseActivity implements LocationListener {

    private static final String TAG = "HomeActivity";

    /**
     * Request codes that onRequestPermissionsResult uses to tell the location request from the
     * microphone request, so the two values must stay different.
     */
    public static final int REQUEST_PERMISSION_LOCATION = 1007;
    public static final int MIC_PERMISSION_REQUEST_CODE = 12008;

    private SwipeRefreshLayout mRefreshMsgmembers;
    private RecyclerView mMsgmembersRecycler;
    private MsgmembersRecyclerAdapter mMsgmembersRecyclerAdapter;
    private LinearLayoutManager mLinearManager;

    /**
     * The adapter holds this same list object, so parseMessageFriendArray clears and refills it in
     * place. It holds section header rows, marked with nRelation -1, alongside the real contacts.
     */
    private ArrayList<MessageFriend> mMsgmemberList;

    private LocationManager mLocationManager;

    /**
     * Set at the start of onCreate. Inside anonymous listeners it stands for the activity, where
     * this would mean the inner object.
     */
    private HomeActivity mSelf = null;
    /**
     * Only gotoDialPad creates a real dialog here; the other calls set it to null before passing
     * it to CallHelper.
     */
    private ProgressDialog progressDialog;
    /**
     * Read again from the application before each request rather than kept from onCreate.
     */
    private ApiServiceImpl apiService;
    /**
     * Copied once in onCreate and used only by gotoDialPad; the other requests read the user id
     * from the application each time.
     */
    private int nUserId;

    /**
     * Shared by both menu actions, so a tap on either one within 1000 ms of the last accepted tap
     * on either is ignored.
     */
    private long mLastClickTime = 0;
    private ImageButton settingButton;

    /**
     * Registered in onResume and unregistered in onPause, so it only receives while Home is in
     * front.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        // Must be set before any listener or dialog below uses mSelf as a context.
        mSelf = this;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(getLayoutInflater().inflate(R.layout.home_action_bar, null));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Read before functionLoginToXMP, which also needs mCurrentUser on the application to be
        // set when Home is created.
        nUserId = ((DorviRaApplication)getApplication()).nUserId;
        functionLoginToXMP();

        // The list is created before the adapter so that both share the one instance that later
        // refills act on.
        mMsgmemberList = new ArrayList<MessageFriend>();
        mMsgmembersRecycler = (RecyclerView) findViewById(R.id.recycler_msg_members);
        mLinearManager = new LinearLayoutManager(this);
        mMsgmembersRecycler.setLayoutManager(mLinearManager);

        mMsgmembersRecyclerAdapter = new MsgmembersRecyclerAdapter(this, mMsgmemberList);
        mMsgmembersRecycler.setAdapter(mMsgmembersRecyclerAdapter);

        mRefreshMsgmembers = (SwipeRefreshLayout) findViewById(R.id.refresh_msg_members);
        // A swipe reloads the contacts, and every callback of that request turns the spinner off
        // again.
        mRefreshMsgmembers.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                functionGetMessageFriendsCall();
            }
        });

        settingButton = (ImageButton) findViewById(R.id.setting_Button);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSetting();
            }
        });

        tv_title = (TextView)findViewById(R.id.home_title);
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("RegistrationSuccess")){
                    String token = intent.getStringExtra("token");
                    // gcm successfully registered
                } else if(intent.getAction().equals("RegistrationError")){
                    Toast.makeText(getApplicationContext(),
                            "GCM registration error!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Error occurred", Toast.LENGTH_LONG).show();
                }
            }
        };

        // FCM registration starts only when Play services report SUCCESS. A recoverable error also
        // posts the system's error notification, while an unrecoverable one only shows a toast.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if(resultCode!= ConnectionResult.SUCCESS){
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
                Toast.makeText(getApplicationContext(),
                        "Google Play Service is not install/enabled in this device!", Toast.LENGTH_LONG).show();
                GooglePlayServicesUtil.showErrorNotification(resultCode, getApplicationContext());
            } else {
                Toast.makeText(getApplicationContext(),
                        "This device does not support for Google Play Service!", Toast.LENGTH_LONG).show();
            }
        } else {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // Marks on the application that Home has been created.
        DorviRaApplication.homeActivityCreated = true;
        DorviRaApplication application = (DorviRaApplication)getApplication();
        AppInfo appInfo = application.appInfo;
        int themeNumber = appInfo.getIntWithKey("ThemeNumber");
        // Themes 6 and 1 get black title and icons, and every other theme gets white.
        // onCreateOptionsMenu applies the same rule to the menu icons, so both places must change
        // together.
        if(themeNumber == 6 || themeNumber == 1) {
            tv_title.setTextColor(Color.BLACK);
            settingButton.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        }
        else {
            tv_title.setTextColor(Color.WHITE);
            settingButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        // Billing setup runs last, once the views and services above are in place.
        initializeIabHelper();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the billing helper shared on the application and clears it, so other code finds
        // no helper after Home is destroyed. An exception from dispose is printed and does not
        // stop the clearing.
        if(((DorviRaApplication)getApplication()).iabHelper != null) {
            try {
                ((DorviRaApplication)getApplication()).iabHelper.dispose();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            ((DorviRaApplication)getApplication()).iabHelper = null;
        }
    }

    /**
     * Replaces the application's billing helper with a new one each time Home is created. Setup
     * runs asynchronously, and only a successful result sets billingServiceEnabled and goes on to
     * the inventory query.
     */
    private void initializeIabHelper() {
        String key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        ((DorviRaApplication)getApplication()).iabHelper = new IabHelper(this, key);
        ((DorviRaApplication)getApplication()).iabHelper.enableDebugLogging(true);
        ((DorviRaApplication)getApplication()).iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failure the result is only logged, so billingServiceEnabled keeps whatever
                // value it had before.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                } else {
                    // Hooray, IAB is fully set up!
                    Log.d(TAG, "Setting up In-app Billing succeeded.");
                    ((DorviRaApplication)getApplication()).billingServiceEnabled = true;
                    startQueryInventory();
                }
            }
        });
    }

    /**
     * Asks for the details of a single subscription SKU and only logs its price. An exception
     * thrown while starting the query is caught and printed, so the activity keeps running.
     */
    private void startQueryInventory() {
        List<String> skus = new ArrayList<>();
        skus.add("com.dorvira.android.voice.subscribe");
        try {
            ((DorviRaApplication)getApplication()).iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isFailure()) {
                        // nothing to show on failure
                    }
                    else {
                        // This SKU string must match the one added to the query list above, or the
                        // lookup returns null.
                        SkuDetails itemInfo = inv.getSkuDetails("com.dorvira.android.voice.subscribe");
                        if(itemInfo != null) {
                            Log.d(TAG, "ItemPrice:" + itemInfo.getPrice());
                        }
                        else {
                            Log.d(TAG, "No item information for voice_call_monthly_subscription");
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells only whether RECORD_AUDIO is granted now. onStart uses it to choose between asking for
     * the permission and registering for calls.
     */
    private boolean checkPermissionForMicrophone() {
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForMicrophone() {
        // When Android says a rationale should be shown, only a toast appears and no request is
        // made. Call registration then waits until a later onStart finds the permission granted.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this,
                    "Microphone permissions needed. Please allow in your application settings.",
                    Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MIC_PERMISSION_REQUEST_CODE);
        }
    }

    /*
     * Register your FCM token with Twilio to receive incoming call invites.
     * Nothing is registered while the FCM token is still null.
     */
    private void registerForCallInvites() {
        // Twilio needs both tokens: the Twilio access token stored in AppInfo and this FCM token.
        // The outcome arrives in registrationListener.
        final String fcmToken = FirebaseInstanceId.getInstance().getToken();
        if (fcmToken != null) {
            Log.i(TAG, "Registering with FCM");
            AppInfo appInfo = ((DorviRaApplication)getApplication()).appInfo;
            Log.i(TAG, "FCM access token: " + fcmToken);
            Voice.register(this, appInfo.getTwilioAccessToken(), Voice.RegistrationChannel.FCM, fcmToken, registrationListener);
        }
    }

    /**
     * Handles the outcome of Voice.register. Success is only logged, and an error schedules
     * another attempt through registerForCallInvites.
     */
    private RegistrationListener registrationListener = new RegistrationListener() {
        @Override
        public void onRegistered(String accessToken, String fcmToken) {
            Log.d(TAG, "Successfully registered FCM " + fcmToken);
        }

        @Override
        public void onError(RegistrationException error, String accessToken, String fcmToken) {
            // The error code is formatted with %d, so getErrorCode must stay an integer type.
            String message = String.format("Registration Error: %d, %s", error.getErrorCode(), error.getMessage());
            Log.e(TAG, message);
            Log.d(TAG, "Registering FCM again...");
            // Tried again a minute later while Home is open, not at once, so that a lasting error
            // does not flood the service with registrations.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry is skipped once the activity is finishing, so no registration
                    // starts after Home has closed.
                    if (!isFinishing()) registerForCallInvites();
                }
            }, 60000);
        }
    };

    void functionLoginToXMP(){
        // Builds the connection resource from the device id. An id longer than 6 characters
        // becomes 'a' plus its first 6 characters, for example "9f3c21ab77" becomes "a9f3c21". An
        // id of 6 or fewer characters is used unchanged.
        String installationId = DeviceUtility.getDeviceIdString(this);
        if (installationId.length() > 6) {
            installationId = 'a' + installationId.substring(0, 6);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        UserInfo userInfo = ((DorviRaApplication)getApplication()).mCurrentUser;

        // apply() updates the in-memory preferences at once and writes them to disk later, so the
        // values are in place before startService runs on the next lines.
        prefs.edit()
                .putString("pc_jid",userInfo.strUserJid)
                .putString("pc_jpwd",userInfo.strUserJpwd)
                .putString("pc_resource", installationId)
                .apply();
        LogHelper.log("!!!!start service!!!!!!");
        LogHelper.log("there is a XMPConnectionService connection state is "+ XMPConnectionService.getLoggedInState() + " " + XMPConnectionService.getState());
        LogHelper.log("Create new XMPConnectionService");
        // Called from every onCreate. If the service is already running, startService only
        // delivers another start command to it.
        startService(new Intent(HomeActivity.this, XMPConnectionService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Call invites are registered only when the microphone is granted. Otherwise registration
        // waits for onRequestPermissionsResult.
        if (!checkPermissionForMicrophone()) {
            requestPermissionForMicrophone();
        } else {
            registerForCallInvites();
        }

        // The contacts are reloaded on every start, as well as on a swipe or a RefreshEvent.
        functionGetMessageFriendsCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume. EventBus rejects registering the same
        // subscriber twice, so the two calls must stay balanced across the lifecycle.
        EventBus.getDefault().unregister(this);
        // onResume asks for location updates again
        if (mLocationManager != null) mLocationManager.removeUpdates(this);
        Log.w("MainActivity", "onPause");
        // One unregister call removes both filter registrations made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((DorviRaApplication)getApplication()).nChatFriend = 0;
        ((DorviRaApplication)getApplication()).nChatFirstId = 0;
        ((DorviRaApplication)getApplication()).mChatList.clear();
        EventBus.getDefault().register(this);
        // Checks GPS and location permission on every resume, because onPause removed the updates.
        functionLocationEnable();
        Log.w("MainActivity", "onResume");

        // The same receiver is registered twice, once for each action name it handles.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("RegistrationSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("RegistrationError"));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 메시지 친구 전체 얻기
     */
    void functionGetMessageFriendsCall(){
        // 1. api call data
        int userId = ((DorviRaApplication)getApplication()).nUserId;
        // mCurrentUser is not used here: the user id comes from the application's nUserId field,
        // read again at each call.
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> userInfo = apiService.getMsgGetAllFirendsCall(userId);

        // 2. call api
        CallHelper<NCommonObject> callhelper = new CallHelper<NCommonObject>();
        // No progress dialog is passed, so the swipe spinner is the only sign that loading is
        // under way.
        callhelper.callWithProgress(HomeActivity.this, null, userInfo,
                null, new Runnable() {
                    @Override
                    public void run() {
                        mRefreshMsgmembers.setRefreshing(false);
                    }
                },
                null,
                null, new OnResultRunnable() {
                    @Override
                    public void run(NObject param) {
                        LogHelper.log(param.toString());
                        Gson gson = new Gson();
                        JsonElement data = param.data;

                        // 2. add data to array
                        ArrayList<MessageFriend> arrayFriend = new ArrayList<MessageFriend>();
                        // A null data field leaves arrayFriend empty. The parse then clears the
                        // displayed list and saves empty friend and blocked lists.
                        if (data != null) {
                            // data must be a JSON array, since Gson's getAsJsonArray throws on any
                            // other kind of element. Each entry is mapped onto MessageFriend by
                            // its field names.
                            JsonArray jsonArray = data.getAsJsonArray();
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JsonObject jsonObj = jsonArray.get(i).getAsJsonObject();
                                MessageFriend member = gson.fromJson(jsonObj, MessageFriend.class);

                                arrayFriend.add(member);
                            }
                        }

                        // 3. parse data to all array
                        parseMessageFriendArray(arrayFriend);

                        // 4. refresh ui
                        mMsgmembersRecyclerAdapter.notifyDataSetChanged();
                        mRefreshMsgmembers.setRefreshing(false);
                    }
                }, new OnResultRunnable() {
                    @Override
                    public void run(NObject param) {
                        mRefreshMsgmembers.setRefreshing(false);
                    }
                }, false);
    }

    /**
     * get all array parse to variable
     * @param arrayAll
     */
    void parseMessageFriendArray(ArrayList<MessageFriend> arrayAll){
        // 0. all array parse to 3 arrays and sort
        ArrayList<MessageFriend> arrayFavorites = new ArrayList<MessageFriend>();
        ArrayList<MessageFriend> arrayFriends = new ArrayList<MessageFriend>();
        ArrayList<MessageFriend> arrayBlocked = new ArrayList<MessageFriend>();
        // Only favourites, friends and blocked friends are shown. Entries with any other relation,
        // such as none, are left off the list but are still saved by saveFriendUsers at the end,
        // because that call gets arrayAll.
        for (int i = 0; i < arrayAll.size(); i ++){
            MessageFriend msg = arrayAll.get(i);
            if (msg.nRelation == Constants.FRIEND_FAVOURITE) {
                arrayFavorites.add(msg);
            } else if (msg.nRelation == Constants.FRIEND_NORMAL){
                arrayFriends.add(msg);
            } else if (msg.nRelation == Constants.FRIEND_BLOCKED){
                arrayBlocked.add(msg);
            }
        }
        // Each group is sorted on its own, newest strLastTime first, before its header row is put
        // at the top.
        functionSortArray(arrayFavorites);
        functionSortArray(arrayFriends);
        functionSortArray(arrayBlocked);

        // 1. add sorted favorites
        mMsgmemberList.clear();
        if (arrayFavorites.size() > 0){
            MessageFriend msg = new MessageFriend();
            // A header row is told apart by nRelation -1, and its section title travels in
            // strLastTime.
            msg.nRelation = -1;
            msg.strLastTime = "Favourites";
            arrayFavorites.add(0, msg); // add favorite title

            mMsgmemberList.addAll(arrayFavorites);
        }

        // 2. add friends
        if (arrayFriends.size() > 0){
            MessageFriend msg = new MessageFriend();
            msg.nRelation = -1;
            msg.strLastTime = "Friends";
            arrayFriends.add(0, msg); // add friend title

            mMsgmemberList.addAll(arrayFriends);
        }

        // 3. add block
        if (arrayBlocked.size() > 0){
            MessageFriend msg = new MessageFriend();
            msg.nRelation = -1;
            msg.strLastTime = "Blocked";
            arrayBlocked.add(0, msg); // add blocked title

            mMsgmemberList.addAll(arrayBlocked);
        }

        // --) save friends array
        AppInfo appInfo = ((DorviRaApplication)getApplication()).appInfo;
        // The "Blocked" header row, first when any blocked users exist, is not saved with them.
        appInfo.saveBlockedUsers(arrayBlocked.isEmpty() ? arrayBlocked : new ArrayList<>(arrayBlocked.subList(1, arrayBlocked.size())));
        // arrayAll never holds header rows, because headers are only inserted into the group
        // lists.
        appInfo.saveFriendUsers(arrayAll);
    }

    /**
     * sort user array by date&time
     */
    void functionSortArray(ArrayList<MessageFriend> arraySort){
        // Sorts by strLastTime as text, in descending order, so newer rows come first only if the
        // stored format sorts by time as text. strLastTime must not be null.
        Collections.sort(arraySort, new Comparator<MessageFriend>() {
            @Override
            public int compare(MessageFriend b1, MessageFriend b2) {
                // Empty times sort last. With b1 "" and b2 "10:05", "10:05".compareTo("") is
                // positive, so b1 goes after b2. When both are empty the result is 0.
                if(b2.strLastTime.equals("")) {
                    return b1.strLastTime.equals("") ? 0 : -1;
                }
                return b2.strLastTime.compareTo(b1.strLastTime);
            }
        });
    }

    /**
     * Message Retract all
     */
    public void functionMessageRetractAllCall(int nFriendUserId){
        // 1. api call data
        int userId = ((DorviRaApplication)getApplication()).mCurrentUser.nUserId;
        // Uses mCurrentUser.nUserId as the sender. The result is only logged, and no list refresh
        // follows.
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> messageRetract = apiService.getMsgRetractAllCall(userId, nFriendUserId);

        // 2. call api
        CallHelper<NCommonObject> callhelper = new CallHelper<NCommonObject>();

        progressDialog = null;  // for prevent progress
        callhelper.callWithProgress(HomeActivity.this, progressDialog, messageRetract,
                new OnResultRunnable() {
                    @Override
                    public void run(NObject param) {
                        LogHelper.log(param.toString());
                    }
                });
    }

    /**
     * Call api for change user relation
     * 0. Delete
     * 2. Bloked
     * 3. Friend
     * 4. Favorite
     * @param nFriend
     * @param nRelation
     */
    public void functionUpdateFriendshipCall(final int nFriend, final int nRelation){
        // Only a delete, FRIEND_NONE, asks for confirmation first. Every other relation is sent to
        // the server at once.
        if (nRelation == Constants.FRIEND_NONE){ // delete user
            new AlertDialog.Builder(mSelf)
                    .setMessage("Are you sure to delete a contact?")
                    .setPositiveButton("Delete Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            functionUpdateFriendshipApiCall(nFriend, nRelation);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        else{
            functionUpdateFriendshipApiCall(nFriend, nRelation);
        }
    }

    void functionUpdateFriendshipApiCall(final int nFriend, final int nRelation){
        // 1. api call data
        int userId = ((DorviRaApplication)getApplication()).mCurrentUser.nUserId;
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> updateFriendship = apiService.getMsgFriendUpdateRelationCall(userId, nFriend, nRelation);

        // 2. call api
        CallHelper<NCommonObject> callhelper = new CallHelper<NCommonObject>();

        progressDialog = null;  // for prevent progress
        callhelper.callWithProgress(HomeActivity.this, progressDialog, updateFriendship,
                new OnResultRunnable() {
                    @Override
                    public void run(NObject param) {
                        LogHelper.log(param.toString());

                        // refresh list
                        EventBus.getDefault().post(new RefreshEvent(RefreshEvent.EVENT_REFRESH_MAIN));
                    }
                });
    }

    //======= option menu =========//
    /**
     * on create option menu like title bar at top
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Applies the same theme rule as onCreate: themes 6 and 1 tint black, and every other
        // theme tints white.
        AppInfo appInfo = ((DorviRaApplication)getApplication()).appInfo;
        int themeNumber = appInfo.getIntWithKey("ThemeNumber");

        MenuItem callIcon = menu.findItem(R.id.action_call);
        if(callIcon != null) {
            // The icon is wrapped before tinting so that DrawableCompat can tint it on every API
            // level. The null checks let the menu resource omit either item.
            Drawable callNew = DrawableCompat.wrap(callIcon.getIcon());
            if(themeNumber == 6 || themeNumber == 1) {
                DrawableCompat.setTint(callNew, Color.BLACK);
            }
            else {
                DrawableCompat.setTint(callNew, Color.WHITE);
            }
            callIcon.setIcon(callNew);
        }

        MenuItem callLogIcon = menu.findItem(R.id.action_call_log);
        if(callLogIcon != null) {
            Drawable callLogNew = DrawableCompat.wrap(callLogIcon.getIcon());
            if(themeNumber == 6 || themeNumber == 1) {
                DrawableCompat.setTint(callLogNew, Color.BLACK);
            }
            else {
                DrawableCompat.setTint(callLogNew, Color.WHITE);
            }
            callLogIcon.setIcon(callLogNew);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_call:
                // Debounce: with an accepted tap at 5000 ms, a tap at 5600 ms is ignored and
                // returns false. mLastClickTime stays at 5000, so a tap at 6100 ms is accepted.
                if(SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return false;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                gotoDialPad();
                return true;
            case R.id.action_call_log:
                if(SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return false;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                gotoCallLog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void gotoSetting() {
        Intent intent = new Intent(mSelf, SettingMainActivity.class);
        startActivity(intent);
    }

    void gotoCallLog() {
        Intent intent = new Intent(mSelf, SettingAccountCallLogActivity.class);
        startActivity(intent);
    }

    /**
     * Chains two requests. The first reads the remaining call duration. If it is zero or less, the
     * account level screen opens. Otherwise a phone token is fetched and stored in AppInfo, and
     * only then does the dial pad open.
     */
    void gotoDialPad() {
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> userInfo = apiService.getDurationInformation(nUserId);

        progressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed, so the user waits for the duration check to finish.
        progressDialog.setCancelable(false);
        CallHelper<NCommonObject> callhelper = new CallHelper<NCommonObject>();
        callhelper.callWithProgress(this, progressDialog, userInfo,
                new OnResultRunnable() {
                    @Override
                    public void run(NObject param) {
                        LogHelper.log(param.toString());
                        // 0. read json data
                        JsonObject jsonObj = param.data.getAsJsonObject();
                        float duration = jsonObj.get("duration").getAsFloat();
                        if(duration <= 0) {
                            Intent intent = new Intent(HomeActivity.this, SettingAccountLevelActivity.class);
                            startActivity(intent);
                        }
                        else {
                            apiService = ((DorviRaApplication)getApplication()).apiService;
                            Call<NCommonObject> call = apiService.updateTwilioTokenForPhone(nUserId, Constants.DEVICE_TYPE);

                            CallHelper<NCommonObject> callhelper = new CallHelper<NCommonObject>();
                            callhelper.callWithProgress(HomeActivity.this.getParent(), null, call,
                                    new OnResultRunnable() {
                                        @Override
                                        public void run(NObject param) {
                                            LogHelper.log(param.toString());
                                            // For this request data must be a single JSON string
                                            // holding the token.
                                            String twilioAccessToken = param.data.getAsString();
                                            DorviRaApplication application = (DorviRaApplication)getApplication();
                                            AppInfo appInfo = application.appInfo;
                                            appInfo.setKeyTwilioAccessTokenForPhone(twilioAccessToken);
                                            Intent intent = new Intent(mSelf, DialpadActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Decrementing nActiveStatus balances the increment made just before requestPermissions in
        // functionLocationEnable.
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            ((DorviRaApplication)getApplication()).nActiveStatus--;

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                functionRunLocationService();
            } else {
                // Resetting mLocationFailure to 0 means the permission is not asked again until
                // enough failed attempts have added up to the threshold once more.
                DialogHelper.showErrorAlertDialog("You denied location service, you cannot tag your message location", mSelf);
                ((DorviRaApplication)getApplication()).mLocationFailure = 0;
            }
        }
        else if (requestCode == MIC_PERMISSION_REQUEST_CODE && permissions.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                DialogHelper.showErrorAlertDialog("You denied access microphone permission, and cannot record voice.", HomeActivity.this);
            } else {
                registerForCallInvites();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
        if (event == null)
            return;

        // Only EVENT_REFRESH_MAIN reloads the list. Other event types and a null event are
        // ignored.
        if(event.nType == RefreshEvent.EVENT_REFRESH_MAIN){
            functionGetMessageFriendsCall();
        }
    }

    @Override
    public void onBackPressed() {
        LogHelper.log("back button pressed on Home");
        // Back sends the user to the launcher's home screen instead of finishing, so Home stays in
        // its task.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    //////////////// write location with api and service /////////////
    /**
     * user location information for tag
     *
     */

    void functionLocationEnable(){
        // Runs on every resume. It warns about GPS being off, asks for location permission, or
        // starts GPS updates, using counters kept on the application across calls.
        LogHelper.log("location gps function enable ++ ");
        try {
            mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            int disableTimes = ((DorviRaApplication)getApplication()).mLocationDisabled;
            // The warning is not shown every time. With a threshold of 3 and a count starting at
            // 0, it appears on the fifth resume in a row with GPS off, and the count then returns
            // to 0.
            if (!isGPSEnabled ){
                if (disableTimes > Constants.COUNT_ALERT_FOR_GPS_OFF) {
                    LogHelper.log("location sync handler gps, network not enabled ");
                    DialogHelper.showAlertDialog("Warning", "Location service is not enabled. Please turn on your location setting.",
                            mSelf, null);
                    ((DorviRaApplication)getApplication()).mLocationDisabled = 0;
                } else {
                    ((DorviRaApplication)getApplication()).mLocationDisabled ++;
                }
            } else {
                if (isGPSEnabled) {
                    // get location
                    int locationFailures = ((DorviRaApplication)getApplication()).mLocationFailure;

                    // The permission is asked for only after failures reach
                    // COUNT_ALERT_FOR_GPS_PERMISSION. Before that, requestLocationUpdates is tried
                    // directly, and without the permission it throws a SecurityException, which
                    // the catch below counts in mLocationFailure.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && locationFailures >= Constants.COUNT_ALERT_FOR_GPS_PERMISSION) {
                        ((DorviRaApplication)getApplication()).nActiveStatus++;
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_LOCATION);
                    } else {
                        LogHelper.log("location gps provider");

                        // Updates come at the interval from Constants with a minimum move of 1
                        // metre, and onPause removes them.
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                Constants.LOCATION_UPDATE_INTERVAL, 1.0F, mSelf);

                        if (mLocationManager != null) {
                            // A cached fix, if there is one, is sent at once instead of waiting
                            // for the first update.
                            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                LogHelper.log("get location !++++!!!!!!!!!!+++");
                                functionUpdateLocationCall(location);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.log("Exception during Location request");
            ((DorviRaApplication)getApplication()).mLocationFailure ++;
        }
    }

    /// run location service ///
    void functionRunLocationService(){
        //1. check gps location
        try {
            // Called only after the location permission is granted. It repeats the GPS start-up
            // without the alert or failure counters and uses a minimum move of 2 metres.
            mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled ){
                LogHelper.log("location sync handler gps, network not enabled ");
                DialogHelper.showAlertDialog("Warning", "Location service is not enabled. Please turn on your location setting.",
                        mSelf, null);
            } else {
                if (isGPSEnabled) {
                    // get location
                    LogHelper.log("location gps provider");
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            Constants.LOCATION_UPDATE_INTERVAL, 2.0F, mSelf);

                    if (mLocationManager != null) {
                        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            LogHelper.log("get location !++++!!!!!!!!!!+++");
                            functionUpdateLocationCall(location);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Unlike functionLocationEnable, a failure here is only logged and does not add to
            // mLocationFailure.
            e.printStackTrace();
            LogHelper.log("Exception during Location request");
        }
    }

    /**
     * save and update location data
     *
     * @param location
     */
    void functionUpdateLocationCall(Location location){
        // 0. clear location sync failure
        ((DorviRaApplication)getApplication()).mLocationFailure = 0;

        // 1. get current location
        double lati = location.getLatitude();
        double longi = location.getLongitude();

        // Locale.US keeps '.' as the decimal mark. For example, 37.566535 becomes "37.5665", so
        // moves smaller than the fourth decimal place send nothing.
        final String strLati = String.format(Locale.US, "%.4f", lati);
        final String strLongi = String.format(Locale.US, "%.4f", longi);

        // 2. check previous value
        AppInfo appInfo = ((DorviRaApplication)getApplication()).appInfo;
        String strPrevLati = appInfo.getStringWithKey("LOCATION_LATI");
        String strPrevLongi = appInfo.getStringWithKey("LOCATION_LONGI");
        LogHelper.log("old Location with lati.longi = " + strPrevLati +"," + strPrevLongi);

        // Compares the rounded values with the last saved ones and returns early when both match.
        // getStringWithKey must return a non-null string here.
        if (strPrevLati.equals(strLati) && strPrevLongi.equals(strLongi)){
            return;
        }

        // 3. call api and update location
        LogHelper.log("update Location api with lati.longi = " + strLati +"," + strLongi);
        String installId = DeviceUtility.getDeviceIdString(getBaseContext());
        apiService = ((DorviRaApplication)getApplication()).apiService;
        // Identifies the device by its install id rather than by the user id.
        Call<NCommonObject> userInfo = apiService.getUpdateLocationCall(installId, Constants.DEVICE_TYPE, strLati, strLongi);

        progressDialog = null;  // for prevent progress
        CallHelper<NCommonObject> callhelper = new CallHelper<NCommonObject>();
        callhelper.callWithProgress(this, progressDialog, userInfo,
                new OnResultRunnable() {
                    @Override
                    public void run(NObject param) {
                        LogHelper.log(param.toString());

                        // 2. save location
                        AppInfo appInfo = ((DorviRaApplication)getApplication()).appInfo;
                        // Coordinates are saved only after the server accepts them, so a failed
                        // upload is tried again at the next fix. The value comes first and the key
                        // second.
                        appInfo.saveStringWithKey(strLati, "LOCATION_LATI");
                        appInfo.saveStringWithKey(strLongi, "LOCATION_LONGI");
                    }
                });
    }

    @Override
    public void onLocationChanged(Location location) {
        String strLocation = "Location = " + location.getLatitude() + " " + location.getLongitude();
        LogHelper.log("Location Changed " + strLocation);

        // Every GPS update goes through the same rounding and comparison, so repeated nearby fixes
        // produce no request.
        functionUpdateLocationCall(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Enabling or disabling the provider is only logged. The updates themselves are started
        // and stopped in onResume and onPause.
        LogHelper.log("Location Provider Enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        LogHelper.log("Location Provider Disabled");
    }


    /////// end location ////////////
}

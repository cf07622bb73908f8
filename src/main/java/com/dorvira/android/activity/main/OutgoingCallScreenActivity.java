/*
 * Runs the screen for an outgoing voice call: it places a Twilio Voice call to another app user or
 * to a phone number, creates a call log on the app's server, and polls that server for the call's
 * state until the call ends. startCall places the call and then calls createOutgoingCallLog, whose
 * reply sets callUID. The Twilio onConnected callback and that reply each check whether the other
 * has already happened, and whichever comes second sends the SID update and the type-3 message.
 * Once polling reports an answer, updateDuration sets startTime and runs a timer that shows the
 * elapsed time. When the call ends, the handlers report a final state, charge the user's balance
 * from the duration the server returns, send a chat message and close the screen. A toUserID of -1
 * means a phone-number call.
 */
package com.dorvira.android.activity.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorvira.android.R;
import com.dorvira.android.Utility.CountryChecking;
import com.dorvira.android.Utility.EncodingUtility;
import com.dorvira.android.Utility.TimeUtility;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.AppInfo;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.DialogHelper;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.MessageObject;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;
import com.dorvira.android.xmpp.XMPConnectionService;
import com.dorvira.android.xmpp.XMPMessageParser;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.Voice;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OutgoingCallScreenActivity extends SuperCallScreenActivity {

    private static final String TAG = OutgoingCallScreenActivity.class.getSimpleName();

    /**
     * Rate for user-to-user calls, applied as duration * PRICEFORAPP / 60; a duration of 120 gives
     * 120 * 0.009995 / 60 ≈ 0.01999.
     */
    private static final float PRICEFORAPP = 0.009995f;

    private ApiServiceImpl apiService;
    private ImageButton  btnMute, btnSpeaker;
    private Button btnKeyPad;
    private TextView mCallerName;
    /**
     * Millisecond time of the server-reported answer. A value of 0 means not answered yet:
     * getDuration then returns 0, and polling calls updateDuration only while it is 0.
     */
    private long startTime = 0;
    private Timer durationTimer;

    /**
     * A value of -1 marks a call to the phone number held in toUserName; any other value is the
     * callee's user id.
     */
    private int toUserID = 0;
    private String toUserName = "";
    private String toUserJID = "";

    private boolean isMute = false, isSpeaker = false;

    /**
     * Packs the three extras that onCreate reads back. Pass -1 with the number as toUserName to
     * dial a phone number.
     */
    public static void startCallingActivity(Activity activity, int toUserID, String toUserName, String toUserJID) {

        Intent starterIntent = new Intent(activity, OutgoingCallScreenActivity.class);

        starterIntent.putExtra("to_userid", toUserID);
        starterIntent.putExtra("to_username", toUserName);
        starterIntent.putExtra("to_userjid", toUserJID);

        activity.startActivity(starterIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature and fullscreen flag go in before super.onCreate and setContentView,
        // because requestWindowFeature must be called before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setFullScreen();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callscreen);

        // Mute and speaker start off each time the screen is created; the two buttons toggle them
        // from here.
        isMute = false;
        isSpeaker = false;

        mCallerName = (TextView) findViewById(R.id.remoteUser);
        btnKeyPad = (Button) findViewById(R.id.btn_keypad);
        btnMute = (ImageButton) findViewById(R.id.btn_mute);
        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMuteClicked();
            }
        });

        btnSpeaker = (ImageButton) findViewById(R.id.btn_speaker);
        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSpeakerClicked();
            }
        });
        btnKeyPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyPad();
            }
        });

        Button hangupButton = (Button) findViewById(R.id.hangupButton);
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // startCall runs at the end of onCreate and assigns activeCall there, so a call
                // object is in place by the time this button can be tapped.
                activeCall.disconnect();
                finish();
            }
        });

        // These extras come from startCallingActivity; a missing id falls back to 0, which is
        // handled as a user id, not as a phone number.
        toUserID = getIntent().getIntExtra("to_userid", 0);
        toUserName = getIntent().getStringExtra("to_username");
        toUserJID = getIntent().getStringExtra("to_userjid");
        setTitleString(toUserName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mCallerName.setText(toUserName);

        // State 0 is the one polling logs as "Calling"; it holds until the server reports a later
        // state.
        currentState = 0;
        startCall();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The application-wide flag is true only while this screen sits between onStart and
        // onStop.
        DorviRaApplication.outgoingCall = true;
    }

    @Override
    protected void onStop() {
        DorviRaApplication.outgoingCall = false;
        super.onStop();
    }

    private void startCall() {

        // Picks the token and the "to" parameter by call kind. For example, toUserID 42 dials
        // "user_42" with the app token, while -1 dials the number in toUserName with the phone
        // token.
        AppInfo appInfo = ((DorviRaApplication) getApplication()).appInfo;
        Map<String, String> parameters = new HashMap<>();
        String accessToken = "";
        if (toUserID == -1) {
            parameters.put("to", toUserName);
            accessToken = appInfo.getTwilioAccessTokenForPhone();
        }
        else {
            parameters.put("to", "user_" + toUserID);
            accessToken = appInfo.getTwilioAccessToken();
        }
        // Voice.call returns at once and the listener fires later, so createOutgoingCallLog below
        // runs before any of these callbacks.
        activeCall = Voice.call(this, accessToken, parameters, new Call.Listener() {

            @Override
            public void onConnected(Call call) {
                Log.d(TAG, "Connect to TwiMC application");

                // Applies a mute the user chose while the call was still ringing.
                activeCall.mute(isMute);
                callSID = call.getSid();

                // Before the call log exists, its creation sends these
                if (callUID != 0) {
                    // Sends the now-known SID to the server log, then the type-3 message with the
                    // log id as its text.
                    updateOutgoingCallSID();

                    functionSendMessage(3, callUID + "");
                }
            }

            @Override
            public void onConnectFailure(Call call, CallException error) {
                Toast.makeText(OutgoingCallScreenActivity.this, "Calling failed.", Toast.LENGTH_LONG).show();

                final CountryChecking countryChecking = new CountryChecking();
                Log.e(TAG, "Connect failure.....");
                // Reports state 6, the code polling logs as an error. The reply's data is read as
                // an int duration that picks the path: a positive duration leads to a type-4
                // message and a charge, anything else to a type-5 message with the log id.
                updateCallState(callUID, 6, new OnResultRunnable() {
                    @Override
                    public void run(NObject result) {

                        // getAsInt throws if the reply holds no number; nothing here catches that.
                        final int duration = result.data.getAsInt();
                        if (duration > 0) {
                            // The message text comes from the local startTime, not from the
                            // server's duration; before an answer it reads "00:00".
                            functionSendMessage(4, getDurationDescription());
                            float price;
                            // Phone calls are priced by CountryChecking from the number and the
                            // duration, divided by 60; app calls use the PRICEFORAPP rate.
                            if (toUserID == -1)
                                price = countryChecking.PriceForCall(toUserName, duration)/60f;
                            else
                                price = duration * OutgoingCallScreenActivity.PRICEFORAPP/60f;

                            // apiService is the field that createOutgoingCallLog assigns right
                            // after Voice.call returns, before this callback can fire; the reply
                            // to this charge is ignored.
                            retrofit2.Call<NCommonObject> call = apiService.reduceRemain(((DorviRaApplication)getApplication()).mCurrentUser.nUserId, price);
                            CallHelper<NCommonObject> helper = new CallHelper<NCommonObject>();
                            helper.callWithProgress(OutgoingCallScreenActivity.this, null, call, new OnResultRunnable() {
                                @Override
                                public void run(NObject result) {

                                }
                            });
                        } else {
                            functionSendMessage(5, callUID + "");
                        }
                    }
                });

                // The screen closes at once without waiting for the server reply; the pending
                // callbacks still run with this activity as their context.
                finish();
            }

            @Override
            public void onDisconnected(Call call, CallException error) {

                Log.d(TAG, "Disconnected.....");

                final CountryChecking countryChecking = new CountryChecking();

                // A non-null error reports state 6 and a clean hang-up reports state 5; both
                // branches then charge and send messages the same way connect failure does.
                if (error != null) {
                    updateCallState(callUID, 6, new OnResultRunnable() {
                        @Override
                        public void run(NObject result) {

                            final int duration = result.data.getAsInt();
                            if (duration > 0) {
                                functionSendMessage(4, getDurationDescription());
                                float price;
                                if (toUserID == -1)
                                    price = countryChecking.PriceForCall(toUserName, duration)/60f;
                                else
                                    price = duration * OutgoingCallScreenActivity.PRICEFORAPP/60f;

                                retrofit2.Call<NCommonObject> call = apiService.reduceRemain(((DorviRaApplication)getApplication()).mCurrentUser.nUserId, price);
                                CallHelper<NCommonObject> helper = new CallHelper<NCommonObject>();
                                helper.callWithProgress(OutgoingCallScreenActivity.this, null, call, new OnResultRunnable() {
                                    @Override
                                    public void run(NObject result) {

                                    }
                                });
                            } else {
                                functionSendMessage(5, callUID + "");
                            }
                        }
                    });
                } else {
                    updateCallState(callUID, 5, new OnResultRunnable() {
                        @Override
                        public void run(NObject result) {

                            final int duration = result.data.getAsInt();
                            if (duration > 0) {
                                functionSendMessage(4, getDurationDescription());
                                float price;
                                if (toUserID == -1)
                                    price = countryChecking.PriceForCall(toUserName, duration)/60f;
                                else
                                    price = duration * OutgoingCallScreenActivity.PRICEFORAPP/60f;

                                retrofit2.Call<NCommonObject> call = apiService.reduceRemain(((DorviRaApplication)getApplication()).mCurrentUser.nUserId, price);
                                CallHelper<NCommonObject> helper = new CallHelper<NCommonObject>();
                                helper.callWithProgress(OutgoingCallScreenActivity.this, null, call, new OnResultRunnable() {
                                    @Override
                                    public void run(NObject result) {

                                    }
                                });
                            } else {
                                functionSendMessage(5, callUID + "");
                            }
                        }
                    });
                }
                // Closing the screen leads to onDestroy, which calls disconnect on activeCall
                // again.
                finish();
            }
        });

        // Runs right after the call is placed, so the log is usually created while the call still
        // rings; its reply may arrive before or after onConnected.
        createOutgoingCallLog();
    }

    /**
     * Posts the current callSID against callUID. Only the two points where both values are known
     * call this: onConnected, and the log-creation reply.
     */
    private void updateOutgoingCallSID() {
        apiService = ((DorviRaApplication) getApplication()).apiService;
        retrofit2.Call<NCommonObject> call = apiService.updateOutgoingCallSID(callSID, callUID);
        CallHelper<NCommonObject> helper = new CallHelper<NCommonObject>();
        helper.callWithProgress(OutgoingCallScreenActivity.this, null, call, new OnResultRunnable() {
            @Override
            public void run(NObject result) {

                Log.d(TAG, "Updated outgoing call SID");
            }
        });
    }

    private void createOutgoingCallLog() {

        // Without a call object, no log is created, callUID stays unchanged and polling never
        // starts.
        if (activeCall == null)
            return;
        // The SID may not exist before the call connects, so an empty string is sent in its place;
        // the SID update later supplies the real one.
        callSID = activeCall.getSid();
        if (callSID == null)
            callSID = "";

        apiService = ((DorviRaApplication) getApplication()).apiService;
        String strToUser = "";
        // The callee goes to the server as the raw number for phone calls, or as the decimal id
        // otherwise, e.g. "42".
        if (toUserID == -1)
            strToUser = toUserName;
        else strToUser = String.format("%d", toUserID);
        retrofit2.Call<NCommonObject> call = apiService.createOutgoingCall(callSID, ((DorviRaApplication) getApplication()).mCurrentUser.nUserId, strToUser);
        CallHelper<NCommonObject> helper = new CallHelper<NCommonObject>();
        helper.callWithProgress(OutgoingCallScreenActivity.this, null, call, new OnResultRunnable() {
            @Override
            public void run(NObject result) {
                try {
                    // A failure to read the id lands in the catch below, which shows an error
                    // dialog and does not start polling.
                    callUID = result.data.getAsInt();

                    Log.d(TAG, "Created outgoing call log. Call UID:" + callUID);
                    // If onConnected fired first, it skipped these two steps because callUID was
                    // still 0, so they happen here instead.
                    if (activeCall.getState() == Call.State.CONNECTED) {
                        updateOutgoingCallSID();
                        functionSendMessage(3, callUID + "");
                    }

                    //Start getting call state from server.
                    startGettingCallState();
                } catch(Exception ex) {
                    DialogHelper.showErrorAlertDialog("Exception occured during getting call state", OutgoingCallScreenActivity.this);
                }
            }
        });
    }

    // Polls the server for the call state every 400 ms
    private void startGettingCallState() {
        // Cancels any earlier task and timer so only one poller runs at a time.
        if (gettingCallStateTimerTask != null) {
            gettingCallStateTimerTask.cancel();
        }

        if (gettingCallStateTimer != null) {
            gettingCallStateTimer.cancel();
        }

        // Each tick runs on the Timer's background thread and sends a request. Replies are handled
        // on the UI thread because they change views and may finish the activity.
        gettingCallStateTimerTask = new TimerTask() {
            @Override
            public void run() {
                apiService = ((DorviRaApplication) getApplication()).apiService;
                retrofit2.Call<NCommonObject> call = apiService.getCallState(callUID);
                CallHelper<NCommonObject> helper = new CallHelper<NCommonObject>();
                helper.callWithProgress(OutgoingCallScreenActivity.this, null, call, new OnResultRunnable() {
                    @Override
                    public void run(NObject result) {

                        try {
                            final JsonObject item = result.data.getAsJsonObject();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The codes handled here, as the branches treat them: 0
                                    // calling, 1 reached the callee, 2 answered, 3 rejected, 4 no
                                    // answer, 5 ended with finish and answer times, 6 error.
                                    currentState = item.get("call_state").getAsInt();
                                    if (currentState == 0) {
                                        Log.d(TAG, "Calling.....");
                                    }
                                    else if (currentState == 1) {
                                        Log.d(TAG, "Call arrived to opposite------------------");
                                    }
                                    else if (currentState == 2) {
                                        Log.d(TAG, "Answered call------------------");
                                        // Only the first "answered" report starts the duration
                                        // display; later polls with state 2 change nothing.
                                        if (startTime == 0)
                                            updateDuration(item);
                                    }
                                    else if (currentState == 3) {
                                        Log.d(TAG, "Rejected call------------------");
                                        //Stop getting call state from server.
                                        gettingCallStateTimer.cancel();
                                        gettingCallStateTimer.purge();

                                        // The screen closes without reporting a state or charging
                                        // anything here; onDestroy then disconnects the call.
                                        finish();
                                    }
                                    else if (currentState == 4) {
                                        Log.d(TAG, "No anwer ------------------");
                                        //Stop getting call state from server.
                                        gettingCallStateTimer.cancel();
                                        gettingCallStateTimer.purge();

                                        finish();
                                    }
                                    else if (currentState == 5) {
                                        // Both times are parsed by TimeUtility.string2Time and
                                        // turned into epoch seconds through one Calendar.
                                        String call_finish_time = item.get("call_finish_time").getAsString();
                                        String call_answer_time = item.get("call_answer_time").getAsString();

                                        Date finishTime = TimeUtility.string2Time(call_finish_time);
                                        Date answerTime = TimeUtility.string2Time(call_answer_time);

                                        // For example, an answer at 10:00:00 and a finish at
                                        // 10:02:30 are 150 s apart, and integer division by 60
                                        // turns that into 2 whole minutes.
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(finishTime);
                                        long finishTimeStamp = calendar.getTimeInMillis() / 1000;

                                        calendar.setTime(answerTime);
                                        long answerTimeStamp = calendar.getTimeInMillis() / 1000;

                                        //calc duration
                                        int duration = (int) (finishTimeStamp - answerTimeStamp) / 60;

                                        //Stop getting call state from server.
                                        gettingCallStateTimer.cancel();
                                        gettingCallStateTimer.purge();

                                        finish();
                                    }
                                    else if (currentState == 6) {
                                        Log.d(TAG, "Error occurred ------------------");
                                        //Stop getting call state from server.
                                        gettingCallStateTimer.cancel();
                                        gettingCallStateTimer.purge();

                                        finish();
                                    }
                                }
                            });

                        } catch (Exception ex) {
                            DialogHelper.showErrorAlertDialog("Exception occured during getting call state", OutgoingCallScreenActivity.this);
                        }
                    }
                });
            }
        };

        gettingCallStateTimer = new Timer();
        // The first request goes out at once, then one every 400 ms. Apart from a restart, this
        // timer is cancelled only by states 3 to 6.
        gettingCallStateTimer.schedule(gettingCallStateTimerTask, 0, 400L);

    }

    /**
     * Elapsed whole seconds since the answer, measured on the device clock; for example, a gap of
     * 90 500 ms gives 90. Returns 0 before an answer.
     */
    private int getDuration(){
        if (startTime == 0)
            return 0;

        int curTime = (int)(Calendar.getInstance().getTimeInMillis() - startTime) / 1000;
        return curTime;
    }

    /**
     * Splits the seconds into minutes and seconds; 90 gives "01:30". Minutes never roll over into
     * hours, so 3725 gives "62:05".
     */
    private String getDurationDescription() {

        int duration = getDuration();
        int minutes = duration / 60;
        int seconds = duration - minutes * 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    private void updateDuration(JsonObject item) {

        TextView textView = (TextView) findViewById(R.id.callState);
        textView.setText("Connected");

        // Counting starts from the server's answer time rather than from when this poll saw it, so
        // a late poll does not shorten the displayed time.
        if (startTime == 0) {
            String answerTime = item.get("call_answer_time").getAsString();
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(TimeUtility.string2Time(answerTime));
            startTime = startDate.getTimeInMillis();
        }

        // Redraws the elapsed time on the UI thread every 400 ms; onDestroy cancels this timer.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        findViewById(R.id.callDuration).setVisibility(View.VISIBLE);
                        TextView textView = (TextView) findViewById(R.id.callDuration);
                        textView.setText(getDurationDescription());

                    }
                });
            }
        };
        durationTimer = new Timer();
        durationTimer.schedule(timerTask, 0, 400L);
    }

    private void setFullScreen() {

        // Immersive flags need API 19 or higher; older devices keep only the FLAG_FULLSCREEN set
        // in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Set the content to appear under the system bars so that the
                            // content doesn't resize when the system bars hide and show.
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide the nav bar and status bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onDestroy() {
        // Leaving the screen by any route hangs up the call and stops the duration display.
        if (activeCall != null)
            activeCall.disconnect();
        if (durationTimer != null)
            durationTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the immersive flags again each time the screen comes back to the foreground.
        setFullScreen();
    }

    // If this function exists, it prevents user to leave call by pressing back button
    @Override
    public void onBackPressed() {

    }

    /**
     * Converts seconds to mm:ss with Locale.US digits; 125 gives "02:05".
     */
    private String formatTimespan(int timespan) {
        long totalSeconds = timespan;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60;

        return String.format(Locale.US,"%02d:%02d", minutes, seconds);
    }

    /*
     * Opens the dialpad.
     */
    private void onKeyPad() {
        // In both branches the pressed state is cleared and DialpadActivity opens.
        if (btnKeyPad.isPressed()) {
            btnKeyPad.setPressed(false);
            Intent intent = new Intent(this, DialpadActivity.class);
            startActivity(intent);
        }
        else {
            btnKeyPad.setPressed(false);
            Intent intent = new Intent(this, DialpadActivity.class);
            startActivity(intent);
        }
    }

    private void onSpeakerClicked () {
        // The button's selected state mirrors the flag; the speaker changes only if audioManager
        // exists.
        isSpeaker = !isSpeaker;
        btnSpeaker.setSelected(isSpeaker);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(isSpeaker);
        }
    }

    private void onMuteClicked() {
        // Mute applies to both the Twilio call and audioPlayer; if set before the call connects,
        // onConnected applies it again.
        isMute = !isMute;
        btnMute.setSelected(isMute);
        if (activeCall != null) {
            activeCall.mute(isMute);
        }
        if (audioPlayer != null) {
            audioPlayer.mute(isMute);
        }

    }

    /*
     * Send Message to server and selected user's phone through XMPP messaging.
     * A phone number (-1) has no chat to hold it, so it gets none.
     */
    void functionSendMessage(int nMsgMediaType, String strMessageText) {
        if (toUserID == -1)
            return;

        // The sender id comes from the application object, not from mCurrentUser.
        int nFromUserId = ((DorviRaApplication) getApplication()).nUserId;

        String strMsgText = "";
        String strMsgThread = "";

        MessageObject sendMsgObject = new MessageObject();
        sendMsgObject.nMsgMediaType = nMsgMediaType;
        sendMsgObject.strMsgText = " ";
        // The thread id is "t" plus the sender id plus the current time string; for user 7 it
        // starts with "t7".
        strMsgThread = "t" + nFromUserId + TimeUtility.getCurrentTimeString();
        sendMsgObject.strMsgThread = strMsgThread;
        sendMsgObject.nMsgRead = -1;
        sendMsgObject.nSenderId = nFromUserId;
        sendMsgObject.nReceiverId = toUserID;


        // Call-related messages (outgoing, finished, missed) carry the given text
        if (nMsgMediaType == 3 ||
                nMsgMediaType == 5 ||
                nMsgMediaType == 4) {
            strMsgText = strMessageText;
        }
        else {
            // Any other type sends a single space as its text.
            strMsgText = " ";
        }

        apiService = ((DorviRaApplication) getApplication()).apiService;
        retrofit2.Call<NCommonObject> call = apiService.getMsgSendCall(nFromUserId, toUserID, strMsgText, nMsgMediaType, null, strMsgThread);
        CallHelper<NCommonObject> helper = new CallHelper<NCommonObject>();
        helper.callWithProgress(this, null, call, new OnResultRunnable() {
            @Override
            public void run(NObject result) {
                LogHelper.log(result.toString());

                //Get newly posted message
                String strCurUserJID = ((DorviRaApplication) getApplication()).mCurrentUser.strUserJid;
                // The server's reply holds the stored message; it is turned into an XMPP packet.
                JsonObject jsonObject = result.data.getAsJsonObject();
                MessageObject msgObject = new Gson().fromJson(jsonObject, MessageObject.class);
                msgObject.strMsgText = EncodingUtility.getDecodedString(msgObject.strMsgText);

                String messageText = XMPMessageParser.makeNewMsgPacket(jsonObject).toString();

                // The same packet goes to the callee and to the caller's own JID, so both chats
                // show the call message.
                XMPConnectionService.sendMessage(toUserJID, messageText);
                XMPConnectionService.sendMessage(strCurUserJID, messageText);
            }
        });

    }
}

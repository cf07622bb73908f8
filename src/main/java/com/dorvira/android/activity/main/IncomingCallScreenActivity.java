/*
 * The screen adds the invite to the application's shared call flags, asks the server for the
 * caller's name and rings until a button is pressed. Accepting connects through the invite, and
 * the Call.Listener reports the final state to the server. Rejecting sends the reject and closes
 * the screen. A local broadcast receiver closes the screen if this invite is cancelled before it
 * is answered, and onDestroy clears the shared flags.
 */
package com.dorvira.android.activity.main;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;

/**
 * Opened with ACTION_INCOMING_CALL and the invite in INCOMING_CALL_INVITE: shows the caller and
 * rings; Accept connects and records the call as answered (2), Reject records it as rejected (3),
 * Hang Up ends an answered call (5). A cancelled invite closes the screen.
 */
public class IncomingCallScreenActivity extends SuperCallScreenActivity {

    private CallInvite callInvite;
    private int callerUserId;
    private TextView textState;

    /**
     * Closes the screen only for a cancellation of this exact invite (same call SID) and only
     * while no call is active, so a cancel broadcast after Accept does not end a connected call.
     */
    private final BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallInvite invite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
            if (invite != null && invite.getState() == CallInvite.State.CANCELED
                    && invite.getCallSid().equals(callInvite.getCallSid()) && activeCall == null) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);

        callInvite = getIntent().getParcelableExtra("INCOMING_CALL_INVITE");
        // Removes the notification that announced the call now that the full screen shows; if the
        // extra is missing, id 0 is cancelled.
        int notificationId = getIntent().getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);

        DorviRaApplication.incomingCall = true;
        DorviRaApplication.CallId = callInvite.getCallSid();
        // The list keeps each call SID once, even if the screen opens twice for the same invite.
        if (!DorviRaApplication.incomingCallIDs.contains(callInvite.getCallSid())) {
            DorviRaApplication.incomingCallIDs.add(callInvite.getCallSid());
        }
        callSID = callInvite.getCallSid();

        // The caller dials "user_<id>" (OutgoingCallScreenActivity), so the invite comes from it.
        String from = callInvite.getFrom() == null ? "" : callInvite.getFrom();
        // Everything after "user_" is parsed as the id, so a from value of "client:user_42" gives
        // 42; a sender without "user_" gives 0.
        callerUserId = from.contains("user_") ? Integer.parseInt(from.substring(from.indexOf("user_") + 5)) : 0;
        final TextView textCaller = (TextView) findViewById(R.id.text_incoming_caller);
        textCaller.setText(from);
        textState = (TextView) findViewById(R.id.text_incoming_state);
        setTitleString("Incoming Call");

        retrofit2.Call<NCommonObject> call = ((DorviRaApplication) getApplication()).apiService.getUserNameFromId(callerUserId);
        // If the lookup fails, the text keeps the raw from value set above.
        new CallHelper<NCommonObject>().callWithProgress(this, null, call, new OnResultRunnable() {
            @Override
            public void run(NObject result) {
                textCaller.setText(result.data.getAsString());
            }
        }, new OnResultRunnable() {
            @Override
            public void run(NObject result) {
            }
        }, true);

        setClickListner(R.id.btn_accept_call);
        setClickListner(R.id.btn_reject_call);
        setClickListner(R.id.btn_hangup_call);

        LocalBroadcastManager.getInstance(this).registerReceiver(inviteReceiver, new IntentFilter("ACTION_INCOMING_CALL"));
        // Ringing starts last, after the listeners and the receiver are in place; accept, reject
        // and onDestroy each stop it.
        audioPlayer.playRinging();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept_call:
                accept();
                break;
            case R.id.btn_reject_call:
                audioPlayer.stopRinging();
                callInvite.reject(this);
                // The reject is sent to the server as state 3 before the screen closes.
                recordCall(3);
                finish();
                break;
            case R.id.btn_hangup_call:
                if (activeCall != null) activeCall.disconnect();
                break;
        }
    }

    private void accept() {
        audioPlayer.stopRinging();
        // Swaps the buttons so that only Hang Up remains, which disconnects activeCall.
        findViewById(R.id.btn_accept_call).setVisibility(View.GONE);
        findViewById(R.id.btn_reject_call).setVisibility(View.GONE);
        findViewById(R.id.btn_hangup_call).setVisibility(View.VISIBLE);
        activeCall = callInvite.accept(this, new Call.Listener() {
            @Override
            public void onConnected(Call call) {
                textState.setText("Connected");
            }

            @Override
            public void onConnectFailure(Call call, CallException error) {
                // A failed connection is reported as state 6 (error).
                updateCallState(callUID, 6, null);
                finish();
            }

            @Override
            public void onDisconnected(Call call, CallException error) {
                // A clean disconnect is reported as state 5 (finished) and one with an error as 6;
                // in both cases the screen closes.
                updateCallState(callUID, error == null ? 5 : 6, null);
                finish();
            }
        });
        // State 2 is requested right after accept returns, without waiting for onConnected.
        recordCall(2);
    }

    /** Creates (or joins) the server's record of this call, then sets its state. */
    private void recordCall(final int state) {
        int userId = ((DorviRaApplication) getApplication()).nUserId;
        // The server answers with the call's record id, which is kept in callUID for the later
        // state updates from the listener.
        retrofit2.Call<NCommonObject> call = ((DorviRaApplication) getApplication()).apiService.createIncomingCall(callSID, userId, callerUserId);
        new CallHelper<NCommonObject>().callWithProgress(this, null, call, new OnResultRunnable() {
            @Override
            public void run(NObject result) {
                callUID = result.data.getAsInt();
                updateCallState(callUID, state, null);
            }
        });
    }

    /**
     * Back is ignored, so the user must accept or reject the call with the buttons.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteReceiver);
        audioPlayer.stopRinging();
        // Resets the shared flags so the rest of the app sees no incoming call in progress once
        // this screen is gone.
        DorviRaApplication.incomingCall = false;
        DorviRaApplication.CallId = "";
        super.onDestroy();
    }
}

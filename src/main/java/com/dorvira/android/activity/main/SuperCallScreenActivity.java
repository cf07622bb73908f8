package com.dorvira.android.activity.main;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.fcm.SoundPoolManager;
import com.dorvira.android.model.NCommonObject;
import com.twilio.voice.Call;

import java.util.Timer;
import java.util.TimerTask;

/**
 * What the outgoing and incoming call screens share: the active call, its server record (callUID)
 * and state, the state-polling timer, and the audio.
 * Call states on the server: 0 calling, 1 ringing, 2 answered, 3 rejected, 4 no answer, 5 finished,
 * 6 error.
 */
public class SuperCallScreenActivity extends BaseActivity {

    protected Call activeCall;
    protected String callSID = "";
    protected int callUID = 0;
    protected int currentState = 0;

    protected Timer gettingCallStateTimer;
    protected TimerTask gettingCallStateTimerTask;

    protected AudioManager audioManager;
    protected SoundPoolManager audioPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioPlayer = SoundPoolManager.getInstance(this);
    }

    /** Records the state on the server; the result's data is the call's duration in seconds. */
    protected void updateCallState(int callUID, int state, OnResultRunnable result) {
        retrofit2.Call<NCommonObject> call = ((DorviRaApplication) getApplication()).apiService.updateCallState(callUID, state);
        new CallHelper<NCommonObject>().callWithProgress(this, null, call, result);
    }

    @Override
    protected void onDestroy() {
        if (gettingCallStateTimer != null) {
            gettingCallStateTimer.cancel();
        }
        super.onDestroy();
    }
}

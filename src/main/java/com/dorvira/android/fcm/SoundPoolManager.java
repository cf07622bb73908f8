/*
 * Keeps one process-wide ringer built on MediaPlayer; a non-null player means a ring is in
 * progress. playRinging creates the player and stopRinging releases it. mute remembers its
 * setting, so a ring started later keeps it.
 */
package com.dorvira.android.fcm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

/**
 * Plays the ringtone while an incoming call waits to be answered.
 */
public class SoundPoolManager {
    private static SoundPoolManager instance;

    private final Context context;
    private MediaPlayer ringer;
    private boolean muted;

    private SoundPoolManager(Context context) {
        // The application context is kept, so the singleton holds on to no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundPoolManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPoolManager(context);
        }
        return instance;
    }

    public boolean isRinging() {
        return ringer != null;
    }

    public void playRinging() {
        if (ringer != null) return;
        ringer = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // MediaPlayer.create answers null when the ringtone cannot be prepared; nothing plays
        // then, and isRinging stays false.
        if (ringer == null) return;
        ringer.setAudioStreamType(AudioManager.STREAM_RING);
        ringer.setLooping(true);
        mute(muted);
        ringer.start();
    }

    public void stopRinging() {
        if (ringer == null) return;
        ringer.stop();
        ringer.release();
        // Nulling the player after release lets the next playRinging build a fresh one.
        ringer = null;
    }

    public void mute(boolean mute) {
        muted = mute;
        if (ringer != null) ringer.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
    }
}

/* Stand-in for Twilio Voice's Call (see Voice): connect, mute, disconnect. */
package com.twilio.voice;

import java.util.UUID;

public class Call {

    public interface Listener {
        void onConnected(Call call);
        void onConnectFailure(Call call, CallException error);
        void onDisconnected(Call call, CallException error);
    }

    public enum State { CONNECTING, CONNECTED, DISCONNECTED }

    private final Listener listener;
    private final String sid = "CA" + UUID.randomUUID().toString().replace("-", "");
    private State state = State.CONNECTING;
    private boolean muted;

    Call(Listener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds and never calls onConnectFailure, which Twilio Voice calls when a call fails
     * to connect.
     */
    void connect() {
        if (state != State.CONNECTING) return;
        state = State.CONNECTED;
        listener.onConnected(this);
    }

    public String getSid() {
        return sid;
    }

    public State getState() {
        return state;
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        state = State.DISCONNECTED;
        listener.onDisconnected(this, null);
    }
}

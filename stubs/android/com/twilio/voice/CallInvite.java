/* Stand-in for Twilio Voice's CallInvite (see Voice), built from a push's data map. */
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CallInvite implements Parcelable {

    public enum State { PENDING, ACCEPTED, REJECTED, CANCELED }

    private final String from;
    private final String callSid;
    private State state;

    CallInvite(Map<String, String> data) {
        from = data.get("twi_from");
        callSid = data.get("twi_call_sid");
        state = "cancel".equals(data.get("twi_message_type_state")) ? State.CANCELED : State.PENDING;
    }

    private CallInvite(Parcel in) {
        from = in.readString();
        callSid = in.readString();
        state = State.valueOf(in.readString());
    }

    public String getFrom() {
        return from;
    }

    public String getCallSid() {
        return callSid;
    }

    public State getState() {
        return state;
    }

    public Call accept(Context context, Call.Listener listener) {
        state = State.ACCEPTED;
        Map<String, String> params = new HashMap<>();
        params.put("call_sid", callSid);
        return Voice.call(context, "", params, listener);
    }

    /**
     * Only marks the invite REJECTED, while Twilio Voice's reject also sends the rejection, so the
     * caller's call ends.
     */
    public void reject(Context context) {
        state = State.REJECTED;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(callSid);
        dest.writeString(state.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(in);
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}

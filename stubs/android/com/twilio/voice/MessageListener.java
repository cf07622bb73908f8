/* Stand-in for Twilio Voice's MessageListener (see Voice). */
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);
    void onError(MessageException messageException);
}

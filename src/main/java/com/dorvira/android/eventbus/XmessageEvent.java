/*
 * Wraps one message as a type code, with XMSG_CHAT the only one defined, and its content string.
 */
package com.dorvira.android.eventbus;

// xmp messages
public class XmessageEvent {

    public static final int XMSG_CHAT = 1;

    public int mType = 0;
    /**
     * Empty rather than null when the no-argument constructor is used.
     */
    public String mContent = "";

    public XmessageEvent() {
    }

    public XmessageEvent(int type, String xmessagestr) {

        mType = type;
        mContent = xmessagestr;
    }

}

/*
 * Carries a UI refresh request: an nType matching one of the EVENT_ constants and an optional map
 * of string data.
 */
package com.dorvira.android.eventbus;

import java.util.Map;

// refresh ui
public class RefreshEvent {

    public static final int EVENT_REFRESH_MAIN = 1;
    public static final int EVENT_REFRESH_CHAT = 2;
    public static final int EVENT_TYPING_CHAT = 3;
    public static final int EVENT_XMP_CONNECTION = 4;

    /**
     * Stays 0, which matches no constant, when the no-argument constructor is used.
     */
    public int nType = 0;
    /**
     * Null unless the two-argument constructor sets it.
     */
    public Map<String, String> mData;

    public RefreshEvent() {
    }

    public RefreshEvent(int type) {

        nType = type;

    }

    public RefreshEvent(int type, Map<String, String> data) {

        nType = type;
        mData = data;
    }

}

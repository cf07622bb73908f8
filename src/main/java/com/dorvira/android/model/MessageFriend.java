/*
 * Gson-mapped chat-partner summary with outgoing and incoming counts, a UserInfo, a last-time
 * string and a relation code. Its defaults are non-null even when keys are missing.
 */
package com.dorvira.android.model;

import com.google.gson.annotations.SerializedName;

public class MessageFriend {
    @SerializedName("out_count") public int nOutgoing = 0;
    @SerializedName("in_count") public int nIncoming = 0;
    @SerializedName("friend_info") public UserInfo oFriendInfo = new UserInfo();
    @SerializedName("last_time") public String strLastTime = "";
    @SerializedName("friend_relation") public int nRelation = 0;
}

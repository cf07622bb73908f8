package com.dorvira.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One chat message as the server sends it and the app keeps it. strMsgText travels Base64-encoded.
 * Media types: 0 text, 1 photo, 2 audio, 3 call, 4 call ended, 5 no answer. Read state: -1 sending,
 * 0 sent, 1 read.
 */
public class MessageObject {
    @SerializedName("msg_id") public int nMsgId;
    @SerializedName("msg_sender") public int nSenderId;
    @SerializedName("msg_receiver") public int nReceiverId;
    @SerializedName("msg_text") public String strMsgText = "";
    @SerializedName("msg_media") public String strMsgMedia = "";
    @SerializedName("msg_thread") public String strMsgThread = "";
    @SerializedName("msg_time") public String strMsgTime = "";
    @SerializedName("msg_media_type") public int nMsgMediaType;
    @SerializedName("msg_read") public int nMsgRead;
    @SerializedName("msg_retracted") public int nRetracted;
}

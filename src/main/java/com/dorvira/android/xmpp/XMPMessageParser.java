/*
 * Builds JSON envelopes holding an integer action under KEY_ACTION and a content object under
 * KEY_CONTENT. For example makeReadPacket(5) gives {"kACTION":2,"kCONTENT":{"msgid":5}}.
 */
package com.dorvira.android.xmpp;

import com.google.gson.JsonObject;

public class XMPMessageParser {
    public static final String KEY_ACTION = "kACTION";
    public static final String KEY_CONTENT  = "kCONTENT";
    /**
     * Action codes stored under KEY_ACTION.
     */
    public static final int ACTION_NEW = 1;
    public static final int ACTION_READ = 2;
    public static final int ACTION_RETRACT = 3;


    static public JsonObject makeNewMsgPacket(JsonObject msgContent){
        JsonObject obj = new JsonObject();
        obj.addProperty(KEY_ACTION, ACTION_NEW);
        obj.add(KEY_CONTENT, msgContent);
        return obj;
    }

    static public JsonObject makeReadPacket(int msgId){
        JsonObject obj = new JsonObject();
        obj.addProperty(KEY_ACTION, ACTION_READ);
        JsonObject jo = new JsonObject();
        jo.addProperty("msgid", msgId);
        obj.add(KEY_CONTENT, jo);
        return obj;
    }

    /**
     * Same shape as the read packet; only the action code differs.
     */
    static public JsonObject makeRetractPacket(int msgId){
        JsonObject obj = new JsonObject();
        obj.addProperty(KEY_ACTION, ACTION_RETRACT);
        JsonObject jo = new JsonObject();
        jo.addProperty("msgid", msgId);
        obj.add(KEY_CONTENT, jo);
        return obj;
    }

}

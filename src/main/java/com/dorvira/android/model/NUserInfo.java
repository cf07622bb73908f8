/*
 * Response whose data object Gson parses into a MemberUser on every getData call. A null data
 * gives null.
 */
package com.dorvira.android.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class NUserInfo extends NObject<MemberUser> {
    public NUserInfo(String code, String msg, JsonObject data) {
        super(code, msg, data);
    }

    @Override
    public MemberUser getData() {
        return new Gson().fromJson(data, MemberUser.class);
    }
}

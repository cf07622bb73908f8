/*
 * Response wrapper that ignores its payload: getData returns null whatever data holds.
 */
package com.dorvira.android.model;

import com.google.gson.JsonObject;

public class NCommonObject extends NObject<NCommonObject.NCommonData> {
    public class NCommonData {}

    public NCommonObject(String code, String msg, JsonObject data) {
        super(code, msg, data);
    }

    @Override
    public NCommonData getData() {
        return null;
    }
}

/*
 * Generic response base holding a code, a message and raw JSON data. Each subclass turns data into
 * its own type E in getData.
 */
package com.dorvira.android.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class NObject<E> {
    public String code;
    public String msg;
    public JsonElement data;

    public NObject(String code, String msg, JsonObject data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public abstract E getData();
}

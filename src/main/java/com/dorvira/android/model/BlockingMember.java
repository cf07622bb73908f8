/*
 * Gson-mapped pair of a user id and a user name, which the constructor also sets directly.
 */
package com.dorvira.android.model;

import com.google.gson.annotations.SerializedName;

public class BlockingMember {
    @SerializedName("user_id") public int nUserId;
    @SerializedName("user_name") public String strUsername;

    public BlockingMember(int id, String username) {
        nUserId = id;
        strUsername = username;
    }
}

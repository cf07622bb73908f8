/*
 * Gson-mapped holder for app information. Each field defaults to 0 or an empty string, so keys
 * missing from the JSON leave those defaults instead of null.
 */
package com.dorvira.android.model;

import com.google.gson.annotations.SerializedName;

public class AppData {
    @SerializedName("app_min_id") public int nAppMinId = 0;
    @SerializedName("app_id") public int nAppId = 0;
    @SerializedName("app_version_string") public String strAppVersion = "";
    @SerializedName("app_reserved") public String strAppReserve = "";
    @SerializedName("app_about_content") public String strAboutContent = "";
    @SerializedName("app_about_url") public String strAboutUrl = "";
    @SerializedName("app_team_icon") public String strTeamIcon = "";
}

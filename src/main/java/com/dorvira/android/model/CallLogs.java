/*
 * Gson-mapped call log record. to_userid is a string while from_userid is an int, and the three
 * call times are kept as unparsed strings.
 */
package com.dorvira.android.model;

import com.google.gson.annotations.SerializedName;

public class CallLogs {
    @SerializedName("to_userid") public String to_userid;
    @SerializedName("log_type") public int log_type;
    @SerializedName("call_state") public int call_state;
    @SerializedName("call_started_time") public String call_started_time;
    @SerializedName("call_answer_time") public String call_answer_time;
    @SerializedName("call_finish_time") public String call_finish_time;
    @SerializedName("from_userid") public int from_userid;
}

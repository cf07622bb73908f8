/*
 * Binds one call log entry to either a section header or a call row, and forwards taps on call
 * rows to the call log screen. For a header, bindData sets the title from to_userid. For a call
 * row, it parses the answer, start and finish times, shows the start time, and compares
 * from_userid with the user id from AppInfo to treat the call as incoming or outgoing. The other
 * party's name comes from the friend list in the default shared preferences. The duration is the
 * finish time minus the answer time.
 */
package com.dorvira.android.customadapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.Utility.TimeUtility;
import com.dorvira.android.activity.settings.SettingAccountCallLogActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.application.AppInfo;
import com.dorvira.android.model.CallLogs;
import com.dorvira.android.model.MessageFriend;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CallLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView textCallName;
    TextView textCallTime;
    TextView textCallDuration;
    ImageView ivMode;
    private CallLogs call_log;

    private Context mContext;
    private ApiServiceImpl apiService;

    RelativeLayout rl_callLog;

    public CallLogViewHolder(View itemView) {
        super(itemView);
        mContext = itemView.getContext();

        // Layouts differ by row type, so some of these lookups may return null; only the row
        // container is null-checked before a listener is attached.
        rl_callLog = (RelativeLayout) itemView.findViewById(R.id.rl_call_log);
        ivMode = (ImageView) itemView.findViewById(R.id.iv_img_mode);
        textCallName = (TextView) itemView.findViewById(R.id.text_call_name);
        textCallTime = (TextView) itemView.findViewById(R.id.text_call_time);
        textCallDuration = (TextView) itemView.findViewById(R.id.text_call_duration);
        if(rl_callLog != null) {
            rl_callLog.setOnClickListener(this);
        }
    }

    public void bindData(CallLogs call_log) {
        this.call_log = call_log;
        // A new AppInfo is built from the default preferences on each bind, so the user id and
        // friend list are whatever is stored at that moment.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        AppInfo appInfo = new AppInfo(mPrefs);

        ArrayList<MessageFriend> friendList = appInfo.getFriendList();
        if(this.call_log.log_type == -1){
            TextView tHeaderTitle = (TextView) itemView.findViewById(R.id.text_header_title);
            tHeaderTitle.setText(this.call_log.to_userid);
        }else{
            Date d_answer = TimeUtility.string2Time(this.call_log.call_answer_time);
            Date d_started = TimeUtility.string2Time(this.call_log.call_started_time);
            Date d_finished = TimeUtility.string2Time(this.call_log.call_finish_time);
            textCallTime.setText(TimeUtility.getStringForCallLog(d_started));

            // Incoming call. A sender not in the friend list is shown without a name.
            if(this.call_log.from_userid != appInfo.getUserId()){
                textCallName.setText("");
                // The loop stops at the first friend whose user id matches.
                for (MessageFriend friend : friendList) {
                    if (this.call_log.from_userid == friend.oFriendInfo.nUserId){
                        textCallName.setText(friend.oFriendInfo.strUserName);
                        break;
                    }
                }

                // An answer time equal to the start time marks the call as unanswered, shown with
                // the missed icon and "0 Sec".
                long diff = d_answer.getTime()-d_started.getTime();
                if(diff==0){
                    ivMode.setImageResource(R.drawable.ic_missed);
                    textCallDuration.setText("0 Sec");
                }else {
                    ivMode.setImageResource(R.drawable.ic_incoming);
                    // Example: answered at 10:00:00 and finished at 10:01:30.500 gives 90500 ms,
                    // which toSeconds truncates to 90 before formatting.
                    long call_duration_milli = d_finished.getTime() - d_answer.getTime();
                    long call_duration = TimeUnit.MILLISECONDS.toSeconds(call_duration_milli);
                    String duration = TimeUtility.getDurationString(call_duration);
                    textCallDuration.setText(duration);
                }
            }else{
                ivMode.setImageResource(R.drawable.ic_outgoing);
                // A "+" marks a phone number, which is shown as is. Any other value must parse as
                // an integer user id, or parseInt throws; a user not in the friend list is shown
                // without a name.
                textCallName.setText("");
                if(!this.call_log.to_userid.contains("+")){
                    int nFriendUserId = Integer.parseInt(this.call_log.to_userid);
                    for (MessageFriend friend : friendList) {
                        if (friend.oFriendInfo.nUserId == nFriendUserId){
                            textCallName.setText(friend.oFriendInfo.strUserName);
                            break;
                        }
                    }
                }else{
                    textCallName.setText(this.call_log.to_userid);
                }

                // Outgoing calls keep the outgoing icon even when unanswered; only the duration
                // text changes.
                long diff=d_answer.getTime()-d_started.getTime();
                if(diff==0){
                    textCallDuration.setText("0 Sec");
                }else{
                    long call_duration_milli = d_finished.getTime() - d_answer.getTime();
                    long call_duration = TimeUnit.MILLISECONDS.toSeconds(call_duration_milli);
                    String duration = TimeUtility.getDurationString(call_duration);
                    textCallDuration.setText(duration);
                }
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Entries with log_type 2 or 3 ignore taps; others go to the host, which must be
        // SettingAccountCallLogActivity or the cast throws ClassCastException.
        if (this.call_log.log_type == 2 || this.call_log.log_type == 3)
            return;
        ((SettingAccountCallLogActivity)mContext).functionCallBackLog(this.call_log);
    }
}

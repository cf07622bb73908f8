/*
 * Feeds call log rows to a RecyclerView and picks a layout for each entry from its log_type: -1
 * gives a header, 0 an empty-list placeholder, and anything else a call row. All three layouts
 * share CallLogViewHolder, which binds header and call rows and handles taps.
 */
package com.dorvira.android.customadapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvira.android.R;
import com.dorvira.android.model.CallLogs;

import java.util.ArrayList;

public class CallLogRecyclerAdapter extends RecyclerView.Adapter<CallLogViewHolder> {
    ArrayList<CallLogs> mCallLogList;
    Context mContext;
    public CallLogRecyclerAdapter(Context context, ArrayList<CallLogs> callLogList) {
        mCallLogList = callLogList;
        mContext=context;
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the context given to the constructor rather than the parent's.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view;
        CallLogViewHolder viewHolder = null;

        // viewType comes only from getItemViewType, which returns 1, 2 or 3, so one of these cases
        // always applies.
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.recycler_item_call_log, parent, false);
                viewHolder = new CallLogViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.recycler_item_msg_member_header, parent, false);
                viewHolder = new CallLogViewHolder(view);
                break;
            case 3:
                view = inflater.inflate(R.layout.recycler_item_call_log_empty, parent, false);
                viewHolder = new CallLogViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        CallLogs call_log = mCallLogList.get(position);

        // The empty placeholder (log_type 0) has no data to bind, so it stays as inflated.
        if(call_log.log_type != 0){
            holder.bindData(call_log);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty and gives zero rows.
        if(mCallLogList == null || mCallLogList.size() == 0){
            return 0;
        }else{
            return mCallLogList.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: log types [-1, 1, 2] give view types [2, 1, 1], a header followed by two call
        // rows.
        CallLogs call_log = mCallLogList.get(position);
        if(call_log.log_type == -1){
            return 2;
        }else if(call_log.log_type == 0){
            return 3;
        }else{
            return 1;
        }
    }
}

/*
 * Shows a call log list in a RecyclerView, grouped into Today, Yesterday and Older sections. A
 * caller sets `objects` before the view is created, and onCreateView builds the list from it.
 * MakeArrayForShow can be called again at any time to rebuild everything. Each section starts with
 * a header item (log_type -1, with its label in to_userid). A section with no calls gets one space
 * item (log_type 0) after its header, so all three headers always appear.
 */
package com.dorvira.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvira.android.R;
import com.dorvira.android.Utility.TimeUtility;
import com.dorvira.android.customadapters.CallLogRecyclerAdapter;
import com.dorvira.android.model.CallLogs;

import java.util.ArrayList;
import java.util.Date;

public class AccountCallLogFragment extends Fragment {
    RecyclerView lst_call_log;
    public CallLogRecyclerAdapter callLogListViewAdapter;
    public ArrayList<CallLogs> objects;

    ArrayList<CallLogs> ary_show;
    ArrayList<CallLogs> ary_today;
    ArrayList<CallLogs> ary_yesterday;
    ArrayList<CallLogs> ary_older;
    private LinearLayoutManager mLinearManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_account_call_log, container, false);
        lst_call_log = (RecyclerView) rootView.findViewById(R.id.lst_call_log);
        mLinearManager = new LinearLayoutManager(getContext());
        lst_call_log.setLayoutManager(mLinearManager);

        // Builds from `objects` as it is now, not from any list passed to an earlier
        // MakeArrayForShow call.
        MakeArrayForShow(objects);
        return rootView;
    }

    /**
     * Rebuilds all four lists on every call. Null input returns right after the clear, so the
     * previous adapter stays in place and shows its old list.
     */
    public void MakeArrayForShow(ArrayList<CallLogs> input_objects) {

        // clear datas
        ary_show = new ArrayList<>();
        ary_today = new ArrayList<>();
        ary_yesterday = new ArrayList<>();
        ary_older = new ArrayList<>();

        // detect null exception
        if (input_objects == null) return;

        // make arys
        for (CallLogs item : input_objects) {

            // today ======================================================================
            Date _date = TimeUtility.string2Time(item.call_started_time);
            // Parses each item's start time; DateUtils.isToday compares it with the device's
            // current local date.
            if (DateUtils.isToday(_date.getTime())) {
                ary_today.add(item);
                continue;
            }

            // yesterday ======================================================================
            if (DateUtils.isToday(_date.getTime() + DateUtils.DAY_IN_MILLIS)) {
                ary_yesterday.add(item);
                continue;
            }

            // older --------------------------------------------------------------------
            ary_older.add(item);
        }

        // insert text header items =====================================================================
        CallLogs _title_item_today = new CallLogs();
        _title_item_today.log_type = -1;
        _title_item_today.to_userid = "Today";
        ary_today.add(0, _title_item_today);

        CallLogs _title_item_yesterday = new CallLogs();
        _title_item_yesterday.log_type = -1;
        _title_item_yesterday.to_userid = "Yesterday";
        ary_yesterday.add(0, _title_item_yesterday);

        CallLogs _title_item_older = new CallLogs();
        _title_item_older.log_type = -1;
        _title_item_older.to_userid = "Older";
        ary_older.add(0, _title_item_older);

        // add space item
        CallLogs _space_item = new CallLogs();
        _space_item.log_type = 0;
        // A size of 1 means only the header is present. The same space object can be shared by
        // several sections.
        if (ary_today.size() == 1) ary_today.add(_space_item);
        if (ary_yesterday.size() == 1) ary_yesterday.add(_space_item);
        if (ary_older.size() == 1) ary_older.add(_space_item);

        ary_show.addAll(ary_today);
        ary_show.addAll(ary_yesterday);
        ary_show.addAll(ary_older);

        callLogListViewAdapter = new CallLogRecyclerAdapter
                (getContext(), ary_show);
        // The view is null when this is called before onCreateView; the adapter is still built,
        // and onCreateView rebuilds and attaches one later.
        if (lst_call_log != null) {
            lst_call_log.setAdapter(callLogListViewAdapter);
        }
        callLogListViewAdapter.notifyDataSetChanged();
    }


}

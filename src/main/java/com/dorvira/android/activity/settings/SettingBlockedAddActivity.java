/*
 * Shows the current user's members that are not blocked, and lets their blocking state be changed
 * on the server. The list is fetched once in onCreate, and again after each successful change made
 * through functionBlockingResetCall. Each response clears mUnblockedList, which the adapter
 * shares, and refills it with Gson-mapped BlockingMember objects. functionBlockingResetCall is
 * public so that callers outside this class can trigger a change.
 */
package com.dorvira.android.activity.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.customadapters.UnblockedRecyclerAdapter;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.BlockingMember;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;

import java.util.ArrayList;

import retrofit2.Call;

public class SettingBlockedAddActivity extends BaseActivity {
    SettingBlockedAddActivity mSelf;

    /**
     * The adapter holds this same instance, so it is refilled in place rather than replaced.
     */
    ArrayList<BlockingMember> mUnblockedList;
    RecyclerView mUnblockedRecycler;
    UnblockedRecyclerAdapter  mUnblockedRecyclerAdapter;
    LinearLayoutManager mLinearManager;

    //API
    ApiServiceImpl apiService;
    ProgressDialog progressDialog;  // progress modal dialog for call

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_blocked_add);

        setTitleString("Unblocked Friends");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSelf = this;

        // initialize unblocked list
        mUnblockedList = new ArrayList<>();

        // RecyclerView
        mUnblockedRecycler = (RecyclerView)findViewById(R.id.recycler_unblocked_members);
        mLinearManager = new LinearLayoutManager(this);
        mUnblockedRecycler.setLayoutManager(mLinearManager);
        // Passes the list by reference, so the callback's notifyDataSetChanged refreshes the rows.
        mUnblockedRecyclerAdapter = new UnblockedRecyclerAdapter(mUnblockedList);
        mUnblockedRecycler.setAdapter(mUnblockedRecyclerAdapter);

        // Loading only in onCreate means coming back to this screen does not refetch the list;
        // only a reset does.
        functionGetUnblockedMemberCall();
    }


    void functionGetUnblockedMemberCall()
    {
        int nUserId = ((DorviRaApplication)getApplication()).mCurrentUser.nUserId;

        //API
        apiService = ((DorviRaApplication)getApplication()).apiService;
        // Requested by the current user's id alone.
        Call<NCommonObject> apiCall = apiService.getSettingFriendGetUnblockedCall(nUserId);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        new CallHelper<NCommonObject>().callWithProgress(this, progressDialog, apiCall, new OnResultRunnable() {
            @Override
            public void run(NObject nObject) {
                LogHelper.log(nObject.toString());

                // Cleared only on success, so a failed call leaves the earlier rows shown.
                mUnblockedList.clear();

                Gson gson = new Gson();
                JsonElement element = nObject.data;
                ArrayList<BlockingMember> arrayList = new ArrayList<>();

                // Null data leaves the list empty.
                if(element!= null) {
                    JsonArray array = nObject.data.getAsJsonArray();

                    for (int i = 0; i < array.size(); i++) {
                        JsonObject obj = array.get(i).getAsJsonObject();
                        // Gson fills a BlockingMember from each array object, one row per entry in
                        // server order.
                        BlockingMember member = gson.fromJson(obj, BlockingMember.class);
                        mUnblockedList.add(member);
                    }
                }

                mUnblockedRecyclerAdapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Sends nState unchanged for member.nUserId; rows change only through the reload that follows.
     */
    public void functionBlockingResetCall(BlockingMember member, int nState)
    {
        int nUserId = ((DorviRaApplication)getApplication()).mCurrentUser.nUserId;

        //API
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> apiCall = apiService.getSettingBlockResetCall(nUserId, member.nUserId, nState);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // Success reloads the list from the server rather than editing it locally, so a member
        // whose state changed drops out or stays, as the server reports.
        new CallHelper<NCommonObject>().callWithProgress(this, progressDialog, apiCall, new OnResultRunnable() {
            @Override
            public void run(NObject nObject) {
                LogHelper.log(nObject.toString());

                // reset blocking status.
                functionGetUnblockedMemberCall();
            }
        });
    }

}

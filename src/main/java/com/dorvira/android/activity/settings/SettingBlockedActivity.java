/*
 * Shows the current user's blocked members and lets each one's blocking state be changed on the
 * server. The list is fetched in onStart, so it is current each time the screen becomes visible,
 * including after returning from SettingBlockedAddActivity, which opens from the add row. The
 * response fills mBlockedList, which the adapter shares, by mapping each JSON object with Gson.
 * functionBlockingResetCall is public, so code outside this class can call it; it sends the
 * member's id and the new state, then fetches the whole list again.
 */
package com.dorvira.android.activity.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import com.dorvira.android.customadapters.BlockedRecyclerAdapter;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.BlockingMember;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;

import java.util.ArrayList;

import retrofit2.Call;

public class SettingBlockedActivity extends BaseActivity {
    SettingBlockedActivity mSelf;

    /**
     * The adapter holds this same instance, so it is cleared and refilled rather than replaced.
     */
    ArrayList<BlockingMember> mBlockedList;
    RecyclerView mBlockedRecycler;
    BlockedRecyclerAdapter  mBlockedRecyclerAdapter;
    LinearLayoutManager mLinearManager;

    //API
    ApiServiceImpl apiService;
    ProgressDialog progressDialog;  // progress modal dialog for call

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_blocked);

        setTitleString("Blocked Friends");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSelf = this;


        // initialize blocked list
        mBlockedList = new ArrayList<>();

        // RecyclerView
        mBlockedRecycler = (RecyclerView)findViewById(R.id.recycler_blocked_members);
        mLinearManager = new LinearLayoutManager(this);
        mBlockedRecycler.setLayoutManager(mLinearManager);
        // Passes the list by reference, so notifyDataSetChanged after a refill updates the screen.
        mBlockedRecyclerAdapter = new BlockedRecyclerAdapter(mBlockedList);
        mBlockedRecycler.setAdapter(mBlockedRecyclerAdapter);

        //Clicklistner
        setClickListner(R.id.relative_add_blocked);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching in onStart rather than onCreate refreshes the list after the add screen closes,
        // since that screen can change who is blocked.
        functionGetBlockedMemberCall();
    }

    @Override
    public void onClick(View v) {
        // The add row is the only view routed to this handler.
        if(v.getId() == R.id.relative_add_blocked)
            startActivity(new Intent(mSelf, SettingBlockedAddActivity.class));
    }

    void functionGetBlockedMemberCall()
    {
        int nUserId = ((DorviRaApplication)getApplication()).mCurrentUser.nUserId;

        //API
        apiService = ((DorviRaApplication)getApplication()).apiService;
        // The blocked list is requested by the current user's id alone.
        Call<NCommonObject> apiCall = apiService.getSettingFriendGetBlockedCall(nUserId);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        new CallHelper<NCommonObject>().callWithProgress(this, progressDialog, apiCall, new OnResultRunnable() {
            @Override
            public void run(NObject nObject) {
                LogHelper.log(nObject.toString());

                // Cleared only on success; since no failure handler is passed, a failed call
                // leaves the previous rows in place.
                mBlockedList.clear();

                Gson gson = new Gson();
                JsonElement element = nObject.data;
                ArrayList<BlockingMember> arrayList = new ArrayList<>();

                // Null data leaves the list empty, so an empty screen is shown.
                if(element != null) {
                    JsonArray array = nObject.data.getAsJsonArray();

                    for (int i = 0; i < array.size(); i++) {
                        JsonObject obj = array.get(i).getAsJsonObject();
                        // Gson fills a BlockingMember from each object, one row per array entry in
                        // server order.
                        BlockingMember member = gson.fromJson(obj, BlockingMember.class);
                        mBlockedList.add(member);
                    }
                }

                mBlockedRecyclerAdapter.notifyDataSetChanged();

            }
        });
    }


    /**
     * Sends nState unchanged for member.nUserId; the list itself is only changed by the reload
     * that follows.
     */
    public void functionBlockingResetCall(BlockingMember member, int nState)
    {
        int nUserId = ((DorviRaApplication)getApplication()).mCurrentUser.nUserId;

        //API
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> apiCall = apiService.getSettingBlockResetCall(nUserId, member.nUserId, nState);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // Success reloads the whole list from the server instead of editing mBlockedList locally,
        // so the rows always reflect server state.
        new CallHelper<NCommonObject>().callWithProgress(this, progressDialog, apiCall, new OnResultRunnable() {
            @Override
            public void run(NObject nObject) {
                LogHelper.log(nObject.toString());

                // reset blocking status.
                functionGetBlockedMemberCall();
            }
        });
    }

}

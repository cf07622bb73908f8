/*
 * Shows a list of blocked members, one row per entry, and binds each row through
 * BlockingMemberViewHolder in unblock mode.
 */
package com.dorvira.android.customadapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvira.android.R;
import com.dorvira.android.model.BlockingMember;

import java.util.ArrayList;

public class BlockedRecyclerAdapter extends RecyclerView.Adapter<BlockingMemberViewHolder> {
    ArrayList<BlockingMember> mBlockedList;
    
    /**
     * The given list is stored as is, not copied, so the adapter reads whatever the caller's list
     * holds at bind time.
     */
    public BlockedRecyclerAdapter(ArrayList<BlockingMember> blockedList) {
        mBlockedList = blockedList;
    }

    @Override
    public BlockingMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycler_item_blocking_member, parent, false);

        return new BlockingMemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BlockingMemberViewHolder holder, int position) {
        BlockingMember oBlockedMember = mBlockedList.get(position);
        // Flag 2 makes the holder's click offer Unblock and call back into SettingBlockedActivity.
        holder.bindData(oBlockedMember, 2);
    }

    @Override
    public int getItemCount() {
        return mBlockedList.size();
    }
}

/*
 * Shows a list of BlockingMember items in a RecyclerView, one recycler_item_blocking_member row
 * each, all bound by BlockingMemberViewHolder. The list passed in is kept by reference, so the
 * size and contents follow the caller's list.
 */
package com.dorvira.android.customadapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvira.android.R;
import com.dorvira.android.model.BlockingMember;

import java.util.ArrayList;

public class UnblockedRecyclerAdapter  extends RecyclerView.Adapter<BlockingMemberViewHolder>  {

    ArrayList<BlockingMember> mUnblockedList;

    public UnblockedRecyclerAdapter(ArrayList<BlockingMember> unblockedList) {
        mUnblockedList = unblockedList;

    }

    @Override
    public BlockingMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_blocking_member, parent, false);
        BlockingMemberViewHolder viewHolder = new BlockingMemberViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BlockingMemberViewHolder holder, int position) {

        // Every row is bound with the same second argument, 3, whatever its position.
        holder.bindData(mUnblockedList.get(position), 3);
    }

    @Override
    public int getItemCount() {

        return mUnblockedList.size();
    }
}

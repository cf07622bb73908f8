/*
 * Adapts a list of MessageFriend items to a RecyclerView: items with nRelation -1 become header
 * rows and all others become message rows. getItemViewType picks the type and onCreateViewHolder
 * inflates the matching layout. Both kinds share MsgmemberViewHolder, whose bindData branches on
 * the same -1 test.
 */
package com.dorvira.android.customadapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvira.android.R;
import com.dorvira.android.model.MessageFriend;

import java.util.ArrayList;

public class MsgmembersRecyclerAdapter extends RecyclerView.Adapter<MsgmemberViewHolder>  {

    /**
     * The caller's list itself, not a copy; changes made to it appear once the adapter is
     * notified.
     */
    ArrayList<MessageFriend> mMemberList;
    Context mContext;

    public MsgmembersRecyclerAdapter(Context context, ArrayList<MessageFriend> members) {

        mMemberList = members;
        mContext = context;
    }

    @Override
    public MsgmemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MsgmemberViewHolder viewHolder = null;
        View v;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Types 1 and 2 are the only values getItemViewType below returns.
        switch (viewType) {
            case 1: // normal message
                v = inflater.inflate(R.layout.recycler_item_msg_member, parent, false);
                viewHolder = new MsgmemberViewHolder(v);
                break;

            case 2: // header
                v = inflater.inflate(R.layout.recycler_item_msg_member_header, parent, false);
                viewHolder = new MsgmemberViewHolder(v);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MsgmemberViewHolder holder, int position) {

        holder.bindData(mMemberList.get(position));
    }

    @Override
    public int getItemCount() {

        return mMemberList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: nRelation -1 gives 2, the header layout; any other value gives 1.
        int itemViewType = 0;
        if (mMemberList.get(position).nRelation == -1) {
            itemViewType = 2;
        } else {
            itemViewType = 1;
        }

        return itemViewType;
    }
}

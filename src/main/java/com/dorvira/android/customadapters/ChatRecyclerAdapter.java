/*
 * Binds a chat's messages into rows and splits them by sender into mine and the friend's. The view
 * type chosen in getItemViewType is passed on to the holder, which shapes the row. The list is
 * read live, so the caller must notify the adapter after changing it.
 */
package com.dorvira.android.customadapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvira.android.R;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.model.MessageObject;

import java.util.ArrayList;

/**
 * Holds the caller's message list by reference. View type 1 is a message of mine, 2 the friend's.
 * Each row names the friend as the other party of a call.
 */
public class ChatRecyclerAdapter extends RecyclerView.Adapter<ChatViewHolder> {

    Activity mActivity;
    ArrayList<MessageObject> mChatList;
    int nUserId;
    String strUserName, strFriendName, strFriendAvatar;

    public ChatRecyclerAdapter(Activity activity, ArrayList<MessageObject> chatList, int userId,
                               String userName, String friendName, String friendAvatar) {
        mActivity = activity;
        mChatList = chatList;
        nUserId = userId;
        strUserName = userName;
        strFriendName = friendName;
        strFriendAvatar = friendAvatar;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves both view types; bindData applies the difference.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.recycler_item_chat_msg, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            // My avatar is read from the application's current user at bind time, so a changed
            // avatar shows on the next bind.
            String myAvatar = ((DorviRaApplication) mActivity.getApplication()).mCurrentUser.strUserAvatar;
            holder.bindData(mChatList.get(position), strUserName, strFriendName, myAvatar, viewType);
        } else {
            // For the friend's rows, the friend's name fills both name arguments.
            holder.bindData(mChatList.get(position), strFriendName, strFriendName, strFriendAvatar, viewType);
        }
    }

    @Override
    public int getItemCount() {
        return mChatList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with nUserId 12, a message whose sender is 12 is type 1, and a message from any
        // other sender is type 2.
        return mChatList.get(position).nSenderId == nUserId ? 1 : 2;
    }
}

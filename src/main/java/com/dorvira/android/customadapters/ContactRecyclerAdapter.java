/*
 * Feeds a caller-owned list of ContactObject to a RecyclerView. For each row it inflates
 * recycler_item_contact into a ContactViewHolder and passes the contact at that position to
 * bindContact. The list is held by reference, so the adapter reflects the caller's later changes
 * once it is notified.
 */
package com.dorvira.android.customadapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvira.android.R;
import com.dorvira.android.helper.LogHelper;

import java.util.ArrayList;

public class ContactRecyclerAdapter extends RecyclerView.Adapter<ContactViewHolder>{

    private ArrayList<ContactObject> mContactList;
    private Context mContext;

    public ContactRecyclerAdapter(Context cxt, ArrayList<ContactObject> arr) {
        mContactList = arr;
        mContext = cxt;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_item_contact, parent, false);
        ContactViewHolder holder = new ContactViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bindContact(mContactList.get(position));
    }

    @Override
    public int getItemCount() {
        // Logs on every count query, which RecyclerView makes repeatedly during layout.
        LogHelper.log("get recyclerview's count ==== " + mContactList.size());
        return mContactList.size();
    }

}

/*
 * Shows one member's username and, on a tap, asks the user to confirm blocking or unblocking that
 * member. The flag passed to bindData sets the mode: 2 means unblock, and any other value means
 * block. Confirming calls functionBlockingResetCall on the host activity, with FRIEND_NORMAL for
 * unblock or FRIEND_BLOCKED for block. Cancel only closes the dialog.
 */
package com.dorvira.android.customadapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.activity.settings.SettingBlockedActivity;
import com.dorvira.android.activity.settings.SettingBlockedAddActivity;
import com.dorvira.android.application.Constants;
import com.dorvira.android.model.BlockingMember;

public class BlockingMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView textUsername;

    BlockingMember userInfo;
    /**
     * Set by bindData; 2 selects the unblock dialog, and any other value selects the block dialog.
     */
    int nFlag;

    public BlockingMemberViewHolder(View itemView) {
        super(itemView);
        textUsername = (TextView) itemView.findViewById(R.id.text_blocking_name);
        itemView.setOnClickListener(this);
    }

    /**
     * Must run before a click, since onClick reads the member and flag stored here; RecyclerView
     * calls it again when it reuses the holder, replacing both.
     */
    void bindData(BlockingMember userInfo, int flag) {
        this.userInfo = userInfo;
        nFlag = flag;
        textUsername.setText(this.userInfo.strUsername);
    }

    @Override
    public void onClick(View v) {
        // Kept final so the button listener below can cast it to the host activity when the button
        // is pressed.
        final Context context = v.getContext();

        if(userInfo.nUserId == 1) {
            // User id 1 can't be blocked or unblocked.
            return;
        }

        // Each string starts empty and the branch below fills it in; negative is always Cancel.
        String title = "";
        String question = "";
        String notice = "";
        String positive = "";
        String negative = "Cancel";

        // Example: a member named Sam with flag 2 gets the title "Unblock Sam" and the button
        // "Unblock"; with flag 1, "Block Sam" and "Block".
        if(nFlag == 2) {
            title = "Unblock " + userInfo.strUsername;
            question = "Are you sure you want to unblock " + userInfo.strUsername + "? You will receive messages from this user once you unblock.";
            positive = "Unblock";
        } else {
            title = "Block " + userInfo.strUsername;
            question = "Are you sure you want to block " + userInfo.strUsername + "? You will not receive messages from anyone you blocked. ";
            notice = userInfo.strUsername + " will not be notified that you have blocked them.";
            positive = "Block";
        }

        // The notice is empty for unblock, so only the question shows.
        new AlertDialog.Builder(v.getContext())
                .setTitle(title)
                .setMessage(question + notice)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)  {
                                // The context cast requires the block dialog to live in
                                // SettingBlockedAddActivity and the unblock dialog in
                                // SettingBlockedActivity. Any other host throws
                                // ClassCastException.
                                if(nFlag != 2) {
                                    ((SettingBlockedAddActivity)context).functionBlockingResetCall(userInfo, Constants.FRIEND_BLOCKED);
                                } else {
                                    if(nFlag == 2) {
                                        ((SettingBlockedActivity)context).functionBlockingResetCall(userInfo, Constants.FRIEND_NORMAL);
                                    }
                                }
                            }
                        }
                )
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog; no callback reaches the activity.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}

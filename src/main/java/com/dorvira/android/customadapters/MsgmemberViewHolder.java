/*
 * Binds one row of a message member list and handles taps on it. bindData stores the MessageFriend
 * in memberInfo and fills the views, or only a title for header rows whose nRelation is -1. The
 * click, long-click and retract handlers all read that stored item, so a row must be bound before
 * it can be acted on. A row tap opens ChatActivity. Retract and relationship changes go through
 * dialogs and then to methods on the HomeActivity that is the view's context.
 */
package com.dorvira.android.customadapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvira.android.R;
import com.dorvira.android.Utility.TimeUtility;
import com.dorvira.android.activity.main.ChatActivity;
import com.dorvira.android.activity.main.HomeActivity;
import com.dorvira.android.application.Constants;
import com.dorvira.android.custom.PicaImageLoader;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.MessageFriend;

public class MsgmemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

    /**
     * Taken from the item view. The retract and friendship calls cast it to HomeActivity, so those
     * actions need the list to be shown inside a HomeActivity.
     */
    private Context mContext;

    private ImageView imageAvatar;
    private TextView textName;
    private TextView textTime;
    private TextView textStatus;
    private TextView textRetract;
    private TextView textNewCount;
    private ImageView imageRelation;
    private LinearLayout layoutbg;
    private Button btnCall;

    /**
     * Item from the most recent bindData; each handler reads this rather than the adapter's list.
     */
    private MessageFriend memberInfo;

    public MsgmemberViewHolder(View itemView) {
        super(itemView);

        mContext = itemView.getContext();

        imageAvatar = (ImageView) itemView.findViewById(R.id.iv_msg_member_avatar);
        textName = (TextView) itemView.findViewById(R.id.text_msg_member_name);
        textStatus = (TextView) itemView.findViewById(R.id.text_msg_member_status);
        textRetract = (TextView) itemView.findViewById(R.id.text_msg_member_retract);
        textTime = (TextView) itemView.findViewById(R.id.text_msg_member_time);
        imageRelation = (ImageView) itemView.findViewById(R.id.iv_msg_member_relation);
        btnCall = (Button) itemView.findViewById(R.id.btn_call);
        layoutbg = (LinearLayout) itemView.findViewById(R.id.linear_item_msg_friend);

        // Listeners are attached only when the layout has the retract view, so a layout without it
        // gets no click or long-click handling at all.
        if (textRetract != null) {
            layoutbg.setOnClickListener(this);
            layoutbg.setOnLongClickListener(this);
            textRetract.setOnClickListener(this);
        }

    }


    /**
     * Shows a toast asking for a user only when the string is empty; a non-empty string returns
     * with no further action.
     */
    public void callfunction(String strPhoneNumber) {
        if (!strPhoneNumber.isEmpty() && strPhoneNumber != null) {
            return;
        }
        else
            Toast.makeText(mContext, "Please enter a user to call", Toast.LENGTH_LONG).show();
    }

    public void bindData(final MessageFriend memberinfo) {

        memberInfo = memberinfo;

        // nRelation -1 marks a header row, which the adapter gives the header layout. Only its
        // title is filled, with strLastTime as given, and the other fields are left unset.
        if (memberinfo.nRelation == -1) {
            TextView textHeader = (TextView) itemView.findViewById(R.id.text_header_title);

            textHeader.setText(memberinfo.strLastTime);

        } else {
            // The bundled avatar resource is set first. For user id 1, Picasso then loads
            // strUserAvatar into the same view, also passing the avatar resource for "0" and the
            // arguments 0, true, 100, 100.
            imageAvatar.setImageResource(Constants.getAvatarResource(memberinfo.oFriendInfo.strUserAvatar));
            if(memberinfo.oFriendInfo.nUserId == 1){
                PicaImageLoader.loadImageWithPicasso(mContext, imageAvatar, memberinfo.oFriendInfo.strUserAvatar, Constants.getAvatarResource("0"), 0, true, 100, 100);
            }
            textName.setText(memberinfo.oFriendInfo.strUserName);
            textTime.setText(TimeUtility.getTimeForMember(memberinfo.strLastTime));

            // Example: nIncoming 1 shows "1 New Message" and 3 shows "3 New Messages". Zero or
            // less hides the text with INVISIBLE, which keeps its space in the row.
            if (memberinfo.nIncoming > 0) {

                if (memberinfo.nIncoming == 1) {
                    textStatus.setText(memberinfo.nIncoming + " New Message");
                } else {
                    textStatus.setText(memberinfo.nIncoming + " New Messages");
                }
                textStatus.setVisibility(View.VISIBLE);

            } else {
                textStatus.setVisibility(View.INVISIBLE);
            }
            textRetract.setVisibility(View.VISIBLE);

            // Favourites and friends draw the name white and blocked friends draw it gray; any other
            // relation sets no colour here.
            if (memberinfo.nRelation == Constants.FRIEND_FAVOURITE) {
                textName.setTextColor(Color.WHITE);
            } else if (memberinfo.nRelation == Constants.FRIEND_NORMAL) {
                textName.setTextColor(Color.WHITE);
            } else if (memberinfo.nRelation == Constants.FRIEND_BLOCKED) {
                textName.setTextColor(mContext.getResources().getColor(R.color.color_setting_text_gray));
            }
            // A new listener is set on every bind, replacing the one left from the item this
            // recycled holder showed before, so the button acts on the current memberinfo. The
            // value passed is the user name and JID joined with no separator.
            if (btnCall != null) {
                btnCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callfunction(memberinfo.oFriendInfo.strUserName + memberinfo.oFriendInfo.strUserJid);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Tapping the row background opens the chat for the bound memberInfo.
        if (v.getId() == R.id.linear_item_msg_friend) {
            functionSelectFriend(mContext, memberInfo);

        } else if (v.getId() == R.id.text_msg_member_retract) {

            LogHelper.log("api call", "retract messages");

            // Retract asks for confirmation first; only the positive button sends the request,
            // while Cancel just dismisses the dialog.
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
                    .setTitle("Retract Messages")
                    .setPositiveButton("Retract Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            functionRetractMessagesCall();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            dialog.show();
        }
    }

    @Override
    public boolean onLongClick(View v) {


        // Blocked rows get no menu. Favourites are offered FRIEND_NORMAL or FRIEND_NONE, and others
        // FRIEND_FAVOURITE or FRIEND_NONE, so the menu always toggles between favourite and the
        // value the else branch treats as friend.
        if (memberInfo.nRelation == Constants.FRIEND_BLOCKED) {
            return false;
        } else if (memberInfo.nRelation == Constants.FRIEND_FAVOURITE) {
            final CharSequence[] items = {"Unfavourite", "Delete From List"};
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(memberInfo.oFriendInfo.strUserName);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The item index follows the order of the items array above: 0 is the first
                    // label, 1 the second.
                    if (item == 0) { // unfavourite
                        functionUpdateFriendshipCall(Constants.FRIEND_NORMAL);

                    } else if (item == 1) { // delete from list
                        functionUpdateFriendshipCall(Constants.FRIEND_NONE);
                    }
                }
            });

            builder.show();

        } else { // friend
            final CharSequence[] builderlist = {"Favourite", "Delete From List"};
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(memberInfo.oFriendInfo.strUserName);
            builder.setItems(builderlist, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) { // favourite
                        functionUpdateFriendshipCall(Constants.FRIEND_FAVOURITE);

                    } else if (item ==1){ // delete from list
                        functionUpdateFriendshipCall(Constants.FRIEND_NONE);
                    }
                }
            });

            builder.show();
        }

        // the menu is the long press's answer, so no click follows it
        return true;
    }
    //------------------ Action for Chat ---------------------

    void functionSelectFriend(Context context, MessageFriend friendInfo) {

        // The chat screen receives the friend info, the unread count and the relation as extras
        // under ChatActivity's own keys.
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(ChatActivity.KEY_FRIEND_INFO, friendInfo.oFriendInfo);
        intent.putExtra(ChatActivity.KEY_CHAT_NEW_COUNT, friendInfo.nIncoming);
        intent.putExtra(ChatActivity.KEY_CHAT_FRIEND_RELATION, friendInfo.nRelation);
        context.startActivity(intent);

    }

    /**
     * Forwards the bound friend's user id to HomeActivity, which performs the retract. The cast
     * throws ClassCastException if the context is any other kind of activity.
     */
    void functionRetractMessagesCall() {
        ((HomeActivity)mContext).functionMessageRetractAllCall(memberInfo.oFriendInfo.nUserId);
    }

    /**
     * Sends the bound friend's user id and the chosen relation constant to HomeActivity. The
     * long-press menu calls it with FRIEND_NORMAL, FRIEND_FAVOURITE or FRIEND_NONE.
     */
    void functionUpdateFriendshipCall(int nNewFriendship) {

        ((HomeActivity)mContext).functionUpdateFriendshipCall(memberInfo.oFriendInfo.nUserId, nNewFriendship);
    }
}

/*
 * Shows one contact row with its name, address and an invite button whose label and opacity follow
 * nState. State 0 shows full opacity; state 1 and any other state use 30% opacity with their own
 * labels. Tapping the button for states below 2 stores the contact on the application object and
 * opens an email or SMS composer filled with the app's invite text from app info. The row's
 * context must be SettingAddfriendContactActivity, which receives the result under request code
 * 1005.
 */
package com.dorvira.android.customadapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.activity.settings.SettingAddfriendContactActivity;
import com.dorvira.android.application.Constants;
import com.dorvira.android.application.DorviRaApplication;

public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private TextView textName, textEmailphone;
    private Button btnInvite;
    private ContactObject contactInfo;
    private Context mContext;

    public ContactViewHolder(View itemView) {
        super(itemView);
        textName = (TextView) itemView.findViewById(R.id.text_contact_name);
        textEmailphone = (TextView) itemView.findViewById(R.id.text_contact_emailphone);

        btnInvite = (Button) itemView.findViewById(R.id.btn_contact_invite);
        btnInvite.setOnClickListener(this);
        mContext = itemView.getContext();
    }

    @Override
    public void onClick(View v) {
        // Only nState below 2 is checked, so an already-invited contact (state 1) can still be
        // invited again.
        if (v.getId() == R.id.btn_contact_invite) {
            // only contacts not yet on Rap Chat can be invited
            if (contactInfo.nState < 2) functionGotoInvite(mContext);
        }
    }

    public void bindContact(ContactObject info) {
        contactInfo = info;

        textName.setText(info.strName);
        textEmailphone.setText(info.strEmailphone);

        if (info.nState == 0) {
            btnInvite.setText("Invite");
            btnInvite.setAlpha((float)1.0);
        } else if (info.nState == 1) {
            btnInvite.setText("Invited");
            btnInvite.setAlpha((float)0.3);
        } else {
            btnInvite.setText("On Rap Chat");
            btnInvite.setAlpha((float)0.3);
        }
    }

    /* Common functions */
    void functionGotoInvite(Context cxt) {

        SettingAddfriendContactActivity activity = (SettingAddfriendContactActivity)cxt;
        DorviRaApplication app = (DorviRaApplication) activity.getApplication();
        // The contact is stored on the shared application object before any composer is launched.
        app.mInviteContact = contactInfo;

        // nType 1 builds a mailto view with subject and body, and 2 builds an smsto intent with
        // sms_body. Any other type, such as 0 from the default constructor, launches nothing.
        if (contactInfo.nType == 1) {

            Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("mailto:" + contactInfo.strEmailphone));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite to Rap Chat");
            emailIntent.putExtra(Intent.EXTRA_TEXT, ((DorviRaApplication) ((SettingAddfriendContactActivity)mContext).getApplication()).appInfo.getStringWithKey(Constants.KEY_APP_INVITE_STRING));
            activity.startActivityForResult(emailIntent, 1005);

        } else if (contactInfo.nType == 2) {

            Uri uri = Uri.parse("smsto:" + contactInfo.strEmailphone);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body",((DorviRaApplication) ((SettingAddfriendContactActivity)mContext).getApplication()).appInfo.getStringWithKey(Constants.KEY_APP_INVITE_STRING));
            activity.startActivityForResult(smsIntent, 1005);
        }
    }

}

/*
 * Builds an invite list from the device's contacts and then marks each row with the friend
 * relation the server reports for it. Each phone number and each email of a contact becomes its
 * own ContactObject row in mContactList, which the RecyclerView adapter shares. loadContacts fills
 * the list and then calls functionGetFriendsCall, whose response writes nState into matching rows
 * through functionUpdateElement. READ_CONTACTS is requested from onResume, and the application's
 * nActiveStatus counter is raised before the request and lowered when the answer arrives. A return
 * with request code 1005 sends an invite for the application's mInviteContact.
 */
package com.dorvira.android.activity.settings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.PhoneNumber;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.customadapters.ContactObject;
import com.dorvira.android.customadapters.ContactRecyclerAdapter;
import com.dorvira.android.helper.DialogHelper;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class SettingAddfriendContactActivity extends BaseActivity {
    /**
     * Holds this activity so it can be passed as the context for the permission request and the
     * error dialog.
     */
    SettingAddfriendContactActivity mSelf;
    ContactRecyclerAdapter  mRecyclerAdapter;
    /**
     * The adapter holds this same instance, so it must be cleared and refilled in place; assigning
     * a new list here would leave the adapter showing the old one.
     */
    ArrayList<ContactObject> mContactList;
    RecyclerView mRecyclerContacts;
    LinearLayoutManager mLinearManager;

    //API
    ApiServiceImpl apiService;
    ProgressDialog progressDialog;  // progress modal dialog for call
    public static final int REQUEST_READ_CONTACT = 10005;
    /**
     * Makes sure the permission is asked at most once per activity instance; without it, onResume
     * after a denial would ask again every time the screen resumes.
     */
    boolean mCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_addfriend_contact);

        setTitleString("Invite Friends");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSelf = this;

        mContactList = new ArrayList<>();


        // RecyclerView
        mRecyclerContacts = (RecyclerView)findViewById(R.id.recycler_contacts);
        mLinearManager = new LinearLayoutManager(this);
        mRecyclerContacts.setLayoutManager(mLinearManager);
        // Passes the list by reference, so each later change to mContactList followed by
        // notifyDataSetChanged is what updates the screen.
        mRecyclerAdapter = new ContactRecyclerAdapter(this, mContactList);
        mRecyclerContacts.setAdapter(mRecyclerAdapter);


        mCreated = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the permission is already held, every resume rebuilds the list from the contacts
        // and queries the server again.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED){

            if(!mCreated) {
                mCreated = true;
                ((DorviRaApplication) getApplication()).nActiveStatus++;
                ActivityCompat.requestPermissions(mSelf, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACT);
            }
        }
        else
            loadContacts();
    }

    void loadContacts()
    {
        // The contacts library is initialized on each load, before its query, which returns all
        // contacts.
        Contacts.initialize(this);
        List<Contact> reqContacts = Contacts.getQuery().find();
        LogHelper.log("contact read count = " + reqContacts.size());
        // Clearing first keeps repeated resumes from appending duplicate rows.
        mContactList.clear();

        // A contact with two phones and one email yields three rows with the same display name,
        // and a contact with neither yields none.
        for(int i=0; i<reqContacts.size(); i++)
        {
            Contact elemcon = reqContacts.get(i);
            List<PhoneNumber> phones = elemcon.getPhoneNumbers();
            List<Email> emails = elemcon.getEmails();


            for(int j=0; j<phones.size(); j++)
            {
                PhoneNumber phoneelem = phones.get(j);

                ContactObject object = new ContactObject();

                object.strName = elemcon.getDisplayName();
                object.strEmailphone = phoneelem.getNumber();
                // Only spaces are removed, so "555 123 4567" becomes "5551234567". The server
                // match later is an exact equals, so other separators such as dashes still remain.
                object.strEmailphone = object.strEmailphone.replace(" ", "");
                // Phone rows are type 2 and email rows type 1; functionInviteFriendCall sends this
                // type to the server.
                object.nType = 2;

                mContactList.add(object);

            }

            for(int j=0; j<emails.size(); j++)
            {
                Email emailelem = emails.get(j);

                ContactObject object = new ContactObject();

                object.strName = elemcon.getDisplayName();
                // Email addresses are stored exactly as read, with no normalisation.
                object.strEmailphone = emailelem.getAddress();
                object.nType = 1;

                mContactList.add(object);

            }


        }

        // Shows the rows before the friend request, so they appear while the server call is
        // pending.
        mRecyclerAdapter.notifyDataSetChanged();

        // The list must be built before this runs, because the response only updates rows that
        // already exist.
        functionGetFriendsCall();
    }

    /**
     * Marks every row whose value is the given one.
     */
    void functionUpdateElement(String strEmailphone, int nState)
    {
        // Scans every row, so duplicates of the value all get the state. An unmatched value
        // changes nothing, and the comparison is exact and case-sensitive.
        for(int i=0; i<mContactList.size(); i++)
        {
            ContactObject elem = mContactList.get(i);

            if(elem.strEmailphone.equals(strEmailphone)) {
                elem.nState = nState;
            }
        }
    }

    void functionGetFriendsCall()
    {
        ContactObject contactInvite = ((DorviRaApplication)getApplication()).mInviteContact;

        int nUserId = ((DorviRaApplication)getApplication()).mCurrentUser.nUserId;
        // set up service for call
        apiService = ((DorviRaApplication)getApplication()).apiService;
        // The request is keyed only by the user id; the contact list itself is not sent.
        Call<NCommonObject> apiCall = apiService.getSettingContactFriendsCall(nUserId);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        new CallHelper<NCommonObject>().callWithProgress(this, progressDialog, apiCall, new OnResultRunnable() {
            @Override
            public void run(NObject nObject) {
                LogHelper.log(nObject.toString());

                JsonElement jsonData = nObject.data;

                if (jsonData != null) {
                    // The data is read as an array of objects, each carrying frd_profile and
                    // frd_relation.
                    JsonArray arrayfriends = jsonData.getAsJsonArray();

                    for (int i=0; i<arrayfriends.size(); i++)
                    {
                        JsonObject object = arrayfriends.get(i).getAsJsonObject();

                        // For example, {"frd_profile":"5551234567","frd_relation":3} sets nState
                        // to 3 on every row whose value is 5551234567.
                        String strEmailphone = object.get("frd_profile").getAsString();
                        int nState = object.get("frd_relation").getAsInt();

                        functionUpdateElement(strEmailphone, nState);
                    }

                    // A single refresh after all updates, rather than one per entry.
                    mRecyclerAdapter.notifyDataSetChanged();
                }

            }
        }, new OnResultRunnable() {
            // On failure the rows keep whatever nState they already had.
            @Override
            public void run(NObject nObject) {
                {

                }
            }
        },true);

    }

    void functionInviteFriendCall()
    {
        // The contact to invite is read from the application, so it must be set there before
        // request code 1005 returns here.
        ContactObject contactInvite = ((DorviRaApplication)getApplication()).mInviteContact;

        int nUserId = ((DorviRaApplication)getApplication()).mCurrentUser.nUserId;
        // set up service for call
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> apiCall = apiService.getSettingInviteFriendEmailphoneCall(nUserId, contactInvite.strEmailphone, contactInvite.nType);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        new CallHelper<NCommonObject>().callWithProgress(this, null, apiCall, new OnResultRunnable() {
            @Override
            public void run(NObject nObject) {
                // Success only logs, and mContactList is not reloaded afterwards.
                LogHelper.log(nObject.toString());

            }
        }, new OnResultRunnable() {
            @Override
            public void run(NObject nObject) {



            }
        },true);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == REQUEST_READ_CONTACT)
        {
            ((DorviRaApplication)getApplication()).nActiveStatus--;

            // An empty grantResults, such as after an interrupted request, is treated the same as
            // a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                loadContacts();
            else{
                DialogHelper.showErrorAlertDialog("You did not allowed to read contacts, and cannot show your friends list", mSelf);
            }

            return;
        }
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return with request code 1005 sends the invite, whatever its resultCode.
        if(requestCode == 1005)
            functionInviteFriendCall();
    }


}

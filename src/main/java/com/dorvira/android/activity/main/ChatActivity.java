/*
 * Runs a one-to-one chat screen with a single friend, taken from the starting intent, for the user
 * held on the application object. The message list is the application's own mChatList: the adapter
 * draws it, sends add a local placeholder to it, and EventBus refresh events redraw it. Outgoing
 * text, photo and audio go to the server through ApiServiceImpl; each success is then pushed as an
 * XMPP packet to both the friend's JID and the user's own JID. Typing state flows both ways:
 * keystrokes send throttled composing/paused chat states, and incoming typing events show or hide
 * the partner banner. Camera, gallery, crop, permission and media-preview fragments feed the media
 * path into functionSendMessage.
 */
package com.dorvira.android.activity.main;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialcamera.MaterialCamera;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorvira.android.R;
import com.dorvira.android.Utility.BitmapUtility;
import com.dorvira.android.Utility.EncodingUtility;
import com.dorvira.android.Utility.TimeUtility;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.activity.settings.SettingAccountLevelActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.Constants;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.awesomeimagepicker.activities.AlbumSelectActivity;
import com.dorvira.android.awesomeimagepicker.models.Image;
import com.dorvira.android.customadapters.ChatRecyclerAdapter;
import com.dorvira.android.eventbus.RefreshEvent;
import com.dorvira.android.fragment.AudioRecordingFragment;
import com.dorvira.android.fragment.PhotoPickFragment;
import com.dorvira.android.helper.DialogHelper;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.MessageObject;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;
import com.dorvira.android.model.UserInfo;
import com.dorvira.android.xmpp.XMPConnection;
import com.dorvira.android.xmpp.XMPConnectionService;
import com.dorvira.android.xmpp.XMPMessageParser;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smackx.chatstates.ChatState;

import retrofit2.Call;

public class ChatActivity extends BaseActivity {

    private final String TAG = getClass().getName();
    /**
     * Passed to MaterialCamera.start, so a finished still shot returns to onActivityResult under
     * this code.
     */
    public final static int REQUEST_TAKE_PICTURE = 1;
    public final static int REQUEST_PICK_GALLERY = 10002;
    public final static int REQUEST_VIEW_PHOTO = 10003;

    /**
     * Intent extra keys; KEY_FRIEND_INFO must hold the friend's UserInfo, because onCreate
     * dereferences it at once.
     */
    public static final String KEY_FRIEND_INFO            = "KEY_FRIEND_INFO";
    public static final String KEY_CHAT_FRIEND_RELATION   = "KEY_CHAT_FRIEND_RELATION";
    public static final String KEY_CHAT_NEW_COUNT         = "KEY_CHAT_NEW_COUNT";

    /**
     * Permission request codes; onRequestPermissionsResult switches on them to pick which
     * follow-up step or error dialog to run.
     */
    public final static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 12006;
    public final static int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 12005;
    public final static int CAMERA_PERMISSION_REQUEST_CODE = 12007;
    public final static int MIC_PERMISSION_REQUEST_CODE = 12008;

    /**
     * Values for mRequest: REQUEST_AUDIO marks a pending microphone request, REQUEST_AUDIO_GRANTED
     * tells onResume to open the recorder.
     */
    private static final int REQUEST_AUDIO = 1001;
    private static final int REQUEST_AUDIO_GRANTED = 1002;
    private static final int REQUEST_CAMERA = 1003;

    private ProgressDialog progressDialog;
    /**
     * Elapsed-realtime stamp of the last accepted call-button tap, used by onClick to drop taps
     * less than 1000 ms apart.
     */
    private long mLastClickTime = 0;

    private ChatRecyclerAdapter mChatRecyclerAdapter;
    private FrameLayout mFrameMediaPreview;
    private SwipeRefreshLayout mRefreshChats;
    private RecyclerView mChatRecycler;
    private LinearLayoutManager mLinearManager;

    private Button mBtnMic, mBtnCamera, mBtnGallery, mBtnSend, mBtnCall;
    private EditText mTxtNewMessage;
    private LinearLayout mLinearPartnerStatus;
    private TextView mTextPartnerStatus;

    /**
     * The same list object as the application's mChatList, so changes made elsewhere show up here
     * after notifyDataSetChanged, and local inserts change the shared list.
     */
    private ArrayList<MessageObject> mChatList;

    /**
     * Time of the last composing state sent; functionSendTypingStatus compares against it to
     * throttle sends.
     */
    private long mTickTime;
    /**
     * Set to the same start time as mTickTime; nothing in this class reads it afterwards.
     */
    private long mShowTime;

    private Handler mComposingHandler;
    private Runnable mComposingRunnable;

    /**
     * URI of the cropped photo; set on a successful crop and read both by the preview fragment and
     * by the image upload.
     */
    private Uri mPhotoUri;
    /**
     * Type of the next message to send, 0 for plain text; set by the fragment callback and reset
     * to 0 by functionMessageInit.
     */
    private int mMediaType;
    /**
     * Carries the microphone permission outcome across to onResume; cleared once the audio
     * fragment is opened.
     */
    private int mRequest;

    private ApiServiceImpl apiService;

    private int nUserId, nFriendId;
    private UserInfo mUserInfo, mFriendInfo;
    private String strUserName, strFriendName;

    /**
     * When equal to Constants.FRIEND_BLOCKED, typing states are neither sent nor shown and sending
     * a message only shows an error dialog.
     */
    private int mFriendRelation;

    public static final int CAMERA_REQUEST = 12001;
    public static final int VIDEO_REQUEST = 12002;

    /**
     * Hides the partner typing banner; onMessageEvent re-posts it on each composing state so the
     * banner clears 1800 ms after the last one.
     */
    private Runnable mTypingRunnable = new Runnable() {
        @Override
        public void run() {
            mLinearPartnerStatus.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // The extra must be present; its strUserName, nUserId, strUserJid and strUserAvatar are
        // used throughout the screen.
        mFriendInfo = getIntent().getParcelableExtra(KEY_FRIEND_INFO);
        mFriendRelation = getIntent().getIntExtra(KEY_CHAT_FRIEND_RELATION, Constants.FRIEND_NORMAL);
        strFriendName = mFriendInfo.strUserName;
        // The current user is taken from the application object, so a user must already be set
        // there before this screen starts.
        strUserName  = ((DorviRaApplication) getApplication()).mCurrentUser.strUserName;
        mUserInfo = ((DorviRaApplication) getApplication()).mCurrentUser;
        // The friend id is also written to the application's nChatFriend to record which chat is
        // open; onStart writes it again on each return to the foreground.
        nFriendId    = mFriendInfo.nUserId;
        ((DorviRaApplication) getApplication()).nChatFriend = nFriendId;
        nUserId = ((DorviRaApplication) getApplication()).nUserId;

        setTitleString(strFriendName);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMediaType = 0;

        // Views are looked up only after setContentView, and after the friend fields are filled,
        // because setupComponents reads strFriendName and mFriendInfo.
        setupComponents();
    }

    /**
     * Wires the views and listeners, binds the shared chat list to a reversed RecyclerView, starts
     * a chat refresh and clears the input box; it must run once before any click or event handler
     * touches the view fields.
     */
    private void setupComponents() {

        mFrameMediaPreview = (FrameLayout) findViewById(R.id.frame_fragment_media);
        mFrameMediaPreview.setOnClickListener(this);
        mFrameMediaPreview.setVisibility(View.INVISIBLE);

        mTxtNewMessage = (EditText) findViewById(R.id.txt_chat_new_message);
        mTxtNewMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change, including the clear done by functionMessageInit, goes through
                // the throttle in functionSendTypingStatus rather than sending a state directly.
                functionSendTypingStatus();
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mLinearPartnerStatus = (LinearLayout) findViewById(R.id.linear_typing_status);
        mTextPartnerStatus = (TextView) findViewById(R.id.text_partner_status);
        mTextPartnerStatus.setText(strFriendName + " is typing...");

        mLinearPartnerStatus.setVisibility(View.INVISIBLE);

        // Starting the throttle clock at creation means keystrokes within TYPING_PERIOD_COMPOSE of
        // opening the screen send no composing state.
        mTickTime = System.currentTimeMillis();
        mShowTime = mTickTime;

        setTouchEffect(R.id.btn_mic);
        setTouchEffect(R.id.btn_camera);
        setTouchEffect(R.id.btn_photo);
        setTouchEffect(R.id.btn_chat_send);
        setTouchEffect(R.id.btn_call);

        mChatList = ((DorviRaApplication) getApplication()).mChatList;
        mChatRecycler = (RecyclerView) findViewById(R.id.recycler_chat_msgs);

        mLinearManager = new LinearLayoutManager(this);
        // Reverse layout draws index 0 at the bottom, so new messages are inserted at index 0 to
        // appear as the newest line.
        mLinearManager.setReverseLayout(true);
        mChatRecycler.setLayoutManager(mLinearManager);
        mChatRecyclerAdapter = new ChatRecyclerAdapter(this, mChatList, nUserId, strUserName, strFriendName, mFriendInfo.strUserAvatar);
        mChatRecycler.setAdapter(mChatRecyclerAdapter);

        mRefreshChats = (SwipeRefreshLayout) findViewById(R.id.refresh_chat_msgs);
        mRefreshChats.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        functionGetChats();
                    }
                }
        );

        // Kicks off a refresh through the application; the list is redrawn later by
        // updateMessageRecycler, called from onStart and on EVENT_REFRESH_CHAT.
        functionGetChats();
        functionMessageInit();

        mBtnMic = (Button) findViewById(R.id.btn_mic);
        mBtnCamera = (Button) findViewById(R.id.btn_camera);
        mBtnGallery = (Button) findViewById(R.id.btn_photo);
        mBtnCall = (Button) findViewById(R.id.btn_call);
        mBtnSend = (Button) findViewById(R.id.btn_chat_send);

        // Sending and calling are turned off for the friend whose user id is 1;
        // showConnectionView, which runs from onResume, later sets the send button from the
        // connection state alone.
        if(mFriendInfo.nUserId==1) {
            mBtnSend.setEnabled(false);
            mBtnCall.setEnabled(false);
        }

        mComposingHandler = new Handler();
        // Sends the paused state; it is scheduled after each composing send, so it fires once
        // typing sends have stopped for TYPING_PERIOD_STOP.
        mComposingRunnable = new Runnable() {
            @Override
            public void run() {
                XMPConnectionService.sendTyping(mFriendInfo.strUserJid, ChatState.paused);
            }
        };
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The microphone grant only records REQUEST_AUDIO_GRANTED, so the recorder fragment is
        // opened from here rather than from the permission callback.
        if(mRequest==REQUEST_AUDIO_GRANTED)
            functionOpenAudioFragment();

        // Rechecked on each resume because the XMPP connection may have changed while the screen
        // was away; later changes arrive as EVENT_XMP_CONNECTION.
        showConnectionView();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Checks the remaining call time on the server; with none it opens the account level screen,
     * otherwise it refreshes the Twilio token and starts the outgoing call screen.
     */
    private void functionCall() {
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> call = apiService.getDurationInformation(nUserId);

        progressDialog = new ProgressDialog(this);

        CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(this, progressDialog, call, new OnResultRunnable<NObject>() {
            @Override
            public void run(NObject result) {

                LogHelper.log(result.toString());
                JsonObject info = result.data.getAsJsonObject();

                // The subscribe date is read from the response but only duration decides the
                // branch; a value of 0 or less, for example 0.0, goes to the upgrade screen.
                String subscribeDateStr = info.get("last_monthly_subscribe").getAsString();
                float duration = info.get("duration").getAsFloat();

                if(duration <= 0) {
                    Intent intent = new Intent(ChatActivity.this, SettingAccountLevelActivity.class);
                    startActivity(intent);
                } else {

                    // The token request and the call screen start are issued one after the other;
                    // the call screen is not inside the token callback, so it does not wait for
                    // the new token to be stored in appInfo.
                    apiService = ((DorviRaApplication)getApplication()).apiService;
                    Call<NCommonObject> call = apiService.updateTwilioToken(nUserId, Constants.DEVICE_TYPE);
                    CallHelper<NCommonObject> callHelper = new CallHelper<>();
                    callHelper.callWithProgress(ChatActivity.this, progressDialog, call, new OnResultRunnable<NObject>() {
                        @Override
                        public void run(NObject result) {
                            LogHelper.log(result.toString());
                            String accessToken = result.data.getAsString();
                            ((DorviRaApplication)getApplication()).appInfo.setKeyTwilioAccessToken(accessToken);
                        }
                    });

                    // call place
                    OutgoingCallScreenActivity.startCallingActivity(ChatActivity.this, mFriendInfo.nUserId, mFriendInfo.strUserName, mFriendInfo.strUserJid);

                }
            }
        });
    }

    /**
     * Throttles composing notifications: with TYPING_PERIOD_COMPOSE at P, keystrokes at 0, P/2 and
     * P+1 ms after the last send yield a send only at P+1, which also resets the stamp.
     */
    private void functionSendTypingStatus() {
        if(mFriendRelation==Constants.FRIEND_BLOCKED)
            return;

        long current;
        // The assignment inside the condition captures the clock once so the same value is
        // compared and then stored in mTickTime.
        if ((current = System.currentTimeMillis()) - mTickTime > Constants.TYPING_PERIOD_COMPOSE) {
            XMPConnectionService.sendTyping(mFriendInfo.strUserJid, ChatState.composing);

            mTickTime = current;

            // Removing the pending paused state before re-posting keeps only one paused send
            // queued, timed from the latest composing send.
            mComposingHandler.removeCallbacks(mComposingRunnable);
            mComposingHandler.postDelayed(mComposingRunnable, Constants.TYPING_PERIOD_STOP);
        }
    }

    /**
     * Registration pairs with unregister in onStop, so typing, refresh and connection events reach
     * this screen only while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
        ((DorviRaApplication) getApplication()).nChatFriend = nFriendId;
        // Redraws the shared list to pick up any changes made to it while the screen was stopped.
        updateMessageRecycler();
    }
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Without RECORD_AUDIO it asks for it and leaves the rest to onRequestPermissionsResult and
     * onResume; with it the recorder opens at once.
     */
    private void functionRecordingAction() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mRequest = REQUEST_AUDIO;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION_REQUEST_CODE);
        } else {
            functionOpenAudioFragment();
        }
    }

    private void functionPickFromGalleryIntent() {
        LogHelper.log(TAG, "Start Gallery");

        Intent intent = new Intent(this, AlbumSelectActivity.class);
        // Asks the album picker for a single image; onActivityResult still loops over whatever
        // list it returns.
        intent.putExtra("limit", 1);
        startActivityForResult(intent, REQUEST_PICK_GALLERY);

    }

    private void functionTakePictureIntent() {
        LogHelper.log(TAG, "Start Camera");

        // The still-shot result comes back with REQUEST_TAKE_PICTURE and is sent on to the
        // cropper.
        new MaterialCamera(this)
                .stillShot()
                .primaryColor(0x333333)
                .start(REQUEST_TAKE_PICTURE);
    }

    /**
     * Asks for one permission at a time in the order read storage, camera, write storage; the
     * grant of read storage re-enters this method, so each call requests the first one still
     * missing.
     */
    private void functionRequestPermissionsForCamera() {
        if (!checkPermissionForReadStorage())
        {
            requestPermissionForReadStorage();
        }
        else
        {
            if(!checkPermissionForCamera())
            {
                requestPermissionForCamera();
            }
            else
            {
                if(!checkPermissionForExternalStorage())
                {
                    requestPermissionForExternalStorage();
                }
            }
        }
    }

    /* Camera & Audio Related Permissions */

    public boolean checkPermissionForExternalStorage(){
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForCamera(){
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForReadStorage(){
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionForReadStorage(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    }

    public void requestPermissionForExternalStorage(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    public void requestPermissionForCamera(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    /**
     * Routes each permission answer: a read-storage grant continues the chain, a camera or
     * write-storage grant opens the camera, a microphone grant is recorded for onResume, and
     * denials show a dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Going back through the chain asks for the next missing permission instead of
                    // opening the camera straight away.
                    functionRequestPermissionsForCamera();
                } else {
                    DialogHelper.showErrorAlertDialog("You denied read storage permission, and cannot read photo file.", ChatActivity.this);
                }
                return;
            }
            case CAMERA_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    functionTakePictureIntent();
                } else {
                    DialogHelper.showErrorAlertDialog("You denied access camera permission, and cannot take a photo.", ChatActivity.this);
                }
                return;
            }
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    functionTakePictureIntent();
                } else {
                    DialogHelper.showErrorAlertDialog("You denied write storage permission, and cannot take a photo.", ChatActivity.this);
                }
                return;
            }
            case MIC_PERMISSION_REQUEST_CODE: {
                if (permissions.length > 0) {
                    // The grant only sets mRequest; opening the recorder is deferred to onResume.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        DialogHelper.showErrorAlertDialog("You denied access microphone permission, and cannot record voice.", ChatActivity.this);
                    } else mRequest = REQUEST_AUDIO_GRANTED;
                    return;
                }
                // no permissions reported: handled like any other request
            }
            // Reached by unlisted codes and by a microphone answer with an empty permissions
            // array; a missing first grant result counts as denied.
            default: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,"You may now place a call",Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this,"This application needs permission to use your microphone to function properly.",Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /*
     * Cropping
     */
    private void callCropIntent(Uri uri) {
        // The cropper returns under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, handled below,
        // which is where mPhotoUri gets set.
        CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this);
    }
    /**
     * Both photo sources, camera and gallery, go through the cropper, and only a successful crop
     * opens the photo preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_TAKE_PICTURE:
                if(resultCode==RESULT_OK) {
                    // The camera result's data string is parsed as the image URI for cropping.
                    callCropIntent(Uri.parse(data.getDataString()));
                }
                break;
            case REQUEST_PICK_GALLERY:
                if(resultCode== Activity.RESULT_OK) {
                    if (data == null)
                        return;

                    // Each picked image is turned into a file URI; the loop keeps only the last,
                    // so with two picks only the second is cropped, and with none nothing happens.
                    ArrayList<Image> images = data.getParcelableArrayListExtra("images");

                    Uri uri = null;
                    for (int i = 0, l = images.size(); i < l; i++) {
                        uri = Uri.fromFile(new File(images.get(i).path));
                    }
                    if(uri!=null) {
                        callCropIntent(uri);
                    }
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // Read before the result check, so the ActivityResult is obtained for both success
                // and cancel.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    mPhotoUri = result.getUri();

                    // The cropped image is decoded with the 800 and 1000 arguments and handed back
                    // to saveToFile with the same URI and 1500000, so the preview and upload use
                    // that rewritten file.
                    Bitmap bitmap = BitmapUtility.getBitmapFromFile(mPhotoUri, 800, 1000);
                    BitmapUtility.saveToFile(bitmap, mPhotoUri, 1500000);

                    if(mPhotoUri!=null) {
                        functionOpenPhotoFragment();
                    }
                }
                break;
        }
    }

    /**
     * Adds the preview fragment on top of the media frame and makes the frame visible; the
     * fragment reports back through functionSendMessage(int) or functionHideMediaFragment.
     */
    private void functionOpenPhotoFragment() {
        getSupportFragmentManager().beginTransaction().
                add(R.id.frame_fragment_media, PhotoPickFragment.newInstance(mPhotoUri)).commit();
        mFrameMediaPreview.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing mRequest here stops onResume from opening a second recorder on the next resume.
     */
    private void functionOpenAudioFragment() {
        getSupportFragmentManager().beginTransaction().
                add(R.id.frame_fragment_media, AudioRecordingFragment.newInstance()).commit();
        mFrameMediaPreview.setVisibility(View.VISIBLE);
        mRequest = 0;
    }

    /**
     * Preview Fragment Callback Functions
     */
    public void functionHideMediaFragment() {
        mFrameMediaPreview.setVisibility(View.INVISIBLE);
    }

    /**
     * Callback from the preview fragments: it hides the frame and stores the chosen type so the
     * private send picks the matching attachment branch.
     */
    public void functionSendMessage(int msgType) {
        mFrameMediaPreview.setVisibility(View.INVISIBLE);
        mMediaType = msgType;
        functionSendMessage();
    }

    /**
     * Redraws the whole list and stops the swipe-refresh spinner, which is the only place the
     * spinner is turned off.
     */
    private void updateMessageRecycler() {
        LogHelper.log("chat activity :: updateMessageRecycler message count = " + ((DorviRaApplication) getApplication()).mChatList.size());
        mChatRecyclerAdapter.notifyDataSetChanged();
        mRefreshChats.setRefreshing(false);
    }

    /**
     * Message Related
     */

    /*
        Get Chats:
     */
    private void functionGetChats() {
        // Returns at once; the list and spinner change only when updateMessageRecycler runs later.
        LogHelper.log("chat activity :: functionGetChats");

        ((DorviRaApplication) getApplication()).updateChatData();
    }

    /*
        Send New Message:
     */
    private void functionSendMessage() {
        // Sends the current input as text or media: it posts the request, clears the input,
        // inserts a local placeholder, and on success swaps in the server copy and relays it over
        // XMPP.
        if(mFriendRelation==Constants.FRIEND_BLOCKED) {
            DialogHelper.showErrorAlertDialog(
                    "You blocked this person, and you will be able to send message once you unblocked this person.",
                    ChatActivity.this);
            return;
        }

        String strText = mTxtNewMessage.getText().toString();
        final MessageObject newMsg = new MessageObject();
        newMsg.nMsgMediaType = mMediaType;
        newMsg.strMsgText = strText;
        // The thread id is "t", the user id and the current time string, for example user 7 gives
        // "t7" followed by the time; it ties the server reply back to the local placeholder.
        newMsg.strMsgThread = "t" + nUserId + TimeUtility.getCurrentTimeString();  // thread
        // A read value of -1 marks this as the unconfirmed local copy; the success callback only
        // replaces entries with that mark.
        newMsg.nMsgRead = -1;
        newMsg.nSenderId = nUserId;
        newMsg.nReceiverId = nFriendId;

        // media types: 1 image, 2 audio, 3 and 4 carry no attachment
        MultipartBody.Part attachment = null;
        // For media sends the request text becomes a single space, while the placeholder keeps
        // whatever text was typed.
        if (mMediaType != 0) {
            if (mMediaType == 1) {
                String path = getRealPathFromURIPath(mPhotoUri, ChatActivity.this);
                File file = new File(path);
                strText = " ";

                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
                attachment = MultipartBody.Part.createFormData("media_file", file.getName(), requestFile);
            } else if (mMediaType == 2) {
                String path = Constants.getTempFileRecordFg(this);
                File file = new File(path);
                strText = " ";

                RequestBody requestFile = RequestBody.create(MediaType.parse("audio/*"), file);
                attachment = MultipartBody.Part.createFormData("media_file", file.getName(), requestFile);

            } else if (mMediaType == 3) {
                strText = " ";
            } else if (mMediaType == 4) {
                strText = " ";
            }
        } else {
            // An empty text with no media sends nothing and only resets the input and keyboard.
            if (strText.length() == 0) {
                functionMessageInit();
                return;
            }
        }

        // The request captures mMediaType and the attachment now, so the reset to 0 by
        // functionMessageInit below does not affect this send.
        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> call = apiService.getMsgSendCall(nUserId, nFriendId, strText, mMediaType, attachment, newMsg.strMsgThread);

        progressDialog = null;
        CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(this, progressDialog, call, new OnResultRunnable<NObject>() {
            @Override
            public void run(NObject result) {
                LogHelper.log(result.toString());
                // The server's message JSON becomes the confirmed MessageObject, with its text
                // decoded before it replaces the placeholder.
                JsonObject jsonObject = result.data.getAsJsonObject();
                Gson gson = new Gson();
                MessageObject msgObject = gson.fromJson(jsonObject, MessageObject.class);

                msgObject.strMsgText = EncodingUtility.getDecodedString(msgObject.strMsgText);
                int i;
                // Scans for the first entry with the same thread and read value -1 and replaces it
                // in place; with no match the list is left as it is.
                for (i = 0; i < mChatList.size(); i++) {
                    MessageObject existMessage = mChatList.get(i);

                    if (existMessage.strMsgThread.equals(msgObject.strMsgThread) && existMessage.nMsgRead == -1) {
                        mChatList.remove(i);
                        mChatList.add(i, msgObject);
                        mChatRecyclerAdapter.notifyDataSetChanged();
                        break;
                    }
                }

                // The same packet goes to the friend's JID and to the user's own JID.
                JsonObject new_msg = XMPMessageParser.makeNewMsgPacket(jsonObject);
                String strPackMessage = new_msg.toString();

                XMPConnectionService.sendMessage(mFriendInfo.strUserJid, strPackMessage);
                XMPConnectionService.sendMessage(mUserInfo.strUserJid, strPackMessage);
            }
        });

        // Runs straight after dispatch, so the input clears and the keyboard hides without waiting
        // for the server.
        functionMessageInit();

        // The placeholder goes in at index 0, the bottom of the reversed list, and stays until a
        // matching reply replaces it.
        mChatList.add(0, newMsg);
        mChatRecyclerAdapter.notifyDataSetChanged();
    }

    /*
        Retract Message:
     */

    public void functionMessageRetractOne(final int MsgId) {
        // This local id comes from mCurrentUser and shadows the field, which onCreate filled from
        // the application's nUserId.
        int nUserId = ((DorviRaApplication) getApplication()).mCurrentUser.nUserId;

        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> call = apiService.getMsgRetractOneCall(nUserId, MsgId);

        progressDialog = null;
        CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(this, progressDialog, call, new OnResultRunnable<NObject>() {
            @Override
            public void run(NObject result) {
                LogHelper.log(result.toString());

                // Only after the server accepts the retraction is the retract packet for MsgId
                // sent to both the friend and the user's own JID.
                JsonObject json_retract_msg = XMPMessageParser.makeRetractPacket(MsgId);
                String strPackMessage = json_retract_msg.toString();
                XMPConnectionService.sendMessage(mFriendInfo.strUserJid, strPackMessage);
                XMPConnectionService.sendMessage(mUserInfo.strUserJid, strPackMessage);
            }
        });
    }

    /*
        Read Message:
     */
    public void functionMessageReadOne(final int MsgId) {
        // Marks one message read on the server, then on success sends a read packet for MsgId to
        // both the friend and the user's own JID.
        int nUserId = ((DorviRaApplication) getApplication()).mCurrentUser.nUserId;

        apiService = ((DorviRaApplication)getApplication()).apiService;
        Call<NCommonObject> call = apiService.getMsgReadCall(nUserId, MsgId);

        progressDialog = null;
        CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(this, progressDialog, call, new OnResultRunnable<NObject>() {
            @Override
            public void run(NObject result) {
                LogHelper.log(result.toString());

                JsonObject json_read_msg = XMPMessageParser.makeReadPacket(MsgId);
                String strPackMessage = json_read_msg.toString();
                XMPConnectionService.sendMessage(mFriendInfo.strUserJid, strPackMessage);
                XMPConnectionService.sendMessage(mUserInfo.strUserJid, strPackMessage);
            }
        });
    }

    /**
     * Resets the composer after each send attempt or empty send; clearing the text also triggers
     * the typing watcher.
     */
    private void functionMessageInit() {
        mTxtNewMessage.setText("");
        // Resetting to 0 makes the next send a text message unless a preview fragment sets a type
        // again.
        mMediaType = 0;

        // Hide the Keyboard
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mTxtNewMessage.getWindowToken(), 0);
    }

    /**
     * Returns a file path for a content URI: the first row's MediaStore DATA column, or the URI's
     * own path when the resolver returns no cursor.
     */
    private String getRealPathFromURIPath(Uri contentURI, Activity activity) {
        Cursor cursor = activity.getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    private void showConnectionView() {
        // Ties the send button and the connecting overlay to the XMPP state: connected enables
        // sending and hides the overlay, any other state does the opposite.
        if (XMPConnectionService.getState() == XMPConnection.ConnectionState.CONNECTED) {
            mBtnSend.setEnabled(true);
            findViewById(R.id.frame_connecting).setVisibility(View.INVISIBLE);
        } else {
            mBtnSend.setEnabled(false);
            findViewById(R.id.frame_connecting).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_mic:
                functionRecordingAction();
                break;
            case R.id.btn_camera:
                functionTakePictureIntent();
                break;
            case R.id.btn_photo:
                functionPickFromGalleryIntent();
                break;
            case R.id.btn_chat_send:
                functionSendMessage();
                break;
            case R.id.btn_call:
                // Debounce for the call button: taps at 5000 and 5600 ms elapsed give a gap of
                // 600, below 1000, so the second is dropped.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                functionCall();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * Important Code: EventBus management
     */
    // This method will be called when a RefreshEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
        // Handles three event types on the main thread: chat refresh redraws the list, typing
        // updates the partner banner, connection changes rerun showConnectionView.
        if(event==null) return;

        if (event.nType == RefreshEvent.EVENT_REFRESH_CHAT) {
            updateMessageRecycler();

        } else if(event.nType == RefreshEvent.EVENT_TYPING_CHAT) {
            String jid = event.mData.get("jid");
            String type = event.mData.get("state");
            LogHelper.log("typing status : ", jid + " " + type);

            // A prefix match, so a sender JID that starts with the friend's JID counts as the
            // friend; typing states from other chats are ignored.
            if(!jid.startsWith(mFriendInfo.strUserJid))
                return;

            if(mFriendRelation==Constants.FRIEND_BLOCKED)
                return;

            if(type.equals(ChatState.composing.toString())) {
                mLinearPartnerStatus.setVisibility(View.VISIBLE);

                // Each composing state restarts the 1800 ms hide timer, so the banner stays up
                // while states keep arriving.
                mLinearPartnerStatus.removeCallbacks(mTypingRunnable);
                mLinearPartnerStatus.postDelayed(mTypingRunnable, 1800);

            } else if(type.equals(ChatState.paused.toString())) {
                // A paused state hides the banner at once, without waiting for the pending hide
                // timer.
                mLinearPartnerStatus.setVisibility(View.INVISIBLE);
            }
        } else if (event.nType == RefreshEvent.EVENT_XMP_CONNECTION) {
            showConnectionView();
        }
    }
}

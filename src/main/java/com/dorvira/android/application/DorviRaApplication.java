/*
 * Keeps process-wide state for the app: the API service, stored user data, chat history, call
 * flags and call logs, all reachable through the static instance. onCreate builds the API service
 * and AppInfo from the default shared preferences, restores the stored user when its id is
 * positive, resets the chat state, subscribes to EventBus and the foreground listener, and
 * registers the icon font modules. The chat state (mChatList, nChatFriend, nChatFirstId) is shared
 * by two writers. updateChatData loads pages from the server, and onMessageEvent applies real-time
 * new, read and retract events. Both post RefreshEvents for the screens to redraw, and
 * sendNotification shows a system notification according to the user's app settings.
 */
package com.dorvira.android.application;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.EntypoModule;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.joanzapata.iconify.fonts.MeteoconsModule;
import com.joanzapata.iconify.fonts.SimpleLineIconsModule;
import com.joanzapata.iconify.fonts.TypiconsModule;
import com.joanzapata.iconify.fonts.WeathericonsModule;
import com.dorvira.android.R;
import com.dorvira.android.Utility.DeviceUtility;
import com.dorvira.android.Utility.EncodingUtility;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.customadapters.ContactObject;
import com.dorvira.android.eventbus.RefreshEvent;
import com.dorvira.android.eventbus.XmessageEvent;
import com.dorvira.android.helper.ForegroundHelper;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.iab.util.IabHelper;
import com.dorvira.android.model.AppData;
import com.dorvira.android.model.CallLogs;
import com.dorvira.android.model.MessageObject;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;
import com.dorvira.android.model.UserInfo;
import com.dorvira.android.model.UserSettings;
import com.dorvira.android.xmpp.XMPMessageParser;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class DorviRaApplication extends Application
{
    public ContactObject mInviteContact;

    // In-app billing
    public IabHelper iabHelper = null;
    public boolean billingServiceEnabled = false;
    public AppData mAppData;

    // Api Service
    public ApiServiceImpl apiService;

    //  App Info
    public AppInfo appInfo;

    /** Current user info */
    public UserSettings memberSettings;
    public UserInfo mCurrentUser;
    /**
     * Read from AppInfo in onCreate; only a positive value loads mCurrentUser and memberSettings,
     * so with zero or a negative id both stay null.
     */
    public int nUserId;

    /** pending call handling */
    public static boolean outgoingCall = false;
    public static boolean incomingCall = false;
    /**
     * Shared by all code in the process because it is static; onCreate replaces it with an empty
     * string only while it is still null, so a value set before onCreate is kept.
     */
    public static String CallId;
    public static ArrayList<String> incomingCallIDs = new ArrayList<>();		// incoming call ids

    public int nChatFriend;                                         /** the user who I am talking */
    /**
     * Sent as the paging cursor to getMsgGetChatsCall; zero makes updateChatData clear mChatList
     * before adding the fetched page.
     */
    public int nChatFirstId;                                        /** last msg id */
    public ArrayList<MessageObject> mChatList;                      /** chatted msg info for user - chatting history */


    public static boolean homeActivityCreated = false;
    public boolean bIsActive;
    public String strPushToken;

    // Location state counters
    public int mLocationFailure;
    public int mLocationDisabled;

    public int nActiveStatus;
    public int nAutoLogin;

    // ================================================================================================================
    static final String TAG = DorviRaApplication.class.getName();
    public ArrayList<CallLogs> incoming_call_logs;
    public ArrayList<CallLogs> outgoing_call_logs;
    public ArrayList<CallLogs> missed_call_logs;
    public ArrayList<CallLogs> total_call_logs;
    /**
     * Assigned in the constructor, so getMyAppInstance returns the object before onCreate runs,
     * but every field that onCreate sets is still null until then.
     */
    static DorviRaApplication myAppInstance;

    public static DorviRaApplication getMyAppInstance() {
        return myAppInstance;
    }

    public DorviRaApplication() {
        myAppInstance = this;
    }

    /**
     * Must run before any other method here, since apiService, appInfo, mChatList and the EventBus
     * subscription are all created in this method.
     */
    public void onCreate() {
        super.onCreate();

        // ApiServiceImpl and AppInfo are given the same default SharedPreferences instance.
        apiService = new ApiServiceImpl(this, PreferenceManager.getDefaultSharedPreferences(this));
        appInfo = new AppInfo(PreferenceManager.getDefaultSharedPreferences(this));

        nUserId = appInfo.getUserId();
        if(nUserId > 0)
        {
            mCurrentUser = appInfo.getCurrentUser();
            memberSettings = appInfo.getUserSettings();
        }

        nActiveStatus = 0;
        nAutoLogin = 0;

        if(CallId == null) CallId = "";

        // Resets the chat to an empty first page with no friend selected; onMessageEvent and
        // updateChatData both rely on mChatList being non-null.
        mChatList = new ArrayList<>();
        nChatFriend = 0;
        nChatFirstId = 0;

        mAppData = new AppData();

        // Registration is needed for onMessageEvent to receive XmessageEvents; onTerminate undoes
        // it.
        EventBus.getDefault().register(this);

        ForegroundHelper.get(this).addListener(myListener);

        // =============================================================================================================

        // Init Iconify Modules
        Iconify.with(new FontAwesomeModule())
                .with(new EntypoModule())
                .with(new TypiconsModule())
                .with(new MaterialModule())
                .with(new MaterialCommunityModule())
                .with(new MeteoconsModule())
                .with(new WeathericonsModule())
                .with(new SimpleLineIconsModule())
                .with(new IoniconsModule());
    }


    /**
     * Unregisters before calling the superclass so this object gets no further events.
     */
    public void onTerminate() {
        // Stop event reception
        EventBus.getDefault().unregister(this);

        super.onTerminate();
    }

    //This is to track whether the application is in foreground
    private ForegroundHelper.Listener myListener = new ForegroundHelper.Listener() {
        @Override
        public void onBecameForeground()
        {
            Log.d(TAG, "become foreground ++++++++++++++++");
        }


        // Only going to the background changes state here: bIsActive is cleared. Coming to the
        // foreground only logs.
        @Override
        public void onBecameBackground()
        {
            Log.d(TAG, "become background ----------------");
            bIsActive = false;
        }
    };


    // Location sync handler; currently only logs
    public Handler mLocationSync = new Handler() {
        // The message contents and what field are ignored.
        @Override
        public void handleMessage(Message msg) {

            LogHelper.log("location sync handler work ++ ");
        }
    };


    // here send fcm token to server. here response not mattered
    public void updateFCMToken(String firebase_token)
    {
        // The token is stored before the request is made, so strPushToken holds it whatever the
        // server replies.
        strPushToken = firebase_token;
        String deviceid = DeviceUtility.getDeviceIdString(getBaseContext());
        Call<NCommonObject> call = apiService.getUpdateFCMCall(deviceid, Constants.DEVICE_TYPE, firebase_token);

        CallHelper<NCommonObject> mHelper = new CallHelper<>();
        mHelper.callWithProgress(null, null, call, new OnResultRunnable<NCommonObject>()
        {
            @Override
            public void run(NCommonObject data) {  LogHelper.log(data.toString());  }
        });
    }


    // get currently chatted messages and set chatlist
    public void updateChatData()
    {
        // mCurrentUser must already be set, which onCreate does only when the stored user id is
        // positive; otherwise this line throws a NullPointerException.
        int userid = mCurrentUser.nUserId;
        Call<NCommonObject> call = apiService.getMsgGetChatsCall(userid, nChatFriend, nChatFirstId);

        new CallHelper<NCommonObject>().callWithProgress(null, null, call, new OnResultRunnable<NCommonObject>()
        {
            @Override
            public void run(NCommonObject data)
            {
                LogHelper.log(data.toString());
                Gson gson = new Gson();
                JsonElement jsonElement = data.data;
                ArrayList<MessageObject> recentlist = new ArrayList<>();

                // A null data element yields an empty page. If this was a first-page request, the
                // chat list still ends up cleared.
                if (jsonElement != null)
                {
                    // getAsJsonArray throws if data is not a JSON array, and getAsJsonObject below
                    // throws for any element that is not an object.
                    JsonArray jsonArray = jsonElement.getAsJsonArray();

                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                        MessageObject msgobj = gson.fromJson(jsonObject, MessageObject.class);
                        // Each message text is decoded before it is stored, so mChatList always
                        // holds readable text.
                        msgobj.strMsgText = EncodingUtility.getDecodedString(msgobj.strMsgText);

                        recentlist.add(msgobj);
                    }
                }

                // Example: the first call with cursor 0 clears the list and appends ids [50, 49,
                // 48]. The cursor becomes 48, and the next call sends 48 and appends its page to
                // the end.
                if(nChatFirstId == 0) mChatList.clear();
                mChatList.addAll(recentlist);

                // With an empty list the cursor is left unchanged, so the next call asks for the
                // first page again.
                if(mChatList.size() > 0)
                {
                    MessageObject obj = mChatList.get(mChatList.size()-1);
                    nChatFirstId = obj.nMsgId;
                }

                EventBus.getDefault().post(new RefreshEvent(RefreshEvent.EVENT_REFRESH_CHAT));
            }
        },
        new OnResultRunnable<NCommonObject>()
        {
            @Override
            public void run(NCommonObject data)
            {
                // The second runnable given to callWithProgress also posts the chat refresh, so
                // listeners are refreshed whichever of the two the helper runs.
                EventBus.getDefault().post(new RefreshEvent(RefreshEvent.EVENT_REFRESH_CHAT));
            }
        },false);
    }


    // publish notification
    public void sendNotification(String title, String content)
    {
        LogHelper.log("sendNotification", content);

        int nNotification = appInfo.getAppNotifSetting();
        int nSound = appInfo.getAppSoundSetting();
        // A setting of 0 suppresses the notification entirely; any other value shows it.
        if(nNotification == 0)
        {
            LogHelper.log("notification not showing --- ");
            return;
        }

        // Tapping the notification starts NotificationsService with ACTION_MESSAGE rather than
        // opening an activity.
        Intent intent  = new Intent(this, NotificationsService.class);
        intent.setAction(NotificationsService.ACTION_MESSAGE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int icon_color = R.drawable.ic_stat_ic_notification;
        // The condition is true from API 22 up, which then uses the transparent icon variant.
        if(Build.VERSION.SDK_INT > 21) icon_color = R.drawable.ic_stat_ic_notification_trans;
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(icon_color)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setPriority(Notification.PRIORITY_HIGH);

        // A value of 1 uses the system default notification sound; any other value plays the
        // bundled fx_3 raw resource through an android.resource URI.
        if(nSound == 1)
        {
            LogHelper.log("app notification sound");
            notificationBuilder.setSound(defaultSoundUri);
        }
        else
        {
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.fx_3);
            notificationBuilder.setSound(soundUri);
        }

        if(Build.VERSION.SDK_INT > 21) notificationBuilder.setColor(0xFFFF6600);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }


    // fetch and parse xmpp new message real time receiving
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(XmessageEvent event)
    {
        // The payload must be a JSON object with an integer action and an object content. A
        // missing key or wrong type throws, and the catch at the end handles it.
        if(event == null) return;
        LogHelper.log("XMPP message received = " , event.mContent);

        try
        {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(event.mContent).getAsJsonObject();
            int nAction = jsonObject.get(XMPMessageParser.KEY_ACTION).getAsInt();
            JsonObject contentobj = jsonObject.get(XMPMessageParser.KEY_CONTENT).getAsJsonObject();
            Gson gson = new Gson();

            if(nAction == XMPMessageParser.ACTION_NEW)
            {
                LogHelper.log("new msg", contentobj.toString());

                MessageObject newmsg = gson.fromJson(contentobj, MessageObject.class);
                // Messages from blocked senders are dropped before decoding, and no refresh is
                // posted for them.
                if(appInfo.isSenderBlocked(newmsg.nSenderId))
                {
                    LogHelper.log("new msg", "New message from blocked user");
                    return;
                }

                newmsg.strMsgText = EncodingUtility.getDecodedString(newmsg.strMsgText);

                // Duplicates are detected by nMsgId only. A repeated id leaves the list untouched
                // but still posts both refreshes.
                boolean msgExists = false;
                for(int i=0; i<mChatList.size(); i++)
                {
                    MessageObject msgobj = mChatList.get(i);
                    if (msgobj.nMsgId == newmsg.nMsgId)
                    {
                        msgExists = true;
                        break;
                    }
                }

                // Live messages go to the front of the list, while updateChatData appends fetched
                // pages at the end.
                if(!msgExists)  mChatList.add(0, newmsg);

                EventBus.getDefault().post(new RefreshEvent(RefreshEvent.EVENT_REFRESH_CHAT));
                EventBus.getDefault().post(new RefreshEvent(RefreshEvent.EVENT_REFRESH_MAIN));
            }
            else if(nAction == XMPMessageParser.ACTION_READ)
            {
                LogHelper.log("read msg", contentobj.toString());

                // The content object must carry a numeric msgid field.
                int readmsgid = contentobj.get("msgid").getAsInt();

                // Only the first message with a matching id is marked read, and a chat refresh is
                // posted only on a match. The main refresh is not posted for read events.
                for(int i=0; i<mChatList.size(); i++)
                {
                    MessageObject oldmsg = mChatList.get(i);
                    if(oldmsg.nMsgId == readmsgid)
                    {
                        oldmsg.nMsgRead = 1;
                        EventBus.getDefault().post(new RefreshEvent(RefreshEvent.EVENT_REFRESH_CHAT));
                        break;
                    }
                }
            }
            else if(nAction == XMPMessageParser.ACTION_RETRACT)
            {
                LogHelper.log("retract msg", contentobj.toString());

                int remmsgid = contentobj.get("msgid").getAsInt();

                boolean msgExists = false;
                for(int i=0; i<mChatList.size(); i++)
                {
                    MessageObject oldmsg = mChatList.get(i);
                    if(oldmsg.nMsgId == remmsgid)
                    {
                        msgExists = true;
                        // Removing inside the loop is followed at once by break, so the index
                        // shift does not skip any element.
                        mChatList.remove(i);
                        break;
                    }
                }

                // The chat refresh is posted only when a message was removed; the main refresh is
                // always posted.
                if(msgExists)          EventBus.getDefault().post(new RefreshEvent(RefreshEvent.EVENT_REFRESH_CHAT));

                EventBus.getDefault().post(new RefreshEvent(RefreshEvent.EVENT_REFRESH_MAIN));
            }
        }
        catch(Exception e)
        {
            // Any parse, type or null error ends up here. The event is logged and dropped, leaving
            // the chat list as it was before the failing step.
            LogHelper.log("exception during xmpp message parsing : ", e.toString());
        }
    }
}

/*
 * Receives push messages and turns them into incoming-call handling or chat notifications.
 * handleIntent copies an intent's extras into a data-only RemoteMessage and calls
 * onMessageReceived itself. It falls back to the base class only when there are no extras or an
 * exception occurs. Data marked as a Twilio voice call goes to the Voice SDK, whose invite
 * callback either opens IncomingCallScreenActivity or calls notify. notify records call SIDs in
 * the shared DorviRaApplication.incomingCallIDs list and posts a notification whose extras hold
 * its id and SID. A later cancelled invite uses those extras to find and remove that notification.
 * A notification payload separately produces a chat notification, governed by the AppInfo
 * settings.
 */
package com.dorvira.android.fcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorvira.android.R;
import com.dorvira.android.activity.main.IncomingCallScreenActivity;
import com.dorvira.android.application.AppInfo;
import com.dorvira.android.application.NotificationsService;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.LogHelper;
import com.twilio.voice.CallInvite;
import com.twilio.voice.MessageException;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;

import java.util.ArrayList;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Channel id used both when the channel is created on Android O and later and in
     * buildNotification; the two must match for the notification to post on that channel.
     */
    private static final String VOICE_CHANNEL = "default";
    /**
     * Key under which each call notification stores its own id, read back in the cancel branch of
     * notify to cancel it.
     */
    private static final String NOTIFICATION_ID_KEY = "NOTIFICATION_ID";
    /**
     * Key under which each call notification stores its call SID, compared in the cancel branch of
     * notify against the cancelled invite's SID.
     */
    private static final String CALL_SID_KEY = "CALL_SID";

    /**
     * Notification manager.
     */
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /*
    * Превращаем extras интента в RemoteMessage и передаём его в onMessageReceived
    * */
    @Override
    public void handleIntent(Intent intent) {
        // Any exception falls back to base handling. For example, an extra with a null value makes
        // toString throw a NullPointerException, which is caught here.
        try {
            if (intent.getExtras() != null) {
                RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");
                for (String key : intent.getExtras().keySet()) {
                    // Each value is stored as its toString form, so non-string extras arrive as
                    // text.
                    builder.addData(key, intent.getExtras().get(key).toString());
                }
                onMessageReceived(builder.build());
            } else {
                super.handleIntent(intent);
            }
        } catch (Exception e) {
            super.handleIntent(intent);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Received onMessageReceived()");
        Log.d(TAG, "Bundle data: " + remoteMessage.getData());
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        /*
        * Проверка является ли сообщение клиентом Twilio Voice и если это так
        * обрабатываем его
        * */

        if (remoteMessage.getData().size() > 0) {
            final Map<String, String> data = remoteMessage.getData();

            if ("twilio.voice.call".equals(data.get("twi_message_type"))) {
                // Current time cut to int, so it can be negative. It serves as the notification id
                // and, in notify, as the PendingIntent request code.
                final int notificationId = (int) System.currentTimeMillis();

                Voice.handleMessage(this, data, new MessageListener() {
                    @Override
                    public void onCallInvite(final CallInvite callInvite) {
                        // With no call in progress, a pending invite opens the incoming-call
                        // screen directly. Otherwise the invite goes through notify(), which shows
                        // a notification or clears a cancelled call.
                        if (DorviRaApplication.incomingCall == false && DorviRaApplication.outgoingCall == false
                                && callInvite.getState() == CallInvite.State.PENDING) {
                            Intent intent = new Intent(getApplicationContext(), IncomingCallScreenActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setAction("ACTION_INCOMING_CALL");
                            intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
                            intent.putExtra("INCOMING_CALL_INVITE", callInvite);
                            startActivity(intent);
                        } else {
                            MyFirebaseMessagingService.this.notify(callInvite, notificationId);
                        }
                    }

                    @Override
                    public void onError(MessageException messageException) {
                        Log.e(TAG, messageException.getLocalizedMessage());
                    }
                });
            } else {
                // Data without the Twilio call type is only logged.
                Log.d(TAG, "Failed...");
            }
        }
        /*
        * Проверка сообщения на пуш уведомление
        * */
        if (remoteMessage.getNotification() != null) {

            // Runs independently of the data branch above, so one message can both handle a call
            // and show a notification.
            AppInfo appInfo = new AppInfo(PreferenceManager.getDefaultSharedPreferences(this));
            String strMessageBody = remoteMessage.getNotification().getBody();


            int nAppNotifSetting = appInfo.getAppNotifSetting();
            int nAppSoundSetting = appInfo.getAppSoundSetting();

            // A setting of 0 returns before anything is built; since this block is last, the
            // method ends here.
            if (nAppNotifSetting == 0) {
                LogHelper.log("notification not showing --- ");
                return;
            }

            Intent intent = new Intent(this, NotificationsService.class);
            intent.setAction(NotificationsService.ACTION_MESSAGE);
            // A tap on the notification starts NotificationsService with ACTION_MESSAGE. Request
            // code 0 and flags 0 mean every chat notification uses the same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

            Uri notifSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            int icon;
            // Only API levels above 21 get the transparent icon and, below, the orange colour; API
            // 21 itself uses the plain icon.
            if(android.os.Build.VERSION.SDK_INT > 21) {
                icon = R.drawable.ic_stat_ic_notification_trans;
            }else{
                icon = R.drawable.ic_stat_ic_notification;
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(icon)
                    .setContentTitle("Rap Chat")
                    .setContentText(strMessageBody)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_HIGH);

            // A setting of 1 plays the system default notification sound. Any other value plays
            // the bundled fx_3 sound, so this path always sets some sound.
            if (nAppSoundSetting == 1) {
                LogHelper.log("app notification sound");
                notificationBuilder.setSound(notifSoundUri);
            } else {
                notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.fx_3));
            }

            if(android.os.Build.VERSION.SDK_INT > 21) {
                notificationBuilder.setColor(0xffff6600);
            }

            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 0 makes each new chat notification replace the previous one.
            notificationManager.notify(0, notificationBuilder.build());

        }
    }

    /*
     * Create a notification to alert user that there is an incoming call
     */
    private void notify(final CallInvite callInvite, final int notificationId) {
        Log.d(TAG, "Notification---------------------------------------------------------");
        String callSid = callInvite.getCallSid();
        DorviRaApplication dorviRaApplication = ((DorviRaApplication)getApplication());
        ArrayList<String> incomingCallIDs = DorviRaApplication.incomingCallIDs;
        // A pending invite whose call SID is already in DorviRaApplication.incomingCallIDs is
        // ignored, so a repeated invite produces no second notification; its cancel still passes.
        for (int i = 0 ; i < incomingCallIDs.size() ; i++) {
            String callID = incomingCallIDs.get(i);
            if( callID.equals(callSid) && callInvite.getState() == CallInvite.State.PENDING ) {
                Log.d(TAG, "Call SID:" + callSid +" is duplicated.");
                return;
            }
        }

        if (callInvite.getState() == CallInvite.State.PENDING) {
            // The SID is recorded before posting, so a repeat of this pending invite hits the
            // duplicate check above.
            incomingCallIDs.add(callSid);

            Intent intent = new Intent(this, IncomingCallScreenActivity.class);
            intent.setAction("ACTION_INCOMING_CALL");
            intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
            intent.putExtra("INCOMING_CALL_INVITE", callInvite);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Using notificationId as the request code gives each invite its own PendingIntent;
            // FLAG_ONE_SHOT lets it fire once.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    notificationId,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT);

            // These extras let the cancel branch below match a posted notification to its call SID
            // and recover its id.
            Bundle extras = new Bundle();
            extras.putInt(NOTIFICATION_ID_KEY, notificationId);
            extras.putString(CALL_SID_KEY, callSid);

            // From Android O a channel is required, so it is created on each pending invite with
            // the same VOICE_CHANNEL id before posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel callInviteChannel = new NotificationChannel(VOICE_CHANNEL,
                        "Primary Voice Channel", NotificationManager.IMPORTANCE_DEFAULT);
                callInviteChannel.setLightColor(Color.GREEN);
                callInviteChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(callInviteChannel);

                Notification notification = buildNotification(callInvite.getFrom() + " is calling.",
                        pendingIntent,
                        extras);
                notificationManager.notify(notificationId, notification);
            }
            else {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_call_end_white_24dp)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(callInvite.getFrom() + " is calling.")
                        .setAutoCancel(true)
                        .setExtras(extras)
                        .setContentIntent(pendingIntent)
                        .setGroup("test_app_notification")
                        .setColor(Color.rgb(214, 10, 37));

                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
        else{
            // Any state other than PENDING lands here: ringing stops, the invite is broadcast
            // locally, and its notification is removed.
            SoundPoolManager.getInstance(this).stopRinging();
            sendCallInviteToActivity(callInvite, notificationId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                /*
                 * If the incoming call message was cancelled then remove the notification by matching
                 * it with the call sid from the list of notifications in the notification drawer.
                 */
                final StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

                // Notifications lacking CALL_SID_KEY give null, which never equals callSid, so
                // only the matching call notification is cancelled.
                for (StatusBarNotification statusBarNotification : activeNotifications) {
                    Notification notification = statusBarNotification.getNotification();
                    Bundle extras = notification.extras;
                    String notificationCallSid = extras.getString(CALL_SID_KEY);

                    if (callSid.equals(notificationCallSid)) {
                        notificationManager.cancel(extras.getInt(NOTIFICATION_ID_KEY));
                    }
                }
            } else {
                // getActiveNotifications needs API 23, so older devices clear every notification
                // of the app, chat ones included.
                notificationManager.cancelAll();
            }
        }
    }
    /*
     * Broadcast the CallInvite locally with the incoming call action
     */
    private void sendCallInviteToActivity(CallInvite callInvite, int notificationId) {
        // The action string matches the one set on the activity intents above, so local receivers
        // registered for it get the invite and its notification id.
        Intent intent = new Intent("ACTION_INCOMING_CALL");
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
        intent.putExtra("INCOMING_CALL_INVITE", callInvite);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Builds the API 26 form of the call notification on VOICE_CHANNEL. It carries the same extras
     * as the older builder so the cancel path can find it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public Notification buildNotification(String text, PendingIntent pendingIntent, Bundle extras) {
        return new Notification.Builder(getApplicationContext(), VOICE_CHANNEL)
                .setSmallIcon(R.drawable.ic_call_end_white_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setExtras(extras)
                .setAutoCancel(true)
                .build();
    }
}

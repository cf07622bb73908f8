/*
 * Robolectric tests that hand intents to the app's push services as if the push service had
 * delivered them, then check what the NotificationManager shadow holds and what was started. setUp
 * calls Backend.noCallOn before starting a fresh backend, creates Ann and signs her in, so every
 * test runs signed in. tearDown resets the static outgoingCall flag and stops the backend. The
 * tests cover message notifications under the user's settings, the tap path through
 * NotificationsService to Home, and call pushes during a call. They also check that a refreshed
 * token reaches the server.
 */
package com.dorvira.android.fcm;

import static com.dorvira.android.Backend.app;
import static com.dorvira.android.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;

import com.dorvira.android.Backend;
import com.dorvira.android.activity.main.HomeActivity;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.application.NotificationsService;
import com.dorvira.android.gcm.GcmIntentService;
import com.dorvira.android.model.UserSettings;
import com.dorvira.backend.BackendStandIn;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private BackendStandIn backend;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Backend.noCallOn();
        backend = Backend.start();
        backend.createUser("Ann Lee", "ann@example.com", "secret1");
        Backend.signIn("ann@example.com", "secret1");
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // outgoingCall is static and one test sets it, so without this reset later tests in the
        // same run would see a call in progress.
        DorviRaApplication.outgoingCall = false;
        backend.stop();
    }

    /** Google's push service delivering a push to the app. */
    private static void deliver(Intent push) {
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with no flags and
        // start id 1, the path the system takes for a started service.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    private static Intent messagePush(String body) {
        return new Intent().putExtra("gcm.notification.body", body);
    }

    private static void settings(int notify, int sound) {
        // notify and sound go third and fourth into UserSettings; the other four arguments stay
        // fixed.
        app().appInfo.saveUserSettings(new UserSettings(1, 0, notify, sound, 0, 0));
    }

    @Test
    public void messagePushFollowsTheNotificationAndSoundSettings() {
        settings(1, 1);
        deliver(messagePush("You received a message."));
        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("Rap Chat", shadowOf(posted).getContentTitle().toString());
        assertEquals("You received a message.", shadowOf(posted).getContentText().toString());
        // With notifications and sound on, one notification is posted: titled "Rap Chat", with the
        // push body as its text and the default notification sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), posted.sound);

        settings(1, 0);
        deliver(messagePush("Another one."));
        // Still one notification after a second push, so the new one replaces the first; with
        // sound off it carries a sound from the app's own resources instead of the default.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(Uri.parse("android.resource://com.dorvira.android/2131623942"), shadowOf(notifications).getNotification(0).sound);

        // Cleared first so that a count of zero below shows the third push posted nothing.
        notifications.cancelAll();
        settings(0, 1);
        deliver(messagePush("Not shown."));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void tappingTheNotificationOpensHome() throws Exception {
        deliver(messagePush("You received a message."));
        PendingIntent tap = shadowOf(notifications).getNotification(0).contentIntent;
        Intent action = shadowOf(tap).getSavedIntent();
        assertEquals(NotificationsService.ACTION_MESSAGE, action.getAction());
        // The notification's saved intent is run through NotificationsService by hand, and Home is
        // then looked for on the application's shadow.
        Robolectric.buildService(NotificationsService.class, action).create().startCommand(0, 1);
        until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // a service can start an activity only in a new task
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void callPushDuringACallNotifiesOncePerCallAndCancelRemovesIt() {
        DorviRaApplication.outgoingCall = true;
        Intent call = new Intent().putExtra("twi_message_type", "twilio.voice.call").putExtra("twi_from", "client:user_7").putExtra("twi_call_sid", "CA9");
        deliver(call);
        deliver(call);
        // The same call push arriving twice while outgoingCall is set leaves one notification,
        // whose text is the twi_from value followed by " is calling.".
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("client:user_7 is calling.", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());

        // A copy of the call push with twi_message_type_state set to "cancel" removes that
        // notification.
        deliver(new Intent(call).putExtra("twi_message_type_state", "cancel"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void refreshedTokenReachesTheServerAndRegistrationServicesAreDeclared() throws Exception {
        MyInstanceIDListenerService listener = Robolectric.buildService(MyInstanceIDListenerService.class).create().get();
        listener.onTokenRefresh();
        Intent registration = shadowOf(app()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // onTokenRefresh only starts RegistrationIntentService; running its intent by hand sends
        // the token update, which the backend must see exactly once.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        until(() -> backend.hits("users/device_fcmtoken_update") == 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.devices().get(0).pushToken);

        PackageManager packages = app().getPackageManager();
        for (Class<?> service : new Class<?>[]{MyInstanceIDListenerService.class, PushReceiverService.class, GcmIntentService.class}) {
            // getServiceInfo throws NameNotFoundException for a service missing from the manifest,
            // so an undeclared service fails the test through that exception.
            assertTrue(service.getName(), packages.getServiceInfo(new ComponentName(app(), service), 0) != null);
        }
        // a GCM push with no extras is only logged
        java.lang.reflect.Method handle = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        // setAccessible lets the test call onHandleIntent from another package; any exception it
        // throws comes back wrapped in InvocationTargetException and fails the test.
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(GcmIntentService.class).create().get(), new Intent());
    }
}

/*
 * Robolectric tests of the home screen: the sectioned friends list, the long-press relation menu,
 * retract-all, push-token registration, location reporting, and the settings button and menu.
 * setUp makes four users and gives Ann relations 4, 3 and 2 to Bob, Cy and Dee, plus two unread
 * messages from Bob. Each test opens Home signed in as Ann through openHome, reads the list back
 * as plain text with rows, and checks the backend's hit counts, relations, messages and device
 * records. tearDown puts back the default locale, which the location test changes, and stops the
 * backend.
 */
package com.dorvira.android.activity.main;

import static com.dorvira.android.Backend.app;
import static com.dorvira.android.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.dorvira.android.Backend;
import com.dorvira.android.R;
import com.dorvira.android.activity.settings.SettingAccountCallLogActivity;
import com.dorvira.android.activity.settings.SettingAccountLevelActivity;
import com.dorvira.android.activity.settings.SettingMainActivity;
import com.dorvira.android.fcm.RegistrationIntentService;
import com.dorvira.backend.BackendStandIn;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private BackendStandIn backend;
    private int ann, bob, cy, dee;
    private ActivityController<HomeActivity> controller;
    /**
     * Read when the test object is made, so tearDown can restore it after a test sets Germany.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        ann = backend.createUser("Ann Lee", "ann@example.com", "secret1").id;
        // Bob signs up with a phone number rather than an email address.
        bob = backend.createUser("Bob Ray", "+4420123456", "secret2").id;
        cy = backend.createUser("Cy Fox", "cy@example.com", "secret3").id;
        dee = backend.createUser("Dee Oak", "dee@example.com", "secret4").id;
        // The list shows which section each value gives: 4 Favourites, 3 Friends, 2 Blocked; after
        // a delete the relation reads 0.
        backend.setRelation(ann, bob, 4);
        backend.setRelation(ann, cy, 3);
        backend.setRelation(ann, dee, 2);
        // Two unread messages, shown as "2 New Messages" on Bob's row.
        Backend.send(bob, ann, "hi Ann");
        Backend.send(bob, ann, "are you there?");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        backend.stop();
    }

    private HomeActivity openHome() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent home = Backend.signIn("ann@example.com", "secret1");
        // The controller is kept so the location test can pause and resume Home.
        controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        return controller.get();
    }

    /** A long press as a finger makes it: down, held past the long-press time, then up. */
    private static void longPress(View view) {
        // Both events share this down time. Idling the main looper past the long-press timeout,
        // plus a 200 ms margin, lets the long-press callback fire before the finger lifts.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(HomeActivity home) {
        return Backend.layout(home.findViewById(R.id.recycler_msg_members));
    }

    /** Each row as shown: a header's title, or a friend's name with its new-message label when shown. */
    private static List<String> rows(HomeActivity home) {
        RecyclerView list = list(home);
        List<String> rows = new ArrayList<>();
        // Every adapter position must have a bound view holder; rows reads them all.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView header = row.findViewById(R.id.text_header_title);
            // Only header rows hold a header title view; in friend rows findViewById returns null.
            if (header != null) {
                rows.add(header.getText().toString());
            } else {
                TextView status = row.findViewById(R.id.text_msg_member_status);
                String name = ((TextView) row.findViewById(R.id.text_msg_member_name)).getText().toString();
                // For example "Bob Ray: 2 New Messages", or just "Cy Fox" when the status label is
                // hidden.
                rows.add(status.getVisibility() == View.VISIBLE ? name + ": " + status.getText() : name);
            }
        }
        return rows;
    }

    private static View row(HomeActivity home, int position) {
        // The friend's clickable container inside the row, the target of long presses and long
        // clicks.
        return list(home).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.linear_item_msg_friend);
    }

    @Test
    public void friendsListShowsSectionsNewestFirstWithNewMessages() throws Exception {
        HomeActivity home = openHome();
        // Six rows: three headers and Bob, Cy and Dee.
        until(() -> rows(home).size() == 6);
        assertEquals(Arrays.asList("Favourites", "Bob Ray: 2 New Messages", "Friends", "Cy Fox", "Blocked", "Dee Oak"), rows(home));

        // Dee moves from 2 to 3 and sends a new message. After the refresh there are five rows:
        // the Blocked header goes once its section is empty, and Dee, with the newest message,
        // sits above Cy.
        backend.setRelation(ann, dee, 3);
        Backend.send(dee, ann, "back again");
        Backend.pullToRefresh(home.findViewById(R.id.refresh_msg_members));
        until(() -> rows(home).size() == 5);
        assertEquals(Arrays.asList("Favourites", "Bob Ray: 2 New Messages", "Friends", "Dee Oak: 1 New Message", "Cy Fox"), rows(home));
    }

    @Test
    public void longPressChangesRelations() throws Exception {
        HomeActivity home = openHome();
        until(() -> rows(home).size() == 6);
        // Position 3 is Cy, the only friend under "Friends".
        longPress(row(home, 3));
        assertNull("the long press opens no chat", shadowOf(home).getNextStartedActivity());
        // Item 0 makes Cy a favourite (relation 4), so the Friends header drops out and the list
        // shrinks to five rows.
        Backend.chooseDialogItem(0);
        until(() -> backend.relations().get(ann + ":" + cy) == 4 && rows(home).size() == 5);
        assertEquals(Arrays.asList("Favourites", "Bob Ray: 2 New Messages", "Cy Fox", "Blocked", "Dee Oak"), rows(home));

        // Looked up by text, since the earlier move shifted positions.
        int bobRow = rows(home).indexOf("Bob Ray: 2 New Messages");
        row(home, bobRow).performLongClick();
        Backend.chooseDialogItem(1);
        assertEquals("Are you sure to delete a contact?", Backend.dialogMessage());
        // The negative button in the confirm dialog leaves Bob's relation at 4.
        Backend.tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(4, (int) backend.relations().get(ann + ":" + bob));

        row(home, bobRow).performLongClick();
        Backend.chooseDialogItem(1);
        Backend.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button sets the relation to 0 and Bob's row leaves the list.
        until(() -> backend.relations().get(ann + ":" + bob) == 0 && !rows(home).contains("Bob Ray: 2 New Messages"));
    }

    @Test
    public void retractAllRemovesTheUsersMessagesInThatConversation() throws Exception {
        // One message each way between Ann and Cy, alongside Bob's two.
        Backend.send(ann, cy, "to Cy");
        Backend.send(cy, ann, "from Cy");
        HomeActivity home = openHome();
        until(() -> rows(home).size() == 6);
        // The retract label on Cy's row at position 3, confirmed by the positive button.
        list(home).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.text_msg_member_retract).performClick();
        Backend.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        until(() -> backend.hits("messages/retract_all") == 1);
        for (BackendStandIn.Message m : backend.messages()) {
            // Only Ann's message to Cy is retracted; Cy's reply and Bob's messages keep retracted
            // at 0.
            assertEquals(m.sender == ann && m.receiver == cy ? 1 : 0, m.retracted);
        }
    }

    @Test
    public void pushTokenReachesServerAndCallInvitesAreRegistered() throws Exception {
        HomeActivity home = openHome();
        Intent registration = shadowOf(home).getNextStartedService();
        // Other services may start before the registration service, so the loop skips them until
        // it finds it.
        while (!RegistrationIntentService.class.getName().equals(registration.getComponent().getClassName())) {
            registration = shadowOf(home).getNextStartedService();
        }
        // create and startCommand run the service by hand with flags 0 and start id 1.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        until(() -> backend.hits("users/device_fcmtoken_update") == 1);
        // The token stored for Ann's device is the one FirebaseInstanceId reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.devices().get(0).pushToken);
        until(() -> ShadowLog.getLogsForTag("HomeActivity").stream()
                .anyMatch(log -> log.msg.equals("Successfully registered FCM " + FirebaseInstanceId.getInstance().getToken())));

        // a token the calling service refuses is not registered again at once
        app().appInfo.saveStringWithKey("", "twilio_access_token");
        // With an empty access token saved, the mic grant sends Home into the calling registration
        // again.
        home.onRequestPermissionsResult(HomeActivity.MIC_PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs at most 20 queued tasks one by one, which bounds the work even if each task queues
        // another.
        for (int task = 0; task < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Exactly one "Registering FCM again" log appears within those tasks.
        assertEquals(1, ShadowLog.getLogsForTag("HomeActivity").stream().filter(log -> log.msg.startsWith("Registering FCM again")).count());
    }

    @Test
    public void locationIsSentRoundedAndOnlyWhenItChanges() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Locale.setDefault(Locale.GERMANY);  // the server reads a point before the decimals
        openHome();
        // the second fix lies 6 m and 21 s from the first, so it reaches the app, and rounds to the same
        long seconds = 0;
        // The first fix rounds to 37.5665 and 126.9780, and so does the second (37.56649 and
        // 126.97801). The wait after each fix expects the latitude 37.5665 that is stored with
        // four decimals.
        for (double[] fix : new double[][]{{37.566535, 126.977969}, {37.56649, 126.97801}}) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            location.setTime(System.currentTimeMillis());
            // The fixes' elapsed times are 21 s and 42 s.
            location.setElapsedRealtimeNanos((seconds += 21) * 1000000000L);
            shadowOf(locations).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
            until(() -> "37.5665".equals(app().appInfo.getStringWithKey("LOCATION_LATI")));
        }
        // Both fixes reach the app and are logged as "Location Changed"; only the first, whose
        // rounded values differ from what was stored, calls the update API.
        assertEquals(2, ShadowLog.getLogsForTag("my_debug").stream().filter(log -> log.msg.startsWith("Location Changed")).count());
        assertEquals(1, ShadowLog.getLogsForTag("my_debug").stream().filter(log -> log.msg.startsWith("update Location api")).count());
        // The backend gets the strings with a point even though the default locale is German.
        assertEquals("37.5665", backend.devices().get(0).lati);
        assertEquals("126.9780", backend.devices().get(0).longi);
        assertEquals(1, backend.hits("users/device_location_update"));

        // updates stop while Home is paused, and start again when it resumes
        controller.pause();
        // Pausing removes every location listener, and resuming adds back exactly one.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void settingsButtonMenuItemsAndBack() throws Exception {
        HomeActivity home = openHome();
        home.findViewById(R.id.setting_Button).performClick();
        assertEquals(SettingMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Two seconds of looper time pass before each following tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(home).clickMenuItem(R.id.action_call_log);
        assertEquals(SettingAccountCallLogActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Before Ann has any duration, the call item opens the account-level screen.
        shadowOf(home).clickMenuItem(R.id.action_call);
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(SettingAccountLevelActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Once Ann has a duration of 10, the same item opens the dialpad and stores a phone token
        // made from her id.
        backend.setDuration(ann, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(home).clickMenuItem(R.id.action_call);
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(DialpadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("twilio-phone-token-" + ann, app().appInfo.getTwilioAccessTokenForPhone());

        // Back on Home starts an intent with the home category instead of returning to an earlier
        // screen.
        home.onBackPressed();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
    }
}

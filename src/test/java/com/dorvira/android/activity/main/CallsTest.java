/*
 * Drives the app's calling screens against a local backend. Each test signs Ann in to
 * HomeActivity, then places, receives, cancels or lists calls. It checks both the screens and the
 * call records, messages and request counts the backend keeps. The callee's side is played by
 * changing a record's state through the app's own apiService, or by editing the record's times
 * directly. The tests then wait for the app's follow-up requests, counted by hits, before
 * asserting on the charge or the final state.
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
import android.media.AudioManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.dorvira.android.Backend;
import com.dorvira.android.R;
import com.dorvira.android.activity.settings.SettingAccountCallLogActivity;
import com.dorvira.android.activity.settings.SettingAccountLevelActivity;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.customadapters.CallLogRecyclerAdapter;
import com.dorvira.android.customadapters.CallLogViewHolder;
import com.dorvira.android.fcm.MyFirebaseMessagingService;
import com.dorvira.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private BackendStandIn backend;
    private BackendStandIn.User ann, bob;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        Backend.noCallOn();
        backend = Backend.start();
        ann = backend.createUser("Ann Lee", "ann@example.com", "secret1");
        bob = backend.createUser("Bob Ray", "bob@example.com", "secret2");
        // Ann's balance starts at 10. A charged call must leave it below 10, and the dial-pad call
        // must leave exactly 10 − 0.015.
        backend.setRelation(ann.id, bob.id, 3);
        backend.setDuration(ann.id, 10);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home = Robolectric.buildActivity(HomeActivity.class, Backend.signIn("ann@example.com", "secret1")).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Formats a moment the given number of seconds back as UTC yyyy-MM-dd HH:mm:ss, the form the
     * tests write into call records. For example, 65 gives a time 65 s earlier. The multiply is
     * done in long, so large counts do not overflow int.
     */
    private static String secondsAgo(int seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    /**
     * Some message texts are kept Base64-encoded without line breaks; this turns one back into a
     * string in the platform charset.
     */
    private static String decoded(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP));
    }

    /**
     * Gives the latest message of a media type in the backend's list order, or null if there is
     * none; the reduce keeps the last match.
     */
    private BackendStandIn.Message lastMessage(int type) {
        return backend.messages().stream().filter(m -> m.mediaType == type).reduce((a, b) -> b).orElse(null);
    }

    /**
     * Starts a call to the given user from Home and builds the outgoing screen from the intent
     * Home started. It returns once the backend holds exactly one call and one SID update, so
     * callers can read calls().get(0) and change its state.
     */
    private ActivityController<OutgoingCallScreenActivity> call(BackendStandIn.User to) throws Exception {
        OutgoingCallScreenActivity.startCallingActivity(home, to.id, to.name, to.jid);
        ActivityController<OutgoingCallScreenActivity> screen = Robolectric.buildActivity(OutgoingCallScreenActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        until(() -> backend.calls().size() == 1 && backend.hits("messages/updateOutgoingCallSID") == 1);
        return screen;
    }

    @Test
    public void chatCallButtonChecksTheBalance() throws Exception {
        // The main looper is given two seconds of time before the first click.
        ChatActivity chat = Backend.openChat(home).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        chat.findViewById(R.id.btn_call).performClick();
        until(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(OutgoingCallScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob.id, next.getIntExtra("to_userid", 0));

        // With the balance at zero, the same button must open the account-level screen instead of
        // a call.
        backend.setDuration(ann.id, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        chat.findViewById(R.id.btn_call).performClick();
        until(() -> shadowOf(chat).peekNextStartedActivity() != null);
        assertEquals(SettingAccountLevelActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void answeredCallIsTimedThenHungUpAndCharged() throws Exception {
        ActivityController<OutgoingCallScreenActivity> controller = call(bob);
        OutgoingCallScreenActivity screen = controller.get();
        BackendStandIn.CallRecord record = backend.calls().get(0);
        assertEquals(String.valueOf(bob.id), record.to);
        until(() -> lastMessage(3) != null);

        // State 2, set through the app's own API, plays the callee answering; the screen must then
        // show Connected.
        app().apiService.updateCallState(record.uid, 2).execute();
        // Backdating both times by 65 s makes the timer read 01:05 at once, so the checks need
        // only the 01:0 prefix. The same prefix is expected in the decoded type-4 message after
        // hang-up.
        record.started = record.answered = secondsAgo(65);  // answered within the second it started
        until(() -> "Connected".equals(((TextView) screen.findViewById(R.id.callState)).getText().toString()));
        until(() -> ((TextView) screen.findViewById(R.id.callDuration)).getText().toString().startsWith("01:0"));

        screen.findViewById(R.id.btn_mute).performClick();
        assertTrue(screen.findViewById(R.id.btn_mute).isSelected());
        screen.findViewById(R.id.btn_speaker).performClick();
        // The speaker button's effect is read back from the application's AudioManager.
        assertTrue(((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        screen.findViewById(R.id.hangupButton).performClick();
        // The screen finishes at once, but the charge comes later. The test therefore waits for
        // the reduceRemain request before checking state 5 and a balance below 10.
        assertTrue(screen.isFinishing());
        until(() -> backend.hits("users/reduceRemain") == 1);
        assertEquals(5, record.state);
        assertTrue(decoded(lastMessage(4).text).startsWith("01:0"));
        assertTrue(backend.userByProfile("ann@example.com").duration < 10);

        // the duration stops with the screen
        controller.destroy();
        TextView duration = screen.findViewById(R.id.callDuration);
        // The first read comes after any update already queued at destroy has run. A timer still
        // ticking each second would change the text during the next 1.1 s.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        String shown = duration.getText().toString();
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, duration.getText().toString());
    }

    @Test
    public void rejectedCallLeavesANoAnswerMessageNamingTheFriend() throws Exception {
        ActivityController<OutgoingCallScreenActivity> screen = call(bob);
        int uid = backend.calls().get(0).uid;
        // State 3 plays the callee rejecting; the screen must then finish by itself.
        app().apiService.updateCallState(uid, 3).execute();
        until(() -> screen.get().isFinishing());
        screen.destroy();
        until(() -> lastMessage(5) != null);
        // The no-answer message goes to Bob, nothing is charged, and the record keeps state 3.
        assertEquals(bob.id, lastMessage(5).receiver);
        assertEquals(0, backend.hits("users/reduceRemain"));
        assertEquals(3, backend.calls().get(0).state);

        ChatActivity chat = Backend.openChat(home).get();
        // Two rows are expected, newest first: the no-answer message at 0 and the call message at
        // 1.
        until(() -> app().mChatList.size() == 2);
        RecyclerView rows = Backend.layout(chat.findViewById(R.id.recycler_chat_msgs));
        assertEquals("Call to Bob Ray, no answer", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_call_msg_text)).getText().toString());
        assertEquals("Call to Bob Ray", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_call_msg_text)).getText().toString());
    }

    @Test
    public void dialPadCallsAPhoneNumberWithItsCountryPrice() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(home).clickMenuItem(R.id.action_call);
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        DialpadActivity pad = Robolectric.buildActivity(DialpadActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The keys spell +442071234567. The pad shows the number unspaced, with a per-minute price
        // for it.
        int[] keys = {R.id.btn_dial_plus, R.id.btn_dial_4, R.id.btn_dial_4, R.id.btn_dial_2, R.id.btn_dial_0, R.id.btn_dial_7,
                R.id.btn_dial_1, R.id.btn_dial_2, R.id.btn_dial_3, R.id.btn_dial_4, R.id.btn_dial_5, R.id.btn_dial_6, R.id.btn_dial_7};
        for (int key : keys) pad.findViewById(key).performClick();
        assertEquals("+442071234567", ((TextView) pad.findViewById(R.id.text_dial_number)).getText().toString());
        assertEquals("$0.015 / min", ((TextView) pad.findViewById(R.id.text_dial_price)).getText().toString());

        pad.findViewById(R.id.btn_dial_call).performClick();
        Intent outgoing = shadowOf(pad).getNextStartedActivity();
        // A user id of -1 marks a call to a number rather than to a friend; the backend record's
        // to field then holds the number itself.
        assertEquals(-1, outgoing.getIntExtra("to_userid", 0));
        OutgoingCallScreenActivity screen = Robolectric.buildActivity(OutgoingCallScreenActivity.class, outgoing).setup().get();
        until(() -> backend.calls().size() == 1 && backend.hits("messages/updateOutgoingCallSID") == 1);
        BackendStandIn.CallRecord record = backend.calls().get(0);
        assertEquals("+442071234567", record.to);

        app().apiService.updateCallState(record.uid, 2).execute();
        // Only the answer time is backdated, to 60 s. One minute at 0.015 per minute charges
        // 0.015, so the balance goes from 10 to 9.985, checked within 0.0005.
        record.answered = secondsAgo(60);
        until(() -> "Connected".equals(((TextView) screen.findViewById(R.id.callState)).getText().toString()));
        screen.findViewById(R.id.hangupButton).performClick();
        until(() -> backend.hits("users/reduceRemain") == 1);
        assertEquals(10 - 0.015, backend.userByProfile("ann@example.com").duration, 0.0005);
        // a phone number has no chat: the call leaves no message there and shows no alert
        assertEquals(0, backend.hits("messages/send"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof android.support.v7.app.AlertDialog));
    }

    /**
     * Builds the push extras that the messaging service reads for an incoming call: the message
     * type, the caller as client:user_<id>, and the call SID. A cancel is the same push plus
     * twi_message_type_state=cancel.
     */
    private static Intent callPush(int from, String sid) {
        return new Intent().putExtra("twi_message_type", "twilio.voice.call").putExtra("twi_from", "client:user_" + from).putExtra("twi_call_sid", sid);
    }

    @Test
    public void incomingCallIsAcceptedOrRejected() throws Exception {
        // The push is delivered to the service directly. The ringing screen's intent is read from
        // the application's shadow, not an activity's, because the service starts it.
        Robolectric.buildService(MyFirebaseMessagingService.class, callPush(bob.id, "CA100")).create().startCommand(0, 1);
        Intent ring = shadowOf(app()).getNextStartedActivity();
        assertEquals("ACTION_INCOMING_CALL", ring.getAction());
        ActivityController<IncomingCallScreenActivity> first = Robolectric.buildActivity(IncomingCallScreenActivity.class, ring).setup();
        TextView caller = first.get().findViewById(R.id.text_incoming_caller);
        until(() -> "Bob Ray".equals(caller.getText().toString()));
        first.get().findViewById(R.id.btn_accept_call).performClick();
        // Accepting creates a backend record with state 2 and Bob as caller; hanging up then moves
        // it to state 5.
        until(() -> backend.calls().size() == 1 && backend.calls().get(0).state == 2);
        assertEquals(String.valueOf(bob.id), backend.calls().get(0).from);
        first.get().findViewById(R.id.btn_hangup_call).performClick();
        until(() -> backend.calls().get(0).state == 5);
        first.destroy();

        Robolectric.buildService(MyFirebaseMessagingService.class, callPush(bob.id, "CA200")).create().startCommand(0, 1);
        IncomingCallScreenActivity second = Robolectric.buildActivity(IncomingCallScreenActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        second.findViewById(R.id.btn_reject_call).performClick();
        // The rejected second call is a new record at index 1, carrying the SID from its push.
        until(() -> backend.calls().size() == 2 && backend.calls().get(1).state == 3);
        assertEquals("CA200", backend.calls().get(1).sid);
    }

    @Test
    public void cancelledInviteClosesTheRingingScreenAndOpensNone() throws Exception {
        Robolectric.buildService(MyFirebaseMessagingService.class, callPush(bob.id, "CA300")).create().startCommand(0, 1);
        ActivityController<IncomingCallScreenActivity> ringing = Robolectric.buildActivity(IncomingCallScreenActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        // A cancel carrying the ringing call's SID must finish that screen. The main looper is
        // drained before isFinishing is read.
        Robolectric.buildService(MyFirebaseMessagingService.class, callPush(bob.id, "CA300").putExtra("twi_message_type_state", "cancel")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ringing.get().isFinishing());
        ringing.destroy();

        // A cancel for a SID that never rang must open no screen at all.
        Robolectric.buildService(MyFirebaseMessagingService.class, callPush(bob.id, "CA400").putExtra("twi_message_type_state", "cancel")).create().startCommand(0, 1);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void callLogTabsListCallsAndOfferACallBack() throws Exception {
        BackendStandIn.User cy = backend.createUser("Cy Fox", "cy@example.com", "secret3");  // not a friend
        // Each row is {sid, caller, callee, seconds since answer}, and every call started 60 s
        // ago. A 0 marks a missed call: it is answered at its start and set to state 4, while the
        // others get state 5. This gives Ann one outgoing, one incoming and two missed calls, four
        // in all.
        for (String[] c : new String[][]{{"O1", "" + ann.id, "" + bob.id, "30"}, {"I1", "" + bob.id, "" + ann.id, "20"}, {"M1", "" + bob.id, "" + ann.id, "0"},
                {"M2", "" + cy.id, "" + ann.id, "0"}}) {
            app().apiService.createOutgoingCall(c[0], Integer.parseInt(c[1]), c[2]).execute();
            BackendStandIn.CallRecord record = backend.calls().get(backend.calls().size() - 1);
            record.started = secondsAgo(60);
            record.answered = c[3].equals("0") ? record.started : secondsAgo(Integer.parseInt(c[3]));
            record.state = c[3].equals("0") ? 4 : 5;
        }
        SettingAccountCallLogActivity log = Robolectric.buildActivity(SettingAccountCallLogActivity.class).setup().get();
        until(() -> DorviRaApplication.getMyAppInstance().total_call_logs.size() == 4);
        TabLayout tabs = log.findViewById(R.id.tab_mode);
        // The expected counts per tab (all, incoming, outgoing, missed) are 4, 1, 1 and 2. Each
        // adapter holds 5 more items than calls; for example, the all tab has 9.
        int[] expected = {4, 1, 1, 2};
        for (int tab = 0; tab < 4; tab++) {
            tabs.getTabAt(tab).select();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView rows = ((android.support.v4.app.Fragment) (tab == 0 ? log.tab_all : tab == 1 ? log.tab_incoming : tab == 2 ? log.tab_outgoing : log.tab_missed))
                    .getView().findViewById(R.id.lst_call_log);
            assertEquals("tab " + tab, expected[tab] + 5, rows.getAdapter().getItemCount());
        }

        // A fifth call, made after the log opened, must appear only after pull-to-refresh.
        app().apiService.createOutgoingCall("O2", ann.id, "" + bob.id).execute();
        Backend.pullToRefresh(log.findViewById(R.id.refresh_call_logs));
        until(() -> DorviRaApplication.getMyAppInstance().total_call_logs.size() == 5);

        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView outgoing = Backend.layout(log.tab_outgoing.getView().findViewById(R.id.lst_call_log));
        int entry = 0;
        while (outgoing.getAdapter().getItemViewType(entry) != 1) entry++;
        outgoing.findViewHolderForAdapterPosition(entry).itemView.performClick();
        // Tapping an entry asks for confirmation naming the other party, and the positive button
        // starts the outgoing screen for Bob.
        assertEquals("Are you sure to Call Bob Ray?", Backend.dialogMessage());
        Backend.tapDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        until(() -> shadowOf(log).peekNextStartedActivity() != null);
        Intent back = shadowOf(log).getNextStartedActivity();
        assertEquals(OutgoingCallScreenActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(bob.id, back.getIntExtra("to_userid", 0));

        // Cy's missed call, bound into the row that showed Bob's answered one, shows no name of Bob's,
        // and a call back calls Cy
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView all = Backend.layout(log.tab_all.getView().findViewById(R.id.lst_call_log));
        // Among the call entries, Cy's row is found by its empty name and Bob's answered row by a
        // duration other than 0 Sec.
        int bobsRow = -1, cysRow = -1;
        for (int i = 0; i < all.getAdapter().getItemCount(); i++) {
            if (all.getAdapter().getItemViewType(i) != 1) continue;
            View row = all.findViewHolderForAdapterPosition(i).itemView;
            String name = ((TextView) row.findViewById(R.id.text_call_name)).getText().toString();
            if (name.isEmpty()) cysRow = i;
            else if (!((TextView) row.findViewById(R.id.text_call_duration)).getText().toString().equals("0 Sec")) bobsRow = i;
        }
        // Calling onBindViewHolder directly reuses Bob's holder the way scrolling would. Each
        // field set for Bob must be replaced, including the target of the click.
        CallLogViewHolder recycled = (CallLogViewHolder) all.findViewHolderForAdapterPosition(bobsRow);
        ((CallLogRecyclerAdapter) all.getAdapter()).onBindViewHolder(recycled, cysRow);
        assertEquals("", ((TextView) recycled.itemView.findViewById(R.id.text_call_name)).getText().toString());
        assertEquals("0 Sec", ((TextView) recycled.itemView.findViewById(R.id.text_call_duration)).getText().toString());
        recycled.itemView.findViewById(R.id.rl_call_log).performClick();
        Backend.tapDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        until(() -> shadowOf(log).peekNextStartedActivity() != null);
        assertEquals(cy.id, shadowOf(log).getNextStartedActivity().getIntExtra("to_userid", 0));
    }
}

/*
 * Exercises chat over real XMPP. One backend serves the whole class, with a new pair of users per
 * test. Bob is played by XmppPeer and Ann by the app signed in to HomeActivity. Tests that need
 * the live session call connect(), which starts the service Home asked for and waits until a peer
 * message shows in the app's log. The app keeps its connection in static fields, so tearDown
 * reaches them by reflection and shuts them down, and no session or retry carries into the next
 * test.
 */
package com.dorvira.android.activity.main;

import static com.dorvira.android.Backend.app;
import static com.dorvira.android.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvira.android.Backend;
import com.dorvira.android.R;
import com.dorvira.android.eventbus.RefreshEvent;
import com.dorvira.android.model.MessageObject;
import com.dorvira.android.xmpp.XMPConnection;
import com.dorvira.android.xmpp.XMPConnectionService;
import com.dorvira.android.xmpp.XMPMessageParser;
import com.dorvira.android.XmppPeer;
import com.dorvira.backend.BackendStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Chat jobs against the backend stand-in and its XMPP server; the friend is a Smack client. One server for the class. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Started once in startBackend and shared; users from earlier tests stay in it, hence the
     * numbered addresses.
     */
    private static BackendStandIn backend;
    private static int pairs;
    private BackendStandIn.User ann, bob;
    private XmppPeer peer;
    private XMPConnectionService xmpp;
    private HomeActivity home;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendStandIn();
        backend.start(Backend.PORT, true);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The default EventBus outlives each test, and a post to the main looper left pending by an
        // earlier test would hold back this one's: this test's application starts on a fresh one.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // Clearing the private static makes the next getDefault() build a new bus, which then
        // needs the application registered again.
        bus.setAccessible(true);
        bus.set(null, null);
        EventBus.getDefault().register(app());
        // Smack's 5 s wait for each server reply runs out on a busy machine while TLS is set up
        SmackConfiguration.setDefaultReplyTimeout(30000);
        pairs++;
        ann = backend.createUser("Ann Lee", "ann" + pairs + "@example.com", "secret1");
        bob = backend.createUser("Bob Ray", "bob" + pairs + "@example.com", "secret2");
        backend.setRelation(ann.id, bob.id, 3);
        // Set both ways, so each side has relation 3 to the other. Tests later lower Ann's side to
        // 2 to block Bob.
        backend.setRelation(bob.id, ann.id, 3);
        // The peer logs in before Ann signs in, so it is already online when the app connects.
        peer = new XmppPeer(bob.jid, bob.jpwd);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home = Robolectric.buildActivity(HomeActivity.class, Backend.signIn("ann" + pairs + "@example.com", "secret1")).setup().get();
    }

    /** Ends the app's XMPP session as the end of its process would, so that the next test starts clean. */
    @After
    public void tearDown() throws Exception {
        // The peer goes first, so no more messages reach the app while it is taken down.
        peer.close();
        if (xmpp != null) {
            // the service's thread ends first, so that no retry of its connect outlives the test
            Field handler = XMPConnectionService.class.getDeclaredField("mTHandler");
            Field thread = XMPConnectionService.class.getDeclaredField("mThread");
            // Quitting the looper behind the service's handler ends its thread, and join waits up
            // to 20 s for it.
            handler.setAccessible(true);
            thread.setAccessible(true);
            ((Handler) handler.get(xmpp)).getLooper().quit();
            ((Thread) thread.get(xmpp)).join(20000);
        }
        // The app's connection is a static on the service, so it outlives both the service and the
        // test. The Smack connection inside it is reached through XMPConnection's own field.
        Field service = XMPConnectionService.class.getDeclaredField("mConnection");
        service.setAccessible(true);
        Object app = service.get(null);
        if (app != null) {
            Field smack = XMPConnection.class.getDeclaredField("mConnection");
            smack.setAccessible(true);
            XMPPTCPConnection connection = (XMPPTCPConnection) smack.get(app);
            // The listener, automatic reconnection and ping are switched off before the shutdown,
            // so that nothing tries to reconnect afterwards.
            connection.removeConnectionListener((XMPConnection) app);
            ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
            PingManager.getInstanceFor(connection).setPingInterval(-1);
            connection.instantShutdown();
            // Clearing the static and the connection state leaves the next test's service to build
            // its own connection.
            service.set(null, null);
        }
        XMPConnectionService.sConnectionState = null;
    }

    /** Runs the XMPP service Home started, until the app is logged in. */
    private void connect() throws Exception {
        // Home may start other services. The queue is popped until the XMP service appears; if it
        // runs out first, the null intent throws.
        Intent service = shadowOf(home).getNextStartedService();
        while (!XMPConnectionService.class.getName().equals(service.getComponent().getClassName())) service = shadowOf(home).getNextStartedService();
        xmpp = Robolectric.buildService(XMPConnectionService.class, service).create().startCommand(0, 1).get();
        // logged in and listening once a message from the friend reaches the app's chat listener; the
        // app retries a connect that Vysper now and then leaves unanswered
        long end = System.currentTimeMillis() + 120000;
        // The peer resends ready? every 200 ms until the app's XMPConnection log shows it, and
        // fails after 120 s of real time.
        while (ShadowLog.getLogsForTag("XMPConnection").stream().noneMatch(log -> log.msg.contains("ready?"))) {
            assertTrue(System.currentTimeMillis() < end);
            peer.send(ann.jid, "ready?");
            passTime(200);
        }
    }

    /** Home reloads its list (as after a change on the server) until its first section is the given one. */
    private void refreshHome(String firstSection) throws Exception {
        // RefreshEvent(1) is handed straight to Home's handler. The wait lays out the list and
        // reads the first header until it matches, for example Blocked after Ann's side of the
        // relation is set to 2.
        home.onMessageEvent(new RefreshEvent(1));
        until(() -> firstSection.equals(((TextView) Backend.layout(home.findViewById(R.id.recycler_msg_members))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_header_title)).getText().toString()));
    }

    private ChatActivity openChat() throws Exception {
        return Backend.openChat(home).get();
    }

    /**
     * Lays out the chat list and gives the row at an adapter position; position 0 is the newest
     * message.
     */
    private static View row(ChatActivity chat, int position) {
        return Backend.layout(chat.findViewById(R.id.recycler_chat_msgs)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * mChatList runs newest first: with 25 messages, message 24 is at index 0 and message 0 at
     * index 24.
     */
    private static MessageObject newest() {
        return app().mChatList.get(0);
    }

    /**
     * Uses the platform charset and no line breaks, as msg_text is compared against packets the
     * app sends.
     */
    private static String encoded(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /** The packets the peer got with the given action, as JSON. */
    private long packets(int action) {
        // Parses each body the peer got as a JSON object and counts those whose kACTION equals the
        // given value; a body that is not JSON would throw.
        return peer.bodies.stream().filter(b -> new JsonParser().parse(b).getAsJsonObject().get("kACTION").getAsInt() == action).count();
    }

    /** Time passes on the device's clock too, which the app's connect retries wait on. */
    private static void passTime(long millis) throws InterruptedException {
        // Moving the shadow clock and sleeping for the same time lets both the app's device-clock
        // waits and real network work advance.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    private static long connectAttempts() {
        // Counts the app's log lines under XMPConnection that begin with Connecting to server.
        return ShadowLog.getLogsForTag("XMPConnection").stream().filter(log -> log.msg.startsWith("Connecting to server")).count();
    }

    private void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.txt_chat_new_message)).setText(text);
    }

    @Test
    public void historyLoadsNewestFirstAndOlderPagesOnPull() throws Exception {
        // 25 messages against a first page of 20: the chat first holds the newest 20, and one pull
        // fetches the other 5.
        for (int i = 0; i < 25; i++) Backend.send(bob.id, ann.id, "message " + i);
        ChatActivity chat = openChat();
        until(() -> app().mChatList.size() == 20);
        assertEquals("message 24", newest().strMsgText);
        assertEquals("message 24", ((TextView) row(chat, 0).findViewById(R.id.text_chat_msg_text)).getText().toString());

        Backend.pullToRefresh(chat.findViewById(R.id.refresh_chat_msgs));
        until(() -> app().mChatList.size() == 25);
        assertEquals("message 0", app().mChatList.get(24).strMsgText);
    }

    @Test
    public void sendTextWhenConnected() throws Exception {
        ChatActivity chat = openChat();
        // Before the session is up, sending is off and the connecting overlay is shown.
        assertFalse(chat.findViewById(R.id.btn_chat_send).isEnabled());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.frame_connecting).getVisibility());
        EditText box = chat.findViewById(R.id.txt_chat_new_message);
        // The box is set to Go, yet its input connection must report Next as the keyboard's
        // action.
        box.setImeOptions(EditorInfo.IME_ACTION_GO);
        EditorInfo keyboard = new EditorInfo();
        box.onCreateInputConnection(keyboard);
        assertEquals("the keyboard's action is Next", EditorInfo.IME_ACTION_NEXT, keyboard.imeOptions & EditorInfo.IME_MASK_ACTION);
        connect();
        assertTrue("no XMPP traffic in the device log", ShadowLog.getLogsForTag("SMACK").isEmpty());
        until(() -> chat.findViewById(R.id.btn_chat_send).isEnabled());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.frame_connecting).getVisibility());

        // A click with an empty box sends nothing, so the backend's send count stays the same.
        int sent = backend.hits("messages/send");
        chat.findViewById(R.id.btn_chat_send).performClick();
        assertEquals(sent, backend.hits("messages/send"));

        type(chat, "hello Bob");
        chat.findViewById(R.id.btn_chat_send).performClick();
        // The message is listed at once with nMsgRead -1. Once it has a backend id and the peer
        // has its packet, nMsgRead reads 0.
        assertEquals(-1, newest().nMsgRead);
        assertEquals("hello Bob", newest().strMsgText);
        until(() -> newest().nMsgId > 0 && peer.bodies.size() == 1);
        JsonObject packet = new JsonParser().parse(peer.bodies.get(0)).getAsJsonObject();
        assertEquals(1, packet.get("kACTION").getAsInt());
        assertEquals(encoded("hello Bob"), packet.getAsJsonObject("kCONTENT").get("msg_text").getAsString());
        assertEquals(0, newest().nMsgRead);
        // Half a second of main-looper time must not add a second copy of the sent message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, app().mChatList.size());
    }

    @Test
    public void blockedFriendCannotBeMessaged() throws Exception {
        backend.setRelation(ann.id, bob.id, 2);
        refreshHome("Blocked");
        ChatActivity chat = openChat();
        type(chat, "hello");
        // functionSendMessage(0) is called directly and must show the blocked alert.
        chat.functionSendMessage(0);
        assertEquals("You blocked this person, and you will be able to send message once you unblocked this person.", Backend.dialogMessage());
    }

    @Test
    public void receivedMessagesShowOnceAndBlockedSendersAreDropped() throws Exception {
        // the list the chat shows is changed on the main thread only
        Set<Thread> writers = ConcurrentHashMap.newKeySet();
        // A list that records the thread of each add(index, ...) call lets the test check that
        // every insert ran on the main thread. Other forms of add are not recorded.
        app().mChatList = new ArrayList<MessageObject>() {
            @Override
            public void add(int index, MessageObject message) {
                writers.add(Thread.currentThread());
                super.add(index, message);
            }
        };
        ChatActivity chat = openChat();
        connect();
        int homeLoads = backend.hits("messages/get_for_contacts");
        // The packet is built from the message the backend stored, and sending it a second time
        // must not add a second row.
        String packet = XMPMessageParser.makeNewMsgPacket(Backend.send(bob.id, ann.id, "hi Ann")).toString();
        peer.send(ann.jid, packet);
        until(() -> app().mChatList.size() == 1);
        // A received message must also make Home reload its contacts, which shows as a new
        // get_for_contacts request.
        until(() -> backend.hits("messages/get_for_contacts") > homeLoads);
        assertEquals("hi Ann", ((TextView) row(chat, 0).findViewById(R.id.text_chat_msg_text)).getText().toString());
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), writers);
        peer.send(ann.jid, packet);
        // Both looper time and real time get 500 ms, so a duplicate would have had time to reach
        // the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(500);
        assertEquals(1, app().mChatList.size());

        backend.setRelation(ann.id, bob.id, 2);
        refreshHome("Blocked");
        // Once Bob is blocked, his message must be dropped: after a second of real time and a
        // drained looper, the list still holds one.
        peer.send(ann.jid, XMPMessageParser.makeNewMsgPacket(Backend.send(bob.id, ann.id, "blocked")).toString());
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app().mChatList.size());
    }

    @Test
    public void typingIsSentAndShown() throws Exception {
        ChatActivity chat = openChat();
        connect();
        Thread.sleep(1600);
        type(chat, "h");
        until(() -> peer.states.contains("composing"));
        // 2.5 s of looper time with no further typing must lead the app to send paused after
        // composing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        until(() -> peer.states.contains("paused"));

        View status = chat.findViewById(R.id.linear_typing_status);
        // a message with neither text nor chat state, such as a receipt, is passed over
        List<String> failures = new CopyOnWriteArrayList<>();
        // Collects SEVERE records from Smack's connection logger while a bodiless message and a
        // composing state arrive. The list must stay empty.
        java.util.logging.Handler severe = new java.util.logging.Handler() {
            @Override public void publish(LogRecord record) { if (record.getLevel() == Level.SEVERE) failures.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger(AbstractXMPPConnection.class.getName()).addHandler(severe);
        peer.send(ann.jid, null);
        peer.sendState(ann.jid, ChatState.composing);
        until(() -> status.getVisibility() == View.VISIBLE);
        Logger.getLogger(AbstractXMPPConnection.class.getName()).removeHandler(severe);
        assertEquals(Collections.emptyList(), failures);
        assertEquals("Bob Ray is typing...", ((TextView) chat.findViewById(R.id.text_partner_status)).getText().toString());
        peer.sendState(ann.jid, ChatState.paused);
        until(() -> status.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void readReceiptsBothWays() throws Exception {
        ChatActivity chat = openChat();
        connect();
        JsonObject fromBob = Backend.send(bob.id, ann.id, "read me");
        peer.send(ann.jid, XMPMessageParser.makeNewMsgPacket(fromBob).toString());
        until(() -> app().mChatList.size() == 1);
        // Row 0 is laid out before the wait for a read packet with kACTION 2 and for the backend
        // to mark Bob's message read.
        row(chat, 0);
        until(() -> packets(2) >= 1);
        assertEquals(1, backend.messages().stream().filter(m -> m.id == fromBob.get("msg_id").getAsInt()).findFirst().get().read);

        type(chat, "mine");
        chat.findViewById(R.id.btn_chat_send).performClick();
        until(() -> newest().nMsgId > 0);
        // A read packet from Bob for Ann's message id must turn its status icon into ic_checker2.
        peer.send(ann.jid, XMPMessageParser.makeReadPacket(newest().nMsgId).toString());
        until(() -> shadowOf(((ImageView) row(chat, 0).findViewById(R.id.iv_chat_msg_status)).getDrawable()).getCreatedFromResId() == R.drawable.ic_checker2);
    }

    @Test
    public void retractOne() throws Exception {
        ChatActivity chat = openChat();
        connect();
        type(chat, "second");
        chat.findViewById(R.id.btn_chat_send).performClick();
        until(() -> newest().nMsgId > 0);
        int id = newest().nMsgId;
        // Retracting asks first. After confirming, the peer gets a kACTION 3 packet, the message
        // leaves the list and the backend marks it retracted.
        row(chat, 0).findViewById(R.id.text_msg_retract).performClick();
        assertEquals("Retract Message?", ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        Backend.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        until(() -> packets(3) == 1 && app().mChatList.isEmpty());
        assertEquals(1, backend.messages().stream().filter(m -> m.id == id).findFirst().get().retracted);
    }

    @Test
    public void stoppedServiceStopsConnecting() throws Exception {
        // A service that is created and then destroyed without a start must pass without error.
        Robolectric.buildService(XMPConnectionService.class).create().destroy();  // before its thread began
        // nothing answers on this loopback address, so each connect fails and is tried again
        String host = System.getProperty("dorvira.xmpp.host");
        System.setProperty("dorvira.xmpp.host", "127.0.0.2");
        try {
            ServiceController<XMPConnectionService> service = Robolectric.buildService(XMPConnectionService.class).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 20000;
            // Two attempts show that the retry is running. Device and real time advance 1 s per
            // turn, for at most 20 s of real time.
            while (connectAttempts() < 2) {
                assertTrue(System.currentTimeMillis() < end);
                passTime(1000);
            }
            // After destroy, one second is allowed for any attempt already under way. The count
            // must then stay the same over the next second.
            service.destroy();
            passTime(1000);
            long stopped = connectAttempts();
            passTime(1000);
            assertEquals(stopped, connectAttempts());
        } finally {
            System.setProperty("dorvira.xmpp.host", host);
        }
    }
}

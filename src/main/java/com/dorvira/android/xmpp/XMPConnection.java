/*
 * Wraps one Smack XMPP TCP connection for chat: the constructor reads the account name, password
 * and resource from the default shared preferences, and connect() builds the configuration,
 * connects, logs in, turns on automatic reconnection and routes every chat's incoming messages to
 * EventBus events. The class is also the connection's own ConnectionListener, so each lifecycle
 * callback writes the shared static XMPConnectionService.sConnectionState and posts a refresh
 * event. connect() must run before sendMessage or sendTyping. disconnect() clears mConnection
 * first, and connectionClosed reads that field to decide whether to reconnect.
 */
package com.dorvira.android.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvira.android.eventbus.RefreshEvent;
import com.dorvira.android.eventbus.XmessageEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jxmpp.jid.Jid;

public class XMPConnection implements ConnectionListener {
    private static final String TAG = "XMPConnection";
    private final Context mApplicationContext;
    private final String mUsername;
    private final String mPassword;
    private final String mServiceName;
    private final String mResource;
    /**
     * Null before connect() and after disconnect(); each connect() call replaces it with a new
     * connection object.
     */
    private XMPPTCPConnection mConnection;
    /**
     * Built in connect(); the same instance is attached to every chat the ChatManager creates.
     */
    private ChatMessageListener messageListener;
    private BroadcastReceiver uiThreadMessageReceiver;
    private RosterListener rosterListenr = new RosterListener() {
        @Override
        public void entriesAdded(Collection<Jid> addresses) {
        }

        @Override
        public void entriesDeleted(Collection<Jid> addresses) {
        }

        @Override
        public void entriesUpdated(Collection<Jid> addresses) {
        }

        @Override
        public void presenceChanged(Presence presence) {
        }
    };

    /**
     * Keeps the application context rather than the given one, so holding this object does not
     * keep an Activity or Service alive. Missing preferences become empty strings, and nothing is
     * checked here, so bad credentials only fail in connect().
     */
    public XMPConnection(Context context) {
        Log.d(TAG,"Constructor");
        mApplicationContext = context.getApplicationContext();
        mUsername = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("pc_jid", "");
        mPassword = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("pc_jpwd", "");
        mResource = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("pc_resource", "");
        mServiceName = "service.example";
    }

    /**
     * Blocking; exceptions from DNS lookup, connect or login reach the caller, which is expected
     * to retry.
     */
    public void connect() throws IOException, XMPPException, SmackException, Exception {

        Log.d(TAG, "Connecting to server " + mServiceName);
        Log.d(TAG, "Connecting to ofuser " + mUsername + " " + mResource);

        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();

        builder.setSendPresence(true);
        builder.setHost("service.example");
        builder.setXmppDomain("service.example");
        // The host comes from a system property, with a fallback, and is resolved here by a
        // blocking DNS lookup, so an unknown host fails with an IOException before any socket
        // opens.
        builder.setHostAddress(InetAddress.getByName(System.getProperty("dorvira.xmpp.host", "host.example")));
        // Required mode makes the connection fail unless TLS is negotiated.
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setUsernameAndPassword(mUsername, mPassword);
        builder.setResource(mResource);
        builder.setPort(5222);

        builder.setDebuggerEnabled(false);

        // These are static defaults, so they must be set before the connection below is
        // constructed to apply to it.
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);
        XMPPTCPConnection.setUseStreamManagementDefault(true);

        mConnection = new XMPPTCPConnection(builder.build());
        // Registered before connect() so that connected() and authenticated() fire for this first
        // attempt.
        mConnection.addConnectionListener(this);
        mConnection.connect();
        mConnection.login();


        // setEnabledPerDefault covers connections created later; enableAutomaticReconnection
        // covers this one.
        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(mConnection);
        ReconnectionManager.setEnabledPerDefault(true);
        reconnectionManager.enableAutomaticReconnection();

        // A message with a body is posted with its body only; a bodyless message carrying a
        // chat-state extension is posted with the sender and the state; a message with neither
        // posts nothing.
        messageListener = new ChatMessageListener() {
            public void processMessage(Chat chat, Message message) {
                Log.d(TAG, "message.getBody() :" + message.getBody());
                Log.d(TAG, "message.getFrom() :" + message.getFrom());
                String from = message.getFrom().toString();
                // For example "alice@host/phone" becomes "alice@host"; the bare address is only
                // used in the chat-state branch.
                if (from.contains("/")) {//remove the resource attached to the jid
                    from = from.split("/")[0];
                    Log.d(TAG, "The real jid is :" + from);
                }
                //a message with a body
                if (message.getBody() != null) {
                    final String body = message.getBody();
                    XmessageEvent event = new XmessageEvent(XmessageEvent.XMSG_CHAT, body);

                    EventBus.getDefault().post(event);

                }
                else if (message.getExtension(ChatStateExtension.NAMESPACE) != null) {
                    // The extension found under the chat-state namespace is read as a
                    // ChatStateExtension to get the state.
                    ChatState st = ((ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE)).getChatState();
                    RefreshEvent event = new RefreshEvent(RefreshEvent.EVENT_TYPING_CHAT);
                    event.mData = new HashMap<>();
                    event.mData.put("jid", from);
                    event.mData.put("state",st.toString());
                    EventBus.getDefault().post(event);

                }
            }
        };

        // Chats created locally and remotely get the same listener, so messages from any partner
        // reach processMessage.
        ChatManager.getInstanceFor(mConnection).addChatListener(new ChatManagerListener() {
                                                                    @Override
                                                                    public void chatCreated(Chat chat, boolean createdLocally) {
                                                                        chat.addMessageListener(messageListener);
                                                                    }
                                                                }
        );

    }

    public void disconnect() {
        Log.d(TAG, "Disconnecting from serser " + mServiceName);
        // Cleared first: connectionClosed, which the library calls from disconnect, then does not reconnect
        XMPPTCPConnection connection = mConnection;
        mConnection = null;
        try {
            if (connection != null)
                connection.disconnect();
        } catch (Exception e) {
            // If closing throws, the shared state is still set to DISCONNECTED here.
            XMPConnectionService.sConnectionState = ConnectionState.DISCONNECTED;
            e.printStackTrace();
        }
    }

    public boolean sendTyping(String username, ChatState st){
        Message msg = new Message();
        msg.setType(Message.Type.chat);
        msg.setTo(username + "@service.example");
        msg.addExtension(new ChatStateExtension(st));
        try{
            mConnection.sendPacket(msg);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns false when there is no live connection or when setting the body or sending throws;
     * true only means sendPacket returned without throwing.
     */
    public boolean sendMessage(String username, String body) {
        if (mConnection == null || !mConnection.isConnected())
            return false;
        Message msg = new Message();

        msg.setTo(username + "@service.example");
        msg.setType(Message.Type.chat);

        try {
            msg.setBody(body);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            mConnection.sendPacket(msg);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void connected(XMPPConnection connection) {
        // Only the state changes here; the refresh event is posted once authenticated() runs.
        XMPConnectionService.sConnectionState = ConnectionState.CONNECTED;
        Log.d(TAG, "Connected Successfully");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        XMPConnectionService.sConnectionState = ConnectionState.CONNECTED;
        Log.d(TAG, "Authenticated Successfully");
        ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(true);
        PingManager pingManager = PingManager.getInstanceFor(connection);
        // Interval in seconds.
        pingManager.setPingInterval(10);
        // If any ping throws, the try block ends early and the failure listener is not registered
        // for this authentication.
        try {
            pingManager.pingMyServer();
            pingManager.pingMyServer(true, 10);
            pingManager.pingServerIfNecessary();
            pingManager.registerPingFailedListener(pingFailedListener);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Posted even when the pings above threw.
        sendConnectionStateEvent();
    }

    // One listener for every authentication of a connection, so that each reconnection does not add another
    private final PingFailedListener pingFailedListener = new PingFailedListener() {
        @Override
        public void pingFailed() {
            // disconnect() nulls mConnection first, so connectionClosed does not also reconnect;
            // connect() then builds a fresh connection, and if it throws nothing retries from
            // here.
            disconnect();//disconnect and then reconnect
            try {
                connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void connectionClosed() {
        XMPConnectionService.sConnectionState = ConnectionState.DISCONNECTED;
        Log.d(TAG, "Connection Closed");
        sendConnectionStateEvent();
        try {
            if (mConnection != null) mConnection.connect();
        } catch (SmackException | IOException | XMPPException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        XMPConnectionService.sConnectionState = ConnectionState.DISCONNECTED;
        Log.d(TAG, "ConnectionClosedOnError, error " + e.toString());
        sendConnectionStateEvent();
        try {
            mConnection.connect();
        } catch (SmackException | IOException | XMPPException | InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
        // The ReconnectionManager is counting down to its next attempt; seconds is that delay.
        XMPConnectionService.sConnectionState = ConnectionState.CONNECTING;
        Log.d(TAG, "ReconnectingIn () " + seconds);
        sendConnectionStateEvent();
    }

    @Override
    public void reconnectionSuccessful() {
        XMPConnectionService.sConnectionState = ConnectionState.CONNECTED;
        Log.d(TAG, "ReconnectionSuccessful()");
        sendConnectionStateEvent();
    }

    @Override
    public void reconnectionFailed(Exception e) {
        XMPConnectionService.sConnectionState = ConnectionState.DISCONNECTED;
        Log.d(TAG, "ReconnectionFailed()");
        sendConnectionStateEvent();
        try {
            mConnection.connect();
        } catch (SmackException | IOException | XMPPException | InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    void sendConnectionStateEvent() {
        // The event carries only its type; receivers read the state from
        // XMPConnectionService.getState().
        RefreshEvent event = new RefreshEvent(RefreshEvent.EVENT_XMP_CONNECTION);
        EventBus.getDefault().post(event);
    }

    /**
     * Values written to XMPConnectionService.sConnectionState by the callbacks above.
     */
    public enum ConnectionState {
        CONNECTED, AUTHENTICATED, CONNECTING, DISCONNECTING, DISCONNECTED;
    }

    public enum LoggedInState {
        LOGGED_IN, LOGGED_OUT;
    }
}

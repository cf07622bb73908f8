/*
 * Connects one Smack client as the given user and records what reaches it. Each incoming message's
 * body goes to bodies and its chat state name to states, and tests poll both from their own
 * thread. The connection is made in the constructor and must be ended with close(). send and
 * sendState address users on the same domain by local part only.
 */
package com.dorvira.android;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The friend's device in a test: a Smack client on the backend stand-in's XMPP server, set up as the app sets up its own. */
public final class XmppPeer {
    /**
     * Filled on Smack's listener thread; a copy-on-write list lets a test read it while it grows.
     */
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    public final List<String> states = new CopyOnWriteArrayList<>();
    private XMPPTCPConnection connection;

    /**
     * Makes at most three connect-and-login attempts and rethrows the third failure.
     */
    public XmppPeer(String user, String password) throws Exception {
        // Vysper now and then leaves a STARTTLS unanswered; a new connection then gets through
        for (int attempt = 1; ; attempt++) {
            // The domain stays service.example while the host address is fixed to loopback port
            // 5222, so no name lookup is needed. TLS is required, as in the app.
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setHost("service.example").setXmppDomain("service.example")
                    .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setUsernameAndPassword(user, password).setResource("peer").build());
            // The listener is added before connect, so nothing that arrives after login is missed.
            // The filter passes only Message stanzas, which makes the cast sound.
            connection.addAsyncStanzaListener(stanza -> {
                Message message = (Message) stanza;
                if (message.getBody() != null) bodies.add(message.getBody());
                // One message may carry both a body and a chat state, and each is recorded on its
                // own.
                ChatStateExtension state = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
                if (state != null) states.add(state.getChatState().name());
            }, stanza -> stanza instanceof Message);
            try {
                connection.connect().login();
                return;
            } catch (Exception e) {
                // A failed connection is shut down before a fresh one is built. The fresh one gets
                // its own listener on the next turn.
                connection.instantShutdown();
                if (attempt == 3) throw e;
            }
        }
    }

    public void send(String toUser, String body) throws Exception {
        Message message = new Message(toUser + "@service.example", body);
        message.setType(Message.Type.chat);
        connection.sendStanza(message);
    }

    public void sendState(String toUser, ChatState state) throws Exception {
        // This stanza has no body, only the chat-state extension, so a receiver that sorts as this
        // class does records it in states alone.
        Message message = new Message();
        message.setTo(toUser + "@service.example");
        message.setType(Message.Type.chat);
        message.addExtension(new ChatStateExtension(state));
        connection.sendStanza(message);
    }

    public void close() {
        connection.instantShutdown();
    }
}

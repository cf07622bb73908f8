/*
 * Part of the backend stand-in: the XMPP server for service.example, an embedded Apache Vysper on
 * 127.0.0.1:5222 with TLS. Its key store (CN and SAN service.example) is made at run time with
 * keytool and also serves as this JVM's trust store, so the app trusts the certificate.
 */
package com.dorvira.backend;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;

public class XmppServer {
    public static final int PORT = 5222;

    private XMPPServer server;
    private AccountManagement accounts;
    private File keyStore;
    private final String storePassword = UUID.randomUUID().toString();

    /** Vysper's own TCPEndpoint binds every address; this one binds the loopback only. */
    static class LoopbackEndpoint implements Endpoint {
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext serverRuntimeContext) {
            context = serverRuntimeContext;
        }

        @Override
        public void start() throws IOException {
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            acceptor.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter();
            adapter.setServerRuntimeContext(context);
            acceptor.setHandler(adapter);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress("127.0.0.1", PORT));
        }

        @Override
        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }

    public void start() throws Exception {
        keyStore = File.createTempFile("vysper", ".jks");
        keyStore.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "xmpp", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + BackendStandIn.XMPP_DOMAIN, "-ext", "SAN=dns:" + BackendStandIn.XMPP_DOMAIN,
                "-validity", "30", "-keystore", keyStore.getPath(), "-storetype", "JKS",
                "-storepass", storePassword, "-keypass", storePassword).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", storePassword);

        StorageProviderRegistry registry = new MemoryStorageProviderRegistry();
        registry.add(new MemoryOfflineStorageProvider());
        accounts = (AccountManagement) registry.retrieve(AccountManagement.class);
        server = new XMPPServer(BackendStandIn.XMPP_DOMAIN);
        server.setStorageProviderRegistry(registry);
        server.addEndpoint(new LoopbackEndpoint());
        server.setTLSCertificateInfo(keyStore, storePassword);
        server.start();
        server.addModule(new XmppPingModule());
    }

    public String trustStore() {
        return keyStore.getPath() + " (password " + storePassword + ")";
    }

    public void addUser(String jid, String password) {
        try {
            accounts.addUser(EntityImpl.parseUnchecked(jid), password);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop();
        keyStore.delete();
    }
}

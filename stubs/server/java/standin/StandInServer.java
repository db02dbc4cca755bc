// Stands in for the app's backend (REST, DS publish, realtime socket, file host) and the outside HTTP
// APIs it calls, in memory, behind one local HTTP proxy port (plain requests and CONNECT tunnels).
package standin;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandInServer {

    /** Every host the app names; all of them are in the certificate. */
    static final String[] HOSTS = {"prod.app.example", "ds.app.example", "socket.chat-service.example",
            "files.example", "app.example", "api.example", "prod.service.example", "prod.company.example",
            "app.formhost.example", "web.messenger.example", "webchannel.vendor.example",
            "staging-webchannel.vendor.example", "maps.googleapis.com", "www.googleapis.com", "en.wikipedia.org",
            "upload.wikimedia.org", "api.yelp.com", "s3-media.yelpcdn.com", "api.imgflip.com", "i.imgflip.com",
            "api.giphy.com", "media.giphy.com", "webservices.amazon.com", "images-na.ssl-images-amazon.com",
            "www.chatapp.example", "www.app-host.example", "help-center.example", "company.example",
            "verification.sinch.example"};
    private static final String PASSWORD = "stand-in";
    private static File sKeyDir;

    private final Server mJetty;
    private final ServerSocket mFront;
    private final int mPlainPort, mTlsPort;
    final Backend mBackend = new Backend();

    private StandInServer(int port) throws Exception {
        File keys = keys();
        QueuedThreadPool pool = new QueuedThreadPool(200, 8);
        pool.setDaemon(true);
        pool.setName("stand-in");
        mJetty = new Server(pool);
        ServerConnector plain = new ServerConnector(mJetty);
        plain.setHost("127.0.0.1");
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(new File(keys, "server.p12").getPath());
        ssl.setKeyStorePassword(PASSWORD);
        ssl.setKeyStoreType("PKCS12");
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer(false));
        ServerConnector tls = new ServerConnector(mJetty, new SslConnectionFactory(ssl, "http/1.1"),
                new HttpConnectionFactory(https));
        tls.setHost("127.0.0.1");
        mJetty.addConnector(plain);
        mJetty.addConnector(tls);
        OutsideApis outside = new OutsideApis(mBackend);
        mJetty.setHandler(mBackend.mRealtime.handler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res)
                    throws IOException {
                base.setHandled(true);
                String host = String.valueOf(base.getServerName()).toLowerCase();
                if (!mBackend.handle(host, target, base, res) && !outside.handle(host, target, base, res)) {
                    Backend.send(res, 404, "text/plain", ("no route for " + host + target).getBytes());
                }
            }
        }));
        mJetty.start();
        mPlainPort = plain.getLocalPort();
        mTlsPort = tls.getLocalPort();
        mFront = new ServerSocket(port, 100, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "stand-in-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server on the given port (0 = a free one) and makes this JVM trust its certificate. */
    public static StandInServer start(int port) throws Exception {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        StandInServer server = new StandInServer(port);
        System.setProperty("javax.net.ssl.trustStore", new File(sKeyDir, "trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.out.println("Stand-in server: proxy on 127.0.0.1:" + server.port());
        return server;
    }

    public int port() {
        return mFront.getLocalPort();
    }

    /** The PIN that the sign-up "SMS" for this phone number carries, or null. */
    public String pinFor(String phone) {
        return mBackend.pinFor(phone);
    }

    /** The caller id of the flash call placed to this phone number, or null. */
    public String flashCallFrom(String phone) {
        return mBackend.flashCallFrom(phone);
    }

    /** Sets the service's clock this many milliseconds ahead of the devices' (0: the same); its time tokens follow it. */
    public void clockAhead(long millis) {
        mBackend.mClockAhead = millis;
    }

    /** Whether the user's app has joined its realtime topic of this kind ("messages", "me", ...). */
    public boolean joined(String layerId, String kind) {
        return mBackend.mRealtime.joined(layerId, kind);
    }

    /** The address book that a user's app sent (POST and PUT /contacts), as JSON. */
    public String addressBook(String layerId) {
        return mBackend.addressBook(layerId);
    }

    public java.util.List<String> messagesTo(String receiver) {
        return mBackend.messagesTo(receiver);
    }

    /** What the server keeps for a user's topic of this kind ("control", "messages", ...), oldest first. */
    public java.util.List<com.google.gson.JsonObject> pushes(String layerId, String kind) {
        return mBackend.replay(mBackend.userByLayerId(layerId), kind, 0);
    }

    /** What a user's devices registered (activation, PUT /devices/register_version.json), by device id, as JSON. */
    public String devices(String layerId) {
        return mBackend.devices(layerId);
    }

    /** Drops the user's realtime connections; the app is to connect again by itself. */
    public void drop(String layerId) {
        mBackend.mRealtime.drop(layerId);
    }

    public void stop() throws Exception {
        mFront.close();
        mJetty.stop();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server running; the app reaches it with -Dalrerel.server=127.0.0.1:"
                + server.port());
        server.mJetty.join();
    }

    /** Changes a bot as its developer would (JSON: disabled, description, actions); users who see it are told. */
    public void changeBot(String uuid, String json) {
        mBackend.changeBot(uuid, new com.google.gson.JsonParser().parse(json).getAsJsonObject());
    }

    /** A bot (by uuid) writes to a user (by layer id), as its developer's service would. */
    public void botSays(String uuid, String layerId, String text) {
        mBackend.botSays(uuid, layerId, text);
    }

    /** One key pair for all hosts, made once per JVM with the JDK's keytool. */
    private static synchronized File keys() throws Exception {
        if (sKeyDir == null) {
            File dir = Files.createTempDirectory("stand-in-tls").toFile();
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
            for (String host : HOSTS) {
                san.append(",dns:").append(host);
            }
            keytool(dir, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity",
                    "3650", "-dname", "CN=stand-in", "-ext", san.toString(), "-keystore", "server.p12");
            keytool(dir, "-exportcert", "-alias", "stand-in", "-keystore", "server.p12", "-file", "server.cer");
            keytool(dir, "-importcert", "-noprompt", "-alias", "stand-in", "-file", "server.cer", "-keystore",
                    "trust.p12");
            sKeyDir = dir;
        }
        return sKeyDir;
    }

    private static void keytool(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        System.arraycopy(new String[]{"-storetype", "PKCS12", "-storepass", PASSWORD}, 0, cmd, args.length + 1, 4);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    private void acceptLoop() {
        while (!mFront.isClosed()) {
            try {
                Socket client = mFront.accept();
                Thread t = new Thread(() -> front(client), "stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Reads the request head: CONNECT opens a tunnel to the TLS connector, anything else goes to plain HTTP. */
    private void front(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, state = 0;
            while (state < 4 && (b = in.read()) >= 0) {
                head.write(b);
                state = (b == '\r' && state % 2 == 0) || (b == '\n' && state % 2 == 1) ? state + 1 : 0;
            }
            String text = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
            Socket upstream;
            if (text.startsWith("CONNECT ")) {
                upstream = new Socket("127.0.0.1", mTlsPort);
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            } else {
                upstream = new Socket("127.0.0.1", mPlainPort);
                upstream.getOutputStream().write(head.toByteArray());
            }
            AtomicInteger open = new AtomicInteger(2);
            Thread back = new Thread(() -> pipe(upstream, client, open), "stand-in-pipe");
            back.setDaemon(true);
            back.start();
            pipe(client, upstream, open);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Copies one direction; the second direction to end closes both sockets. */
    private static void pipe(Socket from, Socket to, AtomicInteger open) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            open.set(1);
        }
        if (open.decrementAndGet() == 0) {
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}

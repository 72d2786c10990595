/*
 * Runs the web application in an embedded Jetty server on a temporary copy of the application
 * home. It signs the administrator in over HTTP and opens WebSocket clients to /tech_websocket,
 * either carrying that session's cookie or carrying none. Each test sets the concurrent-login
 * logon setting and opens a socket for a first session. It then signs in again and polls what the
 * socket received. The server, the copied home, the saved system properties and the bound port are
 * shared between class setup, the tests and teardown through static fields.
 */
package com.adventnet.sym.adsm.common.server.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

/**
 * The web application with its /tech_websocket endpoint (registered by WebSocketInitializer, found
 * by its annotation); the administrator signs in through /j_security_check, and a second sign-in
 * alerts the socket of his first session.
 */
public class TechnicianWebSocketTest {

    private static Server server;
    private static Path home;
    /**
     * A snapshot taken before the home properties are overridden; stopTheWebApplication restores
     * it.
     */
    private static Properties saved;
    /**
     * The port the connector actually bound. It is read after start because the server is created
     * with port 0.
     */
    private static int port;

    @BeforeClass
    public static void startTheWebApplication() throws Exception {
        home = Files.createTempDirectory("home");
        // The application works on a copy, so writing handshake.conf below leaves the configured
        // home untouched.
        FileUtils.copyDirectory(new File(System.getProperty("app.home")), home.toFile());
        // Binding port 0 lets the operating system choose a free port. The socket is closed when
        // the try block ends, so the port is released before the application reads it from
        // handshake.conf.
        try (ServerSocket free = new ServerSocket(0)) {
            Files.write(home.resolve("conf/handshake.conf"), ("port=" + free.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        saved = (Properties) System.getProperties().clone();
        // These are set before server.start, which is where the web application initialises.
        System.setProperty("app.home", home.toString());
        System.setProperty("server.home", home.toString());
        System.setProperty("server.dir", home.toString());
        server = new Server(0);
        WebAppContext context = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/");
        // The test's class path is searched first, so classes such as ADSMPersUtil, which the
        // tests call directly, resolve to the same classes the web application uses.
        context.setParentLoaderPriority(true);
        // A failing web application start then throws from server.start instead of leaving an
        // unavailable context behind.
        context.setThrowUnavailableOnStartupException(true);
        context.setConfigurationDiscovered(true);
        context.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", "NONE");
        // target/classes is added as a container resource, so the annotation scan enabled above
        // also covers the compiled main classes; the jar pattern limits which WEB-INF jars are
        // scanned.
        context.getMetaData().addContainerResource(org.eclipse.jetty.util.resource.Resource.newResource(new File("target/classes")));
        server.setHandler(context);
        server.start();
        // The only connector is the one that new Server(0) created.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopTheWebApplication() throws Exception {
        server.stop();
        System.setProperties(saved);
        FileUtils.deleteDirectory(home.toFile());
    }

    /** Signs the built-in administrator in through the program's sign-in, in a new session; gives that session's cookie. */
    private static String signIn() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/j_security_check").openConnection();
        connection.setDoOutput(true);
        // The domainName value is URL-encoded because the constant is sent inside a form body.
        connection.getOutputStream().write(("j_username=admin&j_password=admin&AUTHRULE_NAME=ADAuthenticator&domainName="
                + URLEncoder.encode(ADMPADAuthenticator.ADMP_AUTHENTICATION, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The raw reply is the assertion message, so a failed sign-in shows what the server
        // answered.
        assertEquals(answer, "success", new JSONObject(answer).getString("status"));
        String cookie = connection.getHeaderField("Set-Cookie");
        // Keeps only the name=value part of the first Set-Cookie header and drops attributes such
        // as Path. A missing header throws NullPointerException, and a header without ';' throws
        // StringIndexOutOfBoundsException.
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /**
     * With a non-null cookie the handshake request carries it, which lets the server tie the
     * socket to that HTTP session; null sends no Cookie header. Incoming text messages are added
     * to received on the container's thread, and the tests poll that queue.
     */
    private static Session connect(final String cookie, final BlockingQueue<String> received) throws Exception {
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
            @Override
            public void beforeRequest(Map<String, List<String>> headers) {
                if (cookie != null) {
                    headers.put("Cookie", Arrays.asList(cookie));
                }
            }
        }).build();
        return container.connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig endpointConfig) {
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    public void onMessage(String message) {
                        received.add(message);
                    }
                });
            }
        }, config, new URI("ws://localhost:" + port + "/tech_websocket"));
    }

    @Test
    public void aSecondSignInAlertsTheTechniciansOpenSocketOnly() throws Exception {
        // The setting is stored, so it outlives the test; each test sets it explicitly, which
        // keeps the tests independent of their order.
        ADSMPersUtil.updateLogonParameter("NOTIFY_CONCURRENT_LOGIN", "true");
        BlockingQueue<String> first = new LinkedBlockingQueue<String>();
        BlockingQueue<String> anonymous = new LinkedBlockingQueue<String>();
        // The first session's socket must be open before the second sign-in, or there is nothing
        // to alert.
        Session firstSocket = connect(signIn(), first);
        Session anonymousSocket = connect(null, anonymous);
        try {
            signIn();
            assertEquals("Alert: 127.0.0.1", first.poll(10, TimeUnit.SECONDS));
            // By this point the alert has already arrived, so a short 500 ms wait is enough to
            // bound the negative check.
            assertNull("a socket without a signed-in session hears nothing", anonymous.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            // The sockets are closed in finally, so a failed assertion does not leave them open
            // for the next test.
            firstSocket.close();
            anonymousSocket.close();
        }
    }

    @Test
    public void noAlertWhenTheLogonSettingIsOff() throws Exception {
        ADSMPersUtil.updateLogonParameter("NOTIFY_CONCURRENT_LOGIN", "false");
        BlockingQueue<String> first = new LinkedBlockingQueue<String>();
        Session firstSocket = connect(signIn(), first);
        try {
            signIn();
            // Null means nothing arrived within one second.
            assertNull(first.poll(1, TimeUnit.SECONDS));
        } finally {
            firstSocket.close();
        }
    }
}

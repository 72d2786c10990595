package com.adventnet.sym.adsm.common.server.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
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
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

/**
 * The web application with its /tech_websocket endpoint (registered by WebSocketInitializer, found
 * by its annotation); a stand-in for the sign-in (/test-login) gives a session the technician's
 * login id and client address and, when asked, tells the technician's other sessions about it.
 */
public class TechnicianWebSocketTest {

    private static Server server;
    private static Path home;
    private static Properties saved;
    private static int port;

    /** Signs a technician in: a new session with his login id; notify=true alerts his other sessions. */
    public static class SignInServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            HttpSession session = request.getSession(true);
            session.setAttribute("ADMP_SESSION_LOGIN_ID", Long.valueOf(request.getParameter("loginId")));
            session.setAttribute("CLIENT_IP", request.getParameter("ip"));
            session.setAttribute("USER_LOCALE", Locale.US);
            if ("true".equals(request.getParameter("notify"))) {
                TechnicianWebSocket.sendConcurrentMessage(session);
            }
            response.getWriter().print("ok");
        }
    }

    @BeforeClass
    public static void startTheWebApplication() throws Exception {
        home = Files.createTempDirectory("home");
        FileUtils.copyDirectory(new File(System.getProperty("app.home")), home.toFile());
        try (ServerSocket free = new ServerSocket(0)) {
            Files.write(home.resolve("conf/handshake.conf"), ("port=" + free.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        saved = (Properties) System.getProperties().clone();
        System.setProperty("app.home", home.toString());
        System.setProperty("server.home", home.toString());
        System.setProperty("server.dir", home.toString());
        server = new Server(0);
        WebAppContext context = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/");
        context.setParentLoaderPriority(true);
        context.setThrowUnavailableOnStartupException(true);
        context.setConfigurationDiscovered(true);
        context.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", "NONE");
        context.getMetaData().addContainerResource(org.eclipse.jetty.util.resource.Resource.newResource(new File("target/classes")));
        context.addServlet(new ServletHolder(new SignInServlet()), "/test-login");
        server.setHandler(context);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopTheWebApplication() throws Exception {
        server.stop();
        System.setProperties(saved);
        FileUtils.deleteDirectory(home.toFile());
    }

    private static String signIn(long loginId, String ip, boolean notify) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/test-login?loginId=" + loginId + "&ip=" + ip + "&notify=" + notify).openConnection();
        assertEquals(200, connection.getResponseCode());
        String cookie = connection.getHeaderField("Set-Cookie");
        return cookie.substring(0, cookie.indexOf(';'));
    }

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
        ADSMPersUtil.updateLogonParameter("NOTIFY_CONCURRENT_LOGIN", "true");
        BlockingQueue<String> first = new LinkedBlockingQueue<String>();
        BlockingQueue<String> anonymous = new LinkedBlockingQueue<String>();
        Session firstSocket = connect(signIn(42L, "10.1.1.1", false), first);
        Session anonymousSocket = connect(null, anonymous);
        try {
            signIn(42L, "10.2.2.2", true);
            assertEquals("Alert: 10.2.2.2", first.poll(10, TimeUnit.SECONDS));
            assertNull("a socket without a signed-in session hears nothing", anonymous.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            firstSocket.close();
            anonymousSocket.close();
        }
    }

    @Test
    public void noAlertWhenTheLogonSettingIsOff() throws Exception {
        ADSMPersUtil.updateLogonParameter("NOTIFY_CONCURRENT_LOGIN", "false");
        BlockingQueue<String> first = new LinkedBlockingQueue<String>();
        Session firstSocket = connect(signIn(43L, "10.1.1.1", false), first);
        try {
            signIn(43L, "10.3.3.3", true);
            assertNull(first.poll(1, TimeUnit.SECONDS));
        } finally {
            firstSocket.close();
        }
    }
}

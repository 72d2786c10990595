package com.adventnet.sym.adsm.common.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Scheduler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPException;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.net.handshake.HandShakeServer;
import com.zoho.net.handshake.HandShakeUtil;

/**
 * The program's start, declared in web.xml: reads the server home (system property server.home, or
 * app.home), and sets the product's services going in order.
 */
public class ADMPStartupListener implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(ADMPStartupListener.class.getName());

    private static HandShakeServer handShakeServer;

    private static InMemoryDirectoryServer directoryStandIn;

    private static final java.util.List<standin.HostStandIn> hostStandIns = new java.util.ArrayList<standin.HostStandIn>();

    @Override
    public void contextInitialized(ServletContextEvent event) {
        String serverHome = System.getProperty("server.home", System.getProperty("app.home"));
        LOGGER.log(Level.INFO, "Starting with server home {0}", serverHome);
        try {
            start(serverHome);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The start failed", e);
            throw new IllegalStateException("The start failed", e);
        }
    }

    /** The steps of the start, in order; also run by tests that need the program as it starts. */
    public static void start(String serverHome) throws Exception {
        // the persistence layer: database from conf/database_params.conf, tables of schema/*.sql (issue 3)
        PersistenceInitializer.initialize(serverHome);
        // the handshake server that RuntimePatchUpdaterRequest talks to (issue 2)
        if (handShakeServer == null) {
            handShakeServer = new HandShakeServer(HandShakeUtil.getPort()).start();
        }
        // issue 5: the stand-ins of the domain controller and the other hosts whose ports conf/standins.conf gives
        startStandIns(serverHome);
        // issue 6: the security library's settings and timers (lock clean-up, threat feed)
        SecurityFilterProperties.initialize(serverHome);
        // issue 7: the task engine, which runs the scheduled tasks (schema/p7-taskengine.sql); system property taskengine.poll.seconds
        Scheduler.start(Long.getLong("taskengine.poll.seconds", 30L));
    }

    /**
     * Starts, once, the stand-ins whose ports conf/standins.conf names: directory.port
     * (standin.DomainControllerStandIn), fileserver.port, exchange.port, graph.port, google.port
     * and llm.port (the host stand-ins that conf/hosts.conf points the program at). A stand-in
     * whose port is taken is logged and left out.
     */
    private static synchronized void startStandIns(String serverHome) throws Exception {
        File conf = new File(serverHome, "conf" + File.separator + "standins.conf");
        if (!conf.isFile()) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            settings.load(in);
        }
        String port = settings.getProperty("directory.port");
        if (directoryStandIn == null && port != null && !port.trim().isEmpty()) {
            try {
                directoryStandIn = standin.DomainControllerStandIn.start(Integer.parseInt(port.trim()));
            } catch (LDAPException e) {
                LOGGER.log(Level.SEVERE, "The domain controller stand-in could not listen on port " + port.trim(), e);
            }
        }
        if (!hostStandIns.isEmpty()) {
            return;
        }
        String[][] hosts = { { "fileserver.port", "standin.FileServerStandIn" }, { "exchange.port", "standin.ExchangeStandIn" },
                { "graph.port", "standin.GraphStandIn" }, { "google.port", "standin.GoogleDirectoryStandIn" },
                // issue 13: the language-model service of the AI assistant
                { "llm.port", "standin.LanguageModelStandIn" } };
        for (String[] host : hosts) {
            String hostPort = settings.getProperty(host[0]);
            if (hostPort == null || hostPort.trim().isEmpty()) {
                continue;
            }
            try {
                standin.HostStandIn standIn = (standin.HostStandIn) Class.forName(host[1]).getDeclaredConstructor().newInstance();
                standIn.listen(Integer.parseInt(hostPort.trim()));
                hostStandIns.add(standIn);
            } catch (java.io.IOException | ReflectiveOperationException e) {
                LOGGER.log(Level.SEVERE, host[1] + " could not listen on port " + hostPort.trim(), e);
            }
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        try {
            if (handShakeServer != null) {
                handShakeServer.stop();
                handShakeServer = null;
            }
            if (directoryStandIn != null) {
                directoryStandIn.shutDown(true);
                directoryStandIn = null;
            }
            synchronized (ADMPStartupListener.class) {
                for (standin.HostStandIn standIn : hostStandIns) {
                    standIn.stop();
                }
                hostStandIns.clear();
            }
            Scheduler.stop();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The stop failed", e);
        }
    }
}

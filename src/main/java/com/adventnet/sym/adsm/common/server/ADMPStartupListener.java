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
        // issue 5: the domain controller stand-in, when conf/standins.conf gives its port
        if (directoryStandIn == null) {
            directoryStandIn = startDirectoryStandIn(serverHome);
        }
        // issue 6: the security library's settings and timers (lock clean-up, threat feed)
        SecurityFilterProperties.initialize(serverHome);
        // issue 7: the task engine, which runs the scheduled tasks (schema/p7-taskengine.sql); system property taskengine.poll.seconds
        Scheduler.start(Long.getLong("taskengine.poll.seconds", 30L));
    }

    /**
     * Starts standin.DomainControllerStandIn on the port that conf/standins.conf names as
     * directory.port; null when the setting is not there or the port is taken.
     */
    private static InMemoryDirectoryServer startDirectoryStandIn(String serverHome) throws Exception {
        File conf = new File(serverHome, "conf" + File.separator + "standins.conf");
        if (!conf.isFile()) {
            return null;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            settings.load(in);
        }
        String port = settings.getProperty("directory.port");
        if (port == null || port.trim().isEmpty()) {
            return null;
        }
        try {
            return standin.DomainControllerStandIn.start(Integer.parseInt(port.trim()));
        } catch (LDAPException e) {
            LOGGER.log(Level.SEVERE, "The domain controller stand-in could not listen on port " + port.trim(), e);
            return null;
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
            Scheduler.stop();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The stop failed", e);
        }
    }
}

package com.adventnet.sym.adsm.common.server;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.net.handshake.HandShakeServer;
import com.zoho.net.handshake.HandShakeUtil;

/**
 * The program's start, declared in web.xml: reads the server home (system property server.home, or
 * app.home), and sets the product's services going in order.
 */
public class ADMPStartupListener implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(ADMPStartupListener.class.getName());

    private static HandShakeServer handShakeServer;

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
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        try {
            if (handShakeServer != null) {
                handShakeServer.stop();
                handShakeServer = null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The stop failed", e);
        }
    }
}

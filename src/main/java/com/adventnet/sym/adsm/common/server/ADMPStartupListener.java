package com.adventnet.sym.adsm.common.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The program's start, declared in web.xml: reads the server home (system property server.home, or
 * app.home), and sets the product's services going in order.
 */
public class ADMPStartupListener implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(ADMPStartupListener.class.getName());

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
        // issue 5: the domain controller stand-in, when conf/standins.conf gives its port
        startDirectoryStandIn(serverHome);
    }

    /** Starts standin.DomainControllerStandIn on the port that conf/standins.conf names as directory.port. */
    private static void startDirectoryStandIn(String serverHome) throws Exception {
        File conf = new File(serverHome, "conf" + File.separator + "standins.conf");
        if (!conf.isFile()) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            settings.load(in);
        }
        String port = settings.getProperty("directory.port");
        if (port != null && !port.trim().isEmpty()) {
            standin.DomainControllerStandIn.start(Integer.parseInt(port.trim()));
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}

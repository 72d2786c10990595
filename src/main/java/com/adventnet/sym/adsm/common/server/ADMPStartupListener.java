package com.adventnet.sym.adsm.common.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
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
        // the persistence layer: database from conf/database_params.conf, tables of schema/*.sql
        PersistenceInitializer.initialize(serverHome);
        // the built-in administrator's account, when it is not there
        com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler.addDefaultAdministrator();
        // the handshake server that RuntimePatchUpdaterRequest talks to
        if (handShakeServer == null) {
            handShakeServer = new HandShakeServer(HandShakeUtil.getPort()).start();
        }
        // the stand-ins of the domain controller and the other hosts whose ports conf/standins.conf gives
        startStandIns(serverHome);
        // the sync of the configured domains into the database, on the sync engine's thread
        com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil.syncConfiguredDomains();
        // the security library's settings and timers (lock clean-up, threat feed)
        SecurityFilterProperties.initialize(serverHome);
        // the task engine, which runs the scheduled tasks (schema/10-taskengine.sql); system property taskengine.poll.seconds
        Scheduler.start(Long.getLong("taskengine.poll.seconds", 30L));
        // the attributes the enabled orchestration profiles test, which the trigger syncs before it evaluates them
        com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil.initializeProfileSyncAttributes();
        // the delayed-task runner, which runs the stored delayed tasks when due; system property delayedtask.poll.seconds
        com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil.start();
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
            if (directoryStandIn != null && settings.getProperty("directory.domain") != null) {
                configureStandInDomain(settings, directoryStandIn.getListenPort());
            }
        }
        if (!hostStandIns.isEmpty()) {
            return;
        }
        String[][] hosts = { { "fileserver.port", "standin.FileServerStandIn" }, { "exchange.port", "standin.ExchangeStandIn" },
                { "graph.port", "standin.GraphStandIn" }, { "google.port", "standin.GoogleDirectoryStandIn" },
                // the language-model service of the AI assistant
                { "llm.port", "standin.LanguageModelStandIn" } };
        for (String[] host : hosts) {
            String hostPort = settings.getProperty(host[0]);
            if (hostPort == null || hostPort.trim().isEmpty()) {
                continue;
            }
            try {
                standin.HostStandIn standIn = (standin.HostStandIn) Class.forName(host[1]).getDeclaredConstructor().newInstance();
                int listenPort = standIn.listen(Integer.parseInt(hostPort.trim()));
                hostStandIns.add(standIn);
                if (standIn instanceof standin.GraphStandIn) {
                    linkGraphStandIn(settings, listenPort);
                } else if (standIn instanceof standin.GoogleDirectoryStandIn) {
                    linkGoogleStandIn(settings, listenPort);
                }
            } catch (java.io.IOException | ReflectiveOperationException e) {
                LOGGER.log(Level.SEVERE, host[1] + " could not listen on port " + hostPort.trim(), e);
            }
        }
    }

    /**
     * Links the Graph stand-in's tenant (graph.tenant of conf/standins.conf, with the password
     * graph.password) to the stand-in domain directory.domain, unless the tenant is configured
     * already, and makes it a Microsoft 365 account (administrator graph.account, application
     * secret graph.secret) when it has none; the account gets the stand-in's current address on
     * this machine. The start calls it when the Graph stand-in listens; without graph.tenant or
     * directory.domain it does nothing.
     */
    public static void linkGraphStandIn(Properties settings, int port) {
        String tenant = settings.getProperty("graph.tenant", "").trim();
        String domain = settings.getProperty("directory.domain", "").trim();
        if (tenant.isEmpty() || domain.isEmpty()) {
            return;
        }
        try {
            Long waadDomainId = linkStandInTenant(tenant, domain, 3, CommonUtil.encrypt(settings.getProperty("graph.password", "")));
            linkStandInAccount("O365Accounts", waadDomainId, "GRAPH_ENDPOINT", "http://127.0.0.1:" + port, "ACCOUNT_NAME", settings.getProperty("graph.account", "admin@" + tenant).trim(),
                    "TENANT_NAME", tenant, "CLIENT_SECRET", settings.getProperty("graph.secret", "").trim());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The Graph stand-in's tenant " + tenant + " could not be linked", e);
        }
    }

    /**
     * Links the Google stand-in's Google Workspace account (primary domain google.domain of
     * conf/standins.conf, administrator google.admin, access token google.token) to the stand-in
     * domain directory.domain, unless the account is configured already; its Directory API gets the
     * stand-in's current address on this machine. The start calls it when the Google stand-in
     * listens; without google.domain or directory.domain it does nothing.
     */
    public static void linkGoogleStandIn(Properties settings, int port) {
        String account = settings.getProperty("google.domain", "").trim();
        String domain = settings.getProperty("directory.domain", "").trim();
        if (account.isEmpty() || domain.isEmpty()) {
            return;
        }
        try {
            Long waadDomainId = linkStandInTenant(account, domain, com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants.GOOGLE_APPS_APPID, null);
            linkStandInAccount("ADSMGAppsConfiguration", waadDomainId, "API_ROOT_URL", "http://127.0.0.1:" + port + "/", "DOMAIN_NAME", account,
                    "ADMIN_EMAIL", settings.getProperty("google.admin", "admin@" + account).trim(), "ACCESS_TOKEN", CommonUtil.encrypt(settings.getProperty("google.token", "").trim()));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The Google stand-in's account " + account + " could not be linked", e);
        }
    }

    /**
     * The account row of the tenant in the table (by WAAD_DOMAIN_ID) gets the stand-in's address in
     * addressColumn; a new row also gets the columns and values of newValues, in pairs.
     */
    private static void linkStandInAccount(String table, Long waadDomainId, String addressColumn, String address, Object... newValues) throws Exception {
        DataObject d = DataAccess.get(table, new Criteria(Column.getColumn(table, "WAAD_DOMAIN_ID"), waadDomainId, 0));
        Row r = d.isEmpty() ? new Row(table) : d.getFirstRow(table);
        r.set(addressColumn, address);
        if (d.isEmpty()) {
            r.set("WAAD_DOMAIN_ID", waadDomainId);
            for (int i = 0; i < newValues.length; i += 2) {
                r.set((String) newValues[i], newValues[i + 1]);
            }
            d.addRow(r);
        } else {
            d.updateRow(r);
        }
        DataAccess.update(d);
    }

    /**
     * The WAAD_DOMAIN_ID of the tenant (or Google Workspace account), added for the application
     * iamAppId when it is not configured; its link to the AD domain is added when it is not there.
     */
    private static Long linkStandInTenant(String tenant, String domain, int iamAppId, String password) throws Exception {
        DataObject d = DataAccess.get("ADSMWAADDomainConfiguration", new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"), tenant, 0, false));
        if (d.isEmpty()) {
            Row r = new Row("ADSMWAADDomainConfiguration");
            r.set("WAAD_TENANT_ID", tenant);
            r.set("IAMAPP_ID", Integer.valueOf(iamAppId));
            if (password != null) {
                r.set("WAAD_TENANT_PASSWD", password);
                r.set("DEFAULT_DOMAIN", tenant);
            }
            d.addRow(r);
            DataAccess.update(d);
        }
        Row tenantRow = d.getFirstRow("ADSMWAADDomainConfiguration");
        Criteria linked = new Criteria(Column.getColumn("ADSMADVsM365Tenants", "AD_DOMAIN_NAME"), domain, 0, false)
                .and(new Criteria(Column.getColumn("ADSMADVsM365Tenants", "WAAD_TENANT_ID"), tenantRow.get("WAAD_TENANT_ID"), 0));
        DataObject links = DataAccess.get("ADSMADVsM365Tenants", linked);
        if (links.isEmpty()) {
            Row link = new Row("ADSMADVsM365Tenants");
            link.set("AD_DOMAIN_NAME", domain);
            link.set("WAAD_TENANT_ID", tenantRow.get("WAAD_TENANT_ID"));
            links.addRow(link);
            DataAccess.update(links);
        }
        return (Long) tenantRow.get("WAAD_DOMAIN_ID");
    }

    /**
     * Makes the stand-in's domain (directory.domain, with the account directory.user and
     * directory.password of conf/standins.conf) a configured domain whose domain controller is
     * the stand-in on this machine, unless that domain is configured already; an already
     * configured stand-in domain gets the stand-in's current address as its first controller.
     */
    private static void configureStandInDomain(Properties settings, int port) {
        String domain = settings.getProperty("directory.domain").trim();
        String dcName = "127.0.0.1:" + port;
        try {
            com.adventnet.persistence.DataObject d = com.adventnet.persistence.DataAccess.get("ADSMDomainConfiguration",
                    new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domain, 0, false));
            com.adventnet.persistence.DataObject all = com.adventnet.persistence.DataAccess.get("ADSMDomainConfiguration", (com.adventnet.ds.query.Criteria) null);
            if (d.isEmpty()) {
                com.adventnet.persistence.Row r = new com.adventnet.persistence.Row("ADSMDomainConfiguration");
                StringBuilder nc = new StringBuilder();
                for (String part : domain.split("\\.")) {
                    nc.append(nc.length() > 0 ? "," : "").append("DC=").append(part);
                }
                r.set("DOMAIN_NAME", domain);
                r.set("DOMAIN_DNS_NAME", domain);
                r.set("DOMAIN_FLAT_NAME", domain.split("\\.")[0].toUpperCase(java.util.Locale.ROOT));
                r.set("DEFAULT_NAMING_CONTEXT", nc.toString());
                r.set("ROOT_DOMAIN_NAMING_CONTEXT", nc.toString());
                r.set("CONFIGURATION_NAMING_CONTEXT", "CN=Configuration," + nc);
                r.set("SCHEMA_NAMING_CONTEXT", "CN=Schema,CN=Configuration," + nc);
                r.set("USER_NAME", settings.getProperty("directory.user", "Administrator@" + domain));
                r.set("PASSWORD", com.adventnet.sym.adsm.common.server.util.CommonUtil.encrypt(settings.getProperty("directory.password", "")));
                r.set("SSL", Boolean.FALSE);
                r.set("IS_DEFAULT_DOMAIN", Boolean.valueOf(all.isEmpty()));
                d.addRow(r);
                com.adventnet.persistence.DataAccess.update(d);
            }
            com.adventnet.ds.query.Criteria dcs = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), domain, 0, false);
            com.adventnet.persistence.DataAccess.delete(dcs.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME"), "127.0.0.1:*", 2)));
            com.adventnet.persistence.DataObject dc = com.adventnet.persistence.DataAccess.constructDataObject();
            com.adventnet.persistence.Row r = new com.adventnet.persistence.Row("ADSMDCConfiguration");
            r.set("DOMAIN_NAME", domain);
            r.set("DOMAIN_CONTROLLER_NAME", dcName);
            r.set("PRIORITY_ID", Long.valueOf(0L));
            dc.addRow(r);
            com.adventnet.persistence.DataAccess.update(dc);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The stand-in domain " + domain + " could not be configured", e);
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

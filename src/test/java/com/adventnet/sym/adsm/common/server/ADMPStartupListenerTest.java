package com.adventnet.sym.adsm.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.manageengine.o365.server.admin.Office365Handler;
import com.zoho.net.handshake.HandShakeUtil;

public class ADMPStartupListenerTest {

    /**
     * Loads a properties file from the copied home; an IOException from a missing file propagates
     * to the test.
     */
    private static Properties load(Path file) throws java.io.IOException {
        Properties properties = new Properties();
        try (java.io.InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /** The web application as the build holds it: web.xml, its listeners, filters and the Struts servlet. */
    @Test
    public void theWebApplicationStarts() throws Exception {
        // a copy of the server home whose handshake port is free on this machine
        Path home = Files.createTempDirectory("home");
        // The test works on a copy, so edits such as the handshake port never touch the directory
        // that app.home names.
        FileUtils.copyDirectory(new File(System.getProperty("app.home")), home.toFile());
        // Binding port 0 makes the OS hand out a free port, which is written as the handshake
        // port. The socket is closed again before the server starts.
        try (ServerSocket free = new ServerSocket(0)) {
            Files.write(home.resolve("conf/handshake.conf"), ("port=" + free.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // A clone of the JVM properties, restored in the finally block so that the home overrides
        // below do not reach later tests.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("app.home", home.toString());
        System.setProperty("server.home", home.toString());
        // Port 0 lets Jetty pick a free port, which is read back from the first connector below.
        Server server = new Server(0);
        WebAppContext context = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/");
        // Classes come from the test's classpath first, so the web application and the static
        // calls below share the same classes and their state.
        context.setParentLoaderPriority(true);
        // A listener or filter that fails during start makes server.start throw, instead of
        // leaving the context unavailable.
        context.setThrowUnavailableOnStartupException(true);
        context.setConfigurationDiscovered(true);
        // No jars under WEB-INF are scanned; target/classes is added below as the container
        // resource to scan instead.
        context.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", "NONE");
        context.getMetaData().addContainerResource(org.eclipse.jetty.util.resource.Resource.newResource(new File("target/classes")));
        server.setHandler(context);
        server.start();
        try {
            assertTrue(context.isAvailable());
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
            assertEquals(200, connection.getResponseCode());
            assertTrue("the start runs the handshake server", HandShakeUtil.getHandShakeClient("localhost") != null);
            // the built-in administrator that the start adds signs in
            HttpURLConnection signIn = (HttpURLConnection) new URL("http://localhost:" + port + "/j_security_check").openConnection();
            signIn.setDoOutput(true);
            // Form login with the default admin credentials, the ADAuthenticator rule and
            // ADMP_AUTHENTICATION as the domain; the answer is read as JSON with a status field.
            signIn.getOutputStream().write(("j_username=admin&j_password=admin&AUTHRULE_NAME=ADAuthenticator&domainName="
                    + java.net.URLEncoder.encode(com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator.ADMP_AUTHENTICATION, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            String answer = new String(signIn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(answer, "success", new org.json.JSONObject(answer).getString("status"));
            // Keeps only the name=value part of the cookie, which the upload below sends back to
            // reuse the signed-in session.
            String session = signIn.getHeaderField("Set-Cookie").split(";")[0];
            // the cloud stand-ins' accounts, linked to the stand-in domain at the stand-ins' addresses
            Properties standIns = load(home.resolve("conf/standins.conf"));
            assertTrue(O365InfoCache.getInstance().getADVsM365Tenants(standIns.getProperty("directory.domain"))
                    .containsAll(java.util.Arrays.asList(standIns.getProperty("graph.tenant"), standIns.getProperty("google.domain"))));
            Long m365Account = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(standIns.getProperty("graph.tenant")));
            assertEquals("http://127.0.0.1:" + standIns.getProperty("graph.port"), Office365Handler.getAccountDetails(m365Account).getString("GRAPH_ENDPOINT"));
            assertEquals("http://127.0.0.1:" + standIns.getProperty("google.port") + "/",
                    GAppsAdminConfiguration.getGAppsConfigData(new String[] { standIns.getProperty("google.domain") }, 1L).getProperty("API_ROOT_URL"));
            // the product's name and build number, from conf/product.conf of the server home
            Properties product = load(home.resolve("conf/product.conf"));
            org.json.JSONObject version = new org.json.JSONObject(new String(new URL("http://localhost:" + port + "/GetProductVersion").openStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(product.getProperty("product.name"), version.getString("NAME"));
            assertEquals(product.getProperty("product.build_number"), version.getString("BUILD_NUMBER"));
            // a CSV uploaded to the bulk management screen arrives (the Struts servlet reads multipart requests)
            HttpURLConnection upload = (HttpURLConnection) new URL("http://localhost:" + port + "/BulkMgmt.do?methodToCall=csvImport&reportId=1021").openConnection();
            upload.setRequestProperty("Cookie", session);
            upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=csvpart");
            upload.setDoOutput(true);
            // A hand-built multipart body with the boundary csvpart: one file part holding a
            // header line and two account names, followed by the closing boundary.
            upload.getOutputStream().write(("--csvpart\r\nContent-Disposition: form-data; name=\"file\"; filename=\"users.csv\"\r\nContent-Type: text/csv\r\n\r\n"
                    + "sAMAccountName\nerin\nbob\n\r\n--csvpart--\r\n").getBytes(StandardCharsets.UTF_8));
            org.json.JSONObject imported = new org.json.JSONObject(new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // hasErrors false, with sAMAccountName as the first search attribute, shows that the
            // CSV header line was read.
            assertEquals(imported.toString(), false, imported.getBoolean("hasErrors"));
            assertEquals("sAMAccountName", imported.getJSONArray("searchAttributes").getString(0));
        } finally {
            // The server is stopped before the properties are restored and the home it runs from
            // is deleted.
            server.stop();
            System.setProperties(saved);
            FileUtils.deleteDirectory(home.toFile());
        }
    }
}

package com.adventnet.sym.adsm.common.server;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.util.ConfigureDB;

/**
 * The start opens the persistence layer on the database that ConfigureDB wrote into the
 * server home's conf. Both run in JVMs of their own, as the install script and the server would.
 */
public class ADMPStartupPersistenceTest {

    /** In its own JVM: the start on the server home given, then what the layer opened. */
    public static void main(String[] args) {
        try {
            ADMPStartupListener.start(args[0]);
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                System.out.println("database=" + c.getCatalog());
            }
            System.out.println("TableDetails=" + MetaDataUtil.getTableDefinitionByName("tabledetails").getTableName());
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            System.exit(0);
        }
    }

    /** Runs a class in a JVM of its own (two minutes at most); its output. */
    private static String java(Path home, String mainClass, String... args) throws Exception {
        String[] cmd = new String[args.length + 6];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-Dapp.home=" + home;
        cmd[2] = "-Dserver.home=" + home;
        cmd[3] = "-cp";
        cmd[4] = System.getProperty("java.class.path");
        cmd[5] = mainClass;
        System.arraycopy(args, 0, cmd, 6, args.length);
        File out = File.createTempFile("out", ".txt");
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor();
            }
            return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) + "exit=" + (p.isAlive() ? "none" : p.exitValue());
        } finally {
            out.delete();
        }
    }

    @Test
    public void theStartOpensTheDatabaseThatConfigureDBWrote() throws Exception {
        Path home = Files.createTempDirectory("home");
        FileUtils.copyDirectory(new File(System.getProperty("app.home")), home.toFile());
        try (ServerSocket free = new ServerSocket(0)) {
            Files.write(home.resolve("conf/handshake.conf"), ("port=" + free.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String db = "admp_start_" + System.currentTimeMillis();
        try {
            String configured = java(home, ConfigureDB.class.getName(), "postgres", "127.0.0.1", "postgres", "null", "5432", db);
            assertTrue(configured, configured.endsWith("exit=1"));
            String opened = java(home, ADMPStartupPersistenceTest.class.getName(), home.toString());
            assertTrue(opened, opened.contains("database=" + db + "\n"));
            // the schema ran there, and the layer answers in the schema's spelling
            assertTrue(opened, opened.contains("TableDetails=TableDetails\n"));
        } finally {
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement s = c.createStatement()) {
                s.execute("drop database if exists " + db + " with (force)");
            }
            FileUtils.deleteDirectory(home.toFile());
        }
    }
}

/*
 * Runs ConfigureDB in a child JVM with the test's class path against a copy of the app's conf
 * folder, then checks the exit code and the files it rewrote. It needs a PostgreSQL server on
 * local port 5432 with a passwordless postgres user. Afterwards it drops the database it created
 * and deletes the copied folder.
 */
package com.adventnet.mfw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ConfigureDBTest {

    /**
     * Arguments after the class name are passed through unchanged. The child's output is
     * discarded, so the exit code alone tells the outcome.
     */
    static int run(String home, String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-Dapp.home=" + home;
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        cmd[4] = ConfigureDB.class.getName();
        System.arraycopy(args, 0, cmd, 5, args.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    @Test
    public void createsTheDatabaseAndRewritesTheConf() throws Exception {
        // A temporary copy of conf lets the child rewrite database_params.conf and the persistence
        // file without touching the real ones.
        Path home = Files.createTempDirectory("home");
        FileUtils.copyDirectory(new File(System.getProperty("app.home"), "conf"), home.resolve("conf").toFile());
        // The time suffix gives each run a new database name.
        String db = "admp_configuredb_" + System.currentTimeMillis();
        try {
            // The arguments are database type, host, user, password (the text "null"), port and
            // database name, and exit code 1 is what a successful run returns.
            assertEquals(1, run(home.toString(), "postgres", "127.0.0.1", "postgres", "null", "5432", db));
            String conf = new String(Files.readAllBytes(home.resolve("conf/database_params.conf")), StandardCharsets.UTF_8);
            assertTrue(conf.contains("url=jdbc:postgresql://127.0.0.1:5432/" + db + "\n"));
            assertTrue(conf.contains("maxsize=20"));
            String xml = new String(Files.readAllBytes(home.resolve("conf/Persistence/persistence-configurations.xml")), StandardCharsets.UTF_8);
            assertTrue(xml.contains("name=\"StartDBServer\" value=\"false\""));

            // A second run with the same name returns 3, and each assertion's message names the
            // outcome expected for its code.
            assertEquals("DB_ALREADY_EXISTS", 3, run(home.toString(), "postgres", "127.0.0.1", "postgres", "null", "5432", db));
            // Port 1 has no server there, which gives 5, and the MySQL attempt is expected to give
            // 2.
            assertEquals("UNKNOWN_PORT", 5, run(home.toString(), "postgres", "127.0.0.1", "postgres", "null", "1", db + "_x"));
            assertEquals("FAILED", 2, run(home.toString(), "mysql", "127.0.0.1", "root", "null", "3306", db + "_x"));
        } finally {
            // The test connects to the postgres database to run the drop, since a database cannot
            // be dropped by a connection to itself.
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement s = c.createStatement()) {
                s.execute("drop database if exists " + db);
            }
            FileUtils.deleteDirectory(home.toFile());
        }
    }
}

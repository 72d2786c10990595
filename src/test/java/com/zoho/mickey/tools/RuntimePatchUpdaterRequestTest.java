/*
 * Runs RuntimePatchUpdaterRequest in a separate JVM whose app.home is a temporary home, where
 * handshake.conf names a port that was free. The test compares the tool's trimmed standard output
 * in two cases: while a HandShakeServer listens on that port, the tool prints the request it sent;
 * after the server stops, it reports the shutdown.
 */
package com.zoho.mickey.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.zoho.net.handshake.HandShakeServer;

public class RuntimePatchUpdaterRequestTest {

    /**
     * Command layout: java binary, -Dapp.home, -cp with the test's own class path, the main class,
     * then args. Standard error is discarded, and the whole of standard output is read before
     * waitFor, so a full pipe cannot block the child. The exit code is not checked.
     */
    static String runTool(Path home, String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-Dapp.home=" + home;
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        cmd[4] = RuntimePatchUpdaterRequest.class.getName();
        System.arraycopy(args, 0, cmd, 5, args.length);
        Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        process.waitFor();
        return out.toString(StandardCharsets.UTF_8.name()).trim();
    }

    @Test
    public void asksTheRunningServerAndReportsWhenNoneRuns() throws Exception {
        int port;
        // The probe socket closes before HandShakeServer binds, which leaves the port free for it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path home = Files.createTempDirectory("home");
        Files.createDirectories(home.resolve("conf"));
        Files.write(home.resolve("conf/handshake.conf"), ("port=" + port + "\n").getBytes(StandardCharsets.UTF_8));

        HandShakeServer server = new HandShakeServer(port).start();
        try {
            assertEquals("Request received: patchUpdater patch1.jar force", runTool(home, "patch1.jar", "force"));
        } finally {
            server.stop();
        }
        // With the server stopped, nothing listens on the configured port.
        assertEquals("Server Already Shutdown", runTool(home, "patch1.jar"));
    }
}

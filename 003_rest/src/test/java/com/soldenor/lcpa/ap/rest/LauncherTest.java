/*
 * Starts the app from the exploded 002_rest build in an embedded Tomcat on a free port, then
 * checks over HTTP that, with an empty destination folder, the launch state sends the UI to
 * archive configuration. It also checks that startup wrote config/archive.id and a start message
 * to the Tomcat log, both under the folder given in app.destfolder.
 */
package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    @TempDir
    Path destFolder;

    @Test
    void startedProgramAnswersLaunchState() throws Exception {
        // The path is relative to the module directory, which is the working directory Maven uses
        // for tests by default.
        Path war = Paths.get("../002_rest/target/rest-1.0.0-SNAPSHOT");
        assertTrue(Files.isDirectory(war.resolve("WEB-INF")), "build 002_rest first (mvn package): " + war.toAbsolutePath());
        int port;
        // Port 0 makes the OS pick a free port, and the socket is closed again before Tomcat binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("app.destfolder", destFolder.toString());
        System.setProperty("app.portnumber", Integer.toString(port));

        Tomcat tomcat = Launcher.start(war.toString());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/rest/launch/state").openConnection();
            assertEquals(200, connection.getResponseCode());
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // no archive yet: the launcher state sends the UI to the archive configuration
            assertTrue(body.contains("\"state\":\"archive-config\""), body);
            assertTrue(Files.exists(destFolder.resolve("config").resolve("archive.id")));
            assertTrue(Files.readString(destFolder.resolve("runtime/tomcat9/logs/messages.log")).contains("Server start complete"));
        } finally {
            // This runs even when an assertion fails, so the embedded server is always shut down.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}

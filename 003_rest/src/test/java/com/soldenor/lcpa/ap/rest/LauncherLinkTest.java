/*
 * Starts the launcher with a fixed token on a free port and talks to it over real HTTP. Requests
 * without the token get a 200 with an empty body; opening / with the token sets a cookie named
 * TOKEN plus the port number. call() then sends that cookie on every later request. With the
 * cookie, the test checks the launch state, a UI route redirect, the heartbeat and window lines
 * written to lcpa_app.log, and /dumpstack. After the stop, it checks the lines in messages.log.
 */
package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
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

/**
 * Over the started WAR: the token gate the desktop launcher opens the browser with,
 * UI route redirects, the browser heartbeat (/interval) and NsisMessageService's window lines in
 * lcpa_app.log, /dumpstack, and TomcatContextListener's lines in messages.log.
 */
class LauncherLinkTest {

    @TempDir
    Path destFolder;

    /**
     * Set once before the server starts and used by every call.
     */
    private int port;
    /**
     * Stays null until the gate is opened, so the first requests go out without a cookie.
     */
    private String cookie;

    @Test
    void launcherTalksToTheStartedProgram() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("app.destfolder", destFolder.toString());
        System.setProperty("app.portnumber", Integer.toString(port));
        // app.serveraddress and app.token are global, so the finally block clears them.
        System.setProperty("app.serveraddress", "127.0.0.1");
        System.setProperty("app.token", "t0k3n");
        Tomcat tomcat = Launcher.start(Paths.get("../002_rest/target/rest-1.0.0-SNAPSHOT").toString());
        Path appLog = destFolder.resolve("logs/lcpa_app.log");
        try {
            // the gate: nothing without the launcher's token, then a session cookie for it
            HttpURLConnection gated = call("/rest/launch/state");
            assertEquals(200, gated.getResponseCode());
            // The gate answers 200 with an empty body rather than an error status.
            assertEquals("", body(gated));
            assertEquals("", body(call("/rest/launch/state?token=wrong")));
            HttpURLConnection opened = call("/?token=t0k3n");
            assertEquals(200, opened.getResponseCode());
            assertTrue(body(opened).contains("served separately"));
            // Keeps the first Set-Cookie header whose name starts with TOKEN, cut to the
            // name=value part before the first ';' so its attributes are dropped.
            cookie = opened.getHeaderFields().get("Set-Cookie").stream().filter(c -> c.startsWith("TOKEN"))
                    .findFirst().orElse("").split(";")[0];
            // The cookie name carries the port, so with port 50123 it would read TOKEN50123=t0k3n.
            assertEquals("TOKEN" + port + "=t0k3n", cookie);
            assertTrue(body(call("/rest/launch/state")).contains("\"state\":\"archive-config\""));

            // Redirects are not followed in call(), so the 302 itself can be checked.
            HttpURLConnection route = call("/sa/archive-config?jump=true");
            assertEquals(302, route.getResponseCode());
            // The route's path moves into the redirectUrl parameter, and the original query
            // follows it.
            assertTrue(route.getHeaderField("Location").endsWith("/?redirectUrl=/sa/archive-config&jump=true"), route.getHeaderField("Location"));
            assertEquals(200, call(route.getHeaderField("Location")).getResponseCode());

            // the tab was closed and does not answer: the launcher's window is shown, then hidden on the next heartbeat
            String url = "http://localhost:" + port + "/";
            // Registers the tab's URL, which then appears in the window line awaited below.
            assertEquals(200, call("/rest/config/saveurl?url=" + url).getResponseCode());
            assertTrue(body(call("/interval?closed=true")).contains("processed in"));
            waitFor(appLog, "NsisMessageService - 3(-=-)" + url, null);
            // Sends the heartbeat with hidden=false every fourth poll until the next window line
            // is logged.
            waitFor(appLog, "NsisMessageService - 6(-=-)", "/interval?hidden=false"); // the tab's heartbeat is back

            assertTrue(body(call("/dumpstack")).contains("Is Alive true"));
        } finally {
            // The server is stopped before messages.log is read, so the last line is already
            // written.
            tomcat.stop();
            tomcat.destroy();
            System.clearProperty("app.serveraddress");
            System.clearProperty("app.token");
        }
        String messages = Files.readString(destFolder.resolve("runtime/tomcat9/logs/messages.log"));
        // Lines end in CRLF, and the file ends with the line written on stop.
        assertTrue(messages.startsWith("Server starting...\r\n"), messages);
        assertTrue(messages.contains("Loading platform\r\n") && messages.contains("Server start complete\r\n"), messages);
        assertTrue(messages.endsWith("8(-=-)quit\r\n"), messages);
    }

    /**
     * Builds a connection without opening it; the request goes out when a response code or the
     * body is first read.
     */
    private HttpURLConnection call(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    /**
     * getInputStream throws for an error status, so this helper suits only successful answers.
     */
    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The watchdog ticks every 2 s on the program's one scheduler thread, which other jobs share. */
    private void waitFor(Path log, String line, String heartbeat) throws Exception {
        // 120 polls of 250 ms give about 30 s, which leaves room for a 2 s tick that is delayed by
        // other jobs.
        for (int i = 0; i < 120; i++) {
            if (Files.exists(log) && Files.readString(log).contains(line)) {
                return;
            }
            // When a heartbeat path is given, it is sent once a second and must be answered as
            // processed.
            if (heartbeat != null && i % 4 == 0) {
                assertTrue(body(call(heartbeat)).contains("processed in"));
            }
            Thread.sleep(250);
        }
        // On timeout, the failure message includes the whole log.
        throw new AssertionError("no line '" + line + "' in " + Files.readString(log));
    }
}

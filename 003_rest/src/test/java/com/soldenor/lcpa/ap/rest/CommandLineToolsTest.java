/*
 * Copies the built exploded WAR into runtime/tomcat9/webapps/ROOT of a temporary install folder
 * and starts and stops the launcher once over it, so the install layout and archive_db are
 * created. It then runs the tools in child JVMs on the WAR's own classes and libraries.
 * NsisPropertyReader's output is used as the password for the H2 shell, which shows that the
 * output opens archive_db and that the ARCHIVE.MAIL table exists. CipherServiceImpl's check value
 * must look like base64 of 16 bytes and must be the same on two runs.
 */
package com.soldenor.lcpa.ap.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line tools of the installer, run as separate programs on an install folder the
 * launcher made (the WAR deployed under runtime/tomcat9/webapps/ROOT as the installer lays it out):
 * NsisPropertyReader prints the archive database password, which opens archive_db, and
 * CipherServiceImpl prints the check value of the install's key.
 */
class CommandLineToolsTest {

    @TempDir
    Path install;

    @Test
    void toolsReadTheInstallFolder() throws Exception {
        // The relative source path below resolves against the working directory of the test run.
        Path root = install.resolve("runtime/tomcat9/webapps/ROOT");
        copy(Paths.get("../002_rest/target/rest-1.0.0-SNAPSHOT"), root);
        // A socket on port 0 gets a free port and is closed before Tomcat binds that port through
        // app.portnumber.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("app.portnumber", Integer.toString(socket.getLocalPort()));
        }
        System.setProperty("app.destfolder", install.toString());
        // Starting once is only there to create the install's files; the server is stopped
        // straight away.
        Tomcat tomcat = Launcher.start(root.toString());
        tomcat.stop();
        tomcat.destroy();

        // the tools log through the program's log configuration, into the install's logs folder
        String classpath = root.resolve("WEB-INF/classes") + File.pathSeparator + root.resolve("WEB-INF/lib/*");
        // Only app.destfolder is passed to the tools, so their logs land in the install; the H2
        // shell gets no such option.
        String logs = "-Dapp.destfolder=" + install;
        // With CIPHER set, H2 takes the file password and the user password separated by a space,
        // so the output must contain a space; the literal -1 is rejected as well.
        String password = run(logs, "-cp", classpath, "com.soldenor.lcpa.ap.backend.utils.NsisPropertyReader", install.toString());
        assertTrue(password.contains(" ") && !password.equals("-1"), password);
        // IFEXISTS=TRUE makes the shell fail rather than create an empty database, so a count
        // proves the launcher-made file opens with that password.
        String tables = run("-cp", classpath, "org.h2.tools.Shell", "-url",
                "jdbc:h2:" + install.resolve("archive_db") + ";MV_STORE=FALSE;CIPHER=AES;IFEXISTS=TRUE", "-user", "sa",
                "-password", password, "-sql", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='ARCHIVE' AND TABLE_NAME='MAIL'");
        assertTrue(tables.contains("1"), tables);

        String check = run(logs, "-cp", classpath, "com.soldenor.lcpa.ap.backend.common.service.CipherServiceImpl",
                install.resolve("runtime/propkey").toString(), install.resolve("config/archive.id").toString());
        // Twenty-two base64 characters followed by "==" encode exactly 16 bytes.
        assertTrue(check.matches("[A-Za-z0-9+/]{22}=="), check);
        // The same key file and archive id must give the same check value on a second run.
        assertEquals(check, run(logs, "-cp", classpath, "com.soldenor.lcpa.ap.backend.common.service.CipherServiceImpl",
                install.resolve("runtime/propkey").toString(), install.resolve("config/archive.id").toString()));
    }

    /**
     * Runs a child JVM from the same java.home and discards stderr, so the trimmed stdout holds
     * only the tool's output. Reading stdout to the end before waitFor keeps a full pipe from
     * blocking the child. A non-zero exit fails the test with the output shown.
     */
    private static String run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    /**
     * Files.walk yields each directory before its contents, so directories exist before their
     * files are copied; Files.copy fails if a target file already exists.
     */
    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }
}

package com.soldenor.lcpa.ap.rest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.UUID;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts embedded Tomcat 9 with the web application (002_rest's exploded WAR) at the root context.
 * It lays out the install folder as the Windows installer did:
 * <pre>
 * app.destfolder                 archive folder (default ~/archive)
 *   config/archive.id            archive id (a UUID)
 *   runtime/                     app.temppath, holds propkey (the AES key bytes)
 *   runtime/tomcat9/             catalina.home, logs/messages.log
 * </pre>
 * Usage: java -cp ... com.soldenor.lcpa.ap.rest.Launcher [exploded WAR folder]
 * (default: system property app.war, else 002_rest/target/rest-1.0.0-SNAPSHOT),
 * port from app.portnumber (default 8080).
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        String war = args.length > 0 ? args[0] : System.getProperty("app.war", "002_rest/target/rest-1.0.0-SNAPSHOT");
        Tomcat tomcat = start(war);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                tomcat.stop();
                tomcat.destroy();
            } catch (LifecycleException e) {
                e.printStackTrace();
            }
        }));
        tomcat.getServer().await();
    }

    public static Tomcat start(String war) throws IOException, LifecycleException {
        Path destFolder = Paths.get(System.getProperty("app.destfolder", System.getProperty("user.home") + File.separator + "archive")).toAbsolutePath();
        Path runtime = destFolder.resolve("runtime");
        Path catalinaHome = runtime.resolve("tomcat9");
        int port = Integer.parseInt(System.getProperty("app.portnumber", "8080"));

        Files.createDirectories(destFolder.resolve("config"));
        Files.createDirectories(catalinaHome.resolve("logs"));
        Files.createDirectories(catalinaHome.resolve("webapps"));
        Path archiveId = destFolder.resolve("config").resolve("archive.id");
        if (!Files.exists(archiveId)) {
            Files.write(archiveId, UUID.randomUUID().toString().toUpperCase().getBytes(StandardCharsets.UTF_8));
        }
        Path propkey = runtime.resolve("propkey");
        if (!Files.exists(propkey)) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.write(propkey, key);
        }
        Path messages = catalinaHome.resolve("logs").resolve("messages.log");
        if (!Files.exists(messages)) {
            Files.createFile(messages);
        }

        System.setProperty("app.destfolder", destFolder.toString());
        System.setProperty("app.filesfolder", System.getProperty("app.filesfolder", destFolder.toString()));
        System.setProperty("app.temppath", runtime.toString());
        System.setProperty("app.portnumber", Integer.toString(port));
        System.setProperty("catalina.home", catalinaHome.toString());
        System.setProperty("catalina.base", catalinaHome.toString());

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(catalinaHome.toString());
        tomcat.setPort(port);
        tomcat.getConnector();
        // named as in a standard Tomcat, whose "Catalina" JMX domain TomcatContextListener reads
        tomcat.getService().setName("Catalina");
        tomcat.getEngine().setName("Catalina");
        tomcat.getServer().addLifecycleListener(new TomcatContextListener());
        // Tomcat's web defaults without the JSP servlet (no JSP engine here, the application has no JSPs)
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp("", Paths.get(war).toAbsolutePath().toString());
        Tomcat.addServlet(context, "default", "org.apache.catalina.servlets.DefaultServlet").setLoadOnStartup(1);
        context.addServletMappingDecoded("/", "default");
        Tomcat.addDefaultMimeTypeMappings(context);
        context.addWelcomeFile("index.html");
        tomcat.start();
        return tomcat;
    }
}

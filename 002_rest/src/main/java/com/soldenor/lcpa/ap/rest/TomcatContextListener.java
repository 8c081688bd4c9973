/*
 * Tomcat lifecycle listener that appends startup progress lines to logs/messages.log under
 * catalina.home. On START_EVENT it starts a thread that polls the JMX server every 100 ms and
 * writes a "Loading ..." line each time the set of deployed applications grows. AFTER_START_EVENT
 * clears the running flag, which ends that thread, and writes the completion line, while
 * STOP_EVENT writes a fixed quit line.
 */
package com.soldenor.lcpa.ap.rest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

public class TomcatContextListener implements LifecycleListener {

    /**
     * volatile because the listener thread clears it while the polling thread reads it.
     */
    private volatile boolean running = false;
    /**
     * Largest app count reported so far, touched only by the polling thread; a new line is written
     * only when the count exceeds it.
     */
    private int numberOfApps = 0;

    @Override
    public void lifecycleEvent(final LifecycleEvent event) {

        if (Lifecycle.AFTER_START_EVENT.equals(event.getType())) {
            running = false;
            writeMessage("Server start complete\r\n");
        } else if (Lifecycle.START_EVENT.equals(event.getType())) {
            writeMessage("Server starting...");
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(running) {
                        final Set<String> apps = collectAllDeployedApps();
                        if (apps.size()>numberOfApps) {
                            numberOfApps = apps.size();
                            final StringBuilder sb = new StringBuilder("Loading ");
                            // The set is a HashSet, so names appear in no fixed order, and each
                            // new line lists every app found so far.
                            for (String appName : apps) {
                                if (sb.length() > "Loading ".length()) {
                                    sb.append(", ");
                                }
                                // An empty name, which comes from a child named //localhost/, is
                                // shown as platform.
                                if (appName != null && appName.isEmpty()) {
                                    sb.append("platform");
                                } else {
                                    sb.append(appName);
                                }

                            }
                            writeMessage(sb.toString());
                        }

                        try {
                            Thread.currentThread().sleep(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }).start();
        } else if (Lifecycle.STOP_EVENT.equals(event.getType())) {
            writeMessage("8(-=-)quit");
        }

    }

    private void writeMessage(final String message) {
        try {
            // Only APPEND is given, so the file must already exist; otherwise the write throws and
            // the message is dropped.
            Files.write(Paths.get(System.getProperty("catalina.home") + "/logs/messages.log"), (message + "\r\n").getBytes(), StandardOpenOption.APPEND);
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Gathers host names from Catalina Host MBeans, then reads each host's children. A child named
     * //localhost/shop splits into an empty part and /shop, giving shop, while //localhost/ gives
     * an empty name. Names with nothing after //localhost are skipped, and any listed JMX failure
     * yields an empty set.
     */
    private Set<String> collectAllDeployedApps () {
        try {
            final Set<String> result = new HashSet<>();
            final MBeanServer mBeanServer = findServer();
            if (mBeanServer == null) return new HashSet<>();

            final Set<ObjectName> names = mBeanServer.queryNames(new ObjectName("Catalina:type=Host,*"), null);
            final Set<String> hostNames = new HashSet<>();
            for (ObjectName on : names) {
                hostNames.add(on.getKeyProperty("host"));
            }
            for (String hostName : hostNames) {
                for (ObjectName ob : (ObjectName[]) mBeanServer.getAttribute(new ObjectName("Catalina:type=Host,host=" + hostName), "children")) {
                    if (ob.getKeyProperty("name") != null && ob.getKeyProperty("name").split("//localhost").length >= 2) {
                        final String[] appSpl = ob.getKeyProperty("name").split("//localhost");
                        result.add(appSpl[1].substring(1));
                    }
                }
            }
            return result;
        } catch (MalformedObjectNameException | InstanceNotFoundException | AttributeNotFoundException | ReflectionException | MBeanException e) {
            return new HashSet<>();
        }
    }

    /**
     * Returns the first registered MBeanServer that has a Catalina domain, or null, which makes
     * collectAllDeployedApps return an empty set.
     */
    private MBeanServer findServer() {
        final ArrayList<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
        for (MBeanServer eachServer : servers) {
            for (String domain : eachServer.getDomains()) {
                if (domain.equals("Catalina")) {
                    return eachServer;
                }
            }
        }
        return null;
    }
}

/*
 * Reports Tomcat startup progress by appending lines to logs/messages.log under the catalina.home
 * directory. When the start event arrives, a background thread polls the JMX server that holds the
 * Catalina domain every 100 ms, and writes a line naming the deployed apps each time their count
 * grows. The shared volatile running flag is set on start and cleared on after_start, which ends
 * the poll loop. A stop event writes one final fixed line.
 */
package com.soldenor.lcpa.ap.rest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

public class TomcatContextListener implements LifecycleListener {

    /**
     * Written by the listener thread and read by the polling thread; while true, the poll loop
     * keeps running.
     */
    private volatile boolean running = false;
    /**
     * Highest app count reported so far; it only ever grows, so apps that are undeployed and
     * redeployed are not reported again.
     */
    private int numberOfApps = 0;

    public void lifecycleEvent(LifecycleEvent event) {
        if ("after_start".equals(event.getType())) {
            running = false;
            writeMessage("Server start complete\r\n");
        } else if ("start".equals(event.getType())) {
            writeMessage("Server starting...");
            running = true;

            // Polls the deployed apps until startup completes and reports newly loaded ones
            new Thread(new Runnable() {

                public void run() {
                    while (running) {
                        Set<String> apps = collectAllDeployedApps();
                        // Each report lists every app currently found, not only the new ones.
                        if (apps.size() > numberOfApps) {
                            numberOfApps = apps.size();
                            StringBuilder sb = new StringBuilder("Loading ");
                            for (String appName : apps) {
                                if (sb.length() > "Loading ".length()) {
                                    sb.append(", ");
                                }
                                // A root context yields an empty name (see the split below), which
                                // is shown as "platform".
                                if (appName != null && appName.isEmpty()) {
                                    sb.append("platform");
                                } else {
                                    sb.append(appName);
                                }
                            }
                            writeMessage(sb.toString());
                        }
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }).start();

        } else if ("stop".equals(event.getType())) {
            writeMessage("8(-=-)quit");
        }
    }

    private void writeMessage(String message) {
        try {
            // Only appends, without a create option, so nothing is written unless the file already
            // exists; any IOException is dropped silently.
            Path path = Paths.get(System.getProperty("catalina.home") + "/logs/messages.log");
            Files.write(path, (message + "\r\n").getBytes(), StandardOpenOption.APPEND);
        } catch (IOException e) {
        }
    }

    private Set<String> collectAllDeployedApps() {
        try {
            Set<String> result = new HashSet<String>();
            MBeanServer mBeanServer = findServer();
            if (mBeanServer == null) {
                return new HashSet<String>();
            }

            Set<ObjectName> names;
            // Hosts are found by pattern, so each Host's children can then be read by its exact
            // name.
            names = mBeanServer.queryNames(new ObjectName("Catalina:type=Host,*"), null);

            Set<String> hostNames = new HashSet<String>();
            for (ObjectName on : names) {
                hostNames.add(on.getKeyProperty("host"));
            }

            for (String hostName : hostNames) {
                ObjectName[] webapps = (ObjectName[]) mBeanServer.getAttribute(new ObjectName("Catalina:type=Host,host=" + hostName), "children");
                for (ObjectName webapp : webapps) {
                    if (webapp.getKeyProperty("name") != null) {
                        // The context name is split on "//localhost" and the leading slash is
                        // dropped: "//localhost/shop" gives ["", "/shop"], which becomes "shop",
                        // and "//localhost/" gives "". Names on any other host produce fewer than
                        // two parts and are skipped.
                        if (webapp.getKeyProperty("name").split("//localhost").length >= 2) {
                            String[] appSpl = webapp.getKeyProperty("name").split("//localhost");
                            result.add(appSpl[1].substring(1));
                        }
                    }

                }
            }
            return result;
        } catch (MalformedObjectNameException e) {
        } catch (InstanceNotFoundException e) {
        } catch (AttributeNotFoundException e) {
        } catch (ReflectionException e) {
        } catch (MBeanException e) {
        }
        // Any JMX failure yields an empty set, which never exceeds numberOfApps, so nothing is
        // reported on that poll.
        return new HashSet<String>();
    }

    /**
     * Returns the first registered MBean server that has a Catalina domain, or null if there is
     * none.
     */
    private MBeanServer findServer() {
        ArrayList<MBeanServer> servers =
                MBeanServerFactory.findMBeanServer(null);

        for (MBeanServer server : servers) {
            for (String domain : server.getDomains()) {
                if (domain.equals("Catalina")) {
                    return server;
                }
            }
        }
        return null;
    }
}

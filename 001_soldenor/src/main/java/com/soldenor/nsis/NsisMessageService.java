/*
 * Tracks when a browser page last reported a refresh and, every two seconds, decides whether to
 * show or hide a native window, which it signals only by emitting numbered debug log lines. The
 * volatile fields are shared between the scheduler thread running check and whichever threads call
 * the public methods. check does nothing until updateRefreshTime or waitForTabResponse sets
 * running. The other methods emit their own numbered log lines, and renameExe also drops a marker
 * file in destFolder.
 */
package com.soldenor.nsis;

import java.io.File;
import java.io.IOException;
import java.time.LocalTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class NsisMessageService {;
    /**
     * Folder from the app.destfolder property where renameExe creates its marker file.
     */
    @Value("${app.destfolder}")
    public String destFolder;
    private static final Logger LOGGER = LoggerFactory.getLogger(NsisMessageService.class);
    private volatile long refreshTime;
    private volatile String url;
    private volatile boolean pageVisible = true;
    private volatile boolean nsisVisible = false;
    private volatile LocalTime autoRefresh = null;
    private volatile boolean running = false;
    private volatile boolean waitForTabResponse = false;

    public long getLastRefreshTime() {
        return refreshTime;
    }

    public void showNsisWindow() {
        nsisVisible = true;
        LOGGER.debug("3(-=-){}", url);
    }

    public void showMessageBackToBrowser() {
        LOGGER.debug("5(-=-){}", "There is a message from your Northwind Archive, please go back to the browser");
    }

    public void showMessageArchiveWasMoved(String oldLocation, String newLocation) {
        LOGGER.debug("10(-=-){}", "This Northwind Archive was moved to a different folder. Please update Windows Task Schedule. ( " + oldLocation + " => " + newLocation + " )");
    }

    public void hideNsisWindow() {
        nsisVisible = false;
        LOGGER.debug("6(-=-)");
    }

    public void closeApp() {
        LOGGER.debug("8(-=-)");
    }

    public void createWindowsTask(String projectName) {
        LOGGER.debug("9(-=-){}", projectName.replaceAll("[\\\\/:*?\"<>|]", ""));
    }

    @Scheduled(initialDelay = 2000, fixedRate = 2000)
    public void check() throws InterruptedException {
        if (!running) {
            return;
        }
        // once the auto refresh period of 15 minutes has passed, treat the page as refreshed
        if (autoRefresh != null && !autoRefresh.plusMinutes(15).isAfter(LocalTime.now())) {
            refreshTime = System.currentTimeMillis();
        }
        if (waitForTabResponse) {
            waitForTabResponse = false;
            // Probe: if no updateRefreshTime call changes refreshTime during the 4-second sleep,
            // the window is shown.
            long start = refreshTime;
            running = false;
            Thread.sleep(4000);
            if (refreshTime == start) {
                showNsisWindow();
            }
            running = true;
            // Zero disables the two-minute check below until the next refresh, because it requires
            // refreshTime > 0.
            refreshTime = 0;
        } else {
            if (nsisVisible) {
                // Ticks are 2000 ms apart, so a refresh at u is seen by a tick before u+3000 and
                // hides the window.
                if (System.currentTimeMillis() - refreshTime < 3000) {
                    hideNsisWindow();
                }
            }
            long timeDifference = System.currentTimeMillis() - refreshTime;
            // Example: refresh at t with no further refreshes, so the first tick after t+120 s
            // shows the window.
            if (refreshTime > 0 && timeDifference > 120000 && !nsisVisible) {
                showNsisWindow();
            }
        }
    }

    public void waitForTabResponse() {
        waitForTabResponse = true;
        this.running = true;
    }

    public void updateRefreshTime() {
        autoRefresh = null;
        refreshTime = System.currentTimeMillis();
        // While a probe is still pending, running was already set by waitForTabResponse.
        if (!waitForTabResponse) {
            running = true;
        }
    }

    public void saveUrl(String url) {
        this.url = url;
    }

    public boolean isPageVisible() {
        return pageVisible;
    }

    public void setPageVisible(boolean pageVisible) {
        this.pageVisible = pageVisible;
    }

    public void startAutoRefreshTime() {
        autoRefresh = LocalTime.now();
    }
    
    public void createStartMenuShortcut() {
    	LOGGER.debug("1(-=-)");
    }
    
    public void createDesktopShortcut() {
    	LOGGER.debug("2(-=-)");
    }
    
    public void renameExe(String project) {
        // Replaces each of \ / : * ? " < > | with an underscore, so "a/b" becomes "a_b", whereas
        // createWindowsTask removes them and gives "ab".
        String projectName = project.replaceAll("[\\\\/:*?\"<>|]", "_");
        File renameFile = new File(destFolder+"/rename-" + projectName);
        try {
            // The boolean result is ignored, so an existing file counts as done. An IOException is
            // printed, and the log line is still written.
            renameFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LOGGER.debug("4(-=-)");
    }
    
    public void shutdownArchive() {
    	LOGGER.debug("11(-=-)");
    }
}

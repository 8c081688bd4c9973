/*
 * Decides whether a database backup should be requested and, if so, signals it by creating an
 * empty 'create_db_backup' marker file in the configured destination folder. checkDbBackup first
 * finds the age in days of the newest archive_db.h2.db file in the db_backup subfolder. It then
 * applies product-specific rules using the caller's archive completion percentage and, for LA and
 * PA, the last document and mail count changes from ArchiveStateService. createMarkerFile writes
 * the marker.
 */
package com.soldenor.lcpa.ap.backend.service;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DbBackupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DbBackupService.class);

    @Value("${app.destfolder}")
    private String destFolder;

    @Autowired
    ArchiveStateService archiveStateService;

    public void checkDbBackup(double totalArchivePercentage) {
        // Starts at 365 and drops to the age of the youngest matching backup, so with no folder or
        // no matching files the SA age test (over 30) passes.
        long daysFromLastModified = 365L;
        // check last modified archive_db.h2.db
        if (new File(destFolder+File.separator+"db_backup").exists()) {
            for (File f:new File(destFolder+File.separator+"db_backup").listFiles()) {
                // is it a h2.db file?
                if (!f.isDirectory() && f.isFile() && f.getName().matches("(archive_db.h2.db)(.)*")) {
                    // ok, we have a db backup file
                    long lm = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()-f.lastModified());
                    // toDays truncates, so files 40 and 10 days old leave 10, and a file 30 days
                    // and 23 hours old counts as 30, which does not exceed the 30-day limit.
                    if (lm < daysFromLastModified) {
                        daysFromLastModified = lm;
                    }
                }
            }
        }
        LOGGER.info("daysFromLastModified: "+daysFromLastModified+", total archive percentage: "+totalArchivePercentage);
        // we want a backup at least once per month, right after archive creation is finished
        if (totalArchivePercentage>99
                && daysFromLastModified>30
                && RuntimeProduct.getProduct().equals(SupportedProducts.SA)) {
            // create 'create_db_backup' file
            createMarkerFile();
        } else if (totalArchivePercentage>99 && (RuntimeProduct.getProduct().equals(SupportedProducts.LA) || RuntimeProduct.getProduct().equals(
                SupportedProducts.PA))){
            LOGGER.info(""+archiveStateService.getLastUpdateArchiveDocCountChange()
                    +" / "+archiveStateService.getLastUpdateArchiveMailCountChange());
            // For LA and PA the backup age is ignored: any positive document or mail count change
            // requests a backup once completion is above 99 percent, and the test is strict, so
            // 99.0 does not qualify.
            if (archiveStateService.getLastUpdateArchiveDocCountChange()>0 ||
                    archiveStateService.getLastUpdateArchiveMailCountChange()>0) {
                // create 'create_db_backup' file
                createMarkerFile();
            }
        }
    }

    private void createMarkerFile() {
        LOGGER.info("creating 'create_db_backup' file ");
        try {
            // createNewFile returns false without an exception when the marker already exists, so
            // repeated requests leave a single marker file.
            new File(destFolder+File.separator+"create_db_backup").createNewFile();
        } catch (IOException e) {
            LOGGER.warn("unable to create 'create_db_backup' file ", e);
        }
    }

}

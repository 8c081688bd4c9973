/*
 * Fetches paged package lists, transmitted package lists and package events for a project from
 * PackageService, building the query string for each call. All three methods share one retry
 * pattern: call the service up to DownloadParams.getDownloadMaxRetry() times and stop at the first
 * non-null answer. Before any other handling, each ApiException goes to DownloadExceptionHelper;
 * otherwise it is logged and followed by a wait. Each method returns null when no attempt produced
 * a result.
 */
package com.soldenor.lcpa.archive.downloader.packages;

import com.soldenor.lcpa.archive.DownloadExceptionHelper;
import com.soldenor.lcpa.archive.apiclient.ApiException;
import com.soldenor.lcpa.archive.apiclient.PackageService;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.downloader.DownloadParams;
import com.soldenor.lcpa.archive.downloader.DownloadUtils;
import com.soldenor.lcpa.model.dto.PackageChangeDto;
import com.soldenor.lcpa.model.dto.Packages;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageDownloader {
    private static final Logger LOGGER = LoggerFactory.getLogger(PackageDownloader.class);
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.BASIC_ISO_DATE;
    private final PackageService packageService;

    public PackageDownloader(PackageService packageService) {
        this.packageService = packageService;
    }

    public PackageChangeDto downloadPackageList(String projectId, int pageNumber, LocalDateTime startDate, LocalDateTime endDate) throws UserActionRequiredException {
        int retryCount = 0;
        // Both branches give seconds precision plus ".000Z": withNano(0) drops the fraction, and
        // when toString shows one, only the text before the last '.' is kept. For example,
        // 10:15:30.25 becomes 10:15:30.000Z, so fractions are cut, not rounded. The local time is
        // sent as is, with no conversion to UTC.
        String sDate = startDate.withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + ".000Z";
        if (startDate.toString().contains(".")) {
            sDate = startDate.toString().substring(0, startDate.toString().lastIndexOf('.'));
            sDate = sDate + ".000Z";
        }

        String date = endDate.withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + ".000Z";
        if (endDate.toString().contains(".")) {
            date = endDate.toString().substring(0, endDate.toString().lastIndexOf('.'));
            date = date + ".000Z";
        }

        // Asks for 500 entries per page, sorted by timestamp with the oldest first.
        String searchQuery = "page=" + pageNumber + "&limit=500&sort=timestamp,asc&startDate=" + sDate + "&endDate=" + date;
        PackageChangeDto result = null;
        // The loop ends after the maximum number of attempts or at the first non-null result; a
        // null return without an exception retries at once, with no wait.
        while (retryCount < DownloadParams.getDownloadMaxRetry() && result == null) {
            try {
                result = packageService.getPackageListByDate(projectId, searchQuery);
            } catch (ApiException e) {
                // Lets DownloadExceptionHelper throw UserActionRequiredException, which would
                // leave the loop and the method at once; if it returns normally, the error is
                // logged and the wait runs.
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                LOGGER.error("ERROR getting Package list, projectID: " + projectId + ", retry: " + retryCount, e);
                DownloadUtils.waitBeforeRetry(null, retryCount, LOGGER);
            }
            // Counted after every attempt, so with a maximum of 3 the service is called at most 3
            // times.
            retryCount++;
        }
        return result;
    }

    public Packages downloadTransmittedPackageList(String projectId, int pageNumber) throws UserActionRequiredException {
        int retryCount = 0;
        // Asks for 150 entries per page, sorted by number, with no date bounds.
        String searchQuery = "page=" + pageNumber + "&limit=150&sort=number,asc";
        Packages result = null;
        while (retryCount < DownloadParams.getDownloadMaxRetry() && result == null) {
            try {
                result = packageService.getTransmittedPackageList(projectId, searchQuery);
            } catch (ApiException e) {
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                LOGGER.error("ERROR getting Package list, projectID: " + projectId + ", retry: " + retryCount, e);
                DownloadUtils.waitBeforeRetry(null, retryCount, LOGGER);
            }
            retryCount++;
        }
        return result;
    }

    public PackageChangeDto downloadPackageEvent(String projectId, int pageNumber, LocalDateTime startDate, LocalDateTime endDate) throws UserActionRequiredException {
        int retryCount = 0;
        // The ":00.000Z" suffix assumes LocalDateTime.toString ends at minutes, which holds only
        // when seconds and nanos are both zero; a value ending in T10:15 becomes T10:15:00.000Z.
        // It asks for 100 events per page.
        String searchQuery = "page=" + pageNumber + "&limit=100&sort=number,asc&startDate=" + startDate + ":00.000Z&endDate=" + endDate + ":00.000Z";
        PackageChangeDto result = null;
        while (retryCount < DownloadParams.getDownloadMaxRetry() && result == null) {
            try {
                result = packageService.getPackageEvent(projectId, searchQuery);
            } catch (ApiException e) {
                DownloadExceptionHelper.checkUserActionRequiredException(e);
                LOGGER.error("ERROR getting Package list, projectID: " + projectId + ", retry: " + retryCount, e);
                DownloadUtils.waitBeforeRetry(null, retryCount, LOGGER);
            }
            retryCount++;
        }
        return result;
    }
}

/*
 * A Spring-managed factory that builds a new package service, downloader or data downloader on
 * every call rather than sharing instances.
 */
package com.soldenor.lcpa.archive.downloader.packages;

import com.soldenor.lcpa.archive.apiclient.PackageService;

import org.springframework.stereotype.Service;

@Service
public class ArchivePackageDownloaderHelper {

    public PackageService createPackageService() {
        return new PackageService();
    }

    public PackageDownloader createPackageDownloader(PackageService packageService) {
        return new PackageDownloader(packageService);
    }

    /**
     * Uses the PackageData held by the result, so setPackageData must have been called on it first
     * or the downloader gets null.
     */
    public PackageDataDownloader createPackageDataDownloader(PackageService packageService, PackageDataDownloadResult result, PackageDownloadClient packageDownloadClient) {
        return new PackageDataDownloader(result.getPackageData(), packageService, packageDownloadClient);
    }

    public PackageDataDownloader createPackageDataDownloader(PackageData packageData, PackageService packageService, PackageDownloadClient packageDownloadClient) {
        return new PackageDataDownloader(packageData, packageService, packageDownloadClient);
    }
}

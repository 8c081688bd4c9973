/*
 * A Spring bean that creates the mail download objects: MailService, MailDownloader and
 * MailDataDownloader, each built new on every call.
 */
package com.soldenor.lcpa.archive.downloader.mail;

import com.soldenor.lcpa.archive.apiclient.MailService;

import org.springframework.stereotype.Service;

@Service
public class ArchiveMailDownloaderHelper {
    /**
     * Nothing is cached, so each call hands out its own MailService rather than one shared by all
     * callers.
     */
    public MailService createMailService() {
        return new MailService();
    }

    public MailDownloader createMailDownloader(MailService mailService) {
        return new MailDownloader(mailService);
    }

    /**
     * Takes the MailData out of an earlier result, so a null result throws NullPointerException
     * here.
     */
    public MailDataDownloader createMailDataDownloader(MailService mailService, MailDataDownloadResult mailDataDownloadResult) {
        return new MailDataDownloader((mailDataDownloadResult.getMailData()), mailService);
    }

    /**
     * Same as the overload above, for a caller that already holds the MailData instead of a
     * result.
     */
    public MailDataDownloader createMailDataDownloader(
        MailData mailData,  MailService mailService) {
        return new MailDataDownloader((mailData), mailService);
    }

}

/*
 * Contract for a client that links an archive and writes files through ApiFileWriter.
 */
package com.soldenor.lcpa.archive.downloader;

import com.soldenor.lcpa.archive.apiclient.ApiFileWriter;

public interface ArchiveDownloadClient extends ApiFileWriter {
    void linkArchive();
}

/*
 * Exposes the mutable list that download messages are appended to.
 */
package com.soldenor.lcpa.archive.downloader;

import java.util.List;

public interface MessageProvider {
    List<String> getDownloadMessages();
}

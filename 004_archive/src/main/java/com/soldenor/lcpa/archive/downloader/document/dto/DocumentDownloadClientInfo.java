package com.soldenor.lcpa.archive.downloader.document.dto;

/**
 * What the download client knows about one stored document and its files.
 */
public class DocumentDownloadClientInfo {
    private String documentId;
    /**
     * All files of the document, markups included, are on disk.
     */
    private boolean filesAreDownloaded;
    private String filename;
    /**
     * The main file is on disk.
     */
    private boolean fileIsDownloaded;
    private int numberOfMarkups;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public boolean isFilesAreDownloaded() {
        return filesAreDownloaded;
    }

    public void setFilesAreDownloaded(boolean filesAreDownloaded) {
        this.filesAreDownloaded = filesAreDownloaded;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isFileIsDownloaded() {
        return fileIsDownloaded;
    }

    public void setFileIsDownloaded(boolean fileIsDownloaded) {
        this.fileIsDownloaded = fileIsDownloaded;
    }

    public int getNumberOfMarkups() {
        return numberOfMarkups;
    }

    public void setNumberOfMarkups(int numberOfMarkups) {
        this.numberOfMarkups = numberOfMarkups;
    }
}

/*
 * Chooses which Lucene index to rebuild and where each index's files live under the configured
 * destination folder. setEntityType must be called before generateIndex; a switch on a null type
 * throws NullPointerException. generateIndex then rebuilds the mail index, the document index, or
 * mail followed by document. Checked failures are logged rather than thrown, and an interruption
 * restores the thread's interrupt flag. Every path helper places its index in a lucene folder
 * beneath app.destfolder.
 */
package com.soldenor.lcpa.ap.backend.lucene;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LuceneIndexingService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(LuceneIndexingService.class);

    @Value("${app.destfolder}")
    private String destFolder;
    
    @Autowired
    MailIndex mailIndex;
    
    @Autowired
    DocumentIndex documentIndex;
    
    /**
     * Set by callers before each run; the service is a singleton, so the last value set applies to
     * every caller.
     */
    private EntityType entityType;
    
    public enum EntityType {
        MAIL, DOC, BOTH
    }
    
    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public void generateIndex(){
        try {
            switch(entityType) {
                case MAIL:
                    LOGGER.info("Starting Mail Index...");
                    mailIndex.generateIndex(getMailLucenePath());
                    LOGGER.info("End Mail Index");
                    break;
                case DOC:
                    LOGGER.info("Starting Document Index...");
                    documentIndex.generateIndex(getDocumentLucenePath());
                    LOGGER.info("End Document Index");
                    break;
                // Both rebuilds share one try block, so an exception from the mail run skips the
                // document run.
                case BOTH:
                    LOGGER.info("Starting Mail Index...");
                    mailIndex.generateIndex(getMailLucenePath());
                    LOGGER.info("End Mail Index");
                    LOGGER.info("Starting Document Index...");
                    documentIndex.generateIndex(getDocumentLucenePath());
                    LOGGER.info("End Document Index");
                    break;
                default:
            }
        } catch (IOException | InterruptedException | ExecutionException e) {
            LOGGER.error("Unable to generate index",e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    public Path getMailLucenePath(){
        // Built by string concatenation, so a destFolder of "/data" on Unix gives
        // /data/lucene/mail; no directory is created here.
        return  Paths.get(destFolder + File.separator + "lucene" + File.separator + "mail");
    }
    
    public Path getDocumentLucenePath(){
        return  Paths.get(destFolder + File.separator + "lucene" + File.separator + "document");
    }
    
    /**
     * Lowercases the name, so "Mail" maps to the same folder as getMailLucenePath; returns null
     * while that folder does not exist.
     */
    public Path getLucenePath(String className){
        if(Paths.get(destFolder + File.separator + "lucene" + File.separator + className.toLowerCase()).toFile().exists())
        return  Paths.get(destFolder + File.separator + "lucene" + File.separator + className.toLowerCase());
        return null;
    }
    
}

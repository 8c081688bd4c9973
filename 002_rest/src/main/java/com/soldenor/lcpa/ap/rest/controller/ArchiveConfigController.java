/*
 * Exposes GET endpoints under /config that mostly pass straight through to injected services:
 * saving a URL and closing the app through the message service, starting a Lucene reindex, and
 * reporting project info, update message, archive percentage and upgrade info. Two endpoints read
 * files under the configured destination folder directly. One reports whether a non-empty doc
 * index zip exists. The other consumes a one-shot marker file. Every response body is built by
 * ResponseEntityBuilder with this class's logger.
 */
package com.soldenor.lcpa.ap.rest.controller;

import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexingService;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.sa.UpgradeService;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.soldenor.lcpa.model.entity.info.ArchiveStatus;
import com.soldenor.nsis.NsisMessageService;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/config")
public class ArchiveConfigController
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveConfigController.class);

    @Value("${app.destfolder}")
    private String destFolder;

    @Value("${app.temppath}")
    private String temppath;

    @Value("${app.portnumber}")
    private String portnumber;

    @Autowired
    private NsisMessageService nsis;

    @Autowired
    private LuceneIndexingService luceneIndexingService;

    @Autowired
    private ArchiveStateService archiveStateService;
    
    @Autowired
    private UpgradeService upgradeService;
    

    /**
     * Used only by setArchiveFromDate. The input must be a four-digit year, then a two-digit month
     * and a two-digit day, separated by hyphens; any other shape makes LocalDate.parse throw
     * DateTimeParseException.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @RequestMapping(value = "/saveurl", method = RequestMethod.GET)
    public void saveUrl(@RequestParam(value = "url", required = true) String url) {
        nsis.saveUrl(url);
    }

    @RequestMapping(value = "/closeapp", method = RequestMethod.GET)
    public void closeApp() {
        nsis.closeApp();
    }

    @RequestMapping(value = "/checkindex", method = RequestMethod.GET)
    public ResponseEntity<String> checkIndex() {
        
        // Each flag starts at 1, meaning no usable index, and only "doc" can be reset to 0 below.
        // mailPdf and mailEml are returned as 1 whatever is on disk.
        final Map<String, Integer> indexCheck = new HashMap<>();
        indexCheck.put("doc", 1);
        indexCheck.put("mailPdf", 1);
        indexCheck.put("mailEml", 1);
        
        //doc 
        Path path = Paths.get(destFolder + File.separator + "index" + File.separator + "docIndex.zip");
        // Both checks are needed: a zip that exists but has zero length still reports 1.
        if (path.toFile().exists() && path.toFile().length() > 0)
        {
            indexCheck.put("doc", 0);
        }
        
       
        return new ResponseEntityBuilder(LOGGER).build(indexCheck);
    }

    @RequestMapping(value = "/reindex", method = RequestMethod.GET)
    public void reIndex(@RequestParam(value = "key", required = true) String key,
            @RequestParam(value = "entity", required = false) String entity) {

        LOGGER.info("key :" + key + ", entity: " + entity);

        // Splits on both backslash and slash, so either separator style works. The expected key is
        // the first character of the second segment followed by the last segment. For example,
        // "/opt/data" splits into "", "opt" and "data", giving "odata". A path with fewer than two
        // segments, or an empty second segment, throws here or in substring.
        String[] split = this.destFolder.split("[\\\\/]");

        String firstLetter = split[1].substring(0, 1);
        String folder = split[split.length - 1];

        LOGGER.info("Derived Key: " + firstLetter + folder);

        // The comparison ignores case. On a mismatch the request ends silently after the log line
        // above, and nothing is indexed.
        if (key.equalsIgnoreCase(firstLetter + folder)) {

            // A blank or missing entity means BOTH, and names match the enum constants ignoring
            // case. The type is set on the shared service before generateIndex runs. An
            // unrecognised value returns before either call, leaving the previously set type in
            // place.
            if (StringUtils.isBlank(entity) || LuceneIndexingService.EntityType.BOTH.name().equalsIgnoreCase(entity)) {
                luceneIndexingService.setEntityType(LuceneIndexingService.EntityType.BOTH);
            } else if (LuceneIndexingService.EntityType.DOC.name().equalsIgnoreCase(entity)) {
                luceneIndexingService.setEntityType(LuceneIndexingService.EntityType.DOC);
            } else if (LuceneIndexingService.EntityType.MAIL.name().equalsIgnoreCase(entity)) {
                luceneIndexingService.setEntityType(LuceneIndexingService.EntityType.MAIL);
            } else {
                LOGGER.info("Received invalid entity type: " + entity
                        + ". Ignoring reindex process. Allowed values are doc, mail and both.");
                return;
            }
            
            luceneIndexingService.generateIndex();
        }
    }

    @GetMapping("/projectinfo")
    public ResponseEntity<String> getProjectInfo(final HttpServletResponse response) {
        return new ResponseEntityBuilder(LOGGER).build(archiveStateService.getProjectInfo());
    }

    @GetMapping("/archiveupdatemessage")
    public ResponseEntity<String> getArchiveUpdateMessage(final HttpServletResponse response) {
        return new ResponseEntityBuilder(LOGGER).build(archiveStateService.getArchiveUpdateMessage());
    }

    @GetMapping("/gettotalarchivepercentage")
    public ResponseEntity<String> getTotalArchivePercentage(final HttpServletResponse response) {
        return new ResponseEntityBuilder(LOGGER).build(archiveStateService.getArchiveStatus().getTotalArchivePercentage());
    }
    
    @GetMapping("/appupgradecheck")
    public ResponseEntity<String> getAppUpgrade(final HttpServletResponse response) {
        return new ResponseEntityBuilder(LOGGER).build(upgradeService.getUpgradeInfo());
    }
    
    @GetMapping("/updatecheck")
    public ResponseEntity<String> hasUpdateComplete(final HttpServletResponse response) {
        // The marker is deleted before true is returned, so only the first poll after it appears
        // sees true. Later polls get false until the file is created again. The result of delete
        // is not checked.
        File updateFinishFile = new File(destFolder + File.separator + "finish_update");
        
        if(updateFinishFile.exists()) {
            updateFinishFile.delete();
            return new ResponseEntityBuilder(LOGGER).build(true);
        }
        
        return new ResponseEntityBuilder(LOGGER).build(false);
    }
    
    @GetMapping("/setarchivefromdate")
    public ResponseEntity<String> setArchiveFromDate(@RequestParam("fromDate") final String fromDate) {
        // The date becomes midnight local time at the start of that day. The reply echoes the
        // next-update date held by the status the service returns, not the raw input.
        LocalDateTime ldt = LocalDate.parse(fromDate, FORMATTER).atStartOfDay();
        ArchiveStatus archiveStatus = archiveStateService.setNextUpdateDate(ldt);
        
        String response = "new date set to: " + archiveStatus.getNextUpdateFromDate().toString();
        
        LOGGER.info(response);
        
        return new ResponseEntityBuilder(LOGGER).build(response);
    }
}

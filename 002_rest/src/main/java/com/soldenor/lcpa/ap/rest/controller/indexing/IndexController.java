/*
 * Endpoints that start generation of document and mail indexes, report their status and stream a
 * finished index archive back to the client. Generation calls return a message from the index
 * services, where null means success and any text is sent back with result code "1". Status
 * endpoints read the per-type download status array from IndexingService. The download endpoint
 * resolves the type through IndexType.get and reads a zip named after the type value from an
 * "index" folder under the configured files folder.
 */
package com.soldenor.lcpa.ap.rest.controller.indexing;

import com.soldenor.lcpa.ap.backend.indexing.IndexType;
import com.soldenor.lcpa.ap.backend.service.indexing.DocumentIndexService;
import com.soldenor.lcpa.ap.backend.service.indexing.IndexingService;
import com.soldenor.lcpa.ap.backend.service.indexing.MailIndexService;
import com.soldenor.lcpa.ap.rest.controller.common.RestResponse;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/indexing")
public class IndexController {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexController.class);

    @Autowired
    private IndexingService indexingService;

    @Autowired
    private DocumentIndexService documentIndexService;

    @Autowired
    private MailIndexService mailIndexService;

    /**
     * Base folder from app.filesfolder; downloadDocIndex reads archives from its index subfolder.
     */
    @Value("${app.filesfolder}")
    private String filesFolder;

    @RequestMapping(value = "/docindex", method = RequestMethod.GET)
    public ResponseEntity<String> generateIndex() {
        String message = documentIndexService.generateDocIndex();
        // A null message means the service succeeded; any other text is an error passed to the
        // client.
        if (message == null) {
            return new ResponseEntityBuilder(LOGGER).build(new RestResponse("0", "Document index successfully created."));
        }
        return new ResponseEntityBuilder(LOGGER).build(new RestResponse("1", message));
    }

    @RequestMapping(value = "/mailindex/{type}", method = RequestMethod.GET)
    public ResponseEntity<String> generateMailIndex(@PathVariable(value = "type", required = true) boolean type,
                                                    @RequestParam(value = "useFontFile", required = false) boolean useFontFile
    ) throws InterruptedException, ExecutionException {
        // type true builds the PDF variant and false the EML variant, as the success text shows; a
        // missing useFontFile parameter binds as false.
        String message = mailIndexService.generateMailIndex(type, useFontFile);
        if (message == null) {
            return new ResponseEntityBuilder(LOGGER).build(new RestResponse("0", (type ? "PDF" : "EML") + " creation successful."));
        }
        return new ResponseEntityBuilder(LOGGER).build(new RestResponse("1", message));
    }

    @RequestMapping(value = "/fontoptenablestatus", method = RequestMethod.GET)
    public ResponseEntity<String> fontCheckedOptEnableStatus() throws InterruptedException, ExecutionException
    {
        // The service array is read as holding the font file status at index 0 and the option
        // enable status at index 1, which go into message and messageId, with an empty global
        // message.
        String[] message = mailIndexService.getFontCheckedOptEnableStatus();
        LOGGER.info("message...{}", message);
        LOGGER.info("fontFileStatus {}.", message[0]);
        LOGGER.info("OptionEnableStatus {}.", message[1]);
        return new ResponseEntityBuilder(LOGGER).build(new RestResponse("0", message[0], message[1], ""));
    }

    @RequestMapping(value = "/checkindex", method = RequestMethod.GET)
    public ResponseEntity<String> checkIndex() {
        Map<String, Object> indexCheck = new HashMap<String, Object>();
        // Each type's value keys its full status array, so the client gets all three statuses in
        // one JSON object.
        indexCheck.put(IndexType.INDEX_TYPE_DOC.value(), indexingService.getDownloadStatus(IndexType.INDEX_TYPE_DOC));
        indexCheck.put(IndexType.INDEX_TYPE_MAIL_EML.value(), indexingService.getDownloadStatus(IndexType.INDEX_TYPE_MAIL_EML));
        indexCheck.put(IndexType.INDEX_TYPE_MAIL_PDF.value(), indexingService.getDownloadStatus(IndexType.INDEX_TYPE_MAIL_PDF));
        return new ResponseEntityBuilder(LOGGER).build(indexCheck);
    }

    @RequestMapping(value = "/downloadindex/{type}", method = RequestMethod.GET)
    public ResponseEntity<String> downloadDocIndex(@PathVariable(value = "type", required = true) String type, HttpServletResponse response) {      
    	// The file name uses the value that IndexType.get resolves, not the raw path text; a type
    	// whose value is "x" reads index/xIndex.zip.
    	String typeVerified = IndexType.get(type).value();
        File file = new File(filesFolder + File.separator + "index" + File.separator + typeVerified + "Index.zip");
        try (InputStream is = Files.newInputStream(file.toPath())) {
            // The header is set before the body is copied, so it goes out ahead of the file
            // content.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            IOUtils.copy(is, response.getOutputStream());
            response.setContentType("application/" + "octet-stream");
            response.flushBuffer();
            // Returning null tells Spring the handler already wrote the response itself.
            return null;
        } catch (IOException ex) {
            // A missing file and a failed copy both land here and answer with code "1" and the
            // "warn" message id.
            LOGGER.info("Error writing file to output stream.", ex);
            RestResponse res = new RestResponse("1", "File not found", "warn", "Error downloading file.");
            return new ResponseEntityBuilder(LOGGER).build(res);
        }
    }

    @RequestMapping(value = "/downloadprogress/{type}", method = RequestMethod.GET)
    public ResponseEntity<String> downloadProgress(@PathVariable(value = "type", required = true) String type) {
        String[] downloadStatus = indexingService.getDownloadStatus(IndexType.get(type));
        // Indexes 0, 1 and 4 of the status array become message, messageId and globalMessage; the
        // other entries are not sent.
        RestResponse response = new RestResponse("0", downloadStatus[0], downloadStatus[1], downloadStatus[4]);
        return new ResponseEntityBuilder(LOGGER).build(response);
    }
}

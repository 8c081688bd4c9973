/*
 * Builds the startup data the UI reads from /launch/state: a list of key/value entries holding
 * paths and versions from system properties, a shortened destination folder, a state name, archive
 * progress, project name, instance URL, archive type and dates, product name, and an offline flag.
 * Many values depend on the running product. For LAP the archive fields are left blank without
 * asking the state service, and only SA asks the config service whether it is offline. Project
 * name and instance URL are cached in the session-scoped ArchiveConfigData and filled when empty.
 * A second endpoint returns the viewable-threshold flag.
 */
package com.soldenor.lcpa.ap.rest.controller;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.sa.ArchiveConfigService;
import com.soldenor.lcpa.ap.backend.service.sa.OAuthService;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.soldenor.lcpa.model.entity.info.ArchiveStatus;
import com.soldenor.lcpa.model.entity.lcpa.OAuthDetails;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Provides the various states needed to launch the application
 */
@RestController
@RequestMapping("/launch")
public class LaunchController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger((LaunchController.class));

	/**
	 * Every branch of the state selection below adds exactly one entry under this key.
	 */
	private static final String STATE = "state";

	@Autowired
	OAuthService oAuthService;
	
	@Autowired
	ArchiveStateService archiveStateService;
	
	@Autowired
	ArchiveConfigData archiveConfigData;
	
	@Autowired
	ArchiveConfigService archiveConfigService;
	

	@Value("${app.destfolder}")
	private String destFolder;

	@Value("${app.archivestate}")
    private String archiveState;

	@RequestMapping(value = "/state", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<String> getState() {
		// Create a list containing lot of values for UI to access while initializing
		final List<Object> result = new ArrayList<>();
		// Starts as an empty status and is replaced only when a non-LAP product has a stored
		// status. For LAP, totalArcPercentage therefore comes from this fresh object.
		ArchiveStatus as = new ArchiveStatus();
		String shortFolder;

		Path path = Paths.get(destFolder);

		// If the parent path is longer than 18 characters, only the root and the last name are
		// shown. For example, "C:\Archives\Project Files\archive" has a 25-character parent and
		// becomes "C:\...\archive". destFolder must have a parent, or getParent returns null here.
		if (path.getParent().toString().length() > 18) {
			shortFolder = path.getRoot() + "..." + File.separator + path.getName(path.getNameCount() - 1);
		} else {
			shortFolder = path.toString();
		}

		// These entries come from JVM system properties, with placeholder defaults when a property
		// is unset. They do not come from the injected destFolder, so "destfolder" and
		// "shortfolder" can describe different paths.
		result.add(new AbstractMap.SimpleEntry<>("exepath", System.getProperty("app.exepath", "default-exe-path")));
		result.add(new AbstractMap.SimpleEntry<>("temppath", System.getProperty("app.temppath", "default-temp-path")));
		result.add(new AbstractMap.SimpleEntry<>("destfolder", System.getProperty("app.destfolder", "default-dest-path")));
		result.add(new AbstractMap.SimpleEntry<>("shortfolder", shortFolder));
		result.add(new AbstractMap.SimpleEntry<>("exeVersion", System.getProperty("exe-version", "default-exe-version")));
		result.add(new AbstractMap.SimpleEntry<>("apRevision", System.getProperty("ap-revision", "default-ap-revision")));
		// The app.archivestate system property chooses the state. "STARTED" and any other
		// non-empty value are passed through. An empty value means the state is derived below. An
		// absent property gives "archive-config".
		if (System.getProperty("app.archivestate")!=null && System.getProperty("app.archivestate").equals("STARTED")) {
            result.add(new AbstractMap.SimpleEntry<>(STATE, System.getProperty("app.archivestate")));
        }
		else if (System.getProperty("app.archivestate")!=null && System.getProperty("app.archivestate").isEmpty()) {
			// For non-LAP products with a stored status, the state is the status string. If a
			// viewable flag is set and the status is not "COMPLETE", it becomes "DOWNLOADEDT" when
			// viewable and "DOWNLOADEDF" when not. getStatus must be non-null whenever the flag is
			// set, or equals throws.
			if (!RuntimeProduct.getProduct().equals(SupportedProducts.LAP) && archiveStateService.getArchiveStatus() != null) {
				as=archiveStateService.getArchiveStatus();
		    	
	
				String state = as.getStatus();
				
				if(as.getViewable() != null && !state.equals("COMPLETE")) {
					state = as.getViewable() ? "DOWNLOADEDT" : "DOWNLOADEDF";
				}
				result.add(new AbstractMap.SimpleEntry<>(STATE, state));
			}
			else if(RuntimeProduct.getProduct().equals(SupportedProducts.LAP))
			{
				result.add(new AbstractMap.SimpleEntry<>(STATE, "archiveplusdownload-page"));
			}
			else {
				result.add(new AbstractMap.SimpleEntry<>(STATE, "archive-config"));
			}
		} else if (System.getProperty("app.archivestate")!=null && !System.getProperty("app.archivestate").isEmpty()) {
            result.add(new AbstractMap.SimpleEntry<>(STATE, System.getProperty("app.archivestate", "archive-config")));
           if(!System.getProperty("app.archivestate").equals("STARTED") && !System.getProperty("app.archivestate").equals("DOWNLOADEDF")) {    
           }
        } else {
            result.add(new AbstractMap.SimpleEntry<>(STATE, "archive-config"));
        }
		
		// The status is fetched again here because the branches above may not have read it, and
		// the percentage needs it.
		if(!RuntimeProduct.getProduct().equals(SupportedProducts.LAP) && archiveStateService.getArchiveStatus() != null) {
			as=archiveStateService.getArchiveStatus();
	    }
		
		result.add(new AbstractMap.SimpleEntry<>("totalArcPercentage", as == null ? "0" : as.getTotalArchivePercentage()));
		
		// On the first call of a session the project name comes from the state service. LAP stores
		// an empty string, so this check runs again on every LAP call.
		if(archiveConfigData.getProjectName() == null || archiveConfigData.getProjectName().isEmpty()) {
			archiveConfigData.setProjectName(RuntimeProduct.getProduct().equals(SupportedProducts.LAP) ? "" : archiveStateService.getProjectName());
		}
		
		// The instance URL is looked up in the stored OAuth details only for non-LAP products and
		// only while it is missing. Any exception is logged and swallowed so the rest of the state
		// is still returned, with instanceUrl left as it was.
		if((archiveConfigData.getInstanceUrl() == null || archiveConfigData.getInstanceUrl().isEmpty()) && !RuntimeProduct.getProduct().equals(SupportedProducts.LAP))
		{
		    try 
	        {
                OAuthDetails oauthDetails = oAuthService.getCurrentDBOauthDetails();
                if(oauthDetails != null) {
                    archiveConfigData.setInstanceUrl(oauthDetails.getInstance());                
                }
	        }
	        catch(Exception exp) 
	        {
	            LOGGER.error("LaunchController getState() mtd Exception ", exp);
	        }
		}
		
		result.add(new AbstractMap.SimpleEntry<>("projectName", archiveConfigData.getProjectName()));
		
		result.add(new AbstractMap.SimpleEntry<>("archiveIncomplete", 
		        RuntimeProduct.getProduct().equals(SupportedProducts.LAP) ? "" : archiveStateService.isArchiveIncomplete()));
		
		result.add(new AbstractMap.SimpleEntry<>("archiveType", 
		        RuntimeProduct.getProduct().equals(SupportedProducts.LAP) ? "" : archiveStateService.getArchiveType()));
		
		// The length checks below turn a date array shorter than two elements into empty strings
		// instead of an index error.
		final String[] archiveDates = RuntimeProduct.getProduct().equals(SupportedProducts.LAP) ?
		        new String[] { "", "" } :
		            archiveStateService.getArchiveDates();
		result.add(new AbstractMap.SimpleEntry<>("fromDate", archiveDates.length > 0 ? archiveDates[0] : ""));
		result.add(new AbstractMap.SimpleEntry<>("toDate", archiveDates.length > 1 ? archiveDates[1] : ""));

		result.add(new AbstractMap.SimpleEntry<>("product", RuntimeProduct.getProduct().getDisplayName()));
		
		result.add(new AbstractMap.SimpleEntry<>("instanceUrl", archiveConfigData.getInstanceUrl()));

        // Only SA consults the config service; every other product reports false.
        result.add(new AbstractMap.SimpleEntry<>("isOffline", RuntimeProduct.getProduct().equals(SupportedProducts.SA) ? 
                archiveConfigService.isOffline() : false));
		
		LOGGER.debug("   List<Object> result    ");
		
		for(Object obj : result) {
			if(obj != null) {
				LOGGER.debug("obj  :"+obj.toString());
			}
		}
		
		return new ResponseEntityBuilder(LOGGER).build(result);
	}
	
	@RequestMapping(value = "/isArchiveBellowViewableThreshold", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<String> isArchiveBellowViewableThreshold() {
        return new ResponseEntityBuilder(LOGGER).build(archiveStateService.isArchiveBellowViewableThreshold());
    }
}

/*
 * Reads and updates the key-value settings in config/config.properties under the configured
 * destination folder. Each handler reloads the file with Properties on every call. getProperties
 * returns the pairs as a JSON map. setProperties merges a JSON object taken from the URL into the
 * loaded pairs, and setOfflineMode sets a single key; both then store the whole set back over the
 * file. The file is the only state the handlers share.
 */
package com.soldenor.lcpa.ap.rest.controller.viewer;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.rest.controller.common.RestResponse;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings")
public class SettingsController {

	private static final Logger LOGGER = LoggerFactory.getLogger(SettingsController.class);

	/**
	 * Base folder for the settings; every handler here uses the path
	 * destFolder/config/config.properties.
	 */
	@Value("${app.destfolder}")
    private String destFolder;

	@RequestMapping(value = "/properties", method = RequestMethod.GET)
    public ResponseEntity<String> getProperties() {

		// When the running product is LAP, the handler returns null and the file is not read.
		if (RuntimeProduct.getProduct().equals(SupportedProducts.LAP)) {
			return null;
		}

    	Map<String, String> propsMap = new HashMap<>();
    	Properties props = new Properties();
		try (FileInputStream fis = new FileInputStream(new File(destFolder, "config" + File.separator + "config.properties"))) {
			props.load(fis);
		} catch (FileNotFoundException e) {
			LOGGER.error("Properties file could not be found");
			return new ResponseEntityBuilder(LOGGER)
    				.build("File not found");
		} catch (IOException e) {
			LOGGER.error("error", e);
			return new ResponseEntityBuilder(LOGGER)
    				.build(new RestResponse("1", "Something went wrong!"));
		}

		// The casts hold for anything loaded by Properties.load, which produces only string keys
		// and values.
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
            propsMap.put((String)entry.getKey(), (String)entry.getValue());
        }

    	return new ResponseEntityBuilder(LOGGER)
    			.build(propsMap);
    }

    /**
     * settings is a URL-encoded JSON object with string values, for example {"a":"1"}.
     */
    @RequestMapping(value = "/setproperties/{settings}", method = RequestMethod.GET)
    public ResponseEntity<String> setProperties(@PathVariable(value = "settings", required = true) String settings) {
    	Properties props = new Properties();
    	try (FileInputStream in = new FileInputStream(new File(destFolder, "config" + File.separator + "config.properties"))) {
    	    props.load(in);
    	} catch (FileNotFoundException e) {
			LOGGER.error("Properties file could not be found");
    	} catch (IOException e) {
			LOGGER.error("error", e);
			return new ResponseEntityBuilder(LOGGER)
    				.build(new RestResponse("1", "Something went wrong!"));
    	}

    	try {
    		// Malformed JSON makes Jackson throw a subclass of IOException, which the catch below
    		// answers with code 1; the file is then left untouched.
    		Map<String, String> result = new ObjectMapper().readValue(settings, new TypeReference<Map<String, String>>(){});

    		// Submitted keys overwrite loaded ones and all other keys are kept, so a file with
    		// a=1, b=2 and settings {"b":"3"} ends as a=1, b=3.
    		for (Map.Entry<String, String> entry : result.entrySet()) {
    		    props.setProperty(entry.getKey(), entry.getValue());
    		}

    		// write to file
    		try (FileOutputStream fos = new FileOutputStream(new File(destFolder, "config" + File.separator + "config.properties"))) {
    		    // store rewrites the whole file with a date comment line; comments and key order
    		    // from the old file are not kept.
    		    props.store(fos, null);
    		}
    	    return new ResponseEntityBuilder(LOGGER)
    				.build(new RestResponse("0", "Saved!"));
    	} catch (IOException e) {
			LOGGER.error("error", e);
			return new ResponseEntityBuilder(LOGGER)
    				.build(new RestResponse("1", "Something went wrong!"));
    	}
    }


    @RequestMapping(value = "/setOfflineMode/{isOffline}", method = RequestMethod.GET)
    public ResponseEntity<String> setOfflineMode(@PathVariable(value = "isOffline", required = true) String isOffline) {
      Properties props = new Properties();
      try (FileInputStream in = new FileInputStream(new File(destFolder, "config" + File.separator + "config.properties"))) {
        props.load(in);
      } catch (FileNotFoundException e) {
        LOGGER.error("Properties file could not be found");
      } catch (IOException e) {
        LOGGER.error("error", e);
        return new ResponseEntityBuilder(LOGGER)
                .build(new RestResponse("1", "Something went wrong!"));
      }

      // write to file
      try (FileOutputStream fos = new FileOutputStream(new File(destFolder, "config" + File.separator + "config.properties"))) {
            props.setProperty("isOffline", isOffline);
          props.store(fos, null);
          return new ResponseEntityBuilder(LOGGER)
                  .build(new RestResponse("0", "Saved!"));
      } catch (IOException e) {
        LOGGER.error("error", e);
        return new ResponseEntityBuilder(LOGGER)
                .build(new RestResponse("1", "Something went wrong!"));
      }
    }
}

/*
 * Serializes a response object to a JSON string with Jackson and wraps it in a ResponseEntity with
 * status 200. Filters registered through addFilterFor live in one SimpleFilterProvider that every
 * build call applies. Each call uses a fresh ObjectMapper that escapes output with the shared
 * HTMLCharacterEscapes. A null entity or a serialization failure yields a serialized RestResponse
 * built with "1" instead.
 */
package com.soldenor.lcpa.ap.rest.utils;

import com.soldenor.lcpa.ap.rest.controller.common.RestResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import org.slf4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ResponseEntityBuilder {
    SimpleFilterProvider filter = new SimpleFilterProvider();
    final Logger logger;
    HTMLCharacterEscapes hTMLCharacterEscapes;

    public ResponseEntityBuilder(Logger logger){
        // Beans whose filter id has no registered filter are written unfiltered instead of
        // failing.
        filter.setFailOnUnknownId(false);
        this.logger = logger;
        hTMLCharacterEscapes = new HTMLCharacterEscapes();
    }

    private ObjectMapper getObjectMapper(){
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.getFactory().setCharacterEscapes(hTMLCharacterEscapes);
        return objectMapper;
    }

    public FilterBuilder addFilterFor(String name){
        return new FilterBuilder(this,name);
    }

    SimpleFilterProvider getFilter(){
        return filter;
    }

    void setFilter(SimpleFilterProvider filter){
        this.filter=filter;
    }

    /**
     * The status is 200 even on the fallback path. The method returns null only when the fallback
     * RestResponse also fails to serialize.
     */
    public ResponseEntity<String> build(Object entity){
        try {
            if(entity==null){
                return new ResponseEntity(getObjectMapper().writer(filter).writeValueAsString(new RestResponse("1")), HttpStatus.OK);
            }else
                return new ResponseEntity(getObjectMapper().writer(filter).writeValueAsString(entity), HttpStatus.OK);
        } catch (JsonProcessingException e) {
            logger.error("Unable to serialize object: ", e);
            try {
                return new ResponseEntity(getObjectMapper().writer(filter).writeValueAsString(new RestResponse("1")), HttpStatus.OK);
            } catch (JsonProcessingException e1) {
                logger.error("Unable to serialize object: ", e1);
            }
        }
        return null;
    }
}

/*
 * Fluent helper returned by ResponseEntityBuilder.addFilterFor. It registers a Jackson
 * SimpleBeanPropertyFilter under the given filter id on the builder's shared SimpleFilterProvider
 * and hands the builder back so build can follow.
 */
package com.soldenor.lcpa.ap.rest.utils;

import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

public class FilterBuilder {
    final ResponseEntityBuilder sourceResponseEntityBuilder;
    final String filteredEntityName;

    public FilterBuilder(ResponseEntityBuilder sourceResponseEntityBuilder, String filteredEntityName){
        this.sourceResponseEntityBuilder = sourceResponseEntityBuilder;
        this.filteredEntityName = filteredEntityName;
    }

    /**
     * Every property except the named ones is written. Another call for the same id replaces the
     * earlier filter.
     */
    public ResponseEntityBuilder serializeAllExcept(String... values){
        sourceResponseEntityBuilder.getFilter().addFilter(filteredEntityName,SimpleBeanPropertyFilter.serializeAllExcept(values));
        return sourceResponseEntityBuilder;
    }

    /**
     * Only the named properties are written.
     */
    public ResponseEntityBuilder filterOutAllExcept(String... values){
        sourceResponseEntityBuilder.getFilter().addFilter(filteredEntityName,SimpleBeanPropertyFilter.filterOutAllExcept(values));
        return sourceResponseEntityBuilder;
    }

}

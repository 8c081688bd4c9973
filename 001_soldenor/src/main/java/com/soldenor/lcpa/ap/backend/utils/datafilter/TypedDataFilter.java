/*
 * Serializable holder of what EntityQueryBuilder reads: paging and sorting settings, named filter
 * entries, raw join and distinct text, and an optional cancelable-query container. equals and
 * hashCode cover the first four fields but not the container, so filters that differ only in their
 * container are equal.
 */
package com.soldenor.lcpa.ap.backend.utils.datafilter;

import com.soldenor.lcpa.ap.backend.common.CancelableQueryContainer;

import java.io.Serializable;
import java.util.Map;

public class TypedDataFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private DataFilter dataFilter;
    /**
     * Map keys become JPQL parameter names in EntityQueryBuilder; each value carries the key,
     * operator, value, alias and escape.
     */
    private Map<String, TypedData> typedfilter;
    /**
     * Appended verbatim after the entity alias e in both the page query and the count query.
     */
    private String join;
    /**
     * Inserted verbatim into both the select clause and the COUNT clause.
     */
    private String distinct;

    private CancelableQueryContainer cancelableQueryContainer;
    
    public DataFilter getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(DataFilter dataFilter) {
        this.dataFilter = dataFilter;
    }

    public Map<String, TypedData> getTypedfilter() {
        return typedfilter;
    }

    public void setTypedfilter(Map<String, TypedData> typedfilter) {
        this.typedfilter = typedfilter;
    }

    public String getJoin() {
        return join;
    }

    public void setJoin(String join) {
        this.join = join;
    }

    public String getDistinct() {
        return distinct;
    }

    public void setDistinct(String distinct) {
        this.distinct = distinct;
    }

    public CancelableQueryContainer getCancelableQueryContainer() {
        return cancelableQueryContainer;
    }

    /**
     * Returns this for chaining, unlike the other setters.
     */
    public TypedDataFilter setCancelableQueryContainer(CancelableQueryContainer cancelableQueryContainer) {
        this.cancelableQueryContainer = cancelableQueryContainer;
        return this;
    }
    

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A 31-based hash over dataFilter, distinct, join and typedfilter in that order, where a
        // null field counts as 0, matching equals, which compares the same four fields.
        result = prime * result
                + ((dataFilter == null) ? 0 : dataFilter.hashCode());
        result = prime * result
                + ((distinct == null) ? 0 : distinct.hashCode());
        result = prime * result + ((join == null) ? 0 : join.hashCode());
        result = prime * result
                + ((typedfilter == null) ? 0 : typedfilter.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance is never equal to a
        // TypedDataFilter.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TypedDataFilter other = (TypedDataFilter) obj;
        // Each field pair counts as equal when both are null or when equals holds.
        if (dataFilter == null) {
            if (other.dataFilter != null) {
                return false;
            }
        } else if (!dataFilter.equals(other.dataFilter)) {
            return false;
        }
        if (distinct == null) {
            if (other.distinct != null) {
                return false;
            }
        } else if (!distinct.equals(other.distinct)) {
            return false;
        }
        if (join == null) {
            if (other.join != null) {
                return false;
            }
        } else if (!join.equals(other.join)) {
            return false;
        }
        if (typedfilter == null) {
            if (other.typedfilter != null) {
                return false;
            }
        } else if (!typedfilter.equals(other.typedfilter)) {
            return false;
        }
        return true;
    }

    

    
}

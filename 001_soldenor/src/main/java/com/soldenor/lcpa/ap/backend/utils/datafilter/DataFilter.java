/*
 * Carries one table request's paging, sorting and filter maps. Requests compare by value over all
 * five fields, so equal requests give equal hash codes.
 */
package com.soldenor.lcpa.ap.backend.utils.datafilter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * List request parameters as the UI table sends them: page (1-based), count per page, showAll,
 * sorting (field to ASC/DESC, e.g. sorting[title]=asc) and filter (field to value, e.g.
 * filter[title]=abc).
 */
public class DataFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Pages are 1-based. For example, page 3 with count 10 starts at hit 20 in LuceneQueryBuilder,
     * and page 0 or below starts at hit 0 there.
     */
    private int page = 1;
    private int count = 10;
    /**
     * This is a String, not a boolean. LuceneQueryBuilder treats only "true", in any letter case,
     * as set.
     */
    private String showAll;
    /**
     * The LinkedHashMap keeps insertion order, and that order decides sort priority: the first
     * entry is the primary sort key.
     */
    private Map<String, String> sorting = new LinkedHashMap<>();
    private Map<String, String> filter = new LinkedHashMap<>();

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getShowAll() {
        return showAll;
    }

    public void setShowAll(String showAll) {
        this.showAll = showAll;
    }

    public Map<String, String> getSorting() {
        return sorting;
    }

    /**
     * Accepts null or any map, and replaces the default empty map.
     */
    public void setSorting(Map<String, String> sorting) {
        this.sorting = sorting;
    }

    public Map<String, String> getFilter() {
        return filter;
    }

    public void setFilter(Map<String, String> filter) {
        this.filter = filter;
    }

    @Override
    public int hashCode() {
        return Objects.hash(page, count, showAll, sorting, filter);
    }

    @Override
    public boolean equals(Object obj) {
        // A shortcut for the same instance. The class check below rejects subclasses, which keeps
        // equals symmetric.
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DataFilter other = (DataFilter) obj;
        return page == other.page && count == other.count && Objects.equals(showAll, other.showAll)
                && Objects.equals(sorting, other.sorting) && Objects.equals(filter, other.filter);
    }
}

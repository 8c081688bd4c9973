/*
 * Maps a paged list reply: content holds the entries of one page, and page gives the page size and
 * the page count. The page count tells a caller how many requests the full list takes.
 */
package com.soldenor.lcpa.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One page of the package list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Packages {
    private List<PackageContent> content;
    private Page page;

    public List<PackageContent> getContent() {
        return content;
    }

    public void setContent(List<PackageContent> content) {
        this.content = content;
    }

    /**
     * This is null when the reply has no page block at all.
     */
    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * The paging block of a list reply.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Page {
        private int size;
        /**
         * Because these are primitive ints, a value missing from the page block reads as 0.
         */
        private int totalPages;

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }
    }
}

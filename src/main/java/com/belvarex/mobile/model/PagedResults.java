/*
 * One page of results of any element type, along with the total count across all pages; the
 * suggestion flag starts false and can only be set.
 */
package com.belvarex.mobile.model;

import java.util.List;

public class PagedResults {
    private int totalCount;
    private List<?> results;
    private boolean suggestion;

    public PagedResults(int totalCount, List<?> results) {
        this.results = results;
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }


    public List<?> getResults() {
        return results;
    }

    public void setSuggestion(boolean suggestion) {
        this.suggestion = suggestion;
    }
}

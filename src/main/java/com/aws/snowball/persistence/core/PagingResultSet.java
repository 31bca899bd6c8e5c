package com.aws.snowball.persistence.core;

import com.datastax.driver.core.Row;

import java.beans.ConstructorProperties;
import java.util.List;

/**
 * One page of rows plus the marker to pass back to executePaginatedSelect for the next page.
 */
public class PagingResultSet {
    /**
     * Stores the current page result
     * This list can be empty or have fewer rows than the required page size
     */
    private List<Row> pageResult;

    /**
     * Stores the pagingState to return to a subsequent session for the remaining results
     */
    private String nextPage;

    /**
     * Names the constructor arguments so bean-based frameworks can rebuild the object without
     * setters.
     */
    @ConstructorProperties({"pageResult", "nextPage"})
    public PagingResultSet(List<Row> pageResult, String nextPage) {
        this.pageResult = pageResult;
        this.nextPage = nextPage;
    }

    public void setPageResult(List<Row> pageResult) {
        this.pageResult = pageResult;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    public List<Row> getPageResult() {
        return pageResult;
    }

    /**
     * Null means this was the last page.
     */
    public String getNextPage() {
        return nextPage;
    }
}

// Stand-in for the platform: the objects found by a search.
package com.matrixone.search;

public class SearchResult {
    private final SearchRecord[] records;

    SearchResult(SearchRecord[] records) { this.records = records; }

    public SearchRecord[] getRecords() { return records; }
}

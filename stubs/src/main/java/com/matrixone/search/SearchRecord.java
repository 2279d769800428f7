// Stand-in for the platform: one object found by a search.
package com.matrixone.search;

public class SearchRecord {
    private final String id;

    SearchRecord(String id) { this.id = id; }

    public String getMXId() { return id; }
}

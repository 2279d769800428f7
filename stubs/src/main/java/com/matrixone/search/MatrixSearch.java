// Stand-in for the platform: searches the objects of the stand-in database that pass every refinement.
package com.matrixone.search;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.StandInDb;

public class MatrixSearch {
    private int pageSize = Integer.MAX_VALUE, findLimit = Integer.MAX_VALUE;

    public void setPageSize(int pageSize) { this.pageSize = pageSize; }

    public void setFindLimit(int findLimit) { this.findLimit = findLimit; }

    public SearchResult search(Context context, SearchRefinement[] refinements, int offset) {
        List<SearchRecord> found = new ArrayList<>();
        for (StandInDb.Item item : StandInDb.objects()) {
            boolean ok = true;
            for (SearchRefinement r : refinements) ok &= r.accepts(item);
            if (ok) found.add(new SearchRecord(item.physicalid));
        }
        int limit = Math.min(found.size(), findLimit);
        int from = Math.min(offset, limit), to = (int) Math.min((long) from + pageSize, limit);
        return new SearchResult(found.subList(from, to).toArray(new SearchRecord[0]));
    }
}

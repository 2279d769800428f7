// Stand-in for the platform: a search criterion.
package com.matrixone.search;

public interface SearchRefinement {
    boolean accepts(matrix.db.StandInDb.Item item);
}

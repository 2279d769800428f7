// Stand-in for the platform: a search criterion on a basic attribute; TYPE compares the object's type.
package com.matrixone.search;

import matrix.db.StandInDb;

public class AttributeRefinement implements SearchRefinement {
    private final String attribute, value;

    public AttributeRefinement(String attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    public boolean accepts(StandInDb.Item item) {
        return StandInDb.select(item, attribute).contains(value);
    }
}

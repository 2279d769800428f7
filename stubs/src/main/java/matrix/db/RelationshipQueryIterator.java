// Stand-in for the platform: iterates over the connections a RelationshipQuery found.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class RelationshipQueryIterator implements Iterator<RelationshipWithSelect> {
    private final Iterator<RelationshipWithSelect> it;

    RelationshipQueryIterator(List<RelationshipWithSelect> found) { it = found.iterator(); }

    public boolean hasNext() { return it.hasNext(); }

    public RelationshipWithSelect next() { return it.next(); }

    public void close() {}
}

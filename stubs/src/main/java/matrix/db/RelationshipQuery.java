// Stand-in for the platform: finds the connections of a type (vault pattern ignored: one vault) that pass the where clause.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;

public class RelationshipQuery {
    private String type = "*", where = "";

    public void setRelationshipType(String type) { this.type = type; }

    public void setVaultPattern(String vaultPattern) {}

    public void setWhereExpression(String where) { this.where = where; }

    public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize) {
        List<RelationshipWithSelect> found = new ArrayList<>();
        for (StandInDb.Item c : StandInDb.connections()) {
            if (!StandInDb.wildcard(type).matcher(c.type).matches() || !StandInDb.matches(c, where)) continue;
            RelationshipWithSelect r = new RelationshipWithSelect();
            for (String s : selects) r.data.put(s, String.join(",", StandInDb.select(c, s)));
            found.add(r);
        }
        return new RelationshipQueryIterator(found);
    }
}

// Stand-in for the platform: a connection with the values of its selects; "" for a select without value.
package matrix.db;

import java.util.HashMap;
import java.util.Map;

public class RelationshipWithSelect {
    final Map<String, String> data = new HashMap<>();

    public String getSelectData(String select) { return data.getOrDefault(select, ""); }
}

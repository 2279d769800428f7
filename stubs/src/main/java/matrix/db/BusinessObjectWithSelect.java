// Stand-in for the platform: a business object with the values of its selects.
package matrix.db;

import java.util.HashMap;
import java.util.Map;

public class BusinessObjectWithSelect extends BusinessObject {

    final Map<String, String> data = new HashMap<>();

    public BusinessObjectWithSelect(String objectId) { super(objectId); }

    public String getSelectData(String select) { return data.getOrDefault(select, ""); }
}

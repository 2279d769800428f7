// Stand-in for the platform: a list of attribute values.
package matrix.db;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {
    private static final long serialVersionUID = 1L;
}

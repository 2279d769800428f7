// Stand-in for the platform: a list of business objects with selects.
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {
    private static final long serialVersionUID = 1L;
}

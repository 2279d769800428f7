// Stand-in for the platform: a business object of the stand-in database.
package matrix.db;

import com.matrixone.apps.domain.util.FrameworkException;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {

    protected String objectId;

    public BusinessObject() {}

    public BusinessObject(String objectId) { this.objectId = objectId; }

    public String getObjectId() { return objectId; }

    protected StandInDb.Item item() throws FrameworkException { return StandInDb.objectOrFail(objectId); }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects)
            throws MatrixException {
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (String id : ids) {
            StandInDb.Item item = StandInDb.objectOrFail(id);
            BusinessObjectWithSelect bo = new BusinessObjectWithSelect(id);
            for (String s : selects) bo.data.put(s, String.join(",", StandInDb.select(item, s)));
            list.add(bo);
        }
        return list;
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, StringList ids, StringList selects)
            throws MatrixException {
        return getSelectBusinessObjectData(context, ids.toStringArray(), selects);
    }

    public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
        StandInDb.Item item = item();
        // Any attribute name is stored, even one the object's type does not define, which the
        // platform rejects.
        for (Attribute a : attributes) item.attributes.put(a.getName(), a.getValue());
        StandInDb.touch(item);
    }

    public void update(Context context) throws MatrixException {
        StandInDb.touch(item());
    }

    public Path addPath(Context context, String pathType, Path.Element[] elements, AttributeList attributes) throws MatrixException {
        item();
        List<String> ids = new ArrayList<>();
        for (Path.Element e : elements) {
            if (StandInDb.object(e.getId()) == null && StandInDb.connection(e.getId()) == null)
                throw new MatrixException("Path element '" + e.getId() + "' does not exist");
            ids.add(e.getId());
        }
        return new Path(StandInDb.addPath(objectId, pathType, ids).id);
    }

    public void deleteAllPaths(Context context) throws MatrixException {
        item();
        StandInDb.deletePaths(objectId);
    }
}

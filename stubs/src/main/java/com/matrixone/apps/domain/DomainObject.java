// Stand-in for the platform: the application framework's business object.
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.StandInDb;
import matrix.util.StringList;

public class DomainObject extends BusinessObject {

    private static final Pattern PATH_ELEMENTS = Pattern.compile("paths\\[(.+)\\]\\.path\\.element");

    public DomainObject() {}

    public DomainObject(String objectId) { super(objectId); }

    public DomainObject(BusinessObject object) { super(object.getObjectId()); }

    public static DomainObject newInstance(Context context) { return new DomainObject(); }

    public static DomainObject newInstance(Context context, String objectId) { return new DomainObject(objectId); }

    public void createObject(Context context, String type, String name, String revision, String policy, String vault)
            throws FrameworkException {
        objectId = StandInDb.create(type, name, revision, policy, vault, context.getUser()).physicalid;
    }

    public void setDescription(Context context, String description) throws FrameworkException {
        StandInDb.Item item = item();
        item.description = description;
        StandInDb.touch(item);
    }

    public void setAttributeValues(Context context, Map<Object, String> attributes) throws FrameworkException {
        StandInDb.Item item = item();
        attributes.forEach((name, value) -> item.attributes.put(String.valueOf(name), value));
        StandInDb.touch(item);
    }

    public String getInfo(Context context, String select) throws FrameworkException {
        List<String> values = StandInDb.select(item(), select);
        return values.isEmpty() ? "" : values.get(0);
    }

    public StringList getInfoList(Context context, String select) throws FrameworkException {
        StringList list = new StringList();
        list.addAll(StandInDb.select(item(), select));
        return list;
    }

    /**
     * One map per id. A select paths[T].path.element gives one entry per element position
     * (paths[T].path.element[i]) with the ids found at that position.
     */
    public static MapList getInfo(Context context, String[] ids, StringList selects) throws FrameworkException {
        MapList list = new MapList();
        for (String id : ids) {
            StandInDb.Item item = StandInDb.objectOrFail(id);
            Map<String, Object> map = new HashMap<>();
            for (String select : selects) {
                Matcher m = PATH_ELEMENTS.matcher(select);
                if (!m.matches()) {
                    map.put(select, String.join(",", StandInDb.select(item, select)));
                    continue;
                }
                for (StandInDb.PathRecord p : StandInDb.paths()) {
                    if (!p.owner.equals(id) || !p.type.equals(m.group(1))) continue;
                    for (int i = 0; i < p.elements.size(); i++) {
                        @SuppressWarnings("unchecked")
                        List<String> at = (List<String>) map.computeIfAbsent(select + "[" + i + "]", k -> new StringList());
                        at.add(p.elements.get(i));
                    }
                }
            }
            list.add(map);
        }
        return list;
    }
}

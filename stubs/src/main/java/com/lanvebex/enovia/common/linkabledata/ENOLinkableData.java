// Stand-in for the platform: encodes objects as linkable data {"identifier": id, "type": its type}.
package com.lanvebex.enovia.common.linkabledata;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.StandInDb;

public class ENOLinkableData {

    public static Map<String, JsonObject> encodeRoots(Context context, List<String> ids) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (String id : ids) {
            StandInDb.Item item = StandInDb.object(id);
            if (item != null) out.put(id, Json.createObjectBuilder().add("identifier", id).add("type", item.type).build());
        }
        return out;
    }
}

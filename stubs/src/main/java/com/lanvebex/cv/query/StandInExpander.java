// Stand-in for the platform's query engine, which is not rebuilt: it expands roots along PLMInstance connections
// and answers the selects of what it reaches. It evaluates no q.query, volume or sequence filter.
package com.lanvebex.cv.query;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import matrix.db.StandInDb;

public final class StandInExpander {

    private StandInExpander() {}

    /** The ids of the objects and connections reached from root, root included, down levels (-1: all). */
    public static Set<String> expand(String root, int levels, Set<String> excludedTypes) {
        Set<String> reached = new LinkedHashSet<>();
        StandInDb.Item start = StandInDb.object(root);
        if (start == null || excludedTypes.contains(start.type)) return reached;
        reached.add(root);
        List<String> level = List.of(root);
        for (int depth = 0; (levels < 0 || depth < levels) && !level.isEmpty(); depth++) {
            List<String> next = new ArrayList<>();
            for (StandInDb.Item c : StandInDb.connections()) {
                if (!"PLMInstance".equals(c.type) || !level.contains(c.from)) continue;
                StandInDb.Item child = StandInDb.object(c.to);
                if (child == null || excludedTypes.contains(child.type) || reached.contains(c.physicalid)) continue;
                reached.add(c.physicalid);
                if (reached.add(child.physicalid)) next.add(child.physicalid);
            }
            level = next;
        }
        return reached;
    }

    public static Set<String> strings(JsonArray array) {
        Set<String> out = new LinkedHashSet<>();
        if (array != null) for (JsonValue v : array) out.add(v instanceof JsonString ? ((JsonString) v).getString() : v.toString());
        return out;
    }

    public static int levels(JsonValue value) {
        if (value == null) return -1;
        String text = value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
        try { return Integer.parseInt(text.trim()); } catch (NumberFormatException ex) { return -1; }
    }

    /** {"results":[{"attributes":[{"name":S,"value":V},...]},...]}, select_bo for objects and select_rel for connections. */
    public static String answer(Set<String> ids, Set<String> selectBo, Set<String> selectRel) {
        JsonArrayBuilder results = Json.createArrayBuilder();
        for (String id : ids) {
            StandInDb.Item item = StandInDb.object(id);
            Set<String> selects = selectBo;
            if (item == null) { item = StandInDb.connection(id); selects = selectRel; }
            if (item == null) continue;
            JsonArrayBuilder attributes = Json.createArrayBuilder();
            for (String s : selects) {
                String value = s.equals("physicalid") ? item.physicalid
                        : s.equals("ds6w:type") ? item.type : item.attributes.getOrDefault(s, "");
                attributes.add(Json.createObjectBuilder().add("name", s).add("value", value));
            }
            results.add(Json.createObjectBuilder().add("attributes", attributes));
        }
        return Json.createObjectBuilder().add("results", results).build().toString();
    }

    public static JsonObject read(java.io.InputStream in) {
        try (jakarta.json.JsonReader r = Json.createReader(in)) { return r.readObject(); }
    }
}

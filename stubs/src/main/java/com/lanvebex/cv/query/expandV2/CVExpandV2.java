// Stand-in for the platform's query engine (not rebuilt, see StandInExpander): runs a progressive expand query,
// expanding each batch.expands[].root.physical_id along the whole structure.
package com.lanvebex.cv.query.expandV2;

import com.lanvebex.cv.query.StandInExpander;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import matrix.db.Context;

public class CVExpandV2 {

    public CVExpandV2(Context context) {}

    public String runString(InputStream query) throws FederatedSearchException {
        JsonObject q;
        try { q = StandInExpander.read(query); } catch (RuntimeException ex) { throw new FederatedSearchException("Invalid query: " + ex.getMessage()); }
        JsonObject batch = q.getJsonObject("batch");
        JsonArray expands = batch == null ? null : batch.getJsonArray("expands");
        if (expands == null) throw new FederatedSearchException("Invalid query: no batch.expands");
        Set<String> reached = new LinkedHashSet<>();
        for (JsonValue e : expands) {
            JsonObject root = ((JsonObject) e).getJsonObject("root");
            if (root != null && root.containsKey("physical_id"))
                reached.addAll(StandInExpander.expand(root.getString("physical_id"), -1, new LinkedHashSet<>()));
        }
        Set<String> selects = new LinkedHashSet<>(java.util.List.of("physicalid", "ds6w:type"));
        return StandInExpander.answer(reached, selects, selects);
    }
}

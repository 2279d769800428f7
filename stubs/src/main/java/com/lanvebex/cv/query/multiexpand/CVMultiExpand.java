// Stand-in for the platform's query engine (not rebuilt, see StandInExpander): runs a multi-expand query. Each
// expand starts from the last id of each root_path_physicalid path; the expands are combined by the operation.
package com.lanvebex.cv.query.multiexpand;

import com.lanvebex.cv.query.StandInExpander;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import matrix.db.Context;

public class CVMultiExpand {

    public CVMultiExpand(Context context) {}

    public String runString(InputStream query) throws FederatedSearchException {
        JsonObject q;
        try { q = StandInExpander.read(query); } catch (RuntimeException ex) { throw new FederatedSearchException("Invalid query: " + ex.getMessage()); }
        String operation = q.containsKey("union") ? "union" : q.containsKey("intersection") ? "intersection" : q.containsKey("minus") ? "minus" : null;
        if (operation == null) throw new FederatedSearchException("Invalid query: no operation");
        JsonObject op = q.getJsonObject(operation);
        JsonArray expands = op.containsKey("expand3d") ? op.getJsonArray("expand3d") : op.getJsonArray("expand");
        if (expands == null) throw new FederatedSearchException("Invalid query: no expand");
        Set<String> combined = null;
        for (JsonValue e : expands) {
            JsonObject expand = (JsonObject) e;
            Set<String> reached = new LinkedHashSet<>();
            JsonArray roots = expand.getJsonArray("root_path_physicalid");
            if (roots != null) for (JsonValue path : roots) {
                JsonArray ids = (JsonArray) path;
                if (ids.isEmpty()) continue;
                reached.addAll(StandInExpander.expand(ids.getString(ids.size() - 1), StandInExpander.levels(expand.get("expand_iter")),
                        StandInExpander.strings(expand.getJsonArray("no_type_filter_bo"))));
            }
            if (combined == null) combined = reached;
            else if (operation.equals("union")) combined.addAll(reached);
            else if (operation.equals("intersection")) combined.retainAll(reached);
            else combined.removeAll(reached);
        }
        Set<String> selectBo = StandInExpander.strings(q.getJsonArray("select_bo"));
        if (selectBo.isEmpty()) selectBo.add("physicalid");
        return StandInExpander.answer(combined == null ? new LinkedHashSet<>() : combined, selectBo,
                StandInExpander.strings(q.getJsonArray("select_rel")));
    }
}

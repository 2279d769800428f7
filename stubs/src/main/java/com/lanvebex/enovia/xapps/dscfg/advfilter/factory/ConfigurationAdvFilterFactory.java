// Stand-in for the platform: stores a configuration filter definition in a ConfigurationFilter object, loads it back,
// and gives it as JSON text for an expand.
package com.lanvebex.enovia.xapps.dscfg.advfilter.factory;

import com.lanvebex.enovia.xapps.dscfg.advfilter.interfaces.ICfgAdvFilterServices;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;

import matrix.db.Context;
import matrix.db.StandInDb;

public class ConfigurationAdvFilterFactory {

    private static final String DEFINITION = "ConfigurationFilterDefinition";

    public ICfgAdvFilterServices getCfgAdvFilterServices() {
        return new ICfgAdvFilterServices() {
            public JsonObject getConfigCriterionForStore(Context context, JsonObject definition) throws Exception {
                StandInDb.Item item = StandInDb.create("ConfigurationFilter", StandInDb.newId(), "A", "ConfigurationFilterPolicy",
                        null, context.getUser());
                item.attributes.put(DEFINITION, definition.toString());
                return Json.createObjectBuilder()
                        .add("config_filter_id", Json.createObjectBuilder().add("physical_id", item.physicalid)).build();
            }

            public JsonObject getConfigCriterionForLoad(Context context, JsonObject storedCriterion) throws Exception {
                String id = storedCriterion.getJsonObject("config_filter_id").getString("physical_id");
                try (JsonReader r = Json.createReader(new StringReader(StandInDb.objectOrFail(id).attributes.get(DEFINITION)))) {
                    return r.readObject();
                }
            }

            public JsonObject getConfigCriterionForExpand(Context context, JsonObject definition) {
                return Json.createObjectBuilder().add("config_filter", definition.toString()).build();
            }
        };
    }
}

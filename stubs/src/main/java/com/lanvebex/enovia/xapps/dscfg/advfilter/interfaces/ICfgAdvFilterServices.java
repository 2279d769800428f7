// Stand-in for the platform: the configuration criteria of advanced filters.
package com.lanvebex.enovia.xapps.dscfg.advfilter.interfaces;

import jakarta.json.JsonObject;

import matrix.db.Context;

public interface ICfgAdvFilterServices {

    JsonObject getConfigCriterionForStore(Context context, JsonObject definition) throws Exception;

    JsonObject getConfigCriterionForLoad(Context context, JsonObject storedCriterion) throws Exception;

    JsonObject getConfigCriterionForExpand(Context context, JsonObject definition) throws Exception;
}

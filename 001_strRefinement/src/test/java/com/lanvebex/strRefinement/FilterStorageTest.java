/*
 * Checks that a created filter reads back by id with its title, description, root and built query.
 * It also checks that a duplicate name is refused, that a stored specification lacking
 * combinationOfSpecification comes back with union, and that a request without credentials is
 * rejected.
 */
package com.lanvebex.strRefinement;

import static com.lanvebex.strRefinement.RestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;

class FilterStorageTest {

    @Test
    void createFilterThenGetFilterFromId() throws Exception {
        String body = "{\"filterName\":\"Storage1\",\"filterTitle\":\"First\",\"filterDescription\":\"d\",\"rootPhysicalId\":\"" + ROOT
                + "\",\"filterUIComponents\":" + FILTER_UI_COMPONENTS + "}";
        Answer created = post("FilterBIAPI/Filter/createFilter", body);
        assertEquals(200, created.status(), created.body());
        String id = created.json().getString("filterId");
        // Posting the same body again, with the same filter name, fails with 500.
        assertEquals(500, post("FilterBIAPI/Filter/createFilter", body).status());

        Answer read = get("FilterBIAPI/Filter/getFilterFromId?filterId=" + id);
        assertEquals(200, read.status(), read.body());
        JsonObject desc = read.json().getJsonObject("ENOStrSpecDesc");
        assertEquals("First", desc.getString("filterTitle"));
        assertEquals("d", desc.getString("filterDescription"));
        assertEquals(ROOT, desc.getString("rootPhysicalId"));
        // The stored filter also carries the query built from its components, kept as a string.
        assertTrue(desc.getString("filterCVQuery").contains("CVQuery"));

        // Removes combinationOfSpecification from the settings object, so the stored filter lacks
        // it; reading the filter back must supply union.
        String older = createFilter("Storage2", ROOT, FILTER_UI_COMPONENTS.replace("\"combinationOfSpecification\":\"union\",", ""));
        Answer upgraded = get("FilterBIAPI/Filter/getFilterFromId?filterId=" + older);
        assertEquals(200, upgraded.status(), upgraded.body());
        assertEquals("union", upgraded.json().getJsonObject("ENOStrSpecDesc").getJsonArray("filterUIComponents").getJsonObject(0)
                .getJsonObject("toFeedUI").getString("combinationOfSpecification"));
    }

    @Test
    void requestWithoutCredentialsIsRefused() throws Exception {
        // A null user sends no Authorization header; the refusal comes back as 500 with an error
        // message.
        Answer a = send("FilterBIAPI/Filter/getFilterFromId?filterId=x", null, null);
        assertEquals(500, a.status());
        assertEquals("Can not authenticate the session", a.json().getString("error"));
    }
}

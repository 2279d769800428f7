/*
 * Covers the endpoints that update, look up, list and name stored filters; each test first creates
 * its own filter on the shared embedded server. The server and its stored filters live for the
 * whole run, and createFilter refuses a name already in use (FilterStorageTest checks this). That
 * is why every test uses a distinct filter name. Batch endpoints take a JSON array of ids or names
 * as the body and answer with separate success and failure arrays.
 */
package com.lanvebex.strRefinement;

import static com.lanvebex.strRefinement.RestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;

class FilterListingTest {

    /**
     * A well-formed 32-character hex id for which no filter is ever created, used to reach the
     * failure branches.
     */
    private static final String UNKNOWN = "0123456789abcdef0123456789abcdef";

    /**
     * Builds an updateFilter body that keeps the given name, sets the given title and description
     * d2, and replaces the components. The new components append a context criterion whose single
     * added-node path runs ROOT, C...01, B...01, using the same tail replacement as in
     * FilterExecutionTest.
     */
    private static String update(String id, String name, String title) {
        String context = "{\"criteriaType\":\"context\",\"addedNodesList\":[[\"" + ROOT
                + "\",\"C0000000000000000000000000000001\",\"B0000000000000000000000000000001\"]]}";
        return "{\"filterId\":\"" + id + "\",\"filterName\":\"" + name + "\",\"filterTitle\":\"" + title + "\",\"filterDescription\":\"d2\","
                + "\"filterUIComponents\":" + FILTER_UI_COMPONENTS.replace("}]}]}]}]", "}]}]}," + context + "]}]") + "}";
    }

    @Test
    void updateFilterRewritesTitleDescriptionAndPaths() throws Exception {
        // The filter is created directly instead of through RestServer.createFilter so that
        // rootServiceId can be set. The update body does not include it, and the assertions below
        // check that it survives the update.
        String id = post("FilterBIAPI/Filter/createFilter", "{\"filterName\":\"List-update\",\"rootPhysicalId\":\"" + ROOT + "\",\"rootServiceId\":\"CFG-1\","
                + "\"filterUIComponents\":" + FILTER_UI_COMPONENTS + "}").json().getString("filterId");
        assertEquals(200, post("FilterBIAPI/Filter/updateFilter", update(id, "List-update", "Second")).status());
        JsonObject desc = get("FilterBIAPI/Filter/getFilterFromId?filterId=" + id).json().getJsonObject("ENOStrSpecDesc");
        assertEquals("CFG-1", desc.getString("serviceId"));
        assertEquals("Second", desc.getString("filterTitle"));
        assertEquals("d2", desc.getString("filterDescription"));
        // The added-node paths are stored as one string holding the nested array, with a space
        // after each comma, not as a JSON array.
        assertEquals("[[\"" + ROOT + "\", \"C0000000000000000000000000000001\", \"B0000000000000000000000000000001\"]]",
                desc.getString("addedNodesList_PhysicalID"));
    }

    @Test
    void unsafeCharactersAreRefusedAndNothingIsWritten() throws Exception {
        String id = createFilter("List-unsafe", ROOT, FILTER_UI_COMPONENTS);
        // A '<' in the title makes the whole update fail. The following read shows the stored
        // title is still First, as set by createFilter.
        Answer updated = post("FilterBIAPI/Filter/updateFilter", update(id, "List-unsafe", "a<b"));
        assertEquals(400, updated.status());
        assertEquals("Invalid sequence of characters found. Filter not updated.", updated.json().getString("error"));
        assertEquals("First", get("FilterBIAPI/Filter/getFilterFromId?filterId=" + id).json().getJsonObject("ENOStrSpecDesc").getString("filterTitle"));
        // The title a%2Fb is refused at creation too. The name check that follows confirms that no
        // filter named List-unsafe2 was stored.
        Answer created = post("FilterBIAPI/Filter/createFilter", "{\"filterName\":\"List-unsafe2\",\"filterTitle\":\"a%2Fb\",\"rootPhysicalId\":\""
                + ROOT + "\",\"filterUIComponents\":" + FILTER_UI_COMPONENTS + "}");
        assertEquals(400, created.status());
        assertEquals("false", get("FilterBIAPI/Filter/checkExistingFilterName?filterName=List-unsafe2").body());
    }

    @Test
    void getFilterByName() throws Exception {
        String id = createFilter("List-get", ROOT, FILTER_UI_COMPONENTS);
        // getFilter answers an object whose filter array holds the matches for the name; the array
        // is empty when no filter has that name.
        JsonArray found = get("FilterBIAPI/Filter/getFilter?filterName=List-get").json().getJsonArray("filter");
        assertEquals(1, found.size());
        assertEquals(id, found.getJsonObject(0).getString("filterPhysicalid"));
        assertTrue(get("FilterBIAPI/Filter/getFilter?filterName=nope").json().getJsonArray("filter").isEmpty());
    }

    @Test
    void getFiltersFromIdsSplitsSuccessAndFailure() throws Exception {
        String id = createFilter("List-ids", ROOT, FILTER_UI_COMPONENTS);
        // Each success element is an object keyed by the filter id. Each failure element names the
        // id in filterId and carries a msg.
        JsonObject a = post("FilterBIAPI/Filter/getFiltersFromIds", "[\"" + id + "\",\"" + UNKNOWN + "\"]").json();
        assertEquals("d", a.getJsonArray("success").getJsonObject(0).getJsonObject(id).getString("filterDescription"));
        assertEquals(UNKNOWN, a.getJsonArray("failure").getJsonObject(0).getString("filterId"));
        assertEquals("Filter does not exist", a.getJsonArray("failure").getJsonObject(0).getString("msg"));
    }

    @Test
    void getBasicsInDBFromIds() throws Exception {
        String id = createFilter("List-basics", ROOT, FILTER_UI_COMPONENTS);
        JsonObject a = post("FilterBIAPI/Filter/getBasicsInDBFromIds", "[\"" + id + "\",\"" + UNKNOWN + "\"]").json();
        JsonObject basics = a.getJsonArray("success").getJsonObject(0).getJsonObject(id);
        // u1 is the user RestServer sends by default; the other values are those a newly created
        // filter is expected to carry.
        assertEquals("u1", basics.getString("owner"));
        assertEquals("A", basics.getString("revision"));
        assertEquals("Private", basics.getString("maturity"));
        assertEquals("Default", basics.getString("project"));
        // Unlike in getFiltersFromIds, a failure element here is keyed by the unknown id itself.
        assertTrue(a.getJsonArray("failure").getJsonObject(0).containsKey(UNKNOWN));
    }

    @Test
    void retrieveFiltersReportsUnknownNames() throws Exception {
        String id = createFilter("List-retrieve", ROOT, FILTER_UI_COMPONENTS);
        // Looks up filters by name from a JSON array of names; a name with no filter lands in
        // failure with filterName and msg.
        Answer a = post("FilterBIAPI/Filter/retrieveFilters", "[\"List-retrieve\",\"nope\"]");
        assertEquals(200, a.status(), a.body());
        assertEquals(id, a.json().getJsonArray("success").getJsonObject(0).getString("filterPhysicalid"));
        JsonObject failure = a.json().getJsonArray("failure").getJsonObject(0);
        assertEquals("nope", failure.getString("filterName"));
        assertEquals("Filter does not exist", failure.getString("msg"));
    }

    @Test
    void retrieveFiltersForRoots() throws Exception {
        String root = "B0000000000000000000000000000002";
        String id = createFilter("List-roots", root, FILTER_UI_COMPONENTS);
        // The success array has exactly one element, keyed by the root that has a filter;
        // OTHER_ROOT contributes no entry.
        JsonArray success = post("FilterBIAPI/Filter/retrieveFiltersForRoots", "[\"" + root + "\",\"" + OTHER_ROOT + "\"]").json().getJsonArray("success");
        assertEquals(1, success.size());
        JsonObject filter = success.getJsonObject(0).getJsonArray(root).getJsonObject(0);
        assertEquals("List-roots", filter.getString("name"));
        assertEquals(id, filter.getString("filterId"));
        assertEquals("First", filter.getString("filterTitle"));
    }

    @Test
    void checkExistingFilterName() throws Exception {
        createFilter("List-check", ROOT, FILTER_UI_COMPONENTS);
        // The body is the bare word true or false, not a JSON document.
        assertEquals("true", get("FilterBIAPI/Filter/checkExistingFilterName?filterName=List-check").body());
        assertEquals("false", get("FilterBIAPI/Filter/checkExistingFilterName?filterName=nope").body());
    }

    @Test
    void getDefaultNameAnswersAnUnusedName() throws Exception {
        String name = get("FilterBIAPI/Filter/getDefaultName").json().getString("defaultName");
        assertEquals("false", get("FilterBIAPI/Filter/checkExistingFilterName?filterName=" + name).body());
        createFilter(name, ROOT, FILTER_UI_COMPONENTS);
        // Once the default name is used by a filter, the next call must propose a different name.
        assertNotEquals(name, get("FilterBIAPI/Filter/getDefaultName").json().getString("defaultName"));
    }
}

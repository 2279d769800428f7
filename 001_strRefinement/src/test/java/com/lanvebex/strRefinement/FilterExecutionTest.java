/*
 * Exercises the filter execution and query-building endpoints of the public REST application over
 * HTTP, using the shared embedded server from RestServer. Some tests first store a filter with
 * createFilter and then run it by id. The other endpoints take the specification inline in the
 * request body. The criteria constants here are in the public specification form, and
 * InternalApiTest reuses them through static import.
 */
package com.lanvebex.strRefinement;

import static com.lanvebex.strRefinement.RestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FilterExecutionTest {

    /**
     * One attribute criterion in the public form: keep VPMReference objects whose string attribute
     * color equals red, nested as an 'all' combination group inside allAttributes.
     */
    static final String RED = "{\"criteriaType\":\"attribute\",\"type\":\"VPMReference\",\"Keep\":true,\"allAttributes\":[{\"combination\":\"all\","
            + "\"allAttributes\":[{\"uri\":\"color\",\"type\":\"string\",\"attrOp\":\"equals\",\"attrValue\":[\"red\"]}]}]}";
    static final String PUBLIC_SPEC = publicSpec(RED);
    /**
     * A configuration criterion with an empty finalUI and no bindings. Appending it after RED
     * makes the expand filter and the stored form carry a configuration filter.
     */
    static final String CONFIG = "{\"criteriaType\":\"config\",\"configurationFilterDefinition\":{\"finalUI\":{},\"bindings\":[]}}";

    /**
     * Wraps the criteria in a public specification with union combination, keepChildren true and
     * one filterSpecifications entry. Several criteria must be passed already joined by commas, as
     * in RED + "," + CONFIG.
     */
    static String publicSpec(String criteria) {
        return "{\"combinationOfSpecification\":\"union\",\"keepChildren\":true,\"filterSpecifications\":[{\"filterCriteria\":[" + criteria + "]}]}";
    }

    /**
     * Takes each result's id as the value of its first attribute, so every result must be an
     * object whose attributes list starts with the id; any non-object result causes a
     * ClassCastException.
     */
    private static Set<String> ids(JsonArray results) {
        return results.stream().map(r -> ((JsonObject) r).getJsonArray("attributes").getJsonObject(0).getString("value")).collect(Collectors.toSet());
    }

    @Test
    void executeFilterRunsTheStoredFilterOnItsRoot() throws Exception {
        String id = createFilter("Exec-1", ROOT, FILTER_UI_COMPONENTS);
        JsonObject all = post("FilterBIAPI/Filter/executeFilter", "{\"filterId\":\"" + id + "\"}").json();
        assertEquals(ROOT, all.getString("filteredRoot"));
        // Without appQueryParam, the stored filter run on ROOT yields ten results.
        assertEquals(10, all.getJsonObject("filtered").getJsonArray("results").size());

        // expand_iter 1 limits the expansion to one level below the root, and select_bo asks for
        // the color attribute on each returned object.
        JsonArray level1 = post("FilterBIAPI/Filter/executeFilter", "{\"filterId\":\"" + id
                + "\",\"appQueryParam\":{\"select_bo\":[\"color\"],\"expand_iter\":\"1\"}}").json().getJsonObject("filtered").getJsonArray("results");
        // One level below ROOT gives the root itself plus two C-prefixed and two B-prefixed ids,
        // five objects in all.
        assertEquals(Set.of(ROOT, "C0000000000000000000000000000001", "B0000000000000000000000000000001", "C0000000000000000000000000000002",
                "B0000000000000000000000000000002"), ids(level1));
        // The requested color attribute appears at index 2 of the first result's attributes list.
        assertEquals("color", level1.getJsonObject(0).getJsonArray("attributes").getJsonObject(2).getString("name"));

        // An id with no stored filter is answered with status 400 and an error member, not with a
        // server error.
        Answer unknown = post("FilterBIAPI/Filter/executeFilter", "{\"filterId\":\"0123456789abcdef0123456789abcdef\"}");
        assertEquals(400, unknown.status());
        assertTrue(unknown.json().containsKey("error"));
    }

    @Test
    void executeFilterSpecificationAnswersPhysicalIds() throws Exception {
        // The operator is left as %s so the same request can be sent once with a valid and once
        // with an invalid operator. The kept physical ids come back as JSON strings, which is why
        // the check compares against the quoted id.
        String spec = "{\"root_physicalid\":\"" + ROOT + "\",\"filters\":[{\"option\":\"keep\",\"predicate\":\"color\",\"operator\":\"%s\",\"tags\":[\"red\",\"blue\"]}]}";
        Answer a = post("FilterBIAPI/Filter/executeFilterSpecification", String.format(spec, "equals"));
        assertEquals(200, a.status(), a.body());
        assertTrue(a.json().getJsonArray("results").getValuesAs(JsonValue::toString).contains("\"" + ROOT + "\""));
        Answer like = post("FilterBIAPI/Filter/executeFilterSpecification", String.format(spec, "like"));
        assertEquals(400, like.status());
        // The parse failure is nested inside the query-build failure, so both prefixes appear in
        // this order.
        assertEquals("Build of Query failed: Parse of Filter Specification failed: Invalid Operator: like", like.json().getString("error"));
        // A request with no filters member is refused with 400.
        assertEquals(400, post("FilterBIAPI/Filter/executeFilterSpecification", "{\"root_physicalid\":\"" + ROOT + "\"}").status());
    }

    @Test
    void getFilterQueryBuildsTheQueriesOfAFormat() throws Exception {
        // With no options, all three query formats are built and returned as separate keys.
        JsonObject all = post("FilterBIAPI/Filter/getFilterQuery", "{\"rootID\":\"" + ROOT + "\",\"specification\":" + FILTER_UI_COMPONENTS + "}").json();
        assertTrue(all.keySet().containsAll(Set.of("CVQueryV2", "CVQuery", "CVQuery3D")));
        // queryFormat 2 selects CVQuery alone, matching the bit-per-format rule checked in
        // ENOStrRefinementMgtTest.
        JsonObject expand = post("FilterBIAPI/Filter/getFilterQuery", "{\"rootID\":\"" + ROOT + "\",\"specification\":" + FILTER_UI_COMPONENTS
                + ",\"options\":{\"queryFormat\":2}}").json();
        assertTrue(expand.containsKey("CVQuery"));
        assertFalse(expand.containsKey("CVQuery3D") || expand.containsKey("CVQueryV2"));
        // rootID is required; without it the answer is 400.
        assertEquals(400, post("FilterBIAPI/Filter/getFilterQuery", "{\"specification\":" + FILTER_UI_COMPONENTS + "}").status());
        // Adds an empty rootIds list to the settings object, the only place where keepChildren
        // true is directly followed by a closing brace. An empty list must still be accepted.
        Answer noRootIds = post("FilterBIAPI/Filter/getFilterQuery", "{\"rootID\":\"" + ROOT + "\",\"specification\":"
                + FILTER_UI_COMPONENTS.replace("\"keepChildren\":true}", "\"keepChildren\":true,\"rootIds\":[]}") + "}");
        assertEquals(200, noRootIds.status(), noRootIds.body());
        // The matched bracket run is the tail of FILTER_UI_COMPONENTS, so this appends a volume
        // criterion with no volumes after the attribute criterion. The union part of CVQuery must
        // still contain an expand.
        JsonObject noVolume = post("FilterBIAPI/Filter/getFilterQuery", "{\"rootID\":\"" + ROOT + "\",\"specification\":"
                + FILTER_UI_COMPONENTS.replace("}]}]}]}]", "}]}]},{\"criteriaType\":\"volume\",\"allVolumes\":[]}]}]") + "}").json();
        assertTrue(noVolume.getJsonObject("CVQuery").getJsonObject("union").containsKey("expand"), noVolume.toString());
    }

    @Test
    void getFilterForExpandBuildsTheExpandFilter() throws Exception {
        Answer a = post("FilterBIAPI/Filter/getFilterForExpand", "{\"referencedObject\":{\"identifier\":\"" + ROOT + "\"},\"filter\":" + PUBLIC_SPEC + "}");
        assertEquals(200, a.status(), a.body());
        // The expand filter renders the attribute condition as [color]:(red).
        assertTrue(a.json().getJsonObject("filter").toString().contains("[color]:(red)"));
        String withConfig = publicSpec(RED + "," + CONFIG);
        Answer configured = post("FilterBIAPI/Filter/getFilterForExpand", "{\"referencedObject\":{\"identifier\":\"" + ROOT + "\"},\"filter\":" + withConfig + "}");
        // Adding CONFIG to the criteria makes the response mention config_filter.
        assertTrue(configured.body().contains("config_filter"), configured.body());
        // A referencedObject without an identifier gives 400 with an Invalid specification
        // message.
        Answer noRoot = post("FilterBIAPI/Filter/getFilterForExpand", "{\"referencedObject\":{},\"filter\":" + PUBLIC_SPEC + "}");
        assertEquals(400, noRoot.status());
        assertTrue(noRoot.body().contains("Invalid specification"));
    }
}

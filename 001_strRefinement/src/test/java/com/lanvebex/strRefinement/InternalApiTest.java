/*
 * Exercises the internal REST application: converting a public filter to the stored filterSpec
 * form and back, and repairing instance paths with getGoodVersionsIds. The round-trip test feeds
 * one conversion's output into the next. The filterSpec array from convertPublicSpecToFilterSpec
 * becomes both the input of the volatile conversion and the components of a filter created on the
 * server, and the two public results must agree.
 */
package com.lanvebex.strRefinement;

import static com.lanvebex.strRefinement.FilterExecutionTest.*;
import static com.lanvebex.strRefinement.RestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class InternalApiTest {

    /**
     * Builds a public filter with the given title, the description "only red" and ROOT as
     * referenced object; publicSpec wraps the criteria text.
     */
    static String publicFilter(String title, String criteria) {
        return "{\"title\":\"" + title + "\",\"description\":\"only red\",\"referencedObject\":{\"identifier\":\"" + ROOT + "\"},\"filter\":"
                + publicSpec(criteria) + "}";
    }

    /**
     * One path of three nodes (reference, instance, reference), each with a physical and a logical
     * id. The instance's physical id differs from the one the repair returns, so the result shows
     * the node was resolved by its logical id.
     */
    static final String PATH = "[{\"physicalid\":\"" + ROOT + "\",\"logicalid\":\"E0000000000000000000000000000001\",\"type\":\"VPMReference\"},"
            + "{\"physicalid\":\"FFFF0000000000000000000000000009\",\"logicalid\":\"D0000000000000000000000000000002\",\"type\":\"VPMInstance\"},"
            + "{\"physicalid\":\"B0000000000000000000000000000002\",\"logicalid\":\"E0000000000000000000000000000004\",\"type\":\"VPMReference\"}]";

    @Test
    void convertPublicSpecToFilterSpec() throws Exception {
        Answer a = post("FilterInternal/Filter/convertPublicSpecToFilterSpec", publicFilter("Red parts", RED + "," + CONFIG));
        assertEquals(200, a.status(), a.body());
        assertEquals("Red parts", a.json().getString("title"));
        assertEquals("only red", a.json().getString("description"));
        assertEquals(ROOT, a.json().getString("filteredId"));
        // In the stored form, element 1 holds the criteria list. Its second criterion is the
        // configuration one, which gains a config_filter_id with a non-empty physical_id.
        JsonObject config = a.json().getJsonArray("filterSpec").getJsonObject(1).getJsonArray("toFeedUI").getJsonObject(1);
        assertFalse(config.getJsonObject("config_filter_id").getString("physical_id").isEmpty());
        // A '#' in the title is refused with 400 and an error that starts with "Invalid Request /
        // ".
        Answer refused = post("FilterInternal/Filter/convertPublicSpecToFilterSpec", publicFilter("Red#parts", RED));
        assertEquals(400, refused.status());
        assertTrue(refused.json().getString("error").startsWith("Invalid Request / "));
    }

    @Test
    void convertStoredFormsBackToThePublicSpec() throws Exception {
        JsonArray stored = post("FilterInternal/Filter/convertPublicSpecToFilterSpec", publicFilter("Red parts", RED + "," + CONFIG)).json().getJsonArray("filterSpec");
        Answer volatileSpec = post("FilterInternal/Filter/convertVolatileFilterSpecToPublicSpec", "{\"filterTitle\":\"Red parts\",\"filterDescription\":\"only red\","
                + "\"rootPhysicalId\":\"" + ROOT + "\",\"filterUIComponents\":" + stored + "}");
        assertEquals(200, volatileSpec.status(), volatileSpec.body());
        JsonObject expected = volatileSpec.json();
        assertEquals("VPMReference", expected.getJsonObject("referencedObject").getString("type"));
        // The configuration definition comes back exactly as given in CONFIG.
        assertEquals("{\"finalUI\":{},\"bindings\":[]}", expected.getJsonObject("filter").getJsonArray("filterSpecifications").getJsonObject(0)
                .getJsonArray("filterCriteria").getJsonObject(1).getJsonObject("configurationFilterDefinition").toString());

        String id = createFilter("Internal-1", ROOT, stored.toString());
        Answer stor = get("FilterInternal/Filter/convertFilterIdSpecToPublicSpec?filterId=" + id);
        assertEquals(200, stor.status(), stor.body());
        // Converting from the stored filter must give the same filter member as converting the
        // same components inline.
        assertEquals(expected.getJsonObject("filter"), stor.json().getJsonObject("filter"));
        // An unknown filter id gives 500 here, whereas executeFilter answers 400 for one.
        assertEquals(500, get("FilterInternal/Filter/convertFilterIdSpecToPublicSpec?filterId=0123456789abcdef0123456789abcdef").status());
    }

    @Test
    void getGoodVersionsIdsRepairsPathsByLogicalId() throws Exception {
        Answer a = post("FilterInternal/ExplicitMgt/getGoodVersionsIds", "{\"paths\":[" + PATH + "]}");
        assertEquals(200, a.status(), a.body());
        // The answer nests each repaired path one level deeper, so paths[0][0] corresponds to the
        // path sent, with the name Wheel.1 filled in for the instance.
        JsonArray path = a.json().getJsonArray("paths").getJsonArray(0).getJsonArray(0);
        assertEquals("C0000000000000000000000000000002", path.getJsonObject(1).getString("physicalid"));
        assertEquals("Wheel.1", path.getJsonObject(1).getString("name"));
        assertEquals("B0000000000000000000000000000002", path.getJsonObject(2).getString("physicalid"));

        // An empty input path comes back as [[]] and does not disturb the path after it. An empty
        // configuration string gives the same repair as no configuration.
        JsonArray withEmpty = post("FilterInternal/ExplicitMgt/getGoodVersionsIds", "{\"paths\":[[]," + PATH + "],\"configuration\":\"\"}").json().getJsonArray("paths");
        assertEquals("[[]]", withEmpty.getJsonArray(0).toString());
        assertEquals(path, withEmpty.getJsonArray(1).getJsonArray(0));

        JsonObject configured = post("FilterInternal/ExplicitMgt/getGoodVersionsIds", "{\"paths\":[" + PATH + "],\"configuration\":\"Model-2027\"}").json();
        // With this configuration, the repaired path comes back empty.
        assertTrue(configured.getJsonArray("paths").getJsonArray(0).getJsonArray(0).isEmpty());

        // 101 copies of the path exceed the limit. The answer carries an error of type
        // MAX_PATH_EXCEEDED and still has one entry per input path.
        JsonObject tooMany = post("FilterInternal/ExplicitMgt/getGoodVersionsIds", "{\"paths\":[" + String.join(",", Collections.nCopies(101, PATH)) + "]}").json();
        assertEquals("MAX_PATH_EXCEEDED", tooMany.getJsonObject("error").getString("type"));
        assertEquals(101, tooMany.getJsonArray("paths").size());
        // Without credentials the call must not succeed.
        assertNotEquals(200, send("FilterInternal/ExplicitMgt/getGoodVersionsIds", "{\"paths\":[" + PATH + "]}", null).status());
    }
}

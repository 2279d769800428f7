/*
 * Calls ENOStrRefinementMgt directly, without HTTP. It checks which query formats buildCVQuery
 * returns and how executeFilterSpecification validates each filter entry. The json and array
 * helpers parse text into jakarta.json values and are shared with the other tests of this package
 * through static import.
 */
package com.lanvebex.strRefinement.services;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class ENOStrRefinementMgtTest {

    static final String ROOT = "A0000000000000000000000000000001";
    static final String OTHER = "A0000000000000000000000000000002";
    static final String UI_COMPONENTS = "[{\"toFeedUI\":{\"combinationOfSpecification\":\"union\",\"keepChildren\":true}},"
            + "{\"toFeedUI\":[{\"criteriaType\":\"attribute\",\"type\":\"VPMReference\",\"Keep\":true,\"allAttributes\":[{\"combination\":\"all\",\"allAttributes\":"
            + "[{\"uri\":\"color\",\"type\":\"string\",\"attrOp\":\"equals\",\"attrValue\":[\"red\"]}]}]}]}]";

    /**
     * By default JUnit creates a new test instance per method, so each test gets its own mgt and
     * context.
     */
    private final ENOStrRefinementMgt mgt = new ENOStrRefinementMgt();
    private final Context context = new Context("u1", "pw");

    static JsonObject json(String text) { return Json.createReader(new StringReader(text)).readObject(); }

    static JsonArray array(String text) { return Json.createReader(new StringReader(text)).readArray(); }

    /**
     * Builds the queries for ROOT and UI_COMPONENTS with the given queryFormat and keeps only the
     * names of the queries produced.
     */
    private Set<String> queryKeys(int format) {
        return mgt.buildCVQuery(ROOT, array(UI_COMPONENTS), json("{\"queryFormat\":" + format + "}")).keySet();
    }

    @Test
    void buildCVQueryKeepsTheQueriesWhoseFormatBitIsSet() {
        // queryFormat is a bit mask: 1 gives CVQueryV2, 2 gives CVQuery, 4 gives CVQuery3D, and 3
        // gives the first two. Null options give all three.
        assertEquals(Set.of("CVQueryV2"), queryKeys(1));
        assertEquals(Set.of("CVQuery"), queryKeys(2));
        assertEquals(Set.of("CVQuery3D"), queryKeys(4));
        assertEquals(Set.of("CVQueryV2", "CVQuery"), queryKeys(3));
        assertEquals(Set.of("CVQueryV2", "CVQuery", "CVQuery3D"), mgt.buildCVQuery(ROOT, array(UI_COMPONENTS), null).keySet());
    }

    /**
     * Runs a one-entry specification on ROOT, asserts that it throws, and returns the exception's
     * message.
     */
    private String specificationError(String filter) {
        ENOStrRefinementException e = assertThrows(ENOStrRefinementException.class,
                () -> mgt.executeFilterSpecification(context, json("{\"root_physicalid\":\"" + ROOT + "\",\"filters\":[" + filter + "]}")));
        return e.getMessage();
    }

    @Test
    void specificationChecksOptionOperatorAndTags() throws Exception {
        String prefix = "Build of Query failed: Parse of Filter Specification failed: ";
        // hide is refused as an option, while KEEP and Cut below are accepted, so option matching
        // ignores case.
        assertEquals(prefix + "Invalid option: hide",
                specificationError("{\"option\":\"hide\",\"predicate\":\"color\",\"operator\":\"equals\",\"tags\":[\"red\"]}"));
        // With no option and the operator like, the error reported is the operator error.
        assertEquals(prefix + "Invalid Operator: like",
                specificationError("{\"predicate\":\"color\",\"operator\":\"like\",\"tags\":[\"red\"]}"));
        // between with an empty tags list fails on the tags, and the message names the predicate.
        assertEquals(prefix + "Invalid Tags for Predicate: color",
                specificationError("{\"option\":\"KEEP\",\"predicate\":\"color\",\"operator\":\"between\",\"tags\":[]}"));
        // A valid entry, using BETWEEN in upper case with one tag, runs and keeps ROOT among the
        // results.
        JsonObject result = mgt.executeFilterSpecification(context,
                json("{\"root_physicalid\":\"" + ROOT + "\",\"filters\":[{\"option\":\"Cut\",\"predicate\":\"w\",\"operator\":\"BETWEEN\",\"tags\":[\"1\"]}]}"));
        assertTrue(result.getJsonArray("results").getValuesAs(v -> v.toString()).contains("\"" + ROOT + "\""));
    }
}

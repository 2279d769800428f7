/*
 * Drives the static entry points of ENOStrRefinementServices, ENOStrRefinementAutonamingServices
 * and ENOStrRefinementRecoverServices without HTTP. All tests use one filter that createFilter
 * stores once, before any test runs, on ROOT with name Services-1, title First and description d.
 * The tests check running that filter, finding it by root, merging a partial public update into
 * it, converting between stored and public forms, automatic naming and root validation.
 */
package com.lanvebex.strRefinement.services;

import static com.lanvebex.strRefinement.services.ENOStrRefinementMgtTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.strRefinement.tools.ENOStrRefinementRecoverServices;

import jakarta.json.JsonObject;

import matrix.db.Context;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ENOStrRefinementServicesTest {

    /**
     * A hex id for which no filter is created, used for the failure paths.
     */
    static final String UNKNOWN = "0123456789abcdef0123456789abcdef";
    /**
     * The public form of the attribute criterion in UI_COMPONENTS, wrapped with union and
     * keepChildren true.
     */
    static final String PUBLIC_SPEC = "{\"combinationOfSpecification\":\"union\",\"keepChildren\":true,\"filterSpecifications\":[{\"filterCriteria\":["
            + "{\"criteriaType\":\"attribute\",\"type\":\"VPMReference\",\"Keep\":true,\"allAttributes\":[{\"combination\":\"all\",\"allAttributes\":"
            + "[{\"uri\":\"color\",\"type\":\"string\",\"attrOp\":\"equals\",\"attrValue\":[\"red\"]}]}]}]}]}";

    static final Context context = new Context("u1", "pw");
    /**
     * Id of the shared filter, set in createFilter before any test runs.
     */
    static String filter;

    @BeforeAll
    static void createFilter() throws Exception {
        // After the type name and context come the name Services-1, the description d, the
        // components, the root and the title First.
        filter = new ENOStrRefinementMgt().createStrRefinement("ENOStrRefinementSpecification", context, "Services-1", "d",
                array(UI_COMPONENTS), ROOT, "First", "").getString("filterId");
    }

    @Test
    void executeFilter() throws Exception {
        // executeFilter accepts either a filter id or a request object holding filterId, and both
        // run the stored filter on its root.
        assertEquals(ROOT, ENOStrRefinementServices.executeFilter(context, filter).getString("filteredRoot"));
        JsonObject byRequest = ENOStrRefinementServices.executeFilter(context, json("{\"filterId\":\"" + filter + "\"}"));
        assertFalse(byRequest.getJsonObject("filtered").getJsonArray("results").isEmpty());
        // An unknown id throws ENOStrRefinementException instead of returning an empty result.
        assertThrows(ENOStrRefinementException.class, () -> ENOStrRefinementServices.executeFilter(context, UNKNOWN));
    }

    @Test
    void getFiltersFromRoot() throws Exception {
        assertTrue(ENOStrRefinementServices.getFiltersFromRoot(context, ROOT).contains(filter));
        // A root without filters gives an empty collection, not an exception.
        assertTrue(ENOStrRefinementServices.getFiltersFromRoot(context, "B0000000000000000000000000000006").isEmpty());
    }

    @Test
    void updateFilterPersistencyFromPublicSpec() throws Exception {
        // Only the title is given; the answer merges it with the stored description, name and
        // components.
        JsonObject merged = ENOStrRefinementServices.updateFilterPersistencyFromPublicSpec(context, filter, json("{\"title\":\"New\"}"));
        assertEquals("New", merged.getString("title"));
        assertEquals("d", merged.getString("description"));
        assertEquals("Services-1", merged.getString("name"));
        assertEquals(array(UI_COMPONENTS).getJsonObject(1), merged.getJsonArray("filterSpec").getJsonObject(1));
        // An object with none of title, description or filter is refused, and the message names
        // all three keys.
        Exception missing = assertThrows(ENOStrRefinementException.class,
                () -> ENOStrRefinementServices.updateFilterPersistencyFromPublicSpec(context, filter, json("{}")));
        assertTrue(missing.getMessage().contains("'title' / 'description' / 'filter'"));
        // The Java literal yields the title a"b; the double quote is refused as an invalid
        // character.
        Exception invalid = assertThrows(ENOStrRefinementException.class,
                () -> ENOStrRefinementServices.updateFilterPersistencyFromPublicSpec(context, filter, json("{\"title\":\"a\\\"b\"}")));
        assertTrue(invalid.getMessage().contains("Invalid character in 'title'"));
    }

    @Test
    void getFilteredObject() throws Exception {
        assertEquals(ROOT, ENOStrRefinementServices.getFilteredObject(context, filter));
        Exception e = assertThrows(ENOStrRefinementException.class, () -> ENOStrRefinementServices.getFilteredObject(context, UNKNOWN));
        // An unknown id fails with a message that starts with "Access to the filter failed".
        assertTrue(e.getMessage().startsWith("Access to the filter failed"));
    }

    @Test
    void conversionsAndExpandFilter() throws Exception {
        // The last argument is an empty options object; the expand filter renders the color
        // condition as [color]:(red).
        JsonObject expand = ENOStrRefinementServices.getFilterForExpand(context,
                json("{\"referencedObject\":{\"identifier\":\"" + ROOT + "\"},\"filter\":" + PUBLIC_SPEC + "}"), json("{}"));
        assertTrue(expand.getJsonObject("filter").toString().contains("[color]:(red)"));
        // Takes an items array of public filters; the result reports the referenced object's
        // identifier as rootId.
        JsonObject stored = ENOStrRefinementServices.convertPublicSpecToFilterPersistency(context,
                json("{\"items\":[{\"title\":\"T\",\"referencedObject\":{\"identifier\":\"" + ROOT + "\"},\"filter\":" + PUBLIC_SPEC + "}]}"));
        assertEquals(ROOT, stored.getString("rootId"));
        // Converting the stored filter back gives the public form, with the attribute uri nested
        // at the same depth as in PUBLIC_SPEC.
        JsonObject publicSpec = ENOStrRefinementServices.convertFilterPersistencyToPublicSpec(context, filter);
        assertEquals(ROOT, publicSpec.getJsonObject("referencedObject").getString("identifier"));
        assertEquals("color", publicSpec.getJsonObject("filter").getJsonArray("filterSpecifications").getJsonObject(0).getJsonArray("filterCriteria")
                .getJsonObject(0).getJsonArray("allAttributes").getJsonObject(0).getJsonArray("allAttributes").getJsonObject(0).getString("uri"));
    }

    @Test
    void autonameCountsUp() throws Exception {
        // The expected names assume the counter for this type is at zero when the test starts.
        // Each call adds one and pads the number to eight digits after Filter-, so 1 becomes
        // Filter-00000001.
        assertEquals("Filter-00000001", ENOStrRefinementAutonamingServices.autoname(context, "ENOStrRefinementSpecification"));
        assertEquals("Filter-00000002", ENOStrRefinementAutonamingServices.autoname(context, "ENOStrRefinementSpecification"));
    }

    @Test
    void isRelativeRootValid() {
        // True for ROOT and false for UNKNOWN.
        assertTrue(ENOStrRefinementRecoverServices.isRelativeRootValid(ROOT, context));
        assertFalse(ENOStrRefinementRecoverServices.isRelativeRootValid(UNKNOWN, context));
    }
}

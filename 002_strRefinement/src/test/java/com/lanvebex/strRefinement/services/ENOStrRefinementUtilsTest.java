/*
 * Tests ENOStrRefinementUtils in both directions. A public filter specification is converted to
 * its stored form, and each kind of criterion is judged by the message the conversion throws. The
 * word "accepted" stands for a conversion that throws nothing. A stored box volume is converted
 * back to see its corners with the matrix applied. ROOT, OTHER and json come from the static
 * import of ENOStrRefinementMgtTest.
 */
package com.lanvebex.strRefinement.services;

import static com.lanvebex.strRefinement.services.ENOStrRefinementMgtTest.*;
import static org.junit.jupiter.api.Assertions.*;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class ENOStrRefinementUtilsTest {

    private final Context context = new Context("u1", "pw");

    /**
     * Wraps one criterion in a one-item items array that filters ROOT with a union. keepChildren
     * true is added only when asked. The outcome becomes a string, so a test can compare success
     * and failure alike with assertEquals.
     */
    private String check(String criterion, boolean keepChildren) {
        String item = "{\"title\":\"T\",\"referencedObject\":{\"identifier\":\"" + ROOT + "\"},\"filter\":{\"combinationOfSpecification\":\"union\","
                + (keepChildren ? "\"keepChildren\":true," : "") + "\"filterSpecifications\":[{\"filterCriteria\":[" + criterion + "]}]}}";
        try {
            ENOStrRefinementUtils.convertPublicSpecToFilterPersistency(context, json("{\"items\":[" + item + "]}"));
            return "accepted";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    void eachKindOfCriterionIsChecked() {
        String attribute = "{\"criteriaType\":\"attribute\",\"type\":\"VPMReference\",\"Keep\":true,\"allAttributes\":[{\"uri\":\"color\",\"type\":\"string\",\"attrOp\":\"equals\",\"attrValue\":[\"%s\"]}]}";
        assertEquals("accepted", check(String.format(attribute, "red"), true));
        // This is the same attribute criterion, which carries Keep true, and it is refused once
        // the filter has no keepChildren key.
        assertEquals("Invalid specification: Invalid attribute criterion: Key 'keepChildren' is not defined", check(String.format(attribute, "red"), false));
        assertEquals("Invalid specification: Invalid attribute criterion: Invalid character in a]b", check(String.format(attribute, "a]b"), true));
        assertEquals("Invalid specification: Invalid sequence criterion: Unsupported sequence type: tag",
                check("{\"criteriaType\":\"Sequence\",\"sequenceType\":\"tag\",\"allAttributes\":[]}", true));
        assertEquals("Invalid specification: Invalid configuration criterion: Key configurationFilterDefinition is not defined",
                check("{\"criteriaType\":\"config\",\"configurationFilterDefinition\":{}}", true));
        // Each path in addedNodesList must begin at ROOT. Paths are counted from 1, so a bad
        // second path is reported as Path 2 and the lone bad path below as Path 1.
        assertEquals("Invalid specification: Invalid selection criterion: Path 2 of 'addedNodesList' does not start at the filtered object",
                check("{\"criteriaType\":\"context\",\"addedNodesList\":[[\"" + ROOT + "\",\"C0000000000000000000000000000001\"],[\"" + OTHER
                        + "\",\"C0000000000000000000000000000005\"]]}", true));
        assertEquals("Invalid specification: Invalid selection criterion: Path 1 of 'addedNodesList' does not start at the filtered object",
                check("{\"criteriaType\":\"context\",\"addedNodesList\":[[\"" + OTHER + "\",\"C0000000000000000000000000000005\"]]}", true));
        // Unlike the attribute case above, these nested attributes carry no Keep key, and the
        // specification passes without keepChildren.
        assertEquals("accepted", check("{\"criteriaType\":\"Sequence\",\"sequenceType\":\"attribute\",\"allAttributes\":[{\"combination\":\"all\",\"allAttributes\":"
                + "[{\"uri\":\"color\",\"type\":\"string\",\"attrOp\":\"equals\",\"attrValue\":[\"red\"]}]}]}", false));
        assertEquals("Invalid specification: Invalid volume criterion: Key 'parameters' is not defined",
                check("{\"criteriaType\":\"volume\",\"allVolumes\":[{}]}", true));
        assertEquals("Invalid specification: Invalid tag predicate - color",
                check("{\"criteriaType\":\"tag\",\"tagsDefinition\":{\"color\":[]}}", true));
        // Criterion types are matched with their case: Sequence is known, sequence is not.
        assertEquals("Invalid specification: Unknown criterion type: sequence", check("{\"criteriaType\":\"sequence\"}", true));
    }

    @Test
    void boxCornersAreShownWithTheMatrixApplied() throws Exception {
        // The expected corner_min (7,1,3) fits this reading of the matrix: the first nine numbers
        // are a 3x3 block that swaps x and y, and the last three shift x by 5. So (1,2,3) becomes
        // (2,1,3), then (7,1,3).
        String box = "{\"parameters\":{\"type\":\"box\",\"intersection_mode\":\"fully_in\",\"corner_min\":[\"1\",\"2\",\"3\"],\"corner_max\":[\"10\",\"10\",\"10\"],"
                + "\"transformation_matrix\":[0,1,0,1,0,0,0,0,1,5,0,0]}}";
        String shown = ENOStrRefinementUtils.convertFilterPersistencyToPublicSpec(context, json("{\"filterTitle\":\"V\",\"rootPhysicalId\":\"" + ROOT
                + "\",\"filterUIComponents\":[{\"toFeedUI\":{\"combinationOfSpecification\":\"union\"}},{\"toFeedUI\":[{\"criteriaType\":\"volume\","
                + "\"allVolumes\":[{\"combination\":\"all\",\"allVolumes\":[" + box + "]}]}]}]}")).toString();
        assertTrue(shown.contains("\"corner_min\":[\"7.0\",\"1.0\",\"3.0\"]"), shown);
    }
}

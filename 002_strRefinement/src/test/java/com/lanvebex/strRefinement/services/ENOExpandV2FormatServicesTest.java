/*
 * Unit checks of two builders of the expand V2 format. A type exclusion becomes a negated taxonomy
 * condition, and an and_not whose right stage has only the filter {"all":1} reduces to the left
 * stage alone.
 */
package com.lanvebex.strRefinement.services;

import static com.lanvebex.strRefinement.services.ENOStrRefinementMgtTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ENOExpandV2FormatServicesTest {

    @Test
    void excludedTypesAreNegated() {
        assertEquals("(NOT ((flattenedtaxonomies:\"types/PLMPort\")))", ENOExpandV2FormatServices.buildV2GraphProperty(json("{\"no_type_filter_bo\":[\"PLMPort\"]}"))
                .getJsonObject("descending_condition_object").getString("uql"));
    }

    @Test
    void minusByAStageWithoutConditionKeepsTheLeftStage() {
        String left = "{\"and\":{\"filters\":[{\"q\":\"x\"}]}}";
        assertEquals(json("{\"and\":{\"filters\":[" + left + "]}}"),
                ENOExpandV2FormatServices._buildFilter("and_not", array("[" + left + ",{\"and\":{\"filters\":[{\"all\":1}]}}]")));
    }
}

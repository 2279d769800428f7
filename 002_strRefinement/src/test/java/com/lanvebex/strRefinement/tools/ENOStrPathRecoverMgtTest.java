/*
 * Tests structure path recovery. getStrPaths gets one path of alternating references and instances
 * and must give back one path per instance of a logical id. ENOPathNode is tested on its own check
 * and on path comparison.
 */
package com.lanvebex.strRefinement.tools;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class ENOStrPathRecoverMgtTest {

    @Test
    void aLogicalIdWithTwoInstancesGivesOnePathPerInstance() throws Exception {
        // The instance at index 3, with logical id D0000000000000000000000000000003, is the node
        // whose instances the test expects back, each in its own path of group paths[0].
        String request = "{\"paths\":[[{\"physicalid\":\"A0000000000000000000000000000001\",\"logicalid\":\"E0000000000000000000000000000001\",\"type\":\"VPMReference\"},"
                + "{\"physicalid\":\"C0000000000000000000000000000001\",\"logicalid\":\"D0000000000000000000000000000001\",\"type\":\"VPMInstance\"},"
                + "{\"physicalid\":\"B0000000000000000000000000000001\",\"logicalid\":\"E0000000000000000000000000000003\",\"type\":\"VPMReference\"},"
                + "{\"physicalid\":\"FFFF0000000000000000000000000009\",\"logicalid\":\"D0000000000000000000000000000003\",\"type\":\"VPMInstance\"},"
                + "{\"physicalid\":\"B0000000000000000000000000000003\",\"logicalid\":\"E0000000000000000000000000000005\",\"type\":\"VPMReference\"}]]}";
        JsonArray group = new ENOStrPathRecoverMgt().getStrPaths(new Context("u1", "pw"), Json.createReader(new StringReader(request)).readObject())
                .getJsonArray("paths").getJsonArray(0);
        Set<String> instances = new HashSet<>();
        // A set ignores the order of the recovered paths. Two paths with the same instance would
        // shrink it and fail the check.
        for (int i = 0; i < group.size(); i++) instances.add(group.getJsonArray(i).getJsonObject(3).getString("physicalid"));
        assertEquals(Set.of("C0000000000000000000000000000003", "C0000000000000000000000000000007"), instances);
    }

    /**
     * Each node holds only an instance physical id, which is all that isSamePath is tested on
     * here.
     */
    private static ENOPathNode path(String... instanceIds) {
        ENOPathNode path = new ENOPathNode();
        for (String id : instanceIds) {
            ENOPathNode node = new ENOPathNode();
            node.myInstancePhysicalID = id;
            path.addInList(node);
        }
        return path;
    }

    @Test
    void nodeChecksAndPathComparison() {
        // checkMe takes no context, so the static current context is set before it.
        ENOStrPathRecoverServices.setCurrentContext(new Context("u1", "pw"));
        ENOPathNode node = new ENOPathNode();
        node.setInstancePLMID("FFFF0000000000000000000000000009", "D0000000000000000000000000000002", "");
        assertTrue(node.checkMe());
        // The check replaced the given physical id with the one that goes with logical id
        // D0000000000000000000000000000002.
        assertEquals("C0000000000000000000000000000002", node.myInstancePhysicalID);

        assertTrue(path("a", "b").isSamePath(path("a", "b")));
        assertFalse(path("a", "b").isSamePath(path("a", "c")));
    }
}

/*
 * Covers JsonUtils' typed reads and writes built on the org.codehaus Jackson library. It also
 * covers find, which walks a tree for objects whose named field matches a pattern, with % as a
 * wildcard at either end.
 */
package com.tencent.discovery.ambari.client.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class JsonUtilsTest {
    /**
     * Public fields on a public static nested class let Jackson bind without setters or an outer
     * instance.
     */
    public static class Host {
        public String name;
        public int port;
    }

    @Test
    public void writeAndRead() throws Exception {
        Host host = new Host();
        host.name = "h1";
        host.port = 2181;
        String json = JsonUtils.write(host);
        assertEquals("h1", JsonUtils.readObject(json, Host.class).name);
        // A null input gives null for a single object and, further down, empty collections for
        // arrays and maps.
        assertNull(JsonUtils.readObject(null, Host.class));
        try {
            // An unknown property makes decoding fail instead of being skipped, and the error is
            // rethrown with a message starting decode json to object failed.
            JsonUtils.readObject("{\"other\":1}", Host.class);
            fail("unknown property");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("decode json to object failed"));
        }

        // The escape in the JSON text decodes to a real tab character.
        assertEquals(Arrays.asList("a", "b\tc"), JsonUtils.readArray("[\"a\",\"b\\tc\"]", String.class));
        List<Host> hosts = JsonUtils.readArray("[" + json + ",{\"name\":\"h2\",\"port\":1}]", Host.class);
        assertEquals(1, hosts.get(1).port);
        assertTrue(JsonUtils.readArray(null, Host.class).isEmpty());

        Map<String, Host> byKey = JsonUtils.readMap("{\"x\":" + json + "}", Host.class);
        assertEquals(2181, byKey.get("x").port);
        assertTrue(JsonUtils.readMap(null, Host.class).isEmpty());

        // The anonymous TypeReference subclass carries the full List<Host> type, which a plain
        // Class argument cannot.
        List<Host> read = JsonUtils.read("[" + json + "]", new TypeReference<List<Host>>() { });
        assertEquals("h1", read.get(0).name);
    }

    @Test
    public void findMatchesExactPrefixSuffixAndContains() throws Exception {
        // Each match is the key path from the root to the object holding the field: [] is the root
        // itself, and [a] or [b, c] are nested objects. The zookeeper inside the array under d is
        // never reported, so array elements are not searched.
        JsonNode root = new ObjectMapper().readTree(
                "{\"a\":{\"name\":\"zookeeper-server\"},\"b\":{\"c\":{\"name\":\"hdfs-server\"}},\"name\":\"zookeeper\",\"d\":[{\"name\":\"zookeeper\"}]}");
        assertEquals("[[]]", paths(JsonUtils.find(root, "name", "zookeeper")));
        // %-server is a suffix match that finds both servers. zoo% is a prefix match that lists
        // [a] before [], so matches inside an object come ahead of the object itself.
        assertEquals("[[a], [b, c]]", paths(JsonUtils.find(root, "name", "%-server")));
        assertEquals("[[a], []]", paths(JsonUtils.find(root, "name", "zoo%")));
        // %server% is a contains match, so the root's plain zookeeper is left out.
        assertEquals("[[a], [b, c]]", paths(JsonUtils.find(root, "name", "%server%")));
    }

    /**
     * Joins the paths in order, so each assertion checks the order of matches as well as their
     * content.
     */
    private static String paths(List<String[]> found) {
        StringBuilder sb = new StringBuilder();
        for (String[] path : found) {
            sb.append(sb.length() == 0 ? "" : ", ").append(Arrays.toString(path));
        }
        return "[" + sb + "]";
    }
}

/*
 * Tests ServiceCache's static state directly. Keys are cluster/service/component/protocol paths
 * matched without regard to case, and each key holds a set of nodes. Single picks follow the role
 * comparator, and updateCaches feeds both the live cache and a fallback read through
 * getFromnastyCache. Each test uses its own names because this static state survives from one test
 * to the next in the same JVM.
 */
package com.tencent.discovery.client;

import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.common.ServiceRole;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static com.tencent.discovery.TestSupport.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServiceCacheTest {
    @Test
    public void callerKeptCache() {
        // Mixed-case names land in the same entry that the lower-case calls below use.
        ServiceCache.cacheService("K", "Hdfs", "NameNode", node("10.0.0.1", 1, ServiceRole.STANDBY));
        ServiceCache.renewService("k", "hdfs", "namenode", node("10.0.0.2", 2, ServiceRole.MASTER));
        ServiceInfo renewed = node("10.0.0.1", 1, ServiceRole.STANDBY);
        renewed.setUpdateTime(42);
        // renewed equals the first cached node, since updateTime is outside equals, so the set
        // still holds two nodes.
        ServiceCache.renewService("k", "hdfs", "namenode", renewed);
        assertEquals(2, ServiceCache.getServicesFromcache("K", "Hdfs", "NameNode", "HTTP").size());
        // Without a role, the comparator's first node wins, here the MASTER.
        assertEquals("10.0.0.2", ServiceCache.selectSingleService("k", "hdfs", "namenode", "http").getIp());
        assertEquals("10.0.0.1", ServiceCache.selectSingleService("k", "hdfs", "namenode", "http", ServiceRole.STANDBY).getIp());
        assertNull(ServiceCache.selectSingleService("k", "hdfs", "namenode", "http", ServiceRole.PEER));
        assertEquals(Collections.singleton(renewed),
                ServiceCache.getServicesFromcache("k", "hdfs", "namenode", "http", ServiceRole.STANDBY));

        ServiceInfo master = node("10.0.0.2", 2, ServiceRole.MASTER);
        // Given as HTTP, the protocol still removes the cached http node, so removal does not
        // depend on its case either.
        master.setProtocol("HTTP");
        ServiceCache.unCacheService("K", "Hdfs", "NameNode", master);
        assertEquals(Collections.singleton(renewed), ServiceCache.getServicesFromcache("k", "hdfs", "namenode", "http"));
        // An unknown component gives an empty set rather than null, and a null single pick.
        assertTrue(ServiceCache.getServicesFromcache("k", "hdfs", "other", "http").isEmpty());
        assertNull(ServiceCache.selectSingleService("k", "hdfs", "other", "http"));
        assertTrue(ServiceCache.getServicesFromcache("k", "hdfs", "other", "http", ServiceRole.MASTER).isEmpty());
    }

    @Test
    public void comparatorPutsHigherRolesFirstThenOrdersByIpAndPort() {
        // The TreeSet shows the full order a2, b2, c1, a1, b1. MASTER nodes come first, sorted by
        // ip, then the DEFAULT node, then the PEER and STANDBY nodes by ip. All five survive
        // because no two of them compare as equal.
        TreeSet<ServiceInfo> sorted = new TreeSet<ServiceInfo>(ServiceCache.getServiceInfoComparator());
        sorted.addAll(Arrays.asList(node("b", 1, ServiceRole.STANDBY), node("a", 1, ServiceRole.PEER),
                node("c", 1, ServiceRole.DEFAULT), node("b", 2, ServiceRole.MASTER), node("a", 2, ServiceRole.MASTER)));
        StringBuilder order = new StringBuilder();
        for (ServiceInfo info : sorted) {
            order.append(info.getIp()).append(info.getPort()).append(' ');
        }
        assertEquals("a2 b2 c1 a1 b1 ", order.toString());

        Set<ServiceInfo> nodes = new HashSet<ServiceInfo>(sorted);
        // Copying into a HashSet drops the order, yet the pick is still a2, so selection applies
        // the comparator rather than iteration order. A null role means any role.
        assertEquals(node("a", 2, ServiceRole.MASTER), ServiceCache.selectSingleService(nodes, null));
        // Both MASTER nodes pass the role filter, and a null role keeps all five.
        assertEquals(2, ServiceCache.selectMultiService(nodes, ServiceRole.MASTER).size());
        assertEquals(5, ServiceCache.selectMultiService(nodes, null).size());
    }

    @Test
    public void updateCachesNullDropsTheKeyAndEmptyKeepsItWithAFallback() {
        Set<ServiceInfo> nodes = new HashSet<ServiceInfo>(Arrays.asList(node("10.0.0.1", 1, ServiceRole.DEFAULT)));
        // The key is the four parts joined by slashes, the same form requestedKeys holds.
        ServiceCache.updateCaches("u/s/s/http", nodes);
        assertTrue(ServiceCache.requestedKeys.contains("u/s/s/http"));
        // The first non-empty update leaves the fallback empty.
        assertTrue(ServiceCache.getFromnastyCache("u/s/s/http").isEmpty());

        // Going from nodes to an empty set empties the live entry but keeps the key requested, and
        // copies the previous nodes into the fallback.
        ServiceCache.updateCaches("u/s/s/http", new HashSet<ServiceInfo>());
        assertTrue(ServiceCache.requestedKeys.contains("u/s/s/http"));
        assertTrue(ServiceCache.getServicesFromcache("u", "s", "s", "http").isEmpty());
        assertEquals(nodes, ServiceCache.getFromnastyCache("u/s/s/http"));

        ServiceCache.updateCaches("u/s/s/http", new HashSet<ServiceInfo>());
        assertEquals("an empty-to-empty update keeps the fallback", nodes, ServiceCache.getFromnastyCache("u/s/s/http"));

        ServiceCache.updateCaches("u/s/s/http", nodes);
        // A null update removes the key from requestedKeys and from the live cache. The fallback
        // still keeps the last nodes.
        ServiceCache.updateCaches("u/s/s/http", null);
        assertFalse(ServiceCache.requestedKeys.contains("u/s/s/http"));
        assertFalse(ServiceCache.getAllCaches().containsKey("u/s/s/http"));
        assertEquals(nodes, ServiceCache.getFromnastyCache("u/s/s/http"));
    }
}

package com.tencent.discovery.zookeeper;

import com.tencent.discovery.TestSupport;
import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.common.ServiceRole;

import java.util.List;
import java.util.Set;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ZKClientTest {
    private static TestingServer server;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        server = TestSupport.startZooKeeper();
    }

    @AfterClass
    public static void stop() throws Exception {
        ZKClient.getInstance().closeConn();
        server.close();
    }

    private static Stat stat(String path) throws Exception {
        return ZKClient.getInstance().getCuratorClient().checkExists().forPath(path);
    }

    @Test
    public void znodeCalls() throws Exception {
        ZKClient zk = ZKClient.getInstance();
        assertTrue(zk.createZnode("/A/B/C", CreateMode.EPHEMERAL, "one"));
        assertEquals("one", zk.getData("/a/b/c"));
        assertTrue("an existing node is replaced", zk.createZnode("/a/b/c", CreateMode.PERSISTENT, "two"));
        assertEquals("two", zk.getData("/A/B/C"));
        assertEquals(0, stat("/a/b/c").getEphemeralOwner());

        assertTrue(zk.createZnodeEphemeralSequencial("/a/seq/n-", "s"));
        List<String> children = zk.getCuratorClient().getChildren().forPath("/a/seq");
        assertEquals(1, children.size());
        assertTrue(children.get(0).matches("n-\\d{10}"));

        assertFalse("a node with children is not deleted", zk.deleteZnode("/a/b"));
        assertTrue(zk.deleteZnode("/a/b/c"));
        assertNull(stat("/a/b/c"));
        assertNull(zk.getData("/a/b/c"));
        assertTrue("a missing node counts as deleted", zk.deleteZnode("/a/b/c"));

        zk.closeConn();
        ZKClient reopened = ZKClient.getInstance();
        assertNotSame(zk, reopened);
        assertTrue(reopened.createZnodeEphemeral("/a/b/d", "three"));
        assertEquals("three", reopened.getData("/a/b/d"));
    }

    @Test
    public void shortConnClientReadsServicesAndSkipsOtherData() throws Exception {
        ZKClient zk = ZKClient.getInstance();
        String parent = "/service-discovery/c/s/s/http";
        zk.createZnodeEphemeral(parent + "/10.0.0.1:1", ServiceSerDeSer.serializeService("10.0.0.1", 1, "http", 5, ServiceRole.MASTER));
        zk.createZnodeEphemeral(parent + "/10.0.0.2:2", ServiceSerDeSer.serializeService("10.0.0.2", 2, "http", 5, ServiceRole.PEER));
        zk.createZnodeEphemeral(parent + "/junk", "not a service");

        ZKShortConnClient shortConn = new ZKShortConnClient();
        try {
            assertEquals(2, shortConn.getServiceInfo(parent).size());
            Set<ServiceInfo> peers = shortConn.getServiceInfo(parent, ServiceRole.PEER);
            assertEquals(1, peers.size());
            assertEquals("10.0.0.2", peers.iterator().next().getIp());
            assertTrue(shortConn.getServiceInfo("/service-discovery/none").isEmpty());
        } finally {
            shortConn.closezkConn();
        }
    }

    @Test
    public void serviceJsonRoundTrip() {
        String json = ServiceSerDeSer.serializeService("10.0.0.1", 80, "http", 7, ServiceRole.STANDBY);
        assertEquals("STANDBY", new JSONObject(json).get("serviceRole"));
        ServiceInfo info = ServiceSerDeSer.deSerializeService(json);
        assertEquals(ServiceRole.STANDBY, info.getServiceRole());
        assertEquals(7, info.getUpdateTime());
        assertEquals("http", info.getProtocol());
        assertNull(ServiceSerDeSer.deSerializeService("{\"host\":1}"));
    }
}

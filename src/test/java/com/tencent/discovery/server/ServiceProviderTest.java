package com.tencent.discovery.server;

import com.tencent.discovery.TestSupport;
import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.common.Const;
import com.tencent.discovery.common.ServiceComponentName;
import com.tencent.discovery.common.ServiceRole;
import com.tencent.discovery.server.beans.ServerServiceInfo;
import com.tencent.discovery.server.beans.ServiceEndPoint;
import com.tencent.discovery.utiles.Config;
import com.tencent.discovery.zookeeper.ServiceSerDeSer;
import com.tencent.discovery.zookeeper.ZKClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServiceProviderTest {
    private static TestingServer server;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        server = TestSupport.startZooKeeper();
        Config.setProperty(Const.CLUSTER_NAME_KEY, "outcluster");
    }

    @AfterClass
    public static void stop() throws Exception {
        ZKClient.getInstance().closeConn();
        server.close();
    }

    private static CuratorFramework curator() {
        return ZKClient.getInstance().getCuratorClient();
    }

    private static Stat stat(String path) throws Exception {
        return curator().checkExists().forPath(path);
    }

    private static void assertRegistered(String path, String ip, int port, String protocol, ServiceRole role) throws Exception {
        Stat stat = stat(path);
        assertTrue(path + " missing", stat != null && stat.getEphemeralOwner() != 0);
        ServiceInfo info = ServiceSerDeSer.deSerializeService(ZKClient.getInstance().getData(path));
        assertEquals(Arrays.asList(ip, port, protocol, role),
                Arrays.asList(info.getIp(), info.getPort(), info.getProtocol(), info.getServiceRole()));
    }

    @Test
    public void registServiceFormsWriteEphemeralLowerCasedNodes() throws Exception {
        String base = "/service-discovery/c1/hdfs/namenode/";
        assertTrue(ServiceProvider.registService("C1", "HDFS", "NameNode", ServiceRole.MASTER, "10.0.0.1", "HTTP", 50070));
        assertRegistered(base + "http/10.0.0.1:50070", "10.0.0.1", 50070, "HTTP", ServiceRole.MASTER);

        assertTrue(ServiceProvider.registService("c1", "hdfs", "namenode", ServiceRole.STANDBY, "10.0.0.2", new ServiceEndPoint("rpc", 8020)));
        assertRegistered(base + "rpc/10.0.0.2:8020", "10.0.0.2", 8020, "rpc", ServiceRole.STANDBY);

        assertTrue(ServiceProvider.registService("c1", "hdfs", "namenode", ServiceRole.PEER, "10.0.0.3",
                new HashSet<ServiceEndPoint>(Arrays.asList(new ServiceEndPoint("http", 1), new ServiceEndPoint("rpc", 2)))));
        assertRegistered(base + "http/10.0.0.3:1", "10.0.0.3", 1, "http", ServiceRole.PEER);
        assertRegistered(base + "rpc/10.0.0.3:2", "10.0.0.3", 2, "rpc", ServiceRole.PEER);

        ServerServiceInfo info = new ServerServiceInfo();
        info.setIp("10.0.0.4");
        info.setServiceRole(ServiceRole.DEFAULT);
        info.getEndPoints().add(new ServiceEndPoint("http", 3));
        assertTrue(ServiceProvider.registService("c1", "hdfs", "namenode", info));
        assertRegistered(base + "http/10.0.0.4:3", "10.0.0.4", 3, "http", ServiceRole.DEFAULT);
        assertTrue(ServiceProvider.registService("c1", "hdfs", ServiceComponentName.HDFS_DATA_NODE, ServiceRole.PEER, "10.0.0.5", "http", 4));
        assertRegistered("/service-discovery/c1/hdfs/datanode/http/10.0.0.5:4", "10.0.0.5", 4, "http", ServiceRole.PEER);

        assertTrue(ServiceProvider.unRegistService("C1", "HDFS", "NameNode", "HTTP", "10.0.0.1", 50070));
        assertNull(stat(base + "http/10.0.0.1:50070"));
        assertTrue(ServiceProvider.unRegistService("c1", "hdfs", "namenode", info));
        assertNull(stat(base + "http/10.0.0.4:3"));
        // only DEFAULT and PEER nodes are kept for re-registration, until they are unregistered
        Set<String> kept = ZKClient.getInstance().getRegistedServices().keySet();
        assertTrue(kept.contains(base + "http/10.0.0.3:1") && kept.contains(base + "rpc/10.0.0.3:2"));
        assertFalse(kept.contains(base + "http/10.0.0.4:3") || kept.contains(base + "rpc/10.0.0.2:8020")
                || kept.contains(base + "http/10.0.0.1:50070"));
    }

    @Test
    public void serviceProviderOutRegistersEveryEndPoint() throws Exception {
        ServiceProviderOut out = new ServiceProviderOut("10.1.0.1", ServiceRole.MASTER,
                new HashSet<ServiceEndPoint>(Arrays.asList(new ServiceEndPoint("http", 1))))
                .addServiceEndPoint("http", 2)
                .addServiceEndPoint(Arrays.asList(new ServiceEndPoint("rpc", 3)))
                .addServiceEndPoint(new ServiceEndPoint("thrift", 4));
        assertTrue(out.registService("c2", "Hive", "HiveServer"));
        for (String node : new String[] {"http/10.1.0.1:1", "http/10.1.0.1:2", "rpc/10.1.0.1:3", "thrift/10.1.0.1:4"}) {
            assertRegistered("/service-discovery/c2/hive/hiveserver/" + node, "10.1.0.1",
                    Integer.parseInt(node.substring(node.indexOf(':') + 1)), node.substring(0, node.indexOf('/')), ServiceRole.MASTER);
        }
        assertTrue(out.unRegistService("c2", "Hive", "HiveServer"));
        assertTrue(curator().getChildren().forPath("/service-discovery/c2/hive/hiveserver/http").isEmpty());

        ServiceProviderOut kafka = new ServiceProviderOut("10.1.0.2", "tcp", 9092);
        kafka.registService("kafka", "broker");
        assertRegistered("/service-discovery/outcluster/kafka/broker/tcp/10.1.0.2:9092", "10.1.0.2", 9092, "tcp", ServiceRole.DEFAULT);
        kafka.registService("kafka");
        assertRegistered("/service-discovery/outcluster/kafka/kafka/tcp/10.1.0.2:9092", "10.1.0.2", 9092, "tcp", ServiceRole.DEFAULT);
        new ServiceProviderOut("10.1.0.3", ServiceRole.PEER, "tcp", 1).registServiceNoComponent("c3", "flume");
        assertRegistered("/service-discovery/c3/flume/flume/tcp/10.1.0.3:1", "10.1.0.3", 1, "tcp", ServiceRole.PEER);
    }

    @Test
    public void lostSessionReRegistersDefaultAndPeerNodes() throws Exception {
        String base = "/service-discovery/c4/yarn/resourcemanager/http/";
        ServiceProvider.registService("c4", "yarn", "resourcemanager", ServiceRole.DEFAULT, "10.2.0.1", "http", 1);
        ServiceProvider.registService("c4", "yarn", "resourcemanager", ServiceRole.PEER, "10.2.0.2", "http", 1);
        ServiceProvider.registService("c4", "yarn", "resourcemanager", ServiceRole.MASTER, "10.2.0.3", "http", 1);
        // another party holds this kept path as a node with a child, so it cannot be re-created
        ServiceProvider.registService("c4", "yarn", "resourcemanager", ServiceRole.DEFAULT, "10.2.0.4", "http", 1);
        curator().delete().forPath(base + "10.2.0.4:1");
        curator().create().creatingParentsIfNeeded().forPath(base + "10.2.0.4:1/held");
        List<ConnectionState> states = new CopyOnWriteArrayList<ConnectionState>();
        curator().getConnectionStateListenable().addListener((client, state) -> states.add(state));
        ZooKeeper zk = curator().getZookeeperClient().getZooKeeper();
        final long oldSession = zk.getSessionId();

        // closing the session through a second handle expires it on the server
        final CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper other = new ZooKeeper(server.getConnectString(), 10000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        }, oldSession, zk.getSessionPasswd());
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        other.close();

        TestSupport.await("re-registration", () -> {
            Stat def = stat(base + "10.2.0.1:1");
            Stat peer = stat(base + "10.2.0.2:1");
            return def != null && peer != null && def.getEphemeralOwner() != oldSession && peer.getEphemeralOwner() != oldSession;
        });
        assertNotEquals(oldSession, curator().getZookeeperClient().getZooKeeper().getSessionId());
        assertRegistered(base + "10.2.0.2:1", "10.2.0.2", 1, "http", ServiceRole.PEER);
        assertNull(stat(base + "10.2.0.3:1"));
        TestSupport.await("the listener to give up on the held path", () -> states.contains(ConnectionState.RECONNECTED));
    }
}

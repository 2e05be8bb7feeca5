/*
 * Runs ServiceClient end to end against an embedded ZooKeeper. Nodes registered through
 * ServiceProvider are read back by role, as URL lists, after exception reports, and after the
 * background sync has seen registrations and removals. Config is set before the first getInstance
 * because the client and ZKClient are singletons; a short sync interval, a short check time and a
 * threshold of two reports keep the waits brief. Each test uses its own service name under cluster
 * c, since registrations and cached keys last for the whole class.
 */
package com.tencent.discovery.client;

import com.tencent.discovery.TestSupport;
import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.client.policy.sync.OnExceptionSyncPolicy;
import com.tencent.discovery.common.Const;
import com.tencent.discovery.common.ServiceRole;
import com.tencent.discovery.server.ServiceProvider;
import com.tencent.discovery.utiles.Config;
import com.tencent.discovery.zookeeper.ZKClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServiceClientTest {
    private static TestingServer server;
    private static ServiceClient client;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startZooKeeper();
        Config.setProperty(Const.SERVICE_CLIENT_FIXEDTIME_SYNC_INTERVAL, "100");
        Config.setProperty(Const.EXCEPTION_FEEDBACK_BLACKLIST_POLICY_CHECKTIME_LONG, "1");
        Config.setProperty(Const.EXCEPTION_FEEDBACK_BLACKLIST_POLICY_CHECKCOUNT_THRESHOUD, "2");
        client = ServiceClient.getInstance();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The singleton ZooKeeper connection is closed before the server it points to goes away.
        ZKClient.getInstance().closeConn();
        server.close();
    }

    private static void regist(String service, ServiceRole role, String ip, int port) {
        // The service name doubles as the component name, and registration must report success.
        assertTrue(ServiceProvider.registService("c", service, service, role, ip, "http", port));
    }

    private static <T> HashSet<T> set(List<T> list) {
        return new HashSet<T>(list);
    }

    @Test
    public void lookUpOneNodeByRole() throws Exception {
        regist("one", ServiceRole.STANDBY, "10.0.0.1", 1);
        regist("one", ServiceRole.PEER, "10.0.0.2", 2);
        regist("one", ServiceRole.MASTER, "10.0.0.3", 3);
        regist("one", ServiceRole.DEFAULT, "10.0.0.4", 4);

        // Every part is matched without regard to case, and with no role given the MASTER is
        // chosen among all four roles. The lookup also records c/one/one/http in requestedKeys and
        // caches all four nodes.
        assertEquals("http://10.0.0.3:3", client.getServiceURL("C", "One", "One", "HTTP"));
        assertTrue(ServiceCache.requestedKeys.contains("c/one/one/http"));
        assertEquals(4, ServiceCache.getServicesFromcache("c", "one", "one", "http").size());
        // Forms without a component argument still find nodes registered under component one,
        // which is the same name as the service here.
        assertEquals("http://10.0.0.2:2", client.getServiceURL("c", "one", "http", ServiceRole.PEER));
        assertEquals("http://10.0.0.1:1", client.getServiceURL("c", "one", "one", "http", ServiceRole.STANDBY));
        assertEquals("http://10.0.0.3:3", client.getServiceURL("c", "one", "http"));
        assertEquals(ServiceRole.DEFAULT, client.getServiceInfo("c", "one", "http", ServiceRole.DEFAULT).getServiceRole());
        assertEquals("10.0.0.3", client.getServiceInfo("c", "one", "one", "http").getIp());
        // An unregistered service gives null rather than an exception.
        assertEquals(null, client.getServiceURL("c", "none", "http"));
    }

    @Test
    public void lookUpAllNodes() throws Exception {
        regist("all", ServiceRole.DEFAULT, "10.1.0.1", 1);
        regist("all", ServiceRole.PEER, "10.1.0.2", 2);
        HashSet<String> both = new HashSet<String>(Arrays.asList("http://10.1.0.1:1", "http://10.1.0.2:2"));

        // Both nodes come back whether or not the component argument is given.
        assertEquals(2, client.getServiceInfoFromZK("c", "all", "http").size());
        assertEquals(2, client.getServiceInfoFromZK("c", "all", "all", "http").size());
        // URL lists are compared as sets, since their order is not asserted.
        assertEquals(both, set(client.getServiceURLs("c", "all", "all", "http")));
        assertEquals(both, set(client.getServiceURLs("c", "all", "http")));
        // Filtering by PEER keeps only the one PEER node.
        assertEquals(Arrays.asList("http://10.1.0.2:2"), client.getServiceURLs("c", "all", "http", ServiceRole.PEER));
        assertEquals(2, client.getServicesInfo("c", "all", "http").size());
        List<ServiceInfo> peers = client.getServicesInfo("c", "all", "all", "http", ServiceRole.PEER);
        assertEquals("10.1.0.2", peers.get(0).getIp());
    }

    @Test
    public void reportedAddressIsDroppedUntilCheckTimePasses() throws Exception {
        // a scheme that java.net.URL does not know, as the example registers Hive
        assertTrue(ServiceProvider.registService("c", "fb", "fb", ServiceRole.MASTER, "10.2.0.1", "thrift", 1));
        assertTrue(ServiceProvider.registService("c", "fb", "fb", ServiceRole.DEFAULT, "10.2.0.2", "thrift", 2));
        // The MASTER node is picked ahead of the DEFAULT one.
        assertEquals("thrift://10.2.0.1:1", client.getServiceURL("c", "fb", "thrift"));

        client.exceptionFeedBack("thrift://10.2.0.1:1");
        assertEquals("one report is under the threshold", "thrift://10.2.0.1:1", client.getServiceURL("c", "fb", "thrift"));
        // The sleep puts the second report at a later millisecond, so the two reports count as
        // distinct. With a threshold of 2 the address is then dropped: the DEFAULT node becomes
        // the pick, and the list shrinks to one.
        Thread.sleep(2);
        client.exceptionFeedBack("thrift://10.2.0.1:1");
        assertEquals("thrift://10.2.0.2:2", client.getServiceURL("c", "fb", "thrift"));
        assertEquals(Arrays.asList("thrift://10.2.0.2:2"), client.getServiceURLs("c", "fb", "thrift"));

        // After the short check time passes, the address is listed again and is once more the
        // first pick. await polls until that happens.
        TestSupport.await("the address to come back", () -> client.getServiceURLs("c", "fb", "thrift").size() == 2);
        assertEquals("thrift://10.2.0.1:1", client.getServiceURL("c", "fb", "thrift"));
    }

    @Test
    public void backgroundSyncRefreshesAndEmptyKeysFallBackToLastNodes() throws Exception {
        regist("sync", ServiceRole.DEFAULT, "10.3.0.1", 1);
        // This first lookup comes before the second node exists, so only a background refresh can
        // bring the second node into the list.
        assertEquals(Arrays.asList("http://10.3.0.1:1"), client.getServiceURLs("c", "sync", "http"));

        regist("sync", ServiceRole.DEFAULT, "10.3.0.2", 2);
        TestSupport.await("the sync to pick up the new node", () -> client.getServiceURLs("c", "sync", "http").size() == 2);

        ServiceProvider.unRegistService("c", "sync", "sync", "http", "10.3.0.1", 1);
        ServiceProvider.unRegistService("c", "sync", "sync", "http", "10.3.0.2", 2);
        // Once both nodes are removed the live entry empties, yet URL lookups still answer with
        // the last two nodes from the fallback, and the single pick takes the lower ip.
        // getServiceInfoFromZK finds nothing.
        TestSupport.await("the sync to empty the key", () -> ServiceCache.getServicesFromcache("c", "sync", "sync", "http").isEmpty());
        assertEquals(new HashSet<String>(Arrays.asList("http://10.3.0.1:1", "http://10.3.0.2:2")),
                set(client.getServiceURLs("c", "sync", "http")));
        assertEquals("http://10.3.0.1:1", client.getServiceURL("c", "sync", "http"));
        assertFalse(client.getServiceInfoFromZK("c", "sync", "http").iterator().hasNext());
    }

    @Test
    public void onExceptionPolicySyncsOnceAfterAReport() throws Exception {
        // An anonymous subclass: a report sets the sync flag, and running the policy in a thread
        // clears it.
        OnExceptionSyncPolicy policy = new OnExceptionSyncPolicy() { };
        assertFalse(policy.isSyncRequired());
        policy.receiveExceptionReport("http://10.4.0.1:1");
        assertTrue(policy.isSyncRequired());
        Thread thread = new Thread(policy);
        // A daemon thread cannot keep the test JVM alive if run keeps looping.
        thread.setDaemon(true);
        thread.start();
        TestSupport.await("the reported sync", () -> !policy.isSyncRequired());
    }
}

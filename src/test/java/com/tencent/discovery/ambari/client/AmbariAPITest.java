/*
 * Exercises AmbariAPI against a local HTTP server that AmbariStub answers from a data file,
 * starting a fresh server for each test. It covers reading the cluster name, config values and
 * component hosts, and the exception class and message for each kind of failure. The lines passed
 * in start decide every answer, so changing them changes the expectations in
 * readsClusterConfigAndHosts.
 */
package com.tencent.discovery.ambari.client;

import com.sun.net.httpserver.HttpServer;
import com.tencent.discovery.TestSupport;
import com.tencent.discovery.ambari.client.exception.BadArgumentException;
import com.tencent.discovery.ambari.client.exception.RemoteAPIException;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AmbariAPITest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer ambari;
    private AmbariAPI api;

    @Before
    public void start() throws Exception {
        ambari = TestSupport.startAmbari(folder.getRoot(), "user=admin", "password=secret", "clusters=prod",
                "config/zoo.cfg/tag=v2", "config/zoo.cfg/clientPort=2181", "hosts/ZOOKEEPER/ZOOKEEPER_SERVER=zk1,zk2,zk3");
        // The user and password match the data file lines, so these requests pass authentication.
        api = new AmbariAPI(TestSupport.url(ambari), "admin", "secret");
    }

    @After
    public void stop() {
        ambari.stop(0);
    }

    /**
     * Returns the message of the exception the call throws, and insists on the exact class, so a
     * subclass counts as a failure. If nothing is thrown, fail throws and the trailing return is
     * never reached.
     */
    private static String failure(Class<? extends Exception> type, Callable<?> call) {
        try {
            call.call();
        } catch (Exception e) {
            assertEquals(type, e.getClass());
            return e.getMessage();
        }
        fail("no " + type.getSimpleName());
        return null;
    }

    @Test
    public void readsClusterConfigAndHosts() throws Exception {
        assertEquals("prod", api.getCurrentCluster());
        assertEquals("2181", api.getConfigValue("zoo.cfg/clientPort"));
        // A key missing from the data gives null rather than an exception.
        assertNull(api.getConfigValue("zoo.cfg/dataDir"));
        assertEquals(Arrays.asList("zk1", "zk2", "zk3"), api.getComponentHosts("ZOOKEEPER/ZOOKEEPER_SERVER"));
        assertTrue(api.get("/clusters").contains("\"cluster_name\":\"prod\""));
    }

    @Test
    public void errors() throws Exception {
        // Port 1 has no listener, yet the first two checks pass, so badly shaped keys are rejected
        // before any request is sent. Both a one-part key like zoo.cfg and a three-part key like
        // A/B/C are refused with the same message.
        AmbariAPI nowhere = new AmbariAPI("http://127.0.0.1:1/api/v1", "admin", "secret");
        assertEquals("bad config key : zoo.cfg", failure(BadArgumentException.class, () -> nowhere.getConfigValue("zoo.cfg")));
        assertEquals("bad config key : A/B/C", failure(BadArgumentException.class, () -> nowhere.getComponentHosts("A/B/C")));

        AmbariAPI wrongPassword = new AmbariAPI(TestSupport.url(ambari), "admin", "wrong");
        // The wrong password gives status 401 in the raw message, and getCurrentCluster replaces
        // that message with its own fixed text.
        assertTrue(failure(RemoteAPIException.class, () -> wrongPassword.get("/clusters")).contains("wrong code = 401"));
        assertEquals("cluster name get failed", failure(RemoteAPIException.class, wrongPassword::getCurrentCluster));
        assertTrue(failure(RemoteAPIException.class, () -> api.get("/hosts")).contains("wrong code = 404"));
        assertTrue(failure(RemoteAPIException.class, () -> api.getComponentHosts("HDFS/NAMENODE")).startsWith("component hosts get failed"));
        assertTrue(failure(RemoteAPIException.class, () -> api.getConfigValue("hdfs-site/x")).startsWith("config value get failed"));
        // A refused connection reports code 0, the status a ResponseInfo keeps when no response
        // was read.
        assertTrue(failure(RemoteAPIException.class, () -> nowhere.get("/clusters")).contains("wrong code = 0"));

        // Both an empty cluster list and two clusters fail, so only exactly one cluster is
        // accepted. The line itself serves as the assertion message.
        for (String clusters : new String[] {"clusters=", "clusters=a,b"}) {
            HttpServer other = TestSupport.startAmbari(folder.getRoot(), "user=admin", "password=secret", clusters);
            try {
                AmbariAPI otherApi = new AmbariAPI(TestSupport.url(other), "admin", "secret");
                assertEquals(clusters, "cluster name get failed", failure(RemoteAPIException.class, otherApi::getCurrentCluster));
            } finally {
                // Stopped in finally, so the server is shut down even when the assertion fails.
                other.stop(0);
            }
        }
    }
}

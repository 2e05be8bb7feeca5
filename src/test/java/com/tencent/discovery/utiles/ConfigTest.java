package com.tencent.discovery.utiles;

import com.sun.net.httpserver.HttpServer;
import com.tencent.discovery.TestSupport;
import com.tencent.discovery.common.Const;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void zooKeeperAddressComesFromAmbariWhenNotSet() throws Exception {
        assertEquals("", Config.getZKConnStr());

        HttpServer ambari = TestSupport.startAmbari(folder.getRoot(), "user=u", "password=p", "clusters=prod",
                "config/zoo.cfg/tag=t1", "config/zoo.cfg/clientPort=2281", "hosts/ZOOKEEPER/ZOOKEEPER_SERVER=h1,h2");
        try {
            Config.setProperty(Const.AMBARI_URL, TestSupport.url(ambari));
            Config.setProperty(Const.AMBARI_USER, "u");
            Config.setProperty(Const.AMBARI_PASS, "p");
            assertEquals("h1:2281,h2:2281", Config.getZKConnStr());
        } finally {
            ambari.stop(0);
        }
        assertEquals("kept without asking Ambari again", "h1:2281,h2:2281", Config.getZKConnStr());
        assertEquals("h1:2281,h2:2281", Config.getProperty(Const.ZOOKEEPER_CONN_STR));
    }

    @Test
    public void laterSourcesOverrideEarlierOnes() {
        assertEquals("file", Config.getProperty("config_test_file"));
        assertEquals("env", Config.getProperty("config_test_env"));
        assertEquals("sys", Config.getProperty("config_test_sys"));
        assertNull(Config.getProperty("discovery.test.missing"));
    }

    @Test
    public void numbersAndClusterName() {
        assertEquals(12, Config.getIntProperty("discovery.test.int"));
        assertEquals(7, Config.getIntProperty("discovery.test.bad", 7));
        assertEquals(7, Config.getIntProperty("discovery.test.missing", 7));
        assertEquals(1234567890123L, Config.getLongProperty("discovery.test.long"));
        assertEquals(12L, Config.getLongProperty("discovery.test.int", 5L));
        assertEquals(5L, Config.getLongProperty("discovery.test.bad", 5L));
        try {
            Config.getIntProperty("discovery.test.missing");
            fail("a missing key has no int value");
        } catch (NumberFormatException expected) {
        }
        try {
            Config.getLongProperty("discovery.test.bad");
            fail("a malformed value has no long value");
        } catch (NumberFormatException expected) {
        }

        assertEquals("default", Config.getClusterName());
        Config.setProperty(Const.CLUSTER_NAME_KEY, " ");
        assertEquals("default", Config.getClusterName());
        Config.setProperty(Const.CLUSTER_NAME_KEY, "prod");
        assertEquals("prod", Config.getClusterName());
    }
}

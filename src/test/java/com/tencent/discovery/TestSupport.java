/*
 * Gives the tests their fixtures: a throwaway ZooKeeper or HTTP server for the code to talk to,
 * nodes shaped like those read back from ZooKeeper, and a polling wait for work done by background
 * threads. Config is process-wide, so the connect string set here holds for every later caller in
 * the same JVM.
 */
package com.tencent.discovery;

import ambari.AmbariStub;
import com.sun.net.httpserver.HttpServer;
import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.common.Const;
import com.tencent.discovery.common.ServiceRole;
import com.tencent.discovery.utiles.Config;

import java.io.File;
import java.io.PrintWriter;
import java.util.concurrent.Callable;

import org.apache.curator.test.TestingServer;

import static org.junit.Assert.fail;

public class TestSupport {
    /**
     * Starts an in-process ZooKeeper and points Config at it; call it before the first ZKClient or
     * ServiceClient use, since both are singletons.
     */
    public static TestingServer startZooKeeper() throws Exception {
        TestingServer server = new TestingServer();
        // TestingServer picks its own port, so the connect string is only known at run time and is
        // written into Config here.
        Config.setProperty(Const.ZOOKEEPER_CONN_STR, server.getConnectString());
        return server;
    }

    /** An http node as ZooKeeper would give it. */
    public static ServiceInfo node(String ip, int port, ServiceRole role) {
        ServiceInfo info = new ServiceInfo();
        info.setIp(ip);
        info.setPort(port);
        // Fixed to http, the protocol the cache and client tests look up. updateTime stays 0,
        // which equals ignores.
        info.setProtocol("http");
        info.setServiceRole(role);
        return info;
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 15 seconds, checking every 50 ms. Because fail throws, the loop ends
        // there instead of spinning on.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Starts the Ambari stand-in on a free port with a data file of these lines; the url is "http://127.0.0.1:port/api/v1". */
    public static HttpServer startAmbari(File folder, String... lines) throws Exception {
        File data = File.createTempFile("ambari", ".properties", folder);
        try (PrintWriter out = new PrintWriter(data, "UTF-8")) {
            for (String line : lines) {
                out.println(line);
            }
        }
        // Port 0 lets the server take any free port, which url later reads from the running
        // server.
        return AmbariStub.start(0, data.getPath());
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + AmbariStub.BASE;
    }
}

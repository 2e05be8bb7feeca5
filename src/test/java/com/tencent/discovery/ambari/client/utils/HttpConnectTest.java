/*
 * Checks which method, Accept, Authorization and Content-Type values each HttpConnect send method
 * puts on the wire. A local HttpServer writes those values back as the response body. It also
 * checks that status and body come back for success, server error and refused connection alike.
 * Expected strings copy the format built in echo, so changing echo means changing every assertion.
 */
package com.tencent.discovery.ambari.client.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.discovery.common.StringUtil;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HttpConnectTest {
    /** What HttpURLConnection sends when no Accept header is set. */
    private static final String JDK_ACCEPT = "text/html, image/gif, image/jpeg, */*; q=0.2";
    private static HttpServer server;
    private static String url;

    /** Echoes the request; the path /fail answers 500. */
    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes any free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so /a, /b and /fail all reach echo.
        server.createContext("/", HttpConnectTest::echo);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void echo(HttpExchange exchange) throws java.io.IOException {
        // getFirst gives null for an absent header, which is why expectations contain auth=null
        // and type=null. A request without a body reads as an empty string.
        String text = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " auth=" + exchange.getRequestHeaders().getFirst("Authorization")
                + " accept=" + exchange.getRequestHeaders().getFirst("Accept")
                + " type=" + exchange.getRequestHeaders().getFirst("Content-Type")
                + " body=" + StringUtil.InputStreamToString(exchange.getRequestBody());
        byte[] bytes = text.getBytes("UTF-8");
        // Passing the exact byte count sends a fixed Content-Length instead of a chunked body.
        exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static void assertResponse(int code, String content, ResponseInfo response) {
        assertEquals(code, response.getResponseCode());
        assertEquals(content, response.getContent());
    }

    @Test
    public void getAndDelete() {
        String basic = "Basic dTpw"; // u:p
        assertResponse(200, "GET /a auth=null accept=" + JDK_ACCEPT + " type=null body=", HttpConnect.sendGet(url + "/a"));
        assertResponse(200, "GET /a auth=" + basic + " accept=" + JDK_ACCEPT + " type=null body=", HttpConnect.sendGet(url + "/a", "u", "p"));
        // A given media type gets ;charset=utf-8 appended and replaces the JDK's default Accept
        // value.
        assertResponse(200, "GET /a auth=null accept=application/json;charset=utf-8 type=null body=",
                HttpConnect.sendGet(url + "/a", "application/json"));
        assertResponse(200, "GET /a auth=" + basic + " accept=text/plain;charset=utf-8 type=null body=",
                HttpConnect.sendGet(url + "/a", "text/plain", "u", "p"));
        assertResponse(200, "DELETE /a auth=null accept=" + JDK_ACCEPT + " type=null body=", HttpConnect.sendDelete(url + "/a"));
        assertResponse(200, "DELETE /a auth=" + basic + " accept=" + JDK_ACCEPT + " type=null body=", HttpConnect.sendDelete(url + "/a", "u", "p"));
        // The response records exactly the URL that was passed in.
        assertEquals(url + "/a", HttpConnect.sendGet(url + "/a").getRequestUrl());
    }

    @Test
    public void postAndPut() {
        // POST and PUT both send this Accept value whatever the body type. Their four-argument
        // forms default Content-Type to application/json for POST and text/plain for PUT, while
        // the five-argument form takes the type as its last argument.
        String accept = "application/json, text/javascript, */*; q=0.01";
        assertResponse(200, "POST /b auth=Basic dTpw accept=" + accept + " type=application/json body={\"k\":1}",
                HttpConnect.sendPost(url + "/b", "{\"k\":1}", "u", "p"));
        assertResponse(200, "POST /b auth=null accept=" + accept + " type=text/xml body=<x/>",
                HttpConnect.sendPost(url + "/b", "<x/>", null, null, "text/xml"));
        assertResponse(200, "PUT /b auth=Basic dTpw accept=" + accept + " type=text/plain body=v",
                HttpConnect.sendPut(url + "/b", "v", "u", "p"));
        assertResponse(200, "PUT /b auth=null accept=" + accept + " type=application/json body=[]",
                HttpConnect.sendPut(url + "/b", "[]", null, null, "application/json"));
    }

    @Test
    public void errorStatusGivesItsCodeAndBody() {
        // A 500 status still comes back with its full body, for GET and PUT alike.
        assertResponse(500, "GET /fail auth=null accept=" + JDK_ACCEPT + " type=null body=", HttpConnect.sendGet(url + "/fail"));
        assertResponse(500, "PUT /fail auth=null accept=application/json, text/javascript, */*; q=0.01 type=text/plain body=v",
                HttpConnect.sendPut(url + "/fail", "v", null, null));
        // Port 1 refuses the connection, but no exception escapes. The call returns a ResponseInfo
        // with code 0 and null content.
        ResponseInfo refused = HttpConnect.sendGet("http://127.0.0.1:1/a");
        assertEquals(0, refused.getResponseCode());
        assertNull(refused.getContent());
    }
}

/*
 * Sends single HTTP requests with HttpURLConnection and packs the status code and body into a
 * ResponseInfo. The GET and DELETE overloads all funnel into sendGetOrDelete, which keeps
 * IOExceptions inside and always returns a ResponseInfo. The POST and PUT wrappers funnel into
 * sendPostOrPut, which rethrows IOException, and the wrappers turn any exception into a new
 * ResponseInfo. Both paths apply the same timeouts, optional Basic authorization and User-Agent,
 * and read the body from the error stream when the code falls outside 200 to 207. Each call opens
 * and closes its own connection.
 */
package com.tencent.discovery.ambari.client.utils;

import com.tencent.discovery.common.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpConnect {

    private static Logger LOG = LoggerFactory.getLogger(HttpConnect.class);

    private static final String USER_AGENT = "Mozilla/5.0";

    /**
     * Milliseconds, so 120 seconds, used as both the connect timeout and the read timeout of every
     * request.
     */
    private static final int TIMEOUT = 120000;


    /**
     * Manual check that sends one GET with basic credentials and prints the code and the body.
     * sendGetOrDelete always returns a ResponseInfo, so these calls get an object even when the
     * request fails.
     */
    public static void main(String[] args) throws Exception {
        ResponseInfo clusterEnvResponse = HttpConnect.sendGet("http://203.0.113.10:8080/api/v1/clusters/demo/configurations?type=cluster-env&tag=1", "admin", "<password>");
        System.out.println(clusterEnvResponse.getResponseCode());
        System.out.println(clusterEnvResponse.getContent());
    }

    // HTTP GET request
    public static ResponseInfo sendGet(String url, String acceptType) {
        return send(url, acceptType, null, null);
    }

    public static ResponseInfo sendGet(String url) {

        return send(url, null, null, null);
    }

    /**
     * The String overloads differ only by count: two strings are URL and Accept type, three are
     * URL, user and password, and four are all of these.
     */
    public static ResponseInfo sendGet(String url, String acceptType, String user, String password)
    {
        return send(url, acceptType, user, password);
    }

    public static ResponseInfo sendGet(String url, String user, String password) {
        return send(url, null, user, password);
    }

    private static ResponseInfo send(String url, String acceptType, String user, String password) {
        return sendGetOrDelete(url, acceptType, user, password, "GET");
    }

    public static ResponseInfo sendDelete(String url) {
        return sendDelete(url, null, null);
    }

    /**
     * DELETE takes the same path as GET, but never with an Accept header.
     */
    public static ResponseInfo sendDelete(String url, String user, String password) {
        return sendGetOrDelete(url, null, user, password, "DELETE");
    }

    /**
     * Never lets an IOException escape. The request URL is stored first, so a failure before any
     * reply still returns a ResponseInfo naming the URL, and the code and body are set only if the
     * server answered.
     */
    private static ResponseInfo sendGetOrDelete(String url, String acceptType, String user, String password, String method) {
        ResponseInfo responseInfo = new ResponseInfo();

        // connection resourses
        HttpURLConnection con = null;
        InputStream inputStream = null;
        InputStream errorStream = null;

        responseInfo.setRequestUrl(url);
        try {
            URL obj = new URL(url);

            con = (HttpURLConnection) obj.openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);

            // optional default is GET
            con.setRequestMethod(method);

            // Credentials are sent only when both are non-null, as Basic base64 of "user:password"
            // in the platform default charset. Here X-Requested-By goes out only together with
            // them, while POST and PUT always send it.
            if (user != null && password != null) {
                String userPassword = user + ":" + password;
                String encodeString = new String(Base64.encodeBase64(userPassword.getBytes()));
                con.setRequestProperty("Authorization", "Basic " + encodeString);
                con.setRequestProperty("X-Requested-By", "admin");
            }

            // add request header
            con.setRequestProperty("User-Agent", USER_AGENT);

            // The charset is appended, so "application/json" becomes
            // "application/json;charset=utf-8".
            if (acceptType != null)
                con.setRequestProperty("Accept", acceptType + ";charset=utf-8");

            // Asking for the code sends the request, so every header has to be set before this
            // point.
            int responseCode = con.getResponseCode();

            responseInfo.setResponseCode(responseCode);

            InputStream commonStream;
            // Codes 200 through 207 read the normal stream and all others read the error stream,
            // so error bodies are captured as well.
            if (responseCode >= 200 && responseCode <= 207) {
                commonStream = con.getInputStream();
            } else {
                commonStream = con.getErrorStream();
            }
            inputStream = con.getInputStream();

            String content = StringUtil.InputStreamToString(commonStream);


            responseInfo.setContent(content);

        } catch (IOException e)
        {
            // 如果connection还未关闭，尝试获取错误信息
            try {
                // If a connection was opened, the code and the error body are read from it where
                // possible. A second failure here is only printed.
                if (con != null) {
                    responseInfo.setResponseCode(con.getResponseCode());
                    errorStream = con.getErrorStream();
                    responseInfo.setContent(StringUtil.InputStreamToString(errorStream));
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }


        } finally {
            // Streams and the connection are released whether or not the request succeeded. A
            // failure while closing is only printed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (errorStream != null) {
                    errorStream.close();
                }
                if (con != null)
                    con.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (responseInfo == null) {
            LOG.warn("get null response from url = " + url);
        }

        return responseInfo;
    }

    /**
     * The POST and PUT wrappers share one Accept value and differ in method and in default
     * Content-Type: JSON for POST, plain text for PUT. Any exception, a null body included, is
     * printed, and a new ResponseInfo on which nothing has been set is returned.
     */
    public static ResponseInfo sendPost(String url, String body, String user, String password) {
        try {
            return sendPostOrPut(url, body, user, password, "application/json, text/javascript, */*; q=0.01", "application/json", "POST");
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseInfo();
        }
    }

    public static ResponseInfo sendPost(String url, String body, String user, String password, String contentType) {
        try {
            return sendPostOrPut(url, body, user, password, "application/json, text/javascript, */*; q=0.01", contentType, "POST");
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseInfo();
        }
    }

    public static ResponseInfo sendPut(String url, String body, String user, String password) {
        try {
            return sendPostOrPut(url, body, user, password, "application/json, text/javascript, */*; q=0.01", "text/plain", "PUT");
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseInfo();
        }
    }

    public static ResponseInfo sendPut(String url, String body, String user, String password, String contentType) {
        try {
            return sendPostOrPut(url, body, user, password, "application/json, text/javascript, */*; q=0.01", contentType, "PUT");
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseInfo();
        }
    }

    // HTTP POST or PUT request
    public static ResponseInfo sendPostOrPut(String url, String body, String user, String password, String acceptType, String contentType, String method) throws IOException {
        HttpURLConnection con = null;
        BufferedReader in = null;
        DataOutputStream wr = null;
        ResponseInfo responseInfo = new ResponseInfo();
        StringBuffer response = new StringBuffer();

        try {
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);

            // optional default is GET
            con.setRequestMethod(method);

            // add request header
            con.setRequestProperty("User-Agent", USER_AGENT);

            con.setRequestProperty("X-Requested-By", "admin");
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            if (user != null && password != null) {
                String userPassword = user + ":" + password;
                String encodeString = new String(Base64.encodeBase64(userPassword.getBytes()));
                con.setRequestProperty("Authorization", "Basic " + encodeString);
            }
            if (acceptType != null)
                con.setRequestProperty("Accept", acceptType);

            if (contentType != null)
                con.setRequestProperty("Content-Type", contentType);

            con.setDoInput(true);
            // Output has to be enabled before getOutputStream can be used to write the body.
            con.setDoOutput(true);

            // Send request body
            wr = new DataOutputStream(con.getOutputStream());
            wr.write(body.getBytes("UTF-8"));
            // The body is flushed before the code is read, because reading the code completes the
            // request.
            wr.flush();

            int responseCode = con.getResponseCode();

            responseInfo.setResponseCode(responseCode);


            InputStream commonStream;
            if (responseCode >= 200 && responseCode <= 207) {
                commonStream = con.getInputStream();
            } else {
                commonStream = con.getErrorStream();
            }

            // Get response content
            in = new BufferedReader(
                    new InputStreamReader(commonStream));
            String inputLine;


            // Lines are joined with no separators, so a body of "a", a newline and "b" comes back
            // as "ab".
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            String content = response.toString();

            responseInfo.setContent(content);

            return responseInfo;

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (wr != null) {
                    wr.close();
                }
                if (in != null) {
                    in.close();
                }
                if (con != null) {
                    con.disconnect();
                }
            } catch (IOException e1) {
            }
        }


    }
}

/*
 * Reads cluster facts from a REST API at a fixed base URL using basic credentials. Each lookup
 * first resolves the single cluster name through getCurrentCluster, builds a query path with it,
 * and passes that path to get. get prefixes the base URL, sends a GET through HttpConnect and
 * returns the body. Replies are walked with fastjson, and any failure while fetching or navigating
 * them is rethrown as RemoteAPIException. A key that does not split into two "/"-separated parts
 * is rejected first with BadArgumentException.
 */
package com.tencent.discovery.ambari.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.discovery.ambari.client.exception.BadArgumentException;
import com.tencent.discovery.ambari.client.exception.RemoteAPIException;
import com.tencent.discovery.ambari.client.utils.HttpConnect;
import com.tencent.discovery.ambari.client.utils.JsonUtils;
import com.tencent.discovery.ambari.client.utils.ResponseInfo;

import java.util.ArrayList;
import java.util.List;

public class AmbariAPI {

    /**
     * Base address joined directly to every path, and all paths start with "/", so a base ending
     * in "/api/v1" plus "/clusters" gives ".../api/v1/clusters".
     */
    private String url;
    private String user;
    private String password;

    public AmbariAPI(String url, String user, String password) {
        this.user = user;
        this.password = password;
        this.url = url;
    }

    /**
     * Takes "service/component" and returns the host names that run that component. String.split
     * drops trailing empty parts, so "svc/" gives one part and is rejected, while "/comp" gives
     * two parts with an empty service.
     */
    public List<String> getComponentHosts(String serviceComponentId) throws Exception {
        List<String> hosts = new ArrayList<String>();
        String[] splits = serviceComponentId.split("/");
        if (splits.length != 2) {
            throw new BadArgumentException("bad config key : " + serviceComponentId);
        }
        String serviceId = splits[0];
        String componentId = splits[1];

        // The cluster lookup runs outside the try, so its RemoteAPIException reaches the caller as
        // is. The query asks only for host names.
        String path = "/clusters/" + getCurrentCluster() + "/services/" + serviceId + "/components/" + componentId + "?fields=host_components/HostRoles/host_name&minimal_response=true";
        try {
            JSONArray hostComponents = JSON.parseObject(get(path)).getJSONArray("host_components");
            for (int i = 0; i < hostComponents.size(); i++) {
                String hostName = hostComponents.getJSONObject(i).getJSONObject("HostRoles").getString("host_name");
                hosts.add(hostName);
            }
            return hosts;
        } catch (Exception e) {
            throw new RemoteAPIException("component hosts get failed: " + e.getMessage());
        }
    }

    /**
     * Takes "type/key". Two calls are needed: the first reads the tag of the configuration version
     * currently in effect for that type, and the second fetches that tagged version with only the
     * given property and returns it from the first item.
     */
    public String getConfigValue(String configKey) throws Exception {
        String[] splits = configKey.split("/");
        if (splits.length != 2) {
            throw new BadArgumentException("bad config key : " + configKey);
        }
        String configId = splits[0];
        String key = splits[1];

        String cluster = getCurrentCluster();
        String tagPath = "/clusters/" + cluster + "?fields=Clusters/desired_configs/" + configId + "&minimal_response=true";
        try {
            String tag = JSON.parseObject(get(tagPath)).getJSONObject("Clusters").getJSONObject("desired_configs").getJSONObject(configId).getString("tag");
            String valuePath = "/clusters/" + cluster + "/configurations?type=" + configId + "&tag=" + tag + "&fields=properties/" + key + "&minimal_response=true";
            return JSON.parseObject(get(valuePath)).getJSONArray("items").getJSONObject(0).getJSONObject("properties").getString(key);
        } catch (Exception e) {
            throw new RemoteAPIException("config value get failed: " + e.getMessage());
        }
    }

    /**
     * Requires exactly one cluster. The empty and too-many exceptions are thrown inside the try,
     * so the catch below replaces them with its generic message.
     */
    public String getCurrentCluster() throws RemoteAPIException {
        try {
            JSONArray clusters = JSON.parseObject(get("/clusters")).getJSONArray("items");
            int size = clusters.size();
            if (size == 0) {
                throw new RemoteAPIException("cluster not found");
            }
            if (size > 1) {
                throw new RemoteAPIException("too much clusters found: " + JsonUtils.write(clusters));
            }
            JSONObject cluster = clusters.getJSONObject(0);
            return cluster.getJSONObject("Clusters").getString("cluster_name");
        } catch (Exception e) {
            throw new RemoteAPIException("cluster name get failed");
        }
    }

    /**
     * Returns the body for codes 200 through 207 inclusive. Any other code becomes an exception
     * that carries the full URL, the code and the body.
     */
    public String get(String path) throws RemoteAPIException {
        path = url + path;
        ResponseInfo responseInfo = HttpConnect.sendGet(path, user, password);
        if (responseInfo == null) {
            throw new RemoteAPIException("get api call failed : " + path);
        }
        int responseCode = responseInfo.getResponseCode();
        String content = responseInfo.getContent();
        if (responseCode >= 200 && responseCode <= 207) {
            return content;
        } else {
            throw new RemoteAPIException("get api call " + path + " with wrong code = " + responseCode + ", content = " + content);
        }
    }
}

package com.tencent.discovery.client.utils;

import com.tencent.discovery.client.beans.ServiceInfo;

public class CommonUtils {
    public static String genKey(String cluster, String serviceName, String component, String protocol) {
        StringBuilder sb = new StringBuilder();
        // genKey("c1","hdfs","namenode","rpc") gives "c1/hdfs/namenode/rpc". A null part appears
        // as the text "null".
        sb.append(cluster).append("/").append(serviceName).append("/").append(component).append("/").append(protocol);
        return sb.toString();
    }

    public static String makeUrlFromServiceInfo(ServiceInfo serviceInfo) {
        // Returns null for a missing protocol or IP, or for a port of zero or below.
        if (null == serviceInfo ||
                null == serviceInfo.getProtocol() ||
                null == serviceInfo.getIp() ||
                0 >= serviceInfo.getPort()) {
            return null;
        }
        return (serviceInfo.getProtocol() + "://" + serviceInfo.getIp() + ":" + serviceInfo.getPort());
    }
}

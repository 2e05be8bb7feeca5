/*
 * Describes one registered node as a mutable bean, so it can be filled through its setters.
 * Equality and hashing cover ip, port, protocol and role, which lets node sets built from
 * successive reads be compared and deduplicated.
 */
package com.tencent.discovery.client.beans;

import com.tencent.discovery.common.ServiceRole;

import java.util.Objects;

/**
 * 服务节点信息，属性与ServiceSerDeSer写入zk的json一一对应
 */
public class ServiceInfo {
    private String ip;
    private int port;
    private String protocol;
    /**
     * Not part of identity, so two reads of a node that differ only here count as one node.
     */
    private long updateTime;
    private ServiceRole serviceRole;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public ServiceRole getServiceRole() {
        return serviceRole;
    }

    public void setServiceRole(ServiceRole serviceRole) {
        this.serviceRole = serviceRole;
    }

    /**
     * updateTime is left out, so the same node read again at another time is still equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServiceInfo)) {
            return false;
        }
        ServiceInfo that = (ServiceInfo) o;
        // Both sides may have a null ip or protocol, which Objects.equals treats as equal to
        // another null.
        return port == that.port && Objects.equals(ip, that.ip) && Objects.equals(protocol, that.protocol)
                && serviceRole == that.serviceRole;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals uses, so equal nodes share a bucket. A renewed node
        // carrying a new updateTime therefore finds the one already held in a HashSet.
        return Objects.hash(ip, port, protocol, serviceRole);
    }
}

/*
 * Reads service registrations from ZooKeeper through a Curator client that each instance builds
 * and starts on construction and that closezkConn closes. getServiceInfo lists the children of a
 * parent node, reads each child's data, parses it as JSON into ServiceInfo and keeps those
 * matching the role. A bad child is logged and skipped, and a failed listing yields the set
 * gathered so far.
 */
package com.tencent.discovery.zookeeper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.common.ServiceRole;
import com.tencent.discovery.utiles.Config;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zookeeper客户端，适端短连接；在服务发现、查询、获取场景下使用该类
 */
public class ZKShortConnClient {
    private static Logger logger = LoggerFactory
            .getLogger(ZKShortConnClient.class);
    private CuratorFramework zkClient;
    public ZKShortConnClient(){
        String zkConnStr = Config.getZKConnStr();
        // A null or blank connection string is logged and replaced by an empty string, and the
        // client is still built and started.
        if(null == zkConnStr || zkConnStr.trim().equals("")){
            zkConnStr = "";
            logger.error("cannot get zk connection string, please check configuration:discovery.service.zk.conn.str");
        }
        // Retries start at 1000 ms and back off exponentially for at most 28 retries.
        zkClient =
                CuratorFrameworkFactory.newClient(zkConnStr, Config.getZKSessionTimeout(),
                        Config.getZKConnTimeOut(), new ExponentialBackoffRetry(1000, 28));
        zkClient.start();
    }

    /**
     * Unlike ZKClient, paths are used as given, without lowercasing.
     */
    public String getData(String path) throws Exception {
        byte[] data = zkClient.getData().forPath(path);
        if(null != data){
            return new String(data);
        }
        return  null;
    }
    public List<String> getChildren(String path) throws Exception{
        return zkClient.getChildren().forPath(path);
    }

    /**
     * 
     *
     * 获取服务信息，并对服务进行略分，由调用者设定role，如果role传null,则会返回父节点下所有服务
     * <br>如果服务内容不正确，会打印警告日志，并且在返回结果中不会包含该服务
     * @param role see {@link ServiceRole}
     * @param parentNode
     */

    public Set<ServiceInfo> getServiceInfo(String parentNode,ServiceRole role) {
        // Wrapped as a synchronized set so the result can be shared across threads.
        Set<ServiceInfo> services = Collections.synchronizedSet(new HashSet<ServiceInfo>());
        List<String> children=null;
        try {
            children = getChildren(parentNode);
            ObjectMapper mapper = new ObjectMapper();
            for(String child:children){
                try {
                    // A separator is added only when missing, so "/svc" and "/svc/" with child "a"
                    // both read "/svc/a".
                    String serviceInfo = getData(parentNode+(parentNode.endsWith("/")?"":"/")+child);
                    ServiceInfo serviceBean = mapper.readValue(serviceInfo, ServiceInfo.class);
                    // A null role keeps every parsed service.
                    if(null!=role && role != serviceBean.getServiceRole() ){
                        continue;
                    }
                    services.add(serviceBean);
                } catch (Exception e) {
                    logger.warn("get service znode value failed.",e);
                }
            }
        } catch (Exception e) {
            logger.error("get service info from zk with error!"+ (services.size()>0?"but we get some services info,not all! ":"get none service info!"), e);
            // NoNodeException here comes from listing the parent, so the parent node does not
            // exist.
            if (e instanceof KeeperException.NoNodeException) {
                logger.error("The service you requested is not registered to zk OR you provided wrong service information.Please make sure the service registered and the information is right!");
            }
        }
        return services;
    }

    public Set<ServiceInfo> getServiceInfo(String parentNode) {
        return getServiceInfo(parentNode, null);
    }

    public void closezkConn() {
        zkClient.close();
    }
}

/*
 * Answers service lookups by combining the static ServiceCache, a one-shot registry read over a
 * short ZooKeeper connection, and two pluggable policies. The first lookup of a key reads the
 * registry and stores the result with ServiceCache.updateCaches. Later lookups of a key still
 * marked requested read the cache and drop the nodes the exception policy reports. When nothing is
 * left, the nasty cache of last known nodes is tried. The sync policy may run on its own daemon
 * thread, started during construction, and exceptionFeedBack passes failed URLs back to the
 * exception policy.
 */
package com.tencent.discovery.client;

import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.client.policy.exception.feedback.BlackListExceptionFeedBackPolicy;
import com.tencent.discovery.client.policy.exception.feedback.IExceptionFeedBackPolicy;
import com.tencent.discovery.client.policy.sync.FixedTimeSyncPolicy;
import com.tencent.discovery.client.policy.sync.IServiceInfoSyncPolicy;
import com.tencent.discovery.client.utils.CommonUtils;
import com.tencent.discovery.common.Const;
import com.tencent.discovery.common.ServiceRole;
import com.tencent.discovery.zookeeper.ZKShortConnClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供针对service client的操作接口
 *
 */
public class ServiceClient {
    private static Logger logger = LoggerFactory.getLogger(ServiceClient.class);
    private IServiceInfoSyncPolicy syncPolicy;
    public IExceptionFeedBackPolicy excpFeedBackPolicy;
    /**
     * Volatile so that the double-checked getInstance never hands out a partly constructed client.
     */
    private static volatile ServiceClient instance = null;

    /**
     * The shared client always uses FixedTimeSyncPolicy and BlackListExceptionFeedBackPolicy; the
     * first call also starts the sync thread if that policy asks for one.
     */
    public static ServiceClient getInstance() {
        if (null == instance) {
            synchronized (ServiceClient.class) {
                if (null == instance) {
                    instance = new ServiceClient(new FixedTimeSyncPolicy(), new BlackListExceptionFeedBackPolicy());
                }
            }
        }
        return instance;
    }

    private ServiceClient(IServiceInfoSyncPolicy syncPolicy, IExceptionFeedBackPolicy excpFeedBackPolicy) {
        this.syncPolicy = syncPolicy;
        this.excpFeedBackPolicy = excpFeedBackPolicy;
        init();
    }

    private ServiceClient() {
        this.syncPolicy = new FixedTimeSyncPolicy();
        this.excpFeedBackPolicy = new BlackListExceptionFeedBackPolicy();
        init();
    }

    private ServiceClient(IServiceInfoSyncPolicy syncPolicy) {
        this.syncPolicy = syncPolicy;
        this.excpFeedBackPolicy = new BlackListExceptionFeedBackPolicy();
        init();
    }

    private ServiceClient(IExceptionFeedBackPolicy excpFeedBackPolicy) {
        this.syncPolicy = new FixedTimeSyncPolicy();
        this.excpFeedBackPolicy = excpFeedBackPolicy;
        init();
    }

    /**
     * Replaces null policies with the defaults, since the lookup methods call both policies
     * without null checks.
     */
    private void init() {
        if (null == syncPolicy) {
            this.syncPolicy = new FixedTimeSyncPolicy();
        }
        if (null == excpFeedBackPolicy) {
            this.excpFeedBackPolicy = new BlackListExceptionFeedBackPolicy();
        }

        // A policy that runs separately must also implement Runnable, or this cast fails; the
        // thread is a daemon, so it never keeps the JVM alive on its own.
        if (this.syncPolicy.isRunInSeperateThread()) {
            Thread thread = new Thread((Runnable) syncPolicy);
            thread.setName("ServiceDiscovery-" + this.syncPolicy.getClass().getSimpleName());
            thread.setDaemon(true);
            thread.start();
        }

    }

    /**
     * Resolves one node through getServiceInfo and formats it with
     * CommonUtils.makeUrlFromServiceInfo.
     */
    public String getServiceURL(String cluster, String serviceName, String compoent, String protocol, ServiceRole role) {
        if (cluster != null) {
            cluster = cluster.toLowerCase();
        }
        if (serviceName != null) {
            serviceName = serviceName.toLowerCase();
        }
        if (compoent != null) {
            compoent = compoent.toLowerCase();
        }
        if (protocol != null) {
            protocol = protocol.toLowerCase();
        }
        ServiceInfo serviceInfo = this.getServiceInfo(cluster, serviceName, compoent, protocol, role);
        return CommonUtils.makeUrlFromServiceInfo(serviceInfo);
    }

    public String getServiceURL(String cluster, String serviceName, String compoent, String protocol) {
        return getServiceURL(cluster, serviceName, compoent, protocol, null);
    }

    /**
     * Overloads without a component pass serviceName as the component, so getServiceURL("C",
     * "Svc", "http") looks up cluster c, service svc, component svc and protocol http.
     */
    public String getServiceURL(String cluster, String serviceName, String protocol) {
        return getServiceURL(cluster, serviceName, serviceName, protocol, null);
    }

    public String getServiceURL(String cluster, String serviceName, String protocol, ServiceRole role) {
        return getServiceURL(cluster, serviceName, serviceName, protocol, role);
    }

    /**
     * Lowercases all four parts so the key matches what ServiceCache.cacheService stores.
     */
    public ServiceInfo getServiceInfo(String cluster, String serviceName, String compoent, String protocol, ServiceRole role) {
        if (cluster != null) {
            cluster = cluster.toLowerCase();
        }
        if (serviceName != null) {
            serviceName = serviceName.toLowerCase();
        }
        if (compoent != null) {
            compoent = compoent.toLowerCase();
        }
        if (protocol != null) {
            protocol = protocol.toLowerCase();
        }
        String key = CommonUtils.genKey(cluster, serviceName, compoent, protocol);
        ServiceInfo retService = null;
        // requestedKeys decides the path: once a key has been fetched, lookups stay in memory
        // until an update with null removes the key.
        if (ServiceCache.requestedKeys.contains(key)) {//如果已经向zk请求过数据,那么直接去portal cache中获取数据即可
            Set<ServiceInfo> services = ServiceCache.getServicesFromcache(cluster, serviceName, compoent, protocol, role);
            // The cast relies on the policy returning a Set when given a Set.
            services = (Set<ServiceInfo>) excpFeedBackPolicy.filterExceptionedURLs(services);
            retService = ServiceCache.selectSingleService(services, role);
        } else { //那么就要向zk请求节点数据
            // The fresh registry set is cached whole and selected from directly, without passing
            // through the exception filter.
            Set<ServiceInfo> services = getServiceInfoFromZK(cluster, serviceName, compoent, protocol);
            ServiceCache.updateCaches(key, services);
            retService = ServiceCache.selectSingleService(services, role);
        }
        // Reached when the key has no node with the role, including when the filter removed every
        // node; the fallback set is the snapshot taken when the key was last emptied.
        if (null == retService) {
            Set<ServiceInfo> services = ServiceCache.getFromnastyCache(key);
            retService = ServiceCache.selectSingleService(services, role);
            if (null != retService) {
                logger.info("Got service info from nasty cache,this is unreliable.");
            }
        }
        return retService;
    }

    public ServiceInfo getServiceInfo(String cluster, String serviceName, String compoent, String protocol) {
        return getServiceInfo(cluster, serviceName, compoent, protocol, null);
    }

    public ServiceInfo getServiceInfo(String cluster, String serviceName, String protocol) {
        return getServiceInfo(cluster, serviceName, serviceName, protocol, null);
    }

    public ServiceInfo getServiceInfo(String cluster, String serviceName, String protocol, ServiceRole role) {
        return getServiceInfo(cluster, serviceName, serviceName, protocol, role);
    }

    /**
     * Nodes that makeUrlFromServiceInfo turns into null are left out, so the list can be shorter
     * than the node set.
     */
    public List<String> getServiceURLs(String cluster, String serviceName, String compoent, String protocol, ServiceRole role) {

        if (cluster != null) {
            cluster = cluster.toLowerCase();
        }
        if (serviceName != null) {
            serviceName = serviceName.toLowerCase();
        }
        if (compoent != null) {
            compoent = compoent.toLowerCase();
        }
        if (protocol != null) {
            protocol = protocol.toLowerCase();
        }

        List<String> ret = new ArrayList<String>();
        List<ServiceInfo> services = getServicesInfo(cluster, serviceName, compoent, protocol, role);
        for (ServiceInfo aService : services) {
            String url = CommonUtils.makeUrlFromServiceInfo(aService);
            if (null != url) {
                ret.add(url);
            }
        }
        return ret;
    }

    public List<String> getServiceURLs(String cluster, String serviceName, String compoent, String protocol) {
        return getServiceURLs(cluster, serviceName, compoent, protocol, null);
    }

    public List<String> getServiceURLs(String cluster, String serviceName, String protocol) {
        return getServiceURLs(cluster, serviceName, serviceName, protocol, null);
    }

    public List<String> getServiceURLs(String cluster, String serviceName, String protocol, ServiceRole role) {
        return getServiceURLs(cluster, serviceName, serviceName, protocol, role);
    }

    /**
     * Unlike getServiceInfo, the role filter runs after the cache or registry read, and the same
     * way on both paths.
     */
    public List<ServiceInfo> getServicesInfo(String cluster, String serviceName, String compoent, String protocol, ServiceRole role) {

        if (cluster != null) {
            cluster = cluster.toLowerCase();
        }
        if (serviceName != null) {
            serviceName = serviceName.toLowerCase();
        }
        if (compoent != null) {
            compoent = compoent.toLowerCase();
        }
        if (protocol != null) {
            protocol = protocol.toLowerCase();
        }
        String key = CommonUtils.genKey(cluster, serviceName, compoent, protocol);
        List<ServiceInfo> ret = new ArrayList<ServiceInfo>();
        Set<ServiceInfo> services = null;
        if (ServiceCache.requestedKeys.contains(key)) {//如果已经向zk请求过数据,那么直接去portal cache中获取数据即可
            services = ServiceCache.getServicesFromcache(cluster, serviceName, compoent, protocol);
            services = (Set<ServiceInfo>) excpFeedBackPolicy.filterExceptionedURLs(services);
        } else { //那么就要向zk请求节点数据
            services = getServiceInfoFromZK(cluster, serviceName, compoent, protocol);
            ServiceCache.updateCaches(key, services);
        }
        // The list order comes from the HashSet this returns, so it carries no ranking.
        services = ServiceCache.selectMultiService(services, role);
        if (null == services || services.isEmpty()) {
            services = ServiceCache.getFromnastyCache(key);
            services = ServiceCache.selectMultiService(services, role);
            if (null != services && !services.isEmpty()) {
                logger.info("Got service info from nasty cache,this is unreliable.");
            }
        }

        ret.addAll(services);
        return ret;
    }

    public List<ServiceInfo> getServicesInfo(String cluster, String serviceName, String compoent, String protocol) {
        return getServicesInfo(cluster, serviceName, compoent, protocol, null);
    }

    public List<ServiceInfo> getServicesInfo(String cluster, String serviceName, String protocol) {
        return getServicesInfo(cluster, serviceName, serviceName, protocol, null);
    }

    public List<ServiceInfo> getServicesInfo(String cluster, String serviceName, String protocol, ServiceRole role) {
        return getServicesInfo(cluster, serviceName, serviceName, protocol, role);
    }

    /**
     * Opens a new short connection on each call, reads the nodes under Const.ZK_PATH_PREFIX
     * followed by the key, then closes it; each call costs a registry round trip, which is why the
     * cached lookups are preferred.
     */
    private Set<ServiceInfo> getServiceInfoFromZK(String cluster, String serviceName, String compoent, String protocol, ServiceRole role) {

        if (cluster != null) {
            cluster = cluster.toLowerCase();
        }
        if (serviceName != null) {
            serviceName = serviceName.toLowerCase();
        }
        if (compoent != null) {
            compoent = compoent.toLowerCase();
        }
        if (protocol != null) {
            protocol = protocol.toLowerCase();
        }

        logger.info("ServiceClient requests ZK for service info,this is a heavy operation , try best to use getServiceURLs or getServiceURL to avoid this situation.");
        Set<ServiceInfo> services = null;
        String serviceKey = CommonUtils.genKey(cluster, serviceName, compoent, protocol);
        String parentNode = Const.ZK_PATH_PREFIX + serviceKey;
        ZKShortConnClient zkClient = new ZKShortConnClient();
        services = zkClient.getServiceInfo(parentNode, role);
        zkClient.closezkConn();
        return services;
    }

    /**
     * Public entry that reads nodes of every role; it does not update ServiceCache itself.
     */
    public Set<ServiceInfo> getServiceInfoFromZK(String cluster, String serviceName, String compoent, String protocol) {
        return getServiceInfoFromZK(cluster, serviceName, compoent, protocol, null);
    }

    public Set<ServiceInfo> getServiceInfoFromZK(String cluster, String serviceName, String protocol) {
        return getServiceInfoFromZK(cluster, serviceName, serviceName, protocol, null);
    }

    /**
     * The reported url is what the exception policy later filters out of cached lookups.
     */
    public void exceptionFeedBack(String url) {
        excpFeedBackPolicy.receiveExceptionReport(url);
    }

}

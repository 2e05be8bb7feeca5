package com.tencent.discovery.client.policy.sync;

import com.tencent.discovery.client.ServiceCache;
import com.tencent.discovery.client.beans.ServiceInfo;
import com.tencent.discovery.common.Const;
import com.tencent.discovery.zookeeper.ZKShortConnClient;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供从zk sync到cache的方法
 */

public abstract class BaseSyncPolicy implements IServiceInfoSyncPolicy {
    private static Logger logger = LoggerFactory.getLogger(BaseSyncPolicy.class);

    @Override
    public void doSync() {
        // One short-lived connection serves every cached key. A key "a/b" is read from
        // "/service-discovery/a/b", and the result replaces that cache entry.
        // The connection is closed even when a read or an update throws.
        ZKShortConnClient zkClient = new ZKShortConnClient();
        try {
            for (Map.Entry<String, Set<ServiceInfo>> serviceSet : ServiceCache.getAllCaches().entrySet()) {
                String key = serviceSet.getKey();
                String parentNode = Const.ZK_PATH_PREFIX + key;
                Set<ServiceInfo> curServices = zkClient.getServiceInfo(parentNode, null);
                ServiceCache.updateCaches(key, curServices);
            }
        } finally {
            zkClient.closezkConn();
        }
    }
}
